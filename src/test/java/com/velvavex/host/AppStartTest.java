/*
 * Checks what the application sets up at start, how an unlock broadcast swaps the lock-screen
 * wallpaper, and that the theme list follows theme packages as they are added and removed.
 * Broadcasts are delivered only when the main looper is idled, so each step idles it before
 * asserting.
 */
package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.host.analytics.CompositeTracker;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

public class AppStartTest extends AppTest {
  private final VelvaVexApplication app = (VelvaVexApplication) RuntimeEnvironment.getApplication();

  /**
   * The first listed theme is the app's own package, marked as default, with LollipopLockscreen as
   * its lock screen.
   */
  @Test public void applicationStartsWithDefaultThemeAndCompositeTracker() {
    assertTrue(AnalyticsTracker.getInstance() instanceof CompositeTracker);
    ThemeInfo first = ThemeManager.getInstance(app).getThemes().get(0);
    assertEquals(app.getPackageName(), first.packageName);
    assertTrue(first.isDefault);
    assertEquals("com.velvavex.theme.lollipop.LollipopLockscreen", first.lockscreenClass);
  }

  @Test public void unlockSwitchesToAnotherStoredWallpaper() throws Exception {
    WallpaperStore store = WallpaperStore.getInstance(app);
    // Creates the file that the stored entry names, in the store's wallpaper directory.
    assertTrue(new File(store.getWallpaperDir(), "a.png").createNewFile());
    store.addWallpaper(new WallpaperStore.WallpaperEntry(3, "a.png"));
    // Starts on wallpaper 1, which this test later sees restored after the stored wallpaper has
    // been used.
    assertEquals(1, AppSettings.getLockscreenWallpaper(app));
    // Sent from another app, which holds none of this app's permissions; the wallpaper stays at 1.
    otherApp().sendBroadcast(new Intent("com.velvavex.intent.action.UNLOCKED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, AppSettings.getLockscreenWallpaper(app));

    // The app's own unlock broadcasts alternate the wallpaper: first to entry 3 with its file
    // name, then back to 1.
    app.sendBroadcast(new Intent("com.velvavex.intent.action.UNLOCKED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, AppSettings.getLockscreenWallpaper(app));
    assertEquals("a.png", AppSettings.getCustomWallpaperName(app));

    app.sendBroadcast(new Intent("com.velvavex.intent.action.UNLOCKED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, AppSettings.getLockscreenWallpaper(app));
  }

  @Test public void catalogueFollowsThemePackages() {
    installTheme("com.example.theme");
    assertTrue(packages().contains("com.example.theme"));
    removeTheme("com.example.theme");
    assertFalse(packages().contains("com.example.theme"));
  }

  /**
   * Package names from the current theme list, read afresh on each call.
   */
  private List<String> packages() {
    List<String> names = new java.util.ArrayList<>();
    for (ThemeInfo info : ThemeManager.getInstance(app).getThemes()) {
      names.add(info.packageName);
    }
    return names;
  }
}
