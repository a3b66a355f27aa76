/*
 * A FrameLayout with no behaviour of its own beyond what the layout places inside it.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layer of the lock-screen layout that sits above the pages.
 */
public class UnlockLayer extends FrameLayout {
    public UnlockLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
