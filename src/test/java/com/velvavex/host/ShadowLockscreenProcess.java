/*
 * Appends ":lockscreen" to every running process name Robolectric reports, so code that checks its
 * own process name acts as it does in the lock process.
 */
package com.velvavex.host;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.List;

/**
 * Runs a test in the app's ":lockscreen" process, where the manifest puts the lock screen: the
 * test's only process is listed under that name.
 */
@Implements(ActivityManager.class)
public class ShadowLockscreenProcess extends ShadowActivityManager {
  @Implementation @Override protected List<RunningAppProcessInfo> getRunningAppProcesses() {
    List<RunningAppProcessInfo> processes = super.getRunningAppProcesses();
    for (RunningAppProcessInfo process : processes) {
      // A name already ending in ":lockscreen" is left alone, so it never gets the suffix twice.
      if (!process.processName.endsWith(":lockscreen")) {
        process.processName += ":lockscreen";
      }
    }
    return processes;
  }
}
