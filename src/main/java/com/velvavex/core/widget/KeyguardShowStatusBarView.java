/*
 * Tracks one vertical drag at a time: ACTION_DOWN records the start and opens a VelocityTracker,
 * each move or release checks distance and speed against the two dimensions, and the callback is
 * told at most once per gesture. The tracker is released on ACTION_UP or ACTION_CANCEL.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.velvavex.core.R2;
import com.velvavex.core.app.AppSettings;

/**
 * Strip at the top of the lock screen: a downward swipe longer than show_statusbar_slot_distance,
 * or faster than show_statusbar_slot_velocity, shows the status bar, while AppSettings allows it.
 */
public class KeyguardShowStatusBarView extends View {

    public interface StatusBarCallback {
        void setStatusBarShown(boolean shown);
    }

    private StatusBarCallback callback;
    private VelocityTracker velocityTracker;
    private float downY;
    private boolean shown;

    public KeyguardShowStatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(StatusBarCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on the down event declines the whole gesture, so no later events
                // of it arrive here.
                if (!AppSettings.isSwipeShowStatusbar(getContext())) {
                    return false;
                }
                // Raw screen coordinates are used, so the distance does not depend on where the
                // view sits.
                downY = event.getRawY();
                shown = false;
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // A move or release with no tracked down, such as after the gesture was declined
                // or cancelled, is ignored.
                if (velocityTracker == null) {
                    return false;
                }
                velocityTracker.addMovement(event);
                // Velocity is in pixels per second and positive for downward motion, matching the
                // sign of the distance below.
                velocityTracker.computeCurrentVelocity(1000);
                float distance = event.getRawY() - downY;
                float velocity = velocityTracker.getYVelocity();
                // shown latches after the first trigger, so further moves in the same drag do not
                // call back again.
                if (!shown && callback != null
                        && (distance > getResources().getDimension(R2.Dimen.show_statusbar_slot_distance)
                        || velocity > getResources().getDimension(R2.Dimen.show_statusbar_slot_velocity))) {
                    shown = true;
                    callback.setStatusBarShown(true);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
        }
        return false;
    }
}
