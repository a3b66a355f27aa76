package com.velvavex.host;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the app's tests. Robolectric builds a new Application for every test but keeps the
 * classes' static fields, so the process-wide singletons made by the previous test are dropped
 * after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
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
  };

  @After public void dropSingletons() throws Exception {
    for (String name : SINGLETONS) {
      Class<?> type = Class.forName(name);
      for (Field field : type.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
            && field.getType() == type) {
          field.setAccessible(true);
          field.set(null, null);
        }
      }
    }
    ImageLoader.getInstance().destroy();
  }
}
