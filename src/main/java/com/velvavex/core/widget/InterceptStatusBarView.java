/*
 * Forwards every touch it receives to the KeyguardShowStatusBarView set on it, so the swipe
 * detection lives in that one view.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Window over the system status bar while the lock screen shows: pulls on it go to the lock
 * screen's KeyguardShowStatusBarView instead of opening the notification shade.
 */
public class InterceptStatusBarView extends KeyguardView {
    private KeyguardShowStatusBarView showStatusBarView;

    public InterceptStatusBarView(Context context) {
        super(context);
    }

    public void setShowStatusBarView(KeyguardShowStatusBarView view) {
        showStatusBarView = view;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (showStatusBarView != null) {
            return showStatusBarView.onTouchEvent(event);
        }
        // Without a target the touch is still consumed, so it never reaches the status bar beneath
        // this window.
        return true;
    }
}
