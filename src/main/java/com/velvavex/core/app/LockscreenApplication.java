/*
 * Serves three custom service names on top of the platform's lookup: a broadcast fetcher built
 * lazily on first request, a notification center, and the keyguard controller set through
 * setKeyguard. The notification center is created, and NotificationClient registered, in onCreate
 * only when the process name ends with ":lockscreen". In any other process that service name
 * returns null. Any name not matched falls through to the normal lookup.
 */
package com.velvavex.core.app;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.velvavex.core.broadcast.BroadcastFactory;
import com.velvavex.core.broadcast.BroadcastFetcher;
import com.velvavex.core.broadcast.BroadcastUrlProvider;
import com.velvavex.core.notification.NotificationCenter;
import com.velvavex.core.notification.app.NotificationClient;

import java.util.List;

public class LockscreenApplication extends MultiDexApplication {
  private BroadcastFetcher broadcastFetcher;
  private KeyguardController2 keyguard;

  @Override
  public Object getSystemService(String name) {
    // The fetcher is built once and cached, so later requests share one instance whose channel URL
    // is fixed by its provider.
    if ("locker_broadcast".equals(name)) {
      if (broadcastFetcher == null) {
        broadcastFetcher = BroadcastFactory.create(this, new BroadcastUrlProvider() {
          {
            // The channels' host is a setting, so a run can point them at another server.
            host = getSharedPreferences("server", Context.MODE_PRIVATE).getString("broadcast_url", host);
          }

          @Override
          public String getChannel() {
            // DEBUG picks the debug or release path. The package name has dots turned into
            // hyphens, e.g. "com.a.b" becomes "com-a-b".
            return host
                + (AppSettings.DEBUG ? "debug" : "release")
                + "/" + LockscreenApplication.this.getPackageName().replace('.', '-') + "/";
          }
        });
      }
      return broadcastFetcher;
    }
    if ("keyguard_notification".equals(name)) {
      return notificationCenter;
    } else if ("velvavex_keyguard".equals(name)) {
      // This stays null until setKeyguard is called.
      return keyguard;
    }
    return super.getSystemService(name);
  }

  public void setKeyguard(KeyguardController2 keyguard) {
    this.keyguard = keyguard;
  }

  private NotificationCenter notificationCenter;

  @Override
  public void onCreate() {
    super.onCreate();
    if (isLockscreenProcess() && notificationCenter == null) {
      notificationCenter = new NotificationCenter(this);
      NotificationClient.getInstance(this).register();
    }
  }

  protected boolean isLockscreenProcess() {
    return checkLockscreenProcess();
  }

  private boolean checkLockscreenProcess() {
    // The process name is found by matching this process's pid against the running-process list,
    // and the first match wins.
    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    int pid = android.os.Process.myPid();
    List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
    String processName = null;
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      if (appProcess.pid == pid) {
        processName = appProcess.processName;
        break;
      }
    }
    // For example, a process named "pkg:lockscreen" matches, while the main process "pkg" does
    // not.
    return processName.endsWith(":lockscreen");
  }
}
