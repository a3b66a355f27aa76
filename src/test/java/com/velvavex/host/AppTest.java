/*
 * Base class for the app's Robolectric tests. It resets process-wide state after each test and
 * offers helpers that install or remove a theme package, or make another app, as the package
 * manager would, then deliver the matching broadcasts. The helpers idle the main looper, so
 * receivers have run before they return.
 */
package com.velvavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.velvavex.core.app.LockScreenService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Base of the app's tests. Robolectric builds a new Application for every test but keeps the
 * classes' static fields, so the process-wide singletons and caches made by the previous test are
 * dropped after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  /**
   * Class names, not class literals, looked up by reflection in dropSingletons.
   */
  private static final String[] SINGLETONS = {
      "com.velvavex.host.theme.ThemeManager",
      "com.velvavex.host.WallpaperStore",
      "com.velvavex.host.PackageChangeReceiver",
      "com.velvavex.host.cache.ServerDataCache",
      "com.velvavex.host.network.ConnectivityMonitor",
      "com.velvavex.host.ads.AdManager",
      "com.velvavex.host.ads.facebook.FacebookProvider",
      "com.velvavex.host.ads.admob.AdMobManager",
      "com.velvavex.host.ads.applovin.AppLovinProvider",
      "com.velvavex.host.ads.startapp.StartAppNativeProvider",
      "com.velvavex.core.wallpaper.WallpaperGetter",
      "com.velvavex.core.notification.app.NotificationClient",
      "com.velvavex.theme.lollipop.keyguard.BatteryStateMonitor",
      "com.velvavex.host.theme.ThemeLoader",
  };

  static {
    // The ad SDK's install ping waits for Google's ad-id service, which Robolectric binds but
    // never connects. Those waits get threads of their own, so they don't fill AsyncTask's pool,
    // which the app's own loaders use.
    FacebookSdk.setExecutor(Executors.newCachedThreadPool());
  }

  /**
   * Installs a theme package, as the system would, and tells the app. It shares the app's
   * resources, so its meta-data names R.xml.theme_info.
   */
  protected static void installTheme(String packageName) {
    // Builds the package as the package manager would return it; the meta-data entry holds a
    // resource id, not a name.
    PackageInfo theme = new PackageInfo();
    theme.packageName = packageName;
    theme.applicationInfo = new ApplicationInfo();
    theme.applicationInfo.packageName = packageName;
    theme.applicationInfo.metaData = new Bundle();
    theme.applicationInfo.metaData.putInt("com.velvavex.theme.lockscreen", R.xml.theme_info);
    Application app = RuntimeEnvironment.getApplication();
    // Maps the theme package to the app's own resources, so loading the theme's R.xml.theme_info
    // finds the file.
    ShadowPackageManager.resources.put(packageName, app.getResources());
    shadowOf(app.getPackageManager()).installPackage(theme);
    // The broadcast carries a package: URI, as the system's broadcast does.
    packageBroadcast(Intent.ACTION_PACKAGE_ADDED, packageName);
  }

  /** Another installed app, which holds none of this app's permissions. */
  protected static Context otherApp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo other = new PackageInfo();
    other.packageName = "com.example.other";
    other.applicationInfo = new ApplicationInfo();
    other.applicationInfo.packageName = other.packageName;
    // Registered first, so createPackageContext can find the package.
    shadowOf(app.getPackageManager()).installPackage(other);
    return app.createPackageContext(other.packageName, 0);
  }

  protected static void removeTheme(String packageName) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(packageName);
    packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, packageName);
  }

  private static void packageBroadcast(String action, String packageName) {
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(action, Uri.parse("package:" + packageName)));
    // Under Robolectric, broadcasts wait on the main looper until it is idled.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs after every test. For each listed class, a static non-final field whose type is the class
   * itself is set to null, and any static HashMap field is emptied in place. A final field of the
   * class's own type is left alone.
   */
  @After public void dropSingletons() throws Exception {
    for (String name : SINGLETONS) {
      // Class.forName also runs the class's static initializer if it has not run yet.
      Class<?> type = Class.forName(name);
      for (Field field : type.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
            && field.getType() == type) {
          field.setAccessible(true);
          field.set(null, null);
        } else if (Modifier.isStatic(field.getModifiers()) && field.getType() == HashMap.class) {
          field.setAccessible(true);
          ((HashMap<?, ?>) field.get(null)).clear();
        }
      }
    }
    // The image loader and the lock flag are process-wide state held outside the listed classes.
    ImageLoader.getInstance().destroy();
    LockScreenService.screenLocked = false;
  }
}
