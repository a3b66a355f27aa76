/*
 * A swipeable lock-screen item: it takes a horizontal drag away from its children, follows the
 * finger with translation and fading alpha, and on release either animates off one side and
 * reports to a SwipeListener or springs back. One VelocityTracker serves both the intercept and
 * touch paths, and both paths update downX as the drag origin. It also reports its window-space
 * bounds to the KeyguardController2 service while its container is visible and laid out, and
 * withdraws them when the container hides or the view detaches. setContainer must be called before
 * any bounds are reported.
 */
package com.velvavex.core.sdk.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.velvavex.core.R2;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.sdk.LogUtil;

public class KeyguardEventItemView extends FrameLayout {
    /**
     * Kept to read the swipe-out velocity dimension again on each release.
     */
    private Context context;
    private SwipeListener swipeListener;
    /**
     * Obtained in every constructor; fed raw coordinates while intercepting and
     * translation-adjusted coordinates in onTouchEvent.
     */
    private VelocityTracker velocityTracker;
    /**
     * Drag origin on the x axis, reset when interception takes over so the drag starts at zero
     * offset instead of jumping by the distance already moved.
     */
    private float downX;
    /**
     * Interception thresholds in pixels and in pixels per second, read from dimension resources in
     * init.
     */
    private float slotDistance;
    private float slotVelocity;
    /**
     * When false the drag is damped and release always springs back.
     */
    private boolean removable = true;
    /**
     * Null when the application context offers no such service; every service call below checks
     * for that.
     */
    private KeyguardController2 keyguardService;

    private View container;

    private ValueAnimator translateOutAnimator;
    private ValueAnimator resetTranslationAnimator;
    private ValueAnimator fadeOutAnimator;
    private ValueAnimator resetAlphaAnimator;

    public KeyguardEventItemView(Context context) {
        super(context);
        velocityTracker = VelocityTracker.obtain();
        init(context);
    }

    public KeyguardEventItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        velocityTracker = VelocityTracker.obtain();
        init(context);
    }

    public KeyguardEventItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        velocityTracker = VelocityTracker.obtain();
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        slotDistance = context.getApplicationContext().getResources().getDimensionPixelSize(R2.Dimen.keyguard_swipe_notification_slot_distance);
        slotVelocity = context.getApplicationContext().getResources().getDimensionPixelSize(R2.Dimen.keyguard_swipe_notification_slot_velocity);
        keyguardService = (KeyguardController2) context.getApplicationContext().getSystemService("velvavex_keyguard");
    }

    /**
     * Reused buffers so layout and visibility callbacks do not allocate on each query.
     */
    private final int[] location = new int[2];
    private final Rect visibleRect = new Rect();

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtil.i("touch", "onLayout, l = " + left + ", t = " + top + ", r = " + right + ", b = " + bottom);
        if (keyguardService != null) {
            // Registers only on a layout pass that changed the bounds, with a non-empty size and a
            // visible container; location (0, 400) with size 1080x200 gives Rect(0, 400, 1080,
            // 600) in window coordinates.
            if (getContainerVisibility() == VISIBLE && changed && getWidth() > 0 && getHeight() > 0) {
                getLocationInWindow(location);
                LogUtil.i("NotificationRect", "onLayout, x = " + location[0] + ", y = " + location[1] + ", width = " + getWidth() + ", height = " + getHeight());
                keyguardService.addNotificationRect(this, new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight()));
            }
        }
    }

    /**
     * Strict bounds in local coordinates, so points exactly on an edge count as outside.
     */
    private boolean isInside(float x, float y) {
        return x > 0 && x < getWidth() && y > 0 && y < getHeight();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (keyguardService != null) {
            getLocationInWindow(location);
            getLocalVisibleRect(visibleRect);
            LogUtil.i("NotificationRect", "onVisibilityChanged, visibility = " + getContainerVisibility() + ", x = " + location[0] + ", y = " + location[1] + ", width = " + getWidth() + ", height = " + getHeight() + ", rect = " + visibleRect);
            // Decides by the container's visibility, not by the visibility argument.
            if (getContainerVisibility() == VISIBLE) {
                keyguardService.addNotificationRect(this, new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight()));
            } else {
                keyguardService.removeNotificationRect(this);
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtil.i("NotificationRect", "onDetachedFromWindow");
        if (keyguardService != null) {
            keyguardService.removeNotificationRect(this);
        }
    }

    /**
     * Without a container this reports GONE, so no rect is ever registered.
     */
    private int getContainerVisibility() {
        return container != null ? container.getVisibility() : GONE;
    }

    public void setContainer(View view) {
        this.container = view;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs for every ACTION_UP reaching this view, before its children see it, whichever child
        // consumes the gesture.
        if (keyguardService != null && event.getAction() == MotionEvent.ACTION_UP) {
            keyguardService.blockFront();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        LogUtil.i("touch", "onInterceptTouchEvent, action = " + event.getAction() + ",x = " + x + ", y = " + y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing on each down keeps velocity from an earlier gesture out of this one.
                velocityTracker.clear();
                downX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isInside(x, y)) {
                    // Units of 1000 give pixels per second, the same unit as slotVelocity; the
                    // tracker holds only earlier events, since addMovement runs after the switch.
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    float vy = velocityTracker.getYVelocity();
                    LogUtil.i("touch", "onInterceptTouchEvent, vx = " + vx + ", vy = " + vy);
                    float offsetX = x - downX;
                    // Intercepts on a mostly horizontal fling, meaning horizontal speed above the
                    // threshold while vertical speed stays below it, or once the horizontal drag
                    // passes slotDistance in either direction.
                    if ((Math.abs(vx) > slotVelocity && Math.abs(vy) < slotVelocity) || Math.abs(offsetX) > slotDistance) {
                        downX = x;
                        if (getParent() != null) {
                            // Keeps an enclosing scroller from taking the gesture back while the
                            // item is dragged; released again on up or cancel in onTouchEvent.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // Returning true skips addMovement for this event; the rest of the gesture
                        // goes to onTouchEvent.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        velocityTracker.addMovement(event);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Adding the current translation puts x in a frame that does not move with the view, so
        // shifting the view does not feed back into the offset.
        float x = event.getX() + getTranslationX();
        float y = event.getY();
        LogUtil.i("touch", "onTouchEvent, action = " + event.getAction() + ", x = " + x);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                float offsetX = x - downX;
                // Integer division: a width of 1000 gives 333.
                float maxOverScroll = getWidth() / 3;
                if (!removable) {
                    // Damped drag that never exceeds a third of the width
                    if (offsetX > 0) {
                        // With maxOverScroll 100, a drag of 100 gives 100 - 10000/200 = 50 and a
                        // drag of 900 gives 90.
                        offsetX = maxOverScroll - maxOverScroll * maxOverScroll / (offsetX + maxOverScroll);
                    } else {
                        // Mirror image for leftward drags: an offset of -100 gives -10000/(-200) -
                        // 100 = -50.
                        offsetX = -maxOverScroll * maxOverScroll / (offsetX - maxOverScroll) - maxOverScroll;
                    }
                }
                setTranslation(offsetX);
                // Width 400 and offset 200 give 0.5, which squaring turns into alpha 0.25.
                float alpha = (getWidth() - Math.abs(offsetX)) / getWidth();
                setAlpha(alpha * alpha);
                LogUtil.i("touch", "set translation X = " + offsetX);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Stops any running return or swipe-out so the new animations start from the
                // current translation and alpha.
                cancelAnimations();
                velocityTracker.computeCurrentVelocity(1000);
                float vx = velocityTracker.getXVelocity();
                LogUtil.i("touch", "vx = " + vx);
                // Velocity is checked first, so a fast enough fling swipes out toward its sign
                // even with a small offset; otherwise a drag past half the width, such as 250 on a
                // 400-wide view, swipes out toward the drag direction.
                if (removable && Math.abs(vx) > context.getApplicationContext().getResources().getDimensionPixelSize(R2.Dimen.keyguard_swipe_notification_velocity)) {
                    swipeOut((int) vx);
                } else if (removable && Math.abs(x - downX) > getWidth() / 2) {
                    swipeOut((int) (x - downX));
                } else {
                    animateBack();
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }

        // The tracker gets the translated x so its velocity matches the offsets above, then the
        // original location is restored so the event goes back unchanged.
        float xSave = event.getX();
        event.setLocation(x, y);
        velocityTracker.addMovement(event);
        event.setLocation(xSave, y);
        // Consuming every action keeps the rest of the gesture coming to this view.
        return true;
    }

    private void cancelAnimations() {
        if (resetTranslationAnimator != null && resetTranslationAnimator.isRunning()) {
            resetTranslationAnimator.cancel();
        }
        if (translateOutAnimator != null && translateOutAnimator.isRunning()) {
            translateOutAnimator.cancel();
        }
        if (resetAlphaAnimator != null && resetAlphaAnimator.isRunning()) {
            resetAlphaAnimator.cancel();
        }
        if (fadeOutAnimator != null && fadeOutAnimator.isRunning()) {
            fadeOutAnimator.cancel();
        }
    }

    private void animateBack() {
        // Both return animations start from the current values and last 200 ms, so position and
        // alpha settle together.
        resetTranslationAnimator = ValueAnimator.ofFloat(getTranslationX(), 0);
        resetTranslationAnimator.setInterpolator(new DecelerateInterpolator());
        resetTranslationAnimator.setDuration(200);
        resetTranslationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setTranslation(value);
            }
        });

        resetAlphaAnimator = ValueAnimator.ofFloat(getAlpha(), 1f);
        resetAlphaAnimator.setInterpolator(new DecelerateInterpolator());
        resetAlphaAnimator.setDuration(200);
        resetAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setAlpha(value);
            }
        });

        resetTranslationAnimator.start();
        resetAlphaAnimator.start();
    }

    /**
     * Only the sign of the argument is used, to choose the side.
     */
    private void swipeOut(int vx) {
        if (vx > 0) {
            // Travelling to 1.2 times the width leaves the item wholly past that edge.
            translateOutAnimator = ValueAnimator.ofFloat(getTranslationX(), getWidth() * 1.2f);
        } else {
            translateOutAnimator = ValueAnimator.ofFloat(getTranslationX(), -getWidth() * 1.2f);
        }
        translateOutAnimator.setInterpolator(new DecelerateInterpolator());
        translateOutAnimator.setDuration(200);
        translateOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setTranslation(value);
            }
        });

        fadeOutAnimator = ValueAnimator.ofFloat(getAlpha(), 0);
        fadeOutAnimator.setInterpolator(new DecelerateInterpolator());
        fadeOutAnimator.setDuration(200);
        fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setAlpha(value);
            }
        });
        // Attached to the fade only; since both animators last 200 ms it fires as the item leaves,
        // and because ValueAnimator also calls onAnimationEnd after a cancel, cancelAnimations
        // during a fade-out still reports the swipe.
        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (swipeListener != null) {
                    swipeListener.onSwipeOut(KeyguardEventItemView.this);
                }
            }
        });
        translateOutAnimator.start();
        fadeOutAnimator.start();
    }

    /**
     * Single path for every translation change, from dragging and from all four animators'
     * translation updates.
     */
    private void setTranslation(float translation) {
        setTranslationX(translation);
        Log.i("touch", "setTranslation, translation = " + translation + ", this = " + hashCode());
    }

    /**
     * Read on every move and release, so changing it affects a drag already in progress.
     */
    public void setRemoveable(boolean removeable) {
        this.removable = removeable;
    }

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    /**
     * Receives this item once its swipe-out fade ends; a spring-back calls nothing.
     */
    public interface SwipeListener {
        void onSwipeOut(View v);
    }
}
