/*
 * Subclass of AppWidgetHost that differs only in the view it makes for each bound widget.
 */
package com.velvavex.core.widgethost;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * App widget host of the lock screen; its widgets show in LockWidgetHostView.
 */
public class WidgetHost extends AppWidgetHost {
    public WidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        // The widget id and provider info are not used here; AppWidgetHost binds them to the view
        // after this returns.
        return new LockWidgetHostView(context);
    }
}
