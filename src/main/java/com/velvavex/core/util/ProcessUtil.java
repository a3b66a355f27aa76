/*
 * Resolves the name of the process the code runs in from the system's list of running app
 * processes; it keeps no state, so each call queries ActivityManager again.
 */
package com.velvavex.core.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtil {

    /**
     * Finds this process's name by matching its pid among running processes. A process that is
     * not listed is taken to be the default one, named after the package.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // When the system gives no list at all, the loop is skipped and the package name is
        // returned, the same as when no entry has this pid.
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
