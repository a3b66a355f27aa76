/*
 * Thin wrapper over android.util.Log whose public static DEBUG switch gates every level except
 * error.
 */
package com.velvavex.core.sdk;

import android.util.Log;

/**
 * Logging facade. Info, debug and warning lines are written only while DEBUG is set; errors are
 * always written.
 */
public class LogUtil {
    /**
     * Public and mutable, so any caller can silence info, debug and warning output at run time.
     */
    public static boolean DEBUG = true;

    public static void i(String tag, String msg) {
        if (DEBUG) Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (DEBUG) Log.i(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (DEBUG) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
