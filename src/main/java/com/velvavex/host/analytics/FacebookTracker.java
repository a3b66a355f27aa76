/*
 * Sends analytics calls to the Facebook SDK's app events logger. init initializes the SDK,
 * activates the application and creates the logger the other methods use, so it must run first.
 * Event names come from action, or from value for user properties. Parameters travel as string
 * entries of a Bundle, and category is never sent.
 */
package com.velvavex.host.analytics;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.host.VelvaVexApplication;

import java.util.HashMap;
import java.util.Map;

public class FacebookTracker extends AnalyticsTracker {

    private AppEventsLogger logger;

    @Override
    public void init(Context context) {
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp(VelvaVexApplication.getApplication());
        logger = AppEventsLogger.newLogger(context);
    }

    @Override
    public void logEvent(@NonNull String event, @Nullable String action) {
        // Nothing is sent to Facebook for this call.
    }

    @Override
    public void setUserProperty(@NonNull String userProperty, @NonNull String value) {
        // The property name is dropped; the value itself becomes the event name.
        logger.logEvent(value);
    }

    @Override
    public void sendEvent(@NonNull String category, @NonNull String action,
                          @NonNull String param, @NonNull String value) {
        Bundle bundle = new Bundle();
        bundle.putString(param, value);

        logger.logEvent(action, bundle);
    }

    @Override
    public void sendEventWithParams(@NonNull String category,
                                    @NonNull String action, @NonNull HashMap<String, String> params) {
        Bundle bundle = new Bundle();
        // Each map entry becomes a string entry in the bundle; an empty map logs the event with no
        // parameters.
        for (Map.Entry<String, String> item : params.entrySet()) {
            bundle.putString(item.getKey(), item.getValue());
        }

        logger.logEvent(action, bundle);
    }
}
