/*
 * Adapts the platform VelocityTracker to VelocityTracking, reporting vertical velocity only and
 * reusing wrapper objects through a small pool. obtain attaches a fresh platform tracker each
 * time, and recycle hands both objects back, so a wrapper must not be used between recycle and the
 * next obtain.
 */
package com.velvavex.theme.lollipop.keyguard;

import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.velvavex.theme.lollipop.util.Pools;

public class PooledVelocityTracker implements VelocityTracking {
    private static final Pools.ObjectPool<VelocityTracking> velocityTrackerPool = new Pools.ObjectPool<VelocityTracking>(2);

    private VelocityTracker velocityTracker;

    public static PooledVelocityTracker obtain() {
        // The cast holds because the pool is private and only recycle fills it, with instances of
        // this class.
        PooledVelocityTracker pooledVelocityTracker = (PooledVelocityTracker) velocityTrackerPool.acquire();
        if (pooledVelocityTracker == null) {
            pooledVelocityTracker = new PooledVelocityTracker();
        }
        pooledVelocityTracker.setTracker(VelocityTracker.obtain());
        return pooledVelocityTracker;
    }

    @Override
    public void addMovement(MotionEvent event) {
        velocityTracker.addMovement(event);
    }
    
    @Override
    public void computeVelocity(int timeUnit) {
        velocityTracker.computeCurrentVelocity(timeUnit);
    }
    
    @Override
    public float getVelocity() {
        // Only the Y component is returned, and it is valid after computeVelocity.
        return velocityTracker.getYVelocity();
    }
    
    @Override
    public void recycle() {
        velocityTracker.recycle();
        velocityTrackerPool.release(this);
    }
    
    public void setTracker(VelocityTracker velocityTracker) {
        this.velocityTracker = velocityTracker;
    }
}
