/*
 * Abstract lockscreen panel whose height, expandedHeight, follows vertical drags and animations;
 * subclasses draw it through onHeightChanged. Touches enter through onInterceptTouchEvent and
 * onTouchEvent. Once a vertical drag passes the touch slop, beginDrag sets tracking and each move
 * sets the height from the finger's travel. On release, settlePanel animates to full height or to
 * zero, and settling toward zero plays the unlock sound and asks the lockscreen to authenticate. A
 * tap near the left or right edge calls onExpandStateChanged, and a center tap plays a short
 * dip-and-bounce hint, while show keeps touches ignored until the next layout opens the panel
 * fully.
 */
package com.velvavex.theme.lollipop.keyguard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.SoundPool;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.KeyguardSecurityCallback;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;

public abstract class ExpandablePanelView extends FrameLayout {
    public static final String logTag = ExpandablePanelView.class.getSimpleName();
    protected static final int EXPAND_ANIMATION_LENGTH = 250;
    protected static final int COLLAPSE_ANIMATION_LENGTH = 450;
    private static final long HINT_SHOW_DELAY = 1200L;
    protected Lockscreen lockscreen;
    protected int touchSlop;
    /**
     * True while a finger drives the height; it blocks performUnlock and the height snaps made in
     * onMeasure and refreshPanelHeight.
     */
    protected boolean tracking;
    /**
     * True while the center-tap hint runs; it makes edge taps no-ops and stops a new touch from
     * cancelling that animation.
     */
    protected boolean unlocking;
    private Interpolator expandInterpolator;
    private Interpolator bounceInterpolator;
    private FlingCalculator flingCalculator;
    /**
     * Height divided by the max panel height and capped at 1; only setExpandedHeightInternal
     * writes it.
     */
    private float expandedFraction = 0;
    protected float expandedHeight = 0f;
    /**
     * Largest height seen since the last configuration change; -1 means none yet.
     */
    protected int cachedPanelHeight = -1;
    /**
     * Non-null while a height animation runs; several paths test it to decide whether the panel is
     * idle.
     */
    private ValueAnimator expandAnimator;
    private float initialTouchX;
    private float initialTouchY;
    private boolean moved;
    private int activePointerId;
    private float hintMoveDistance;
    private int edgeWidth;
    private IndicationController indicationController;
    /**
     * Height when the current drag started; the finger's signed vertical travel is added to it.
     */
    private float initialOffset;
    private VelocityTracking velocityTracker;
    private SoundPool soundPool;
    private int unlockSoundId;
    private boolean layoutReady = false;
    /**
     * Set from show until the next global layout; both touch handlers return false while it is
     * true.
     */
    private boolean transitioning;

    public ExpandablePanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.flingCalculator = new FlingCalculator(context, 0.6f);
        this.expandInterpolator = new AccelerateDecelerateInterpolator();
        this.bounceInterpolator = new BounceInterpolator();
    }

    public void setLockscreen(Lockscreen lockscreen) {
        this.lockscreen = lockscreen;
    }
    
    private void cancelAnimation() {
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
    }

    /**
     * Each frame goes through setExpandedHeightInternal, so subclasses see every animated height.
     */
    private ValueAnimator createHeightAnimator(float targetHeight) {
        ValueAnimator animator = ValueAnimator.ofFloat(expandedHeight, targetHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float height = (Float) animation.getAnimatedValue();
                setExpandedHeightInternal(height);
            }
        });
        return animator;
    }

    /**
     * Fast flings decide by direction, and positive (downward) expands; slower releases go to the
     * nearer end, so fraction 0.6 expands while 0.4 or exactly 0.5 collapses.
     */
    private boolean shouldExpandOnFling(float velocity) {
        if (Math.abs(velocity) >= flingCalculator.getMinVelocity()) {
            return velocity > 0;
        } else {
            return getExpandedFraction() > 0.5f;
        }
    }

    /**
     * A unit of 1000 gives pixels per second; with no tracker the result is 0, which
     * shouldExpandOnFling treats as a slow release.
     */
    private float getCurrentVelocity() {
        float velocity = 0.0f;
        if (velocityTracker != null) {
            velocityTracker.computeVelocity(1000);
            velocity = velocityTracker.getVelocity();
        }
        return velocity;
    }

    /**
     * Any previous tracker is recycled before a fresh one is taken from the pool.
     */
    private void startVelocityTracking() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = PooledVelocityTracker.obtain();
    }

    /**
     * The result becomes endDrag's expand argument; while unlocking, taps do nothing and true is
     * returned.
     */
    private boolean handleEdgeTouch(float x) {
        boolean processed = true;
        if (!unlocking) {
            if (x < edgeWidth) {
                onExpandStateChanged(false);
            } else if (x > getWidth() - edgeWidth) {
                onExpandStateChanged(true);
            } else {
                processed = handleCenterTap();
            }
        }
        return processed;
    }

    private boolean handleCenterTap() {
        performUnlock();
        return true;
    }

    /**
     * Dips the height to max minus hintMoveDistance, floored at 0 (max 1920 and distance 100 gives
     * 1820). A normal end chains animateToCollapsed to bounce back to max; a cancel skips the
     * bounce and runs endAction directly.
     */
    private void animateToExpanded(final Runnable endAction) {
        float finalHeight = Math.max(0, getMaxPanelHeight() - hintMoveDistance);
        ValueAnimator heightAnim = createHeightAnimator(finalHeight);
        heightAnim.setDuration(EXPAND_ANIMATION_LENGTH);
        heightAnim.setInterpolator(expandInterpolator);
        heightAnim.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    expandAnimator = null;
                    endAction.run();
                } else {
                    animateToCollapsed(endAction);
                }
            }
        });
        heightAnim.start();
        expandAnimator = heightAnim;
    }

    /**
     * Returns the height to max with a bounce; onAnimationEnd also fires after a cancel, so
     * endAction runs either way.
     */
    private void animateToCollapsed(final Runnable endAction) {
        ValueAnimator heightAnim = createHeightAnimator(getMaxPanelHeight());
        heightAnim.setDuration(COLLAPSE_ANIMATION_LENGTH);
        heightAnim.setInterpolator(bounceInterpolator);
        heightAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expandAnimator = null;
                endAction.run();
            }
        });
        heightAnim.start();
        expandAnimator = heightAnim;
    }

    private void trackVelocity(MotionEvent event) {
        // Velocity is tracked in screen coordinates so that the view's own position doesn't skew
        // it, and the event is shifted back afterwards because other handlers still use it.
        float dx = event.getRawX() - event.getX();
        float dy = event.getRawY() - event.getY();
        event.offsetLocation(dx, dy);
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        event.offsetLocation(-dx, -dy);
    }

    /**
     * Animates to max height when expanding or to 0 otherwise; if the height is already there, it
     * finishes at once and a collapse authenticates immediately.
     */
    protected void settlePanel(float velocity, boolean expand) {
        final float targetHeight = expand ? getMaxPanelHeight() : 0;
        if (targetHeight == expandedHeight) {
            onPanelOpened();
            if (!expand) {
                requestAuthentication();
            }
        } else {
            ValueAnimator heightAnim = createHeightAnimator(targetHeight);
            if (expand) {
                flingCalculator.apply(heightAnim, expandedHeight, targetHeight, velocity, getHeight());
            } else {
                flingCalculator.applyDismissing(heightAnim, expandedHeight, targetHeight, velocity, getHeight());
                if (velocity == 0) {
                    // With no fling velocity, a dismissal runs 1.75 times faster than
                    // FlingCalculator chose.
                    heightAnim.setDuration((long) (heightAnim.getDuration() / 1.75f));
                }
            }
            heightAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    expandAnimator = null;
                    onPanelOpened();
                }
            });
            expandAnimator = heightAnim;
            heightAnim.start();
            if (!expand) {
                // Authentication starts before the animation ends, after its duration (already
                // shortened when velocity is 0) divided by 1.75, so a 350 ms animation triggers it
                // at 200 ms.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestAuthentication();
                    }
                }, (long) (heightAnim.getDuration() / 1.75f));
            }
        }
    }

    private void requestAuthentication() {
        // The sound plays first; success needs nothing here, and failure goes to the subclass.
        playUnlockSound();
        lockscreen.authenticate(true, new KeyguardSecurityCallback.OnSecurityResult() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed() {
                onAuthenticationFailed();
            }
        });
    }

    private void playUnlockSound() {
        // soundPool is null unless both sound settings were on at attach; the volume from settings
        // is used for both channels, with no loop and normal rate.
        if (soundPool != null) {
            float volume = GlobalSettings.getSoundVolume(getContext().getApplicationContext());
            soundPool.play(unlockSoundId, volume, volume, 0, 0, 1.0f);
        }
    }

    public float getExpandedFraction() {
        return expandedFraction;
    }

    public float getExpandedHeight() {
        return expandedHeight;
    }

    protected int getMaxPanelHeight() {
        // Never shrinks within one configuration: heights of 1920 then 1800 still return 1920.
        cachedPanelHeight = Math.max(cachedPanelHeight, getHeight());
        return cachedPanelHeight;
    }

    public void show() {
        // Cancels any animation and ends a drag in progress, then ignores touches until the next
        // global layout, which opens the panel fully.
        transitioning = true;
        cancelAnimation();
        if (tracking) {
            endDrag(true);
            onPanelOpened();
        }
        setVisibility(VISIBLE);
        layoutReady = false;
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                LogUtil.i("elvis", "onGlobalLayout().");
                if (!layoutReady) {
                    // Below Jelly Bean the listener can't be removed, and the layoutReady flag
                    // turns its later calls into no-ops.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    setExpandedFraction(1f);
                    transitioning = false;
                    layoutReady = true;
                }
            }
        });
        // Forces a layout pass so the listener fires even if nothing else changed.
        requestLayout();
    }

    public boolean isFullyExpanded() {
        return expandedHeight >= getMaxPanelHeight();
    }

    /**
     * Runs on inflate and again on each configuration change so that slop and dimensions follow
     * resource changes.
     */
    protected void loadDimensions() {
        final Resources res = getContext().getResources();
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        hintMoveDistance = res.getDimension(R.dimen.lollipop_hint_move_distance);
        edgeWidth = res.getDimensionPixelSize(R.dimen.lollipop_edge_tap_area_width);
    }

    @Override
    protected void onAttachedToWindow() {
        // Relies on onFinishInflate having created indicationController.
        super.onAttachedToWindow();
        show();
        if (GlobalSettings.isSoundEnabled(getContext().getApplicationContext())
                && GlobalSettings.isUnlockSoundEnabled(getContext().getApplicationContext())) {
            // Single-stream pool; loading is asynchronous, so a play that comes before the load
            // finishes may be silent.
            soundPool = new SoundPool(1, GlobalSettings.getStreamType(getContext().getApplicationContext()), 0);
            unlockSoundId = soundPool.load(getContext(), R.raw.unlock, 1);
        }
        indicationController.onAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (soundPool != null) {
            // Releasing at once would cut off a sound still playing when the view detaches. The
            // pool is held here, so a pool made by a later attach is not the one released.
            final SoundPool pool = soundPool;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    pool.release();
                }
            }, 1000);
        }
        indicationController.onDetached();
        indicationController.release();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadDimensions();
        // The cache only grows, so it is dropped here to let the next measure take the new
        // configuration's height.
        cachedPanelHeight = -1;
    }

    protected void onPanelOpened() {
    }

    protected void onDragStart() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadDimensions();
        indicationController = new IndicationController(getContext(),
                (KeyguardIndicationTextView)findViewById(R.id.lollipop_indication_text));
        indicationController.setVisible(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Steals the gesture from children only for a touch-down during a running non-hint
        // animation, or for a fast upward swipe.
        if (transitioning) {
            return false;
        }
        boolean intercept = false;
        // If the tracked pointer is absent from this event, the first pointer is used and tracked
        // from now on.
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex < 0) {
            pointerIndex = 0;
            activePointerId = event.getPointerId(pointerIndex);
        }
        final float x = event.getX(pointerIndex);
        final float y = event.getY(pointerIndex);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (expandAnimator != null && !unlocking) {
                    expandAnimator.cancel();
                    moved = true;
                    intercept = true;
                    break;
                }
                initialTouchY = y;
                initialTouchX = x;
                moved = false;
                startVelocityTracking();
                trackVelocity(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex1 = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex1);
                if (activePointerId == pointerId) {
                    // The handover picks the other of the first two pointers, so with three or
                    // more fingers a third pointer is never chosen.
                    final int newPointerIndex = pointerIndex1 == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    initialTouchX = event.getX(newPointerIndex);
                    initialTouchY = event.getY(newPointerIndex);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float h = y - initialTouchY;
                trackVelocity(event);
                // Needs upward travel beyond touchSlop, more vertical than horizontal, and a speed
                // of at least 2000 px/s. For example, 40 px up and 10 px sideways at 2500 px/s
                // intercepts, and the same move at 1500 px/s doesn't.
                if (h < -touchSlop && h < -Math.abs(x - initialTouchX) && Math.abs(getCurrentVelocity()) >= 2000.0f) {
                    if (expandAnimator != null) {
                        expandAnimator.cancel();
                    }
                    // Rebases the drag so onTouchEvent carries on from the current height without
                    // a jump.
                    initialOffset = expandedHeight;
                    initialTouchY = y;
                    initialTouchX = x;
                    tracking = true;
                    moved = true;
                    beginDrag();
                    intercept = true;
                }
                break;
        }
        return intercept;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        refreshPanelHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Grows the cached max height; an open, idle panel that isn't at the new max has its
        // height field moved straight to it, bypassing setExpandedHeightInternal.
        int h = getMeasuredHeight();
        if (h > cachedPanelHeight) {
            cachedPanelHeight = h;
            LogUtil.i("elvis","onMeasure:-------1-");
            if (!tracking && expandAnimator == null && expandedHeight > 0 && expandedHeight != cachedPanelHeight &&
                    cachedPanelHeight > 0) {
                LogUtil.i("elvis", "onMeasure:-------2-");
                expandedHeight = cachedPanelHeight;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for a touch-down so that the rest of the gesture arrives here, and after
        // that only while tracking.
        if (transitioning) {
            return false;
        }
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex < 0) {
            pointerIndex = 0;
            activePointerId = event.getPointerId(pointerIndex);
        }
        final float y = event.getY(pointerIndex);
        final float x = event.getX(pointerIndex);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialTouchY =  y;
                initialTouchX = x;
                initialOffset = expandedHeight;
                moved = false;
                if (velocityTracker == null) {
                    startVelocityTracking();
                }
                trackVelocity(event);
                // A touch during a running non-hint animation grabs it: the animation stops and a
                // drag begins from the current height.
                if (expandAnimator != null && !unlocking) {
                    if (expandAnimator != null) {
                        expandAnimator.cancel();
                    }
                    // cancelling may already have cleared the animator
                    moved = expandAnimator != null && !unlocking;
                    beginDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float h = (y - initialTouchY);
                // Tracking starts once vertical travel exceeds touchSlop and is larger than
                // horizontal travel.
                if (Math.abs(h) > touchSlop && (Math.abs(h) > Math.abs(x - initialTouchX))) {
                    moved = true;
                    if (!tracking) {
                        initialOffset = expandedHeight;
                        initialTouchX = x;
                        initialTouchY = y;
                        if (expandAnimator != null) {
                            expandAnimator.cancel();
                        }
                        // Rebasing makes h zero when tracking starts, so the height doesn't jump
                        // by the slop distance.
                        h = y - initialTouchY;
                        beginDrag();
                    }
                }
                // New height is the start height plus signed travel, so starting at 1000 and
                // moving up 300 gives 700.
                h += initialOffset;
                if (tracking) {
                    LogUtil.i("elvis", "onTouchEvent: mInitialOffsetOnTouch=" + initialOffset);
                    setExpandedHeightInternal(h);
                }
                trackVelocity(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex1 = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex1);
                if (activePointerId == pointerId) {
                    final int newPointerIndex = pointerIndex1 == 0 ? 1 : 0;
                    final float newY = event.getY(newPointerIndex);
                    final float newX = event.getX(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                    // The start height is rebased too, so the drag continues from where it is.
                    initialOffset = expandedHeight;
                    initialTouchY = newY;
                    initialTouchX = newX;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                activePointerId = -1;
                trackVelocity(event);
                // A cancel always settles by velocity, even without a drag; otherwise an unmoved
                // touch is handled as a tap.
                if (tracking && moved || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    float vel = getCurrentVelocity();
                    boolean expand = shouldExpandOnFling(vel);
                    endDrag(expand);
                    settlePanel(vel, expand);
                } else {
                    boolean expand = handleEdgeTouch(initialTouchX);
                    endDrag(expand);
                }
                // The tracker goes back to its pool at the end of every gesture.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        return tracking || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    protected void beginDrag() {
        tracking = true;
        onDragStart();
    }

    /**
     * The base version only clears tracking and ignores expand.
     */
    protected void endDrag(boolean expand) {
        tracking = false;
    }

    protected void refreshPanelHeight() {
        // After each layout, an open, idle panel is resized to the current max height.
        final float height = getMaxPanelHeight();
        if (!this.tracking && expandAnimator == null && expandedHeight > 0
                && height != expandedHeight) {
            LogUtil.i("elvis", "requestPanelHeightUpdate()", new RuntimeException().fillInStackTrace());
            setExpandedHeight(height);
        }
    }

    public void setExpandedFraction(float frac) {
        // A fraction of 0.5 with max 1920 sets height 960.
        setExpandedHeight(getMaxPanelHeight() * frac);
    }

    public void setExpandedHeight(float height) {
        setExpandedHeightInternal(height);
    }

    /**
     * Without an animator the height is capped at max, and during animation it isn't. Lower values
     * are never clamped, so a drag past the top gives a negative height and fraction.
     * onHeightChanged runs before expandedFraction is updated, so getExpandedFraction still
     * returns the previous value there.
     */
    public void setExpandedHeightInternal(float h) {
        float fhWithoutOverExpansion = getMaxPanelHeight();
        if (expandAnimator == null) {
            expandedHeight = Math.min(h, fhWithoutOverExpansion);
        } else {
            expandedHeight = h;
        }
        onHeightChanged(expandedHeight);
        expandedFraction = Math.min(1f, fhWithoutOverExpansion != 0 ? expandedHeight / fhWithoutOverExpansion : 0);
    }

    protected void performUnlock() {
        // Runs only from an idle panel: plays the hint dip, shows the unlock text, and keeps
        // unlocking set until the animation chain ends, when the hint resets after
        // HINT_SHOW_DELAY.
        if (expandAnimator == null && !tracking) {
            onDragStart();
            animateToExpanded(new Runnable() {
                @Override
                public void run() {
                    onPanelOpened();
                    showHintDelayed();
                    unlocking = false;
                }
            });
            showUnlockHint();
            unlocking = true;
        }
    }
    
    public void showHintDelayed() {
        indicationController.resetDelayed(HINT_SHOW_DELAY);
    }
    
    public void showPhoneHint() {
        indicationController.showHint(R.string.lollipop_phone_hint);
    }
    
    public void showCameraHint() {
        indicationController.showHint(R.string.lollipop_camera_hint);
    }
    
    public void showUnlockHint() {
        indicationController.showHint(R.string.lollipop_unlock);
    }

    /**
     * Called on every height change, from drags and animations alike.
     */
    protected abstract void onHeightChanged(float height);

    /**
     * Receives true for a tap near the right edge and false for one near the left.
     */
    protected abstract void onExpandStateChanged(boolean expanded);

    /**
     * Called when the lockscreen reports a failed authentication.
     */
    public abstract void onAuthenticationFailed();

}
