/*
 * Adapts the common tracker interface to the com.b.a.a library. init stores the object returned by
 * a_2.c(). Every other method builds a k or l object from its arguments and hands it to that
 * object's a method. The field is set only in init, so init must run before any other call.
 */
package com.velvavex.host.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.b.a.a.k;
import com.b.a.a.l;
import com.velvavex.core.analytics.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

public class EventTracker extends AnalyticsTracker {

    private com.b.a.a.a_2 tracker;

    @Override
    public void init(Context context) {
        tracker = com.b.a.a.a_2.c();
    }

    @Override
    public void logEvent(@NonNull String event, @Nullable String action) {
        k simpleEvent = new k();
        simpleEvent.a(event);
        if (action != null)
            simpleEvent.b(action);
        tracker.a(simpleEvent);
    }

    @Override
    public void setUserProperty(@NonNull String userProperty, @NonNull String value) {
        // Only value reaches the library; the property name is not used.
        tracker.a(new l(value));
    }

    @Override
    public void sendEvent(@NonNull String category, @NonNull String action, @NonNull String param, @NonNull String value) {
        // category is not used. action goes into the l constructor, then param and value are
        // passed together to a.
        l namedEvent = new l(action);
        namedEvent.a(param, value);
        tracker.a(namedEvent);
    }

    @Override
    public void sendEventWithParams(@NonNull String category, @NonNull String action, @NonNull HashMap<String, String> params) {
        l namedEvent = new l(action);
        for (Map.Entry<String, String> item : params.entrySet()) {
            namedEvent.a(item.getKey(), item.getValue());
        }
        tracker.a(namedEvent);
    }
}
