/*
 * Initializes process-wide services at startup and gives static access to the application, its
 * context and a Handler. onCreate first sets the static references, then the logging flags, image
 * loader, device metrics and Crashlytics. Work that only the main process needs runs after a
 * process-name check. The analytics trackers and an out-of-memory crash reporter are installed
 * last.
 */
package com.velvavex.host;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.LockscreenApplication;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.util.ProcessUtil;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.analytics.CompositeTracker;
import com.velvavex.host.analytics.EventTracker;
import com.velvavex.host.analytics.FacebookTracker;
import com.velvavex.host.analytics.GoogleAnalyticsTracker;
import com.velvavex.host.api.ApiClient;
import com.velvavex.host.app.lockscreen.LockGuarder;
import com.velvavex.host.theme.ThemeManager;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class VelvaVexApplication extends LockscreenApplication {

  private static Application application;
  private static Context appContext;
  private static Handler mainHandler = new Handler();
  private LockGuarder lockScreen;

  /**
   * Both static references are null until onCreate assigns them.
   */
  public static Context getAppContext() {
    return appContext;
  }

  public static Application getApplication() {
    return application;
  }

  @Override public void onCreate() {
    super.onCreate();
    application = this;
    appContext = getApplicationContext();
    preloadAsyncTask();
    // Must run before initImageLoader, which reads AppSettings.DEBUG.
    configureLogging();
    initImageLoader(appContext);
    DeviceInfo.initDeviceMetrics(appContext);

    Fabric.with(getApplicationContext(), new Crashlytics());

    // Other processes skip preference migration, the wallpaper store, the theme manager and API
    // client setup.
    if (isMainProcess()) {
      PrefsMigrator.migratePrefs(appContext);
      WallpaperStore.getInstance(appContext);
      // Pre-load theme manager.
      ThemeManager.getInstance(appContext);
      ApiClient.init(appContext);
    }

    initCrashHandler();
  }

  private void preloadAsyncTask() {
    // Class.forName initializes the class on the calling thread. Any Throwable is swallowed so
    // that startup goes on.
    try {
      // Load the AsyncTask class early, from the main thread.
      Class.forName("android.os.AsyncTask");
    } catch (Throwable ignore) {
    }
  }

  private void configureLogging() {
    LogUtil.DEBUG = false;
    AppSettings.DEBUG = false;
  }

  private boolean isMainProcess() {
    // Compares the current process name with the package name, which Android uses as the main
    // process's name by default.
    return ProcessUtil.getProcessName(this).equals(getPackageName());
  }

  private void initImageLoader(Context context) {
    // Five threads take requests in LIFO order, so the newest requests run first. Only one decoded
    // size per image is kept in memory, and disk cache files are named by the MD5 of the URI.
    ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
        .imageDownloader(new ThemeImageDownloader(context))
        .threadPoolSize(5)
        .threadPriority(4)
        .denyCacheImageMultipleSizesInMemory()
        .defaultDisplayImageOptions(ImageOptions.gridItemOptions)
        .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
        .tasksProcessingOrder(QueueProcessingType.LIFO);

    // configureLogging has just set AppSettings.DEBUG to false, so debug logs are not written.
    if (AppSettings.DEBUG){
      builder.writeDebugLogs();
    }
    // Initialize ImageLoader with configuration.
    ImageLoader.getInstance().init(builder.build());
  }

  private void initCrashHandler() {
    // One composite sends analytics events to three trackers, and it also becomes the global
    // AnalyticsTracker instance.
    AnalyticsTracker tracker = new CompositeTracker(
        new EventTracker(),
        new FacebookTracker(),
        new GoogleAnalyticsTracker());
    tracker.trackAppStart(appContext);
    AnalyticsTracker.setInstance(tracker);
    // The handler installed before this one is kept so that every exception can be passed on to
    // it.
    Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.UncaughtExceptionHandler crashHandler = new OomCrashHandler(defaultHandler, tracker);
    Thread.setDefaultUncaughtExceptionHandler(crashHandler);
  }

  /**
   * An uncaught exception handler that logs crash caused by OOM.
   */
  private class OomCrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private AnalyticsTracker crashLogger;

    OomCrashHandler(
        Thread.UncaughtExceptionHandler defaultHandler,
        AnalyticsTracker crashLogger) {
      this.defaultHandler = defaultHandler;
      this.crashLogger = crashLogger;
    }

    /**
     * Only errors whose simple class name is OutOfMemoryError are reported. The report holds the
     * top stack frame as Method, the active theme as CurTheme and the lockscreen wallpaper type as
     * CurWallpaper. Any failure while reporting is swallowed, and the previous handler always runs
     * afterwards.
     */
    @Override public void uncaughtException(Thread thread, Throwable ex) {
      try {
        if (ex.getClass().getSimpleName().equals("OutOfMemoryError")) {
          HashMap<String, String> params = new HashMap<>();
          final StackTraceElement firstLine = ex.getStackTrace()[0];
          String method = firstLine.getClassName()+'.'+firstLine.getMethodName();
          params.put("Method", method);
          String curTheme = ThemeManager.getActiveTheme(VelvaVexApplication.this).packageName;
          try {
            // For example, a theme package with version code 7 is sent as its name followed by #7.
            // If the package is not installed, only the name is sent.
            curTheme += "#" + getPackageManager().getPackageInfo(curTheme, 0).versionCode;
          } catch (PackageManager.NameNotFoundException e) {
            // Ignore.
          }
          params.put("CurTheme", curTheme);
          params.put("CurWallpaper", Integer.toString(
              AppSettings.getLockscreenWallpaper(VelvaVexApplication.this)));
          crashLogger.sendEventWithParams("Crash", "Crash_OOM", params);
        }
      } catch (Exception e) {
        // Ignore.
      } finally {
        // Let other handle this.
        defaultHandler.uncaughtException(thread, ex);
      }
    }
  }

  /** Get the global main thread handler. */
  public static Handler getMainHandler() {
    return mainHandler;
  }

  /**
   * The LockGuarder is null until this is called.
   */
  public void setKeyguard(LockGuarder keyguard) {
    this.lockScreen = keyguard;
  }

  public LockGuarder getLockScreen() {
    return lockScreen;
  }
}
