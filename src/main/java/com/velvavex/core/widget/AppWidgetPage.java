/*
 * A bare FrameLayout page whose only addition is a flag, fixed at construction, that the pager
 * reads back through isAppWidgetPage.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * One page of the lock-screen pager. Only pages that hold an app widget can be swiped away.
 */
public class AppWidgetPage extends FrameLayout {
    private final boolean appWidgetPage;

    public AppWidgetPage(Context context, boolean appWidgetPage) {
        super(context);
        this.appWidgetPage = appWidgetPage;
    }

    public boolean isAppWidgetPage() {
        return appWidgetPage;
    }
}
