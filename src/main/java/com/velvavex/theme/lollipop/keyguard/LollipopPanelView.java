/*
 * Ties the base expandable panel's height to its children's position and opacity, and turns expand
 * changes and failed unlocks into calls on the base class's hint and show methods.
 */
package com.velvavex.theme.lollipop.keyguard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The default lock screen's panel: its contents slide up and fade as the panel is swiped away.
 * Taps at the left and right edges name what the corners would open; a failed unlock brings the
 * panel back.
 */
public class LollipopPanelView extends ExpandablePanelView {

    public LollipopPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onHeightChanged(float height) {
        // Children move with the panel's bottom edge and fade in step. At half the maximum height
        // they sit half a height up at 0.5 alpha. A zero maximum keeps them opaque, and a negative
        // height clamps alpha at 0.
        float offset = height - getMaxPanelHeight();
        float alpha = getMaxPanelHeight() > 0 ? Math.max(0f, height / getMaxPanelHeight()) : 1f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(offset);
            child.setAlpha(alpha);
        }
    }

    @Override
    protected void onExpandStateChanged(boolean expanded) {
        if (expanded) {
            showCameraHint();
        } else {
            showPhoneHint();
        }
        showHintDelayed();
    }

    @Override
    public void onAuthenticationFailed() {
        show();
    }
}
