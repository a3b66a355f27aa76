/*
 * Sets the duration and easing of a panel's settle animation from the release speed, with a
 * shorter cap for shorter trips. Callers compare the release speed against getMinVelocity, then
 * pass the animator to apply or applyDismissing. Both share one duration rule and differ only in
 * easing.
 */
package com.velvavex.theme.lollipop.keyguard;

import android.animation.Animator;
import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Times a settle animation from the finger's speed: it travels the remaining distance at that
 * speed, but takes no longer than the given maximum and no less than a tenth of a second.
 */
public class FlingCalculator {
    private final float maxLengthSeconds;
    private final float minVelocityPxPerSecond;

    public FlingCalculator(Context context, float maxLengthSeconds) {
        this.maxLengthSeconds = maxLengthSeconds;
        // 250 dp/s converted to pixels; on a density-2 screen this is 500 px/s.
        this.minVelocityPxPerSecond = 250 * context.getResources().getDisplayMetrics().density;
    }

    /** Speeds below this, in px/s, count as a release rather than a fling. */
    public float getMinVelocity() {
        return minVelocityPxPerSecond;
    }

    /** For a panel settling open: slows down toward the end. */
    public void apply(Animator animator, float currValue, float endValue, float velocity,
            float maxDistance) {
        animator.setDuration(duration(currValue, endValue, velocity, maxDistance));
        animator.setInterpolator(new DecelerateInterpolator());
    }

    /** For a panel leaving the screen: speeds up toward the end. */
    public void applyDismissing(Animator animator, float currValue, float endValue, float velocity,
            float maxDistance) {
        animator.setDuration(duration(currValue, endValue, velocity, maxDistance));
        animator.setInterpolator(new AccelerateInterpolator());
    }

    private long duration(float currValue, float endValue, float velocity, float maxDistance) {
        float distance = Math.abs(endValue - currValue);
        // The cap shrinks with the square root of the share of the full distance still left. With
        // a 0.6 s maximum and a quarter of the way left, sqrt(0.25) = 0.5 gives a 0.3 s cap. A
        // maxDistance of zero or less keeps the full cap.
        float maxSeconds = maxLengthSeconds * (float) Math.sqrt(maxDistance > 0 ? distance / maxDistance : 1);
        // Slow or zero releases travel at the minimum speed instead, so the time stays finite.
        float speed = Math.max(Math.abs(velocity), minVelocityPxPerSecond);
        float seconds = Math.min(distance / speed, maxSeconds);
        // Example with a 500 px/s minimum, a 1000 px maxDistance and a 0.6 s maximum: 250 px left
        // at 2000 px/s takes 0.125 s, so 125 ms. At 100 px/s the same trip would take 0.5 s but is
        // capped at 300 ms. 10 px at 2000 px/s takes 0.005 s and is raised to the 100 ms floor.
        return (long) (Math.max(seconds, 0.1f) * 1000);
    }
}
