/*
 * A plain TextView under its own type, with the constructor that layout inflation calls, so a
 * layout can name it and IndicationController can hold it.
 */
package com.velvavex.theme.lollipop.keyguard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The line at the bottom of the default lock screen: the battery state, or a hint for a moment.
 */
public class KeyguardIndicationTextView extends TextView {
    public KeyguardIndicationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
