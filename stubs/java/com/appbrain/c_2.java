package com.appbrain;

import android.app.Activity;

/**
 * Stand-in for the AppBrain ad SDK, which is not served and whose ad service can't be had: it
 * starts nothing and shows no ad.
 */
public class c_2 {
    public static void a(Activity activity) {
    }
}
