package com.startapp.android.publish;

import android.content.Context;

/**
 * Stand-in for the StartApp SDK, which is not served and whose ad service can't be had: there is
 * nothing to start, and every ad load fails.
 */
public class StartAppSDK {
    public static void init(Context context, String developerId, String appId, boolean returnAds) {
    }
}
