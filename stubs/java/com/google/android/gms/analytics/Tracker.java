package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Stand-in tracker (see GoogleAnalytics): each hit goes to the log. */
public class Tracker {
    private String screenName;

    /**
     * Only logged; real Tracker sends it.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("GoogleAnalytics", "screen " + screenName + " hit " + hit);
    }
}
