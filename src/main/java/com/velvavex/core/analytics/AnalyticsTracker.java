package com.velvavex.core.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.velvavex.core.util.ProcessUtil;

import java.util.HashMap;

/**
 * Process-wide singleton. A concrete subclass must be registered with setInstance before any
 * getInstance call, or getInstance throws IllegalStateException.
 */
public abstract class AnalyticsTracker {
    public static final String TAG = AnalyticsTracker.class.getSimpleName();

    private static AnalyticsTracker instance;
    public static void setInstance(AnalyticsTracker instance) {
        AnalyticsTracker.instance = instance;
    }
    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Please call setInstance first.");
        }
        return instance;
    }

    private boolean appStarted;

    public abstract void init(Context context);

    /**
     * Tracking user's property.
     */
    public abstract void setUserProperty(@NonNull String name, @NonNull String value);

    /**
     * Track simple event with category, action, label and value.
     */
    public abstract void sendEvent(@NonNull String category, @NonNull String action, @NonNull String label, @NonNull String value);

    /**
     * Initializes the tracker and sends the app start event once, labelled with the process name.
     */
    public final void trackAppStart(Context context) {
        // init runs on every call, even when the start event has already been sent.
        init(context);
        
        // The flag is per tracker object, so replacing the instance through setInstance allows
        // another start event.
        if (!appStarted) {
            sendEvent("App", "App_Start", "Process", ProcessUtil.getProcessName(context));
            appStarted = true;
        }
    }

    /**
     * Track event with category, action as parameters.
     */
    public abstract void logEvent(@NonNull String category, @Nullable String action);

    /**
     * Track event with full parameters.
     */
    public abstract void sendEventWithParams(@NonNull String category, @NonNull String action, @NonNull HashMap<String, String> params);
    
    public final void trackIssue(@NonNull String issue, @NonNull String detail) {
        // Issues are sent as ordinary events: category "Issue", action "Issue_" plus the issue
        // name, label "Details".
        sendEvent("Issue", "Issue_" + issue, "Details", detail);
    }
}
