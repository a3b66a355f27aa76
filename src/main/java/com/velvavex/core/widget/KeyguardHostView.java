/*
 * A frame that passes each fitSystemWindows inset rect to a listener. When enabled through
 * setInsets, it also catches touches outside a stored rect. onInterceptTouchEvent decides and
 * stores the result in intercepted, and onTouchEvent reads it to notify the outside-touch listener
 * and to consume the gesture.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Host frame that reports window insets and, when enabled, intercepts touches outside a given rect.
 */
public class KeyguardHostView extends FrameLayout {
    private final Rect insets = new Rect();
    private OnInsetChangedListener insetListener;
    private OnOutsideTouchListener touchListener;

    /**
     * Result of the most recent intercept check; onTouchEvent reads it.
     */
    private boolean intercepted;
    private boolean hasInsets;

    public KeyguardHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The listener sees the insets before super handles them.
        if (insetListener != null) insetListener.onInsetsChanged(insets);
        return super.fitSystemWindows(insets);
    }

    public void setInsetChangedListener(OnInsetChangedListener l) {
        insetListener = l;
    }

    /**
     * Sets the listener told of a touch outside the insets.
     */
    public void setOnOutsideTouchListener(OnOutsideTouchListener l) {
        touchListener = l;
    }

    public void setInsets(boolean transparent, Rect insets) {
        // The flag turns the outside-touch check on. A null rect clears the stored one to empty,
        // and an empty Rect contains no point, so every down then counts as outside.
        hasInsets = transparent;
        if (insets != null) this.insets.set(insets);
        else this.insets.set(0, 0, 0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Raw screen coordinates are compared with the rect. Only a down with the check enabled
        // and outside the rect is caught here; otherwise the FrameLayout decision applies.
        return intercepted = ev.getAction() == MotionEvent.ACTION_DOWN && hasInsets &&
                !insets.contains((int) ev.getRawX(), (int) ev.getRawY()) ||
                super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The listener fires only on the down event; returning intercepted consumes the gesture
        // only when this view caught it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && intercepted && touchListener != null)
            touchListener.onOutsideTouch();
        return intercepted;
    }

    public static interface OnInsetChangedListener {
        public void onInsetsChanged(Rect insets);
    }

    public static interface OnOutsideTouchListener {
        public void onOutsideTouch();
    }

}
