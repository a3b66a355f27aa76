package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

/**
 * Stand-in for the CircularReveal library's reveal, which is not served: hands on to the
 * platform's circular reveal.
 */
public class ViewAnimationUtils {
    public static Animator createCircularReveal(View view, int centerX, int centerY,
            float startRadius, float endRadius) {
        // API 21 only; the library backports older platforms.
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY,
                startRadius, endRadius);
    }
}
