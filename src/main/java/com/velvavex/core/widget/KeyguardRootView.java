/*
 * Root lock-screen view that, once a DoubleTapCallback is set, holds back single-pointer touch
 * events to recognize a double tap before children see them. While in tap mode each event is
 * copied into pendingEvents; a completed double tap fires the callback and discards the copies.
 * Anything else, such as a move, a slow or distant second tap, a second pointer, a cancel or a
 * timeout, replays the copies to the children and leaves tap mode, which resumes 350 ms after the
 * finger lifts. Touches the children leave unconsumed drive the paged view, and the first draw on
 * a canvas not named "Canvas" after setDrawnCallback reports once through DrawnCallback.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velvavex.core.R2;
import com.velvavex.core.sdk.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class KeyguardRootView extends KeyguardView {
    private static final String TAG = KeyguardRootView.class.getSimpleName();
    private float downX;
    private float downY;
    private float tapX;
    private float tapY;

    private PagedView pagedView;

    private Handler handler = new Handler();
    private DrawnCallback drawnCallback;
    /**
     * Base values in dp, converted to pixels in each constructor: travel from DOWN to UP under
     * minTapDistance counts as a tap, and the second tap must land within minTapInterval of the
     * first.
     */
    private int minTapDistance = 12;
    private int minTapInterval = 18;
    /**
     * tapOnce means a first tap has completed and a second is awaited; inTapMode means events are
     * being buffered; touching is set by a buffered DOWN and cleared on UP or CANCEL.
     */
    private boolean tapOnce = false;
    private boolean inTapMode = true;
    private boolean touching = false;

    /**
     * Copies of events withheld from the children; cancelDoubleTap replays them, and
     * finishDoubleTap drops them.
     */
    private final List<PendingEvent> pendingEvents = new ArrayList<PendingEvent>();
    private DoubleTapCallback doubleTapCallback = null;
    private boolean doubleTapDetected = false;

    /**
     * Posted 350 ms after touching ends so buffering resumes for the next gesture.
     */
    private Runnable enterTapModeRunnable = new Runnable() {
        @Override
        public void run() {
            enterTapMode();
        }
    };

    /**
     * Timeout posted 120 ms after a buffered DOWN or 140 ms after the first tap's UP; it abandons
     * the attempt with reason 1 and replays the buffer.
     */
    private Runnable cancelPendingRunnable = new Runnable() {
        @Override
        public void run() {
            cancelDoubleTap(1);
        }
    };

    /**
     * Posted 140 ms after the second tap's UP; a new DOWN before then abandons the double tap
     * instead.
     */
    private Runnable finishDoubleTapRunnable = new Runnable() {
        @Override
        public void run() {
            finishDoubleTap();
        }
    };

    /**
     * Snapshot of an event's values, taken because the framework may recycle the MotionEvent once
     * dispatch returns.
     */
    private static class PendingEvent {
        int action;
        float x;
        float y;
        long downTime;
        long eventTime;
        int actionIndex;
        int actionMasked;
        int deviceId;
        int pointerCount;
        float rawX;
        float rawY;
        float size;
        float pressure;
        float xPrecision;
        float yPrecision;
        int metaState;
        int edgeFlags;

        public PendingEvent(MotionEvent event) {
            action = event.getAction();
            x = event.getX();
            y = event.getY();
            downTime = event.getDownTime();
            eventTime = event.getEventTime();
            actionIndex = event.getActionIndex();
            actionMasked = event.getActionMasked();
            deviceId = event.getDeviceId();
            pointerCount = event.getPointerCount();
            rawX = event.getRawX();
            rawY = event.getRawY();
            size = event.getSize();
            pressure = event.getPressure();
            xPrecision = event.getXPrecision();
            yPrecision = event.getYPrecision();
            metaState = event.getMetaState();
            edgeFlags = event.getEdgeFlags();
        }
    }

    public KeyguardRootView(Context context) {
        super(context);

        // E.g. density 3.0 gives 36 px and 54 px; density 1.5 gives 18 px and 27 px, since the int
        // cast truncates.
        minTapDistance = (int) (minTapDistance * context.getResources().getDisplayMetrics().density);
        minTapInterval = (int) (minTapInterval * context.getResources().getDisplayMetrics().density);
        LogUtil.i(TAG, "DISTANCE_MIN_TAP = " + minTapDistance + ", DISTANCE_MIN_INTERVAL = " + minTapInterval);
    }

    public KeyguardRootView(Context context, AttributeSet attrs) {
        super(context, attrs);

        minTapDistance = (int) (minTapDistance * context.getResources().getDisplayMetrics().density);
        minTapInterval = (int) (minTapInterval * context.getResources().getDisplayMetrics().density);
        LogUtil.i(TAG, "DISTANCE_MIN_TAP = " + minTapDistance + ", DISTANCE_MIN_INTERVAL = " + minTapInterval);
    }

    public KeyguardRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        minTapDistance = (int) (minTapDistance * context.getResources().getDisplayMetrics().density);
        minTapInterval = (int) (minTapInterval * context.getResources().getDisplayMetrics().density);
        LogUtil.i(TAG, "DISTANCE_MIN_TAP = " + minTapDistance + ", DISTANCE_MIN_INTERVAL = " + minTapInterval);
    }

    private boolean isTouchIgnored(float x, float y) {
        // Without a keyguard every position allows double tap.
        return getKeyguard() != null && !getKeyguard().isDoubleTapAllowed(x, y);
    }

    private void enterTapMode() {
        LogUtil.i(TAG, "Start double tap");
        inTapMode = true;
    }

    /**
     * Reasons as used here: 1 timeout, 2 not a tap or moved too far, 3 second tap too far from the
     * first, 4 ACTION_CANCEL, 5 a new DOWN after a detected double tap, 6 a second pointer. Only
     * reason 5 drops the buffer without replaying it.
     */
    private void cancelDoubleTap(int reason) {
        LogUtil.i(TAG, "Cancel double tap, mTouching = " + touching + ", reason = " + reason);

        handler.removeCallbacks(cancelPendingRunnable);

        tapOnce = false;
        inTapMode = false;

        // While the finger is still down, re-entry waits for the UP or CANCEL handled in the
        // non-tap branch of dispatchTouchEvent, which posts it then.
        if (!touching) {
            handler.removeCallbacks(enterTapModeRunnable);
            handler.postDelayed(enterTapModeRunnable, 350);
        }

        if (reason != 5) {
            for (PendingEvent event : pendingEvents) {
                MotionEvent ev = toMotionEvent(event);
                LogUtil.i(TAG, "Dispatch pending event, ev = MotionEvent{ action = " + ev.getAction() + ", x = "
                        + ev.getX() + ", y = " + ev.getY() + ", event time = " + ev.getEventTime()
                        + ", pointCount = " + ev.getPointerCount() + " }");
                // Sent through the superclass so the replayed events reach the children in their
                // original order without being buffered again; each obtained event is recycled
                // after dispatch.
                super.dispatchTouchEvent(ev);
                ev.recycle();
            }
        }

        pendingEvents.clear();
    }

    /**
     * Rebuilds a single-pointer event from the saved times, action, position, pressure, size, meta
     * state, precision, device id and edge flags.
     */
    private MotionEvent toMotionEvent(PendingEvent event) {
        return MotionEvent.obtain(event.downTime, event.eventTime, event.action, event.x, event.y, event.pressure,
                event.size, event.metaState, event.xPrecision, event.yPrecision, event.deviceId, event.edgeFlags);
    }

    private void finishDoubleTap() {
        LogUtil.i(TAG, "Finish double tap");

        if (doubleTapCallback != null) {
            doubleTapCallback.onDoubleTap();
        }

        // The buffered events are discarded, so the children never see the two taps.
        pendingEvents.clear();
        tapOnce = false;
        doubleTapDetected = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Starts true so withheld events are reported as consumed, keeping the rest of the gesture
        // coming to this view.
        boolean handled = true;
        if (doubleTapCallback == null) {
            handled = super.dispatchTouchEvent(event);
        } else {
            final float x = event.getX();
            final float y = event.getY();
            final int count = event.getPointerCount();

            LogUtil.i(TAG, "dispatchTouchEvent, mInTapMode = " + inTapMode + ", action = " + event.getAction() + ", pointerCount = " + count);

            // Outside tap mode events pass straight through; a DOWN stops a scheduled re-entry so
            // it cannot switch on mid-gesture, and UP or CANCEL reschedules it 350 ms later.
            if (!inTapMode) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.removeCallbacks(enterTapModeRunnable);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        handler.removeCallbacks(enterTapModeRunnable);
                        handler.postDelayed(enterTapModeRunnable, 350);
                        break;
                }
                handled = super.dispatchTouchEvent(event);
            } else {
                // A second pointer ends the attempt: the buffered single-pointer events are
                // replayed first, then this event is delivered.
                if (count > 1) {
                    cancelDoubleTap(6);
                    handled = super.dispatchTouchEvent(event);
                } else {
                    LogUtil.i(TAG, "Block and pending event, ev = MotionEvent{ " + event.hashCode() + " action = "
                            + event.getAction() + ", x = " + event.getX() + ", y = " + event.getY() + ", event time = "
                            + event.getEventTime() + " }");
                    // Added before the action is examined, so a cancel triggered by this very
                    // event replays it along with the earlier ones.
                    pendingEvents.add(new PendingEvent(event));

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!tapOnce) {
                                // The keyguard may refuse double tap here; then the event goes through at once.
                                if (isTouchIgnored(x, y)) {
                                    LogUtil.i(TAG, "disallow double tap");
                                    inTapMode = false;
                                    pendingEvents.clear();
                                    handled = super.dispatchTouchEvent(event);
                                    break;
                                }

                                handler.removeCallbacks(cancelPendingRunnable);
                                // A finger held longer than 120 ms triggers the timeout, which
                                // replays the buffer as a normal press.
                                handler.postDelayed(cancelPendingRunnable, 120);
                            } else {
                                handler.removeCallbacks(cancelPendingRunnable);
                                handler.postDelayed(cancelPendingRunnable, 120);

                                // A DOWN after a detected double tap but before finishDoubleTap
                                // runs ends it: the callback never fires, the buffered taps are
                                // discarded, and this DOWN is delivered directly.
                                if (doubleTapDetected) {
                                    doubleTapDetected = false;
                                    handler.removeCallbacks(finishDoubleTapRunnable);

                                    cancelDoubleTap(5);
                                    handled = super.dispatchTouchEvent(event);
                                    break;
                                }
                            }

                            touching = true;
                            downX = x;
                            downY = y;
                            LogUtil.i(TAG, "DOWN: mDownX = " + downX + ", mDownY = " + downY);
                            break;
                        case MotionEvent.ACTION_UP:
                            LogUtil.i(TAG, "UP: x = " + x + ", y = " + y + ", mTapOnce = " + tapOnce);
                            touching = false;
                            // E.g. with a 36 px limit, DOWN at (100, 200) and UP at (120, 230)
                            // move 20 and 30 px, both under 36, so this is a tap; an UP at (100,
                            // 240) moves 40 px and cancels with reason 2.
                            if (Math.abs(x - downX) < minTapDistance && Math.abs(y - downY) < minTapDistance) {
                                if (!tapOnce) {
                                    tapOnce = true;
                                    tapX = x;
                                    tapY = y;
                                    LogUtil.i(TAG, "Tap");
                                    handler.removeCallbacks(cancelPendingRunnable);
                                    // Gives the second DOWN 140 ms to arrive before the buffer is
                                    // replayed.
                                    handler.postDelayed(cancelPendingRunnable, 140);
                                } else {
                                    // detect double tap
                                    if (Math.abs(x - tapX) < minTapInterval && Math.abs(y - tapY) < minTapInterval) {
                                        LogUtil.i(TAG, "Double tap");
                                        handler.removeCallbacks(cancelPendingRunnable);
                                        handler.postDelayed(finishDoubleTapRunnable, 140);
                                        doubleTapDetected = true;
                                    } else {
                                        LogUtil.i(TAG, "Cancel double tap, twice not match.");
                                        cancelDoubleTap(3);
                                    }
                                }
                            } else {
                                LogUtil.i(TAG, "Cancel double tap, not a tap.");
                                cancelDoubleTap(2);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The deltas are truncated to int before comparing, so with a 36 px
                            // limit a 35.9 px drift does not cancel.
                            int deltaX = (int) Math.abs(x - downX);
                            int deltaY = (int) Math.abs(y - downY);
                            LogUtil.i(TAG, "deltaX = " + deltaX + ", deltaY = " + deltaY);
                            if (deltaX >= minTapDistance || deltaY >= minTapDistance) {
                                LogUtil.i(TAG, "Cancel double tap, ACTION_MOVE.");
                                cancelDoubleTap(2);
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            touching = false;
                            LogUtil.i(TAG, "Cancel double tap, ACTION_CANCEL.");
                            cancelDoubleTap(4);
                            break;
                    }
                }
            }
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always-scroll is set only for this call so touches reaching the root drive the paged
        // view, then it is reset.
        pagedView.setAlwaysScroll(true);
        boolean handled = pagedView.onTouchEvent(event);
        pagedView.setAlwaysScroll(false);
        return handled;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onTouchEvent relies on this lookup having found the paged view.
        pagedView = (PagedView) findViewById(R2.Id.keyguard_paged_view);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        String className = canvas.getClass().getSimpleName();
        LogUtil.i("KeyguardRootView", "dispatchDraw, className = " + className);

        // Only a draw onto a canvas whose class is not named exactly "Canvas" reports.
        if (!"Canvas".equals(className) && drawnCallback != null) {
            // Queued at the front so the report runs before other pending messages; the inner null
            // check covers a callback cleared in the meantime, e.g. by onDetachedFromWindow.
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (drawnCallback != null) {
                        // wait about one frame before reporting the draw
                        try {
                            // 1000 / 60 is 16 ms in integer division, and the sleep blocks the
                            // handler's thread for that long.
                            Thread.sleep(1000 / 60);
                        } catch (Exception ignore) {
                        }

                        drawnCallback.onDrawn();
                        // Cleared after firing, so each setDrawnCallback produces at most one
                        // report.
                        drawnCallback = null;
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setDrawnCallback(DrawnCallback callback) {
        drawnCallback = callback;
        // Forces a redraw so dispatchDraw runs and can report to the new callback.
        invalidate();
    }

    public void setDoubleTapCallback(DoubleTapCallback callback) {
        // Passing null turns buffering off; dispatchTouchEvent then passes every event straight
        // through.
        doubleTapCallback = callback;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the pending timers so no delayed runnable changes tap state after detach; clearing
        // doubleTapCallback makes later events pass straight through.
        handler.removeCallbacks(cancelPendingRunnable);
        handler.removeCallbacks(finishDoubleTapRunnable);
        handler.removeCallbacks(enterTapModeRunnable);

        drawnCallback = null;
        doubleTapCallback = null;
    }

    public interface DrawnCallback {
        void onDrawn();
    }

    public interface DoubleTapCallback {
        void onDoubleTap();
    }
}
