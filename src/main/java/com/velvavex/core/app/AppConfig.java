/*
 * Exposes the build's debug flag as a writable static switch.
 */
package com.velvavex.core.app;

public class AppConfig {
    public static boolean debug = BuildConfig.DEBUG;
}
