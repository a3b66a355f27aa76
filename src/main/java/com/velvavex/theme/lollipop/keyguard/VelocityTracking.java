/*
 * Tracker contract the panel uses: add events, compute over a time unit, read velocity, recycle.
 */
package com.velvavex.theme.lollipop.keyguard;

import android.view.MotionEvent;

public interface VelocityTracking {
    
    public abstract void computeVelocity(int timeUnit);

    public abstract void addMovement(MotionEvent event);

    public abstract float getVelocity();

    public abstract void recycle();
}
