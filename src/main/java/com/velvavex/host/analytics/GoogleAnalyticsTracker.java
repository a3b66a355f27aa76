/*
 * Sends analytics calls to Google Analytics through one Tracker built in init from the
 * analytics_release XML configuration, so init must run before the other methods. logEvent is
 * reported as a screen view. The other methods become event hits whose category and action come
 * from their arguments.
 */
package com.velvavex.host.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.host.R;

import java.util.HashMap;

public class GoogleAnalyticsTracker extends AnalyticsTracker {

    private Tracker tracker;

    @Override
    public void init(Context context) {

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(R.xml.analytics_release);
    }

    @Override
    public void logEvent(@NonNull String event, @Nullable String action) {
        // The screen name stays set on the tracker, so later hits from it carry this name too;
        // action is not sent.
        tracker.setScreenName(event);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void setUserProperty(@NonNull String userProperty, @NonNull String value) {
        tracker.send(new HitBuilders.EventBuilder().setCategory(userProperty).setAction(value).build());
    }

    @Override
    public void sendEvent(@NonNull String category, @NonNull String action, @NonNull String param, @NonNull String value) {
        // param is not sent; only value goes out, as the event label.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(value).build());
    }

    @Override
    public void sendEventWithParams(@NonNull String category, @NonNull String action, @NonNull HashMap<String, String> params) {
        // setAll adds each map entry to the hit as a parameter under its key.
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setAll(params).build());
    }
}
