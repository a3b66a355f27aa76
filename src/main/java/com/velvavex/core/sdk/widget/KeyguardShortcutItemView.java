/*
 * An ImageView offering the three standard view constructors plus public hooks that callers can
 * use to pass a press state, a badge count and a distance ratio.
 */
package com.velvavex.core.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KeyguardShortcutItemView extends ImageView {

    public KeyguardShortcutItemView(Context context) {
        super(context);
    }

    public KeyguardShortcutItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyguardShortcutItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onPressed(boolean pressed) {

    }

    public void setBadgeCount(int count) {

    }

    public void setDistanceRatio(double likelihood) {

    }
}
