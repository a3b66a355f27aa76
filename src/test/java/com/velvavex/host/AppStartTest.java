package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.host.analytics.CompositeTracker;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.List;

public class AppStartTest extends AppTest {
  private final VelvaVexApplication app = (VelvaVexApplication) RuntimeEnvironment.getApplication();

  @Test public void applicationStartsWithDefaultThemeAndCompositeTracker() {
    assertTrue(AnalyticsTracker.getInstance() instanceof CompositeTracker);
    ThemeInfo first = ThemeManager.getInstance(app).getThemes().get(0);
    assertEquals(app.getPackageName(), first.packageName);
    assertTrue(first.isDefault);
    assertEquals("com.velvavex.theme.lollipop.LollipopLockscreen", first.lockscreenClass);
  }

  @Test public void unlockSwitchesToAnotherStoredWallpaper() throws Exception {
    WallpaperStore store = WallpaperStore.getInstance(app);
    assertTrue(new File(store.getWallpaperDir(), "a.png").createNewFile());
    store.addWallpaper(new WallpaperStore.WallpaperEntry(3, "a.png"));
    assertEquals(1, AppSettings.getLockscreenWallpaper(app));

    app.sendBroadcast(new Intent("com.velvavex.intent.action.UNLOCKED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, AppSettings.getLockscreenWallpaper(app));
    assertEquals("a.png", AppSettings.getCustomWallpaperName(app));

    app.sendBroadcast(new Intent("com.velvavex.intent.action.UNLOCKED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, AppSettings.getLockscreenWallpaper(app));
  }

  @Test public void catalogueFollowsThemePackages() {
    PackageInfo theme = new PackageInfo();
    theme.packageName = "com.example.theme";
    theme.applicationInfo = new ApplicationInfo();
    theme.applicationInfo.packageName = theme.packageName;
    theme.applicationInfo.metaData = new Bundle();
    theme.applicationInfo.metaData.putInt("com.velvavex.theme.lockscreen", R.xml.theme_info);
    // The theme package shares the app's resources, so its meta-data names R.xml.theme_info.
    ShadowPackageManager.resources.put(theme.packageName, app.getResources());
    shadowOf(app.getPackageManager()).installPackage(theme);
    sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, theme.packageName);
    assertTrue(packages().contains(theme.packageName));

    shadowOf(app.getPackageManager()).deletePackage(theme.packageName);
    sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, theme.packageName);
    assertFalse(packages().contains(theme.packageName));
  }

  private void sendPackageBroadcast(String action, String packageName) {
    app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> packages() {
    List<String> names = new java.util.ArrayList<>();
    for (ThemeInfo info : ThemeManager.getInstance(app).getThemes()) {
      names.add(info.packageName);
    }
    return names;
  }
}
