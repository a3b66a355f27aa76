/*
 * Fans each analytics call out to the list of trackers given at construction, passing the same
 * arguments to each tracker in the order they were passed. init forwards to every tracker, and the
 * trackers here set their backends only in init, so init must come before the other calls.
 */
package com.velvavex.host.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velvavex.core.analytics.AnalyticsTracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CompositeTracker extends AnalyticsTracker {

    private List<AnalyticsTracker> trackers;

    public CompositeTracker(AnalyticsTracker... trackers) {
        // Arrays.asList gives a fixed-size list backed by the varargs array. With no arguments,
        // every method below does nothing.
        this.trackers = Arrays.asList(trackers);
    }

    @Override
    public void init(Context context) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.init(context);
        }
    }

    @Override
    public void logEvent(@NonNull String event, @Nullable String action) {
        for (AnalyticsTracker tracker : trackers) {
            // If one tracker throws, the loop stops, so trackers later in the list miss the call.
            tracker.logEvent(event, action);
        }
    }

    @Override
    public void setUserProperty(@NonNull String userProperty, @NonNull String value) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.setUserProperty(userProperty, value);
        }
    }

    @Override
    public void sendEvent(@NonNull String category, @NonNull String action, @NonNull String param, @NonNull String value) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.sendEvent(category, action, param, value);
        }
    }

    @Override
    public void sendEventWithParams(@NonNull String category, @NonNull String action, @NonNull HashMap<String, String> params) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.sendEventWithParams(category, action, params);
        }
    }
}
