/*
 * Hosts an app widget on the lockscreen and filters its touches. A WidgetTouchGuard starts
 * tracking on each touch down. It is cancelled on lift, on cancel, on a cancelled long press, and
 * when a child refuses interception. Once the guard reports that it has triggered, the next
 * intercept call takes the gesture away from the widget's children. Every touch is also forwarded
 * to the keyguard's lockscreen, and each lift calls blockFront and records a widget click for
 * analytics.
 */
package com.velvavex.core.widgethost;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.widget.WidgetTouchGuard;

public class LockWidgetHostView extends AppWidgetHostView {
    private Context context;
    private LayoutInflater inflater;
    private int orientation;
    private KeyguardController2 keyguard;
    private WidgetTouchGuard touchGuard;

    public LockWidgetHostView(Context context) {
        super(context);
        this.context = context;
        touchGuard = new WidgetTouchGuard(this);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Looked up on the application context under a custom service name. The null check in
        // dispatchTouchEvent covers the case where nothing answers to that name.
        keyguard = (KeyguardController2) context.getApplicationContext().getSystemService("velvavex_keyguard");
    }

    protected View getErrorView() {
        return super.getErrorView();
    }

    public void updateAppWidget(RemoteViews remoteViews) {
        orientation = context.getResources().getConfiguration().orientation;
        super.updateAppWidget(remoteViews);
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            touchGuard.cancelTracking();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the children a cancel and hands the rest of the gesture to this
        // view's onTouchEvent. The guard is reset first, so one trigger takes only one gesture.
        if (touchGuard.hasTriggered()) {
            touchGuard.cancelTracking();
            return true;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchGuard.startTracking();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchGuard.cancelTracking();
                break;
        }
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        if (keyguard != null) {
            // This runs before the children see the event, so the lockscreen receives every touch
            // even when the widget or the guard consumes it.
            keyguard.getLockscreen().handleTouch(event);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                keyguard.blockFront();
                AnalyticsTracker.getInstance().setUserProperty("LockScreen", "LockScreen_WidgetClicked");
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public void cancelLongPress() {
        super.cancelLongPress();
        touchGuard.cancelTracking();
    }

    @Override
    public boolean performLongClick() {
        // Long clicks are always consumed here.
        return true;
    }

    /**
     * @return FOCUS_BLOCK_DESCENDANTS
     */
    public int getDescendantFocusability() {
        return 393216;
    }

    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // Without this, the guard would keep tracking a gesture that this view is no longer
        // allowed to intercept.
        if (disallowIntercept) {
            touchGuard.cancelTracking();
        }
    }
}
