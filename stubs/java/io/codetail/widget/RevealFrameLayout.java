package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the CircularReveal library's frame, which is not served: the platform draws the
 * reveal itself (see io.codetail.animation.ViewAnimationUtils), so this is a plain FrameLayout.
 */
public class RevealFrameLayout extends FrameLayout {
    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
