/*
 * Horizontally paged container that lays its child pages side by side, one viewport width plus
 * spacing apart, and moves between them by changing its own horizontal scroll offset. Touches pass
 * first through onInterceptTouchEvent, which claims gestures that start at a side edge and, when
 * edge-only scrolling is off, also horizontal drags and long presses. They then reach
 * onTouchEvent, a state machine over the rest, down, scrolling, settling and swipe states.
 * Releasing a drag starts an OverScroller that computeScroll drives to a page boundary, and a
 * delayed runnable then returns the view to rest. A long press on a swipeable page lets it be
 * dragged vertically and then either dismissed and removed or animated back, while an optional
 * page indicator keeps one marker per child.
 */
package com.velvavex.core.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import com.velvavex.core.R2;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.LogUtil;

import java.util.ArrayList;

/**
 * Subclasses supply the pages as children and may override isSwipeable, isOverlayPage and the on*
 * hooks. The view registers itself as its own hierarchy listener so that added children reach the
 * indicator.
 */
public abstract class PagedView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {

    private static final String LOG_TAG = "PagedView";

    /**
     * Delay in milliseconds before settleRunnable returns the view to rest after a settle or a
     * swipe ends. A third of it is used when the resting page is an overlay page.
     */
    private static final int PAGE_SETTLE_DELAY = 350;

    /**
     * Minimum horizontal fling speed, in dp per second, for a release to move one page past the
     * nearest one. init scales it into flingMinVelocity.
     */
    private static final int SNAP_VELOCITY = 500;

    /**
     * Vertical speed, in dp per second, above which a released swipe dismisses its page whatever
     * the distance. init scales it into verticalFlingVelocity.
     */
    private static final float SWIPE_FLING_VELOCITY = 1200;

    /**
     * Duration in milliseconds of the settle scroll and of the swipe dismiss or reset animation.
     */
    private static final int ADJACENT_SCREEN_DRAW_DURATION = 550;

    /**
     * Damping constant for dragging past either end, in dp; init converts it to pixels.
     */
    private static final int OVERSCROLL_MAX_DISTANCE = 180;

    /**
     * Insets around each non-overlay page, read from the PagedView styled attributes. Overlay
     * pages ignore them when measured and partly when laid out.
     */
    protected int pagePaddingLeft;

    protected int pagePaddingTop;

    protected int pagePaddingRight;

    protected int pagePaddingBottom;

    /**
     * Extra horizontal gap between pages. It is part of getScrollPageDistance, so every page
     * offset includes it.
     */
    private int pageSpacing;

    /**
     * Id of the indicator view looked up in the parent on attach; -1 means no indicator.
     */
    private int pageIndicatorId;

    private PageIndicator pageIndicator;

    /**
     * Drawn behind each non-overlay page while shadowsShown is set.
     */
    private Drawable pageShadow;

    /**
     * Current gesture state, one of the TOUCH_STATE constants. REST means no gesture is claimed.
     */
    private int touchState = TOUCH_STATE_REST;

    private static final int TOUCH_STATE_REST = 0;

    /**
     * A touch is claimed but not yet classed as a scroll or a swipe. This is also the state after
     * a settle finishes, until settleRunnable runs.
     */
    private static final int TOUCH_STATE_DOWN = 1;

    private static final int TOUCH_STATE_SCROLLING = 2;

    /**
     * The scroller is animating toward a page after release.
     */
    private static final int TOUCH_STATE_SETTLING = 3;

    /**
     * A page is being dragged vertically, or a swipe may still begin.
     */
    private static final int TOUCH_STATE_SWIPE = 4;

    /**
     * These sizes start in dp and become pixels in init. edgeSize is the width of the side strips
     * where the interceptor claims a down.
     */
    private int edgeSize = 18;

    /**
     * Horizontal travel needed to start scrolling from an unprepared touch. The smaller swipeSlop
     * applies once countForSwipe is set, and it is also the vertical limit for a long press.
     */
    private int swipeStartSlop = 40;

    private int swipeSlop = 8;

    /**
     * Milliseconds a touch must be held nearly still before it becomes a page swipe.
     */
    private int longPressTimeout = 400;

    private float touchDownX;

    private float touchDownY;

    /**
     * Set on an intercepted down. It becomes Long.MAX_VALUE once the finger moves vertically, so
     * the interceptor's long-press check can no longer pass.
     */
    private long touchDownTime;

    /**
     * Down time recorded by onTouchEvent for its own long-press checks.
     */
    private long touchStartTime;

    /**
     * Anchor of the current scroll or swipe. The scroll offset is startScrollX plus the finger's
     * horizontal travel from startTouchX.
     */
    private float startTouchX;

    private float startTouchY;

    private int startScrollX;

    /**
     * When set, the interceptor claims only downs at the edges and ignores all later moves.
     */
    private boolean onlyScrollFromEdge = true;

    /**
     * When set, onTouchEvent handles events even while touchState is REST.
     */
    private boolean alwaysScroll;

    private float flingMinVelocity = SNAP_VELOCITY;

    private OverScroller scroller;

    private int scrollDuration = ADJACENT_SCREEN_DRAW_DURATION;

    private int overscrollDistance = OVERSCROLL_MAX_DISTANCE;

    /**
     * Obtained on attach and recycled on detach. onTouchEvent obtains a new one if it finds none.
     */
    private VelocityTracker velocityTracker;

    /**
     * Reshapes the swipe animation values into a quintic ease-out.
     */
    private Interpolator scrollInterpolator = new QuinticEaseOutInterpolator();

    private boolean shadowsShown = false;

    /**
     * Set by a fresh down in onTouchEvent. While it is set, the smaller swipeSlop starts a scroll
     * and a long press may start a swipe. It is cleared when either of these begins or the gesture
     * ends.
     */
    private boolean countForSwipe;

    /**
     * Page attached to the current vertical swipe, or null when no page is attached.
     */
    private View swipeView;

    /**
     * Current vertical translation of swipeView in pixels, kept in step by the swipe animators.
     */
    private float swipeOffset;

    private float verticalFlingVelocity = SWIPE_FLING_VELOCITY;

    /**
     * Animates a released page back to offset 0.
     */
    private ValueAnimator resetAnimator;

    /**
     * Animates a released page off the top or bottom and then removes it. While it runs,
     * onTouchEvent consumes every event.
     */
    private ValueAnimator dismissAnimator;

    private boolean pageMovingEnabled = true;

    /**
     * True between the end of a settle scroll and the run of settleRunnable. A new down in that
     * window sets countForSwipe again.
     */
    private boolean settling;

    /**
     * Posted after a settle or a swipe ends. It clears settling, returns to REST, hides the
     * shadows and reports rest. Every down removes it so that an active gesture is not reset.
     */
    private Runnable settleRunnable = new Runnable() {
        @Override
        public void run() {
            settling = false;
            touchState = TOUCH_STATE_REST;
            hideShadows();
            onPagesRest();
        }
    };

    /**
     * Page index requested through setCurrentPage. It becomes a scroll offset once a measure pass
     * knows the page widths.
     */
    private int currentPage = 0;

    /**
     * Set when the page count changed since the last applied offset. onMeasure then scrolls to
     * currentPage once the width is known.
     */
    private boolean layoutPending = true;

    /**
     * Page count when the last offset was applied, used to tell whether a new offset must wait for
     * a measure.
     */
    private int lastPageCount = 0;

    private boolean animateIndicator = true;

    /**
     * These attach flags appear only in the report sent when a velocity tracker has to be obtained
     * again.
     */
    private boolean everAttached = false;

    private boolean attached = false;

    private Context context;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public PagedView(Context context) {
        super(context);
        this.context = context;
        init(null);
    }

    public PagedView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        init(attr);
    }

    public PagedView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.context = context;
        init(attr);
    }

    /**
     * Converts the dp constants to pixels. Multiplying an int field by the float density truncates
     * the result, so edgeSize 18 at density 2.75 becomes 49. It then reads the page paddings, the
     * spacing and the indicator id.
     */
    private void init(AttributeSet attr) {
        scroller = new OverScroller(getContext(), new QuinticEaseOutInterpolator());

        // UI attributes
        final float density = getContext().getResources().getDisplayMetrics().density;
        // Set touch slop
        edgeSize *= density;
        swipeStartSlop *= density;
        swipeSlop *= density;

        // Set up scroller
        flingMinVelocity *= density;

        // Set up overscroll
        overscrollDistance *= density;

        verticalFlingVelocity *= density;

        // attr is null when the view is built from code; the getters then return the given
        // defaults.
        TypedArray array = context.obtainStyledAttributes(attr, R2.Styleable.PagedView);
        this.pagePaddingLeft = array.getDimensionPixelSize(R2.Styleable.PagedView_paddingLeft, 0);
        this.pagePaddingTop = array.getDimensionPixelSize(R2.Styleable.PagedView_paddingTop, 0);
        this.pagePaddingRight = array.getDimensionPixelSize(R2.Styleable.PagedView_paddingRight, 0);
        this.pagePaddingBottom = array.getDimensionPixelSize(R2.Styleable.PagedView_paddingBottom, 0);
        this.pageSpacing = array.getDimensionPixelSize(R2.Styleable.PagedView_space, 0);
        this.pageIndicatorId = array.getResourceId(R2.Styleable.PagedView_pageIndicator, -1);
        this.pageShadow = getContext().getResources().getDrawable(
                R2.Drawable.keyguard_page_bouncer);
        array.recycle();
        // Registers for child callbacks so that onChildViewAdded can keep indicator markers in
        // step.
        setOnHierarchyChangeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        // The indicator is looked up only when none is bound, an id was given and
        // AppSettings.canSwipeEither allows it. Its markers are then rebuilt to one per current
        // child. Detaching clears pageIndicator, so the next attach looks it up again.
        super.onAttachedToWindow();
        attached = true;
        everAttached = true;
        velocityTracker = VelocityTracker.obtain();
        final ViewGroup parent = (ViewGroup) getParent();
        if (AppSettings.canSwipeEither(getContext())
                && pageIndicator == null
                && pageIndicatorId > -1) {
            pageIndicator = (PageIndicator) parent.findViewById(pageIndicatorId);
            // Clears markers left from an earlier attach before adding one marker per page.
            pageIndicator.removeAllMarkers(animateIndicator);
            final ArrayList<PageIndicator.IndicatorMarker> markers
                    = new ArrayList<PageIndicator.IndicatorMarker>();
            for (int i = 0; i < getChildCount(); i++) {
                markers.add(new PageIndicator.IndicatorMarker());
            }
            pageIndicator.addMarkers(markers, animateIndicator);
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Inserts a marker at the new child's index so that marker positions match page positions.
        // Nothing happens when no indicator is bound.
        if (pageIndicator != null) {
            final int index = indexOfChild(child);
            pageIndicator.addMarker(index, new PageIndicator.IndicatorMarker(), animateIndicator);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {

    }

    private void removeIndicatorAt(int index) {
        if (pageIndicator != null) {
            pageIndicator.removeMarker(index, animateIndicator);
        }
    }

    @Override
    public void removeView(View view) {
        // The index must be read before super removes the child; after removal indexOfChild
        // returns -1.
        removeIndicatorAt(this.indexOfChild(view));
        super.removeView(view);
    }

    @Override
    public void removeViewInLayout(View view) {
        removeIndicatorAt(this.indexOfChild(view));
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViewAt(int index) {
        removeIndicatorAt(index);
        super.removeViewAt(index);
    }

    @Override
    public void removeAllViewsInLayout() {
        // Drops every marker along with the pages.
        if (pageIndicator != null) {
            pageIndicator.removeAllMarkers(animateIndicator);
        }
        super.removeAllViewsInLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Releases the tracker and unbinds the indicator, so the next attach obtains and looks up
        // fresh ones.
        velocityTracker.recycle();
        velocityTracker = null;
        pageIndicator = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each non-overlay page gets an exact size equal to the spec size minus the page paddings.
        // For example, a 1080 by 1920 spec with 24 px left and right padding measures pages 1032
        // wide. Overlay pages receive the parent's specs unchanged, and the view itself takes the
        // full spec size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        width -= pagePaddingLeft + pagePaddingRight;
        height -= pagePaddingTop + pagePaddingBottom;
        int childCount = getPageCount();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        for (int i = 0; i < childCount; i++) {
            View child = getPageAt(i);
            child.measure(isOverlayPage(child) ? widthMeasureSpec : childWidthSpec,
                    isOverlayPage(child) ? heightMeasureSpec : childHeightSpec);
        }

        setMeasuredDimension(width + pagePaddingLeft + pagePaddingRight,
                height + pagePaddingTop + pagePaddingBottom);
        // The first measure with a non-zero width, or the first after the page count changed,
        // applies the pending currentPage as a scroll offset.
        if (layoutPending && getMeasuredWidth() > 0) {
            layoutPending = false;
            setCurrentPageInternal(currentPage);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this view's own coordinates.
        int childLeft = pagePaddingLeft;
        // Pages are placed left to right. Each non-overlay page starts pagePaddingLeft into its
        // slot, and the next page starts one page width plus both paddings and pageSpacing later.
        // With 1032 wide pages, 24 px padding and no spacing, page 0 spans 24 to 1056 and page 1
        // starts at 1104, which is one 1080 scroll distance on. Overlay pages lose the left
        // padding before placement and the right padding after it, and they sit at top 0.
        int childTop = pagePaddingTop;

        for (int index = 0; index < getPageCount(); index++) {
            final View child = getPageAt(index);
            if (isOverlayPage(child)) {
                childLeft -= pagePaddingLeft;
            }
            child.layout(childLeft, isOverlayPage(child) ? 0 : childTop,
                    childLeft + getPageWidth(index), childTop + getPageHeight(index));
            childLeft += getPageWidth(index) + pagePaddingRight + pageSpacing + pagePaddingLeft;
            if (isOverlayPage(child)) {
                childLeft -= pagePaddingRight;
            }
        }
    }

    public int getPageCount() {
        // Every child counts as a page.
        return getChildCount();
    }

    public View getPageAt(int index) {
        return getChildAt(index);
    }

    public int indexOfPage(View page) {
        // Searches by identity and returns -1 when the view is not a child.
        int index = -1;
        for (int i = 0; i < getPageCount(); i++) {
            if (getPageAt(i) == page) {
                index = i;
                break;
            }
        }
        return index;
    }

    protected View getCurrentPage() {
        // Derives the page from the scroll offset by integer division, so scrollX 1500 with a 1080
        // distance gives page 1. An offset past the last page gives an index beyond the count, and
        // the result is then null.
        int index = getScrollX() / getScrollPageDistance();
        return index >= 0 && index < getPageCount() ? getPageAt(index) : null;
    }

    protected void addPage(View page, int order) {
        // Inserting at or before the current page raises the current index so that the same page
        // stays shown. The count has changed, so setCurrentPage defers the scroll to the next
        // measure.
        addView(page, order);

        if (order <= currentPage) {
            setCurrentPage(currentPage + 1);
        }
    }

    protected void removePage(View page) {
        // The position must be read while the page is still a child. If it is at or before the
        // current page, the current index shifts down by one, but not below the first page.
        if (indexOfPage(page) <= currentPage) {
            setCurrentPage(Math.max(currentPage - 1, 0));
        }
        removeView(page);
    }

    public void setEnablePageMoving(boolean b) {
        // When false, both touch handlers decline every event.
        pageMovingEnabled = b;
    }

    public void setCurrentPage(int pageIndex) {
        // If the page count differs from the one last applied, the measured widths may be stale,
        // so the scroll waits for onMeasure through layoutPending. Otherwise the view scrolls at
        // once.
        currentPage = pageIndex;
        if (getPageCount() != lastPageCount) {
            layoutPending = true;
            requestLayout();
        } else {
            setCurrentPageInternal(pageIndex);
        }
    }

    private void setCurrentPageInternal(int pageIndex) {
        // Jumps to the page offset without animation and records the page count that offset was
        // computed for.
        scrollTo(getScrollForPage(pageIndex), 0);
        if (pageIndicator != null) {
            pageIndicator.setActiveMarker(pageIndex);
        }
        lastPageCount = getPageCount();
    }

    private int getPageWidth(int pageIndex) {
        // Measured sizes, so they are meaningful only after onMeasure.
        return getPageAt(pageIndex).getMeasuredWidth();
    }

    private int getPageHeight(int pageIndex) {
        return getPageAt(pageIndex).getMeasuredHeight();
    }

    private int getViewportWidth() {
        // The viewport is the full measured width, including the page paddings, so page offsets
        // step by the whole view width.
        return getMeasuredWidth();
    }

    private int getViewportHeight() {
        return getMeasuredHeight();
    }

    /**
     * Should the current gesture be intercepted?
     * Gestures starting at the edge of the screen are intercepted; unless
     * scrolling is limited to the edges, so are horizontal moves and long presses.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Skip touch handling if there are no pages to swipe
        if (getPageCount() <= 1 || !pageMovingEnabled) {
            // With a single page there is nothing to scroll to, so the children keep the gesture.
            return false;
        }

        // Gestures are classified only while nothing is claimed. Once touchState leaves REST, this
        // method returns true, so the rest of the gesture goes to onTouchEvent.
        if (touchState == TOUCH_STATE_REST) {
            final int action = ev.getAction();
            final float x = ev.getX();
            final float y = ev.getY();

            switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = SystemClock.elapsedRealtime();
                // The state is reset before the edge test so that a down away from the edges stays
                // unclaimed. With edgeSize 49 on a 1080 wide view, x 20 and x 1050 are claimed and
                // x 500 is not.
                touchState = TOUCH_STATE_REST;
                // Check to see if we are in the edges of the fullscreen widget
                // region
                boolean isOnEdge = (x <= edgeSize && x >= 0)
                        || (x >= getViewportWidth() - edgeSize && x <= getViewportWidth());
                if (isOnEdge) {
                    touchState = TOUCH_STATE_DOWN;
                }
                touchDownX = x;
                touchDownY = y;
                break;
            default:
                // Later events are examined only when edge-only scrolling is off. A down away from
                // the edges leaves REST in place, so these moves decide whether to take the
                // gesture from the children.
                if (onlyScrollFromEdge) {
                    break;
                }
                // Horizontal travel must reach the larger swipeStartSlop, while vertical travel
                // past the smaller swipeSlop rules out a long press.
                final boolean xMoved = Math.abs(x - touchDownX) >= swipeStartSlop;
                final boolean yMoved = Math.abs(y - touchDownY) >= swipeSlop;
                final long now = SystemClock.elapsedRealtime();
                if (xMoved) {
                    touchState = TOUCH_STATE_SCROLLING;
                    startTouchX = x;
                    startTouchY = y;
                    startScrollX = getScrollX();
                    LogUtil.i(LOG_TAG, "mStartTouchX = " + startTouchX
                            + ", mStartScrollX = " + startScrollX);
                    beginPageMove();
                    countForSwipe = false;
                } else if (!yMoved && now - touchDownTime > longPressTimeout) {
                    // A still touch held past longPressTimeout becomes a vertical swipe if the
                    // page under the down point allows it. Otherwise the previous swipeView is put
                    // back.
                    final View pageView = swipeView;
                    swipeView = getPageAtPoint(touchDownX, touchDownY);
                    countForSwipe = false;
                    if (isSwipeable(swipeView)) {
                        vibrate();
                        touchState = TOUCH_STATE_SWIPE;
                        startTouchX = x;
                        startTouchY = y;
                        swipeOffset = 0.0f;
                        onStartSwiping(swipeView);
                        showShadows();
                    } else {
                        swipeView = pageView;
                    }
                } else if (yMoved) {
                    // Vertical movement rules out a long press for the rest of this gesture by
                    // pushing the down time out of reach.
                    touchDownTime = Long.MAX_VALUE;
                }
                break;
            }
        }
        return touchState != TOUCH_STATE_REST;
    }

    public void setOnlyScrollFromEdge(boolean onlyScrollFromEdge) {
        this.onlyScrollFromEdge = onlyScrollFromEdge;
    }

    public void setAlwaysScroll(boolean alwaysScroll) {
        this.alwaysScroll = alwaysScroll;
    }

    /**
     * Handles scrolling horizontally from page to page, and swiping a page
     * vertically to dismiss it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // In REST the view declines events unless alwaysScroll is set.
        if ((touchState == TOUCH_STATE_REST && !alwaysScroll) || !pageMovingEnabled) {
            return false;
        }
        // Events are consumed without effect while a dismissed page animates away, so the page
        // cannot be caught mid-removal.
        if (dismissAnimator != null && dismissAnimator.isRunning()) {
            return true;
        }

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        // Obtains a tracker when an event arrives without one, and reports the action together
        // with the attach flags.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
            AnalyticsTracker.getInstance().trackIssue("Crash326VelocityTrackerNPE",
                            "action=" + action + " attached=" + attached
                            + " everAttached=" + everAttached);
        }
        velocityTracker.addMovement(ev);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            touchDownX = x;
            touchDownY = y;
            touchStartTime = SystemClock.elapsedRealtime();
            LogUtil.i(LOG_TAG, "ACTION_DOWN, state = " + touchState);
            switch (touchState) {
            case TOUCH_STATE_REST:
                // A fresh down allows both the small scroll slop and a long press.
                touchState = TOUCH_STATE_DOWN;
                countForSwipe = true;
                break;
            case TOUCH_STATE_DOWN:
                // DOWN here means either a down claimed at the edge or a settle that has just
                // finished. In the second case, settling is cleared and the touch may again start
                // a swipe or a low-slop scroll.
                if (settling) {
                    countForSwipe = true;
                }
                settling = false;
                break;
            case TOUCH_STATE_SETTLING:
                // A touch during a settle stops the scroller. If the page under the finger is
                // within swipeSlop of its offset, the view snaps there and waits as a fresh down.
                // Otherwise the drag resumes from the current offset.
                scroller.forceFinished(true);
                final int pageIndex = getPageIndexAtPoint(touchDownX, touchDownY);
                final int dest = getScrollForPage(pageIndex);
                if (Math.abs(dest - getScrollX()) < swipeSlop) {
                    touchState = TOUCH_STATE_DOWN;
                    scrollTo(dest, 0);
                    countForSwipe = true;
                    endMoving();
                } else {
                    touchState = TOUCH_STATE_SCROLLING;
                    startTouchX = x;
                    startTouchY = y;
                    startScrollX = getScrollX();
                }
                break;
            case TOUCH_STATE_SWIPE:
                if (swipeView == null) {
                    break;
                }
                // A down while a swipe animation runs cancels it. If the page is still moved by
                // more than 1.2 times swipeSlop, the finger picks it up, with startTouchY shifted
                // so that the current offset is kept. Otherwise the page returns to 0 and the
                // swipe ends.
                final View pageView = swipeView;
                if (resetAnimator != null) {
                    resetAnimator.cancel();
                }
                if (dismissAnimator != null) {
                    dismissAnimator.cancel();
                }
                LogUtil.i(LOG_TAG, "ACTION_DOWN: TOUCH_STATE_SWIPE, mSwipeOffset = " + swipeOffset
                        + ", mTouchSwipeSlop * 1.2f = " + (swipeSlop * 1.2f));
                if (Math.abs(swipeOffset) > swipeSlop * 1.2f) {
                    startTouchY = y - swipeOffset;
                    swipeView = pageView;
                } else {
                    setPageOffset(pageView, 0.0f);
                    onEndSwiping(swipeView);
                    swipeView = null;
                }
                break;
            }
            // Every down cancels a pending return to rest.
            removeCallbacks(settleRunnable);
            onUserInteract();
            break;
        case MotionEvent.ACTION_MOVE:
            switch (touchState) {
            case TOUCH_STATE_DOWN:
                // After a fresh down, the smaller swipeSlop starts a scroll; otherwise the larger
                // swipeStartSlop is needed.
                boolean xMoved = Math.abs(x - touchDownX) >= (countForSwipe ? swipeSlop
                        : swipeStartSlop);
                LogUtil.i(LOG_TAG,
                        "ACTION_MOVE, state = TOUCH_STATE_DOWN, mCountForSwipe = "
                                + countForSwipe + ", xMoved = " + xMoved);
                if (xMoved) {
                    touchState = TOUCH_STATE_SCROLLING;
                    startTouchX = x;
                    startTouchY = y;
                    startScrollX = getScrollX();
                    LogUtil.i(LOG_TAG, "mStartTouchX = " + startTouchX + ", mStartScrollX = "
                                    + startScrollX);
                    beginPageMove();
                    countForSwipe = false;
                } else if (countForSwipe && Math.abs(x - touchDownX) < swipeSlop
                        && SystemClock.elapsedRealtime() - touchStartTime > longPressTimeout) {
                    // Same long-press path as in the interceptor, but timed from touchStartTime
                    // and limited to horizontal travel under swipeSlop.
                    final View pageView = swipeView;
                    swipeView = getPageAtPoint(touchDownX, touchDownY);
                    countForSwipe = false;
                    if (isSwipeable(swipeView)) {
                        vibrate();
                        touchState = TOUCH_STATE_SWIPE;
                        startTouchX = x;
                        startTouchY = y;
                        swipeOffset = 0.0f;
                        onStartSwiping(swipeView);
                        showShadows();
                    } else {
                        swipeView = pageView;
                    }
                }
                break;
            case TOUCH_STATE_SCROLLING:
                // The offset follows the finger, so moving left by 100 px from startScrollX 1080
                // gives 1180.
                int deltaX = (int) (startTouchX - x);
                int scrollX = startScrollX + deltaX;
                int maxScrollX = getMaxScrollX();
                if (scrollX < 0 || scrollX > maxScrollX) {
                    // Damp the movement past either end
                    if (scrollX < 0) {
                        // Travel past the first page is scaled by overscrollDistance divided by
                        // itself plus the overshoot. With overscrollDistance 495, startScrollX 0
                        // and 495 px of travel, the factor is 495/990, and the int result moves
                        // the offset only to -247.
                        deltaX *= (float) overscrollDistance / (overscrollDistance - scrollX);
                        scrollX = startScrollX + deltaX;
                    } else {
                        // Same damping past the last page, using the overshoot beyond maxScrollX.
                        deltaX *= (float) overscrollDistance
                                / (scrollX + overscrollDistance - maxScrollX);
                        scrollX = startScrollX + deltaX;
                    }
                }
                LogUtil.i(LOG_TAG,
                        "TOUCH_STATE_SCROLLING: dx = " + deltaX + ", newScrollX = "
                                + scrollX);
                scrollTo(scrollX, 0);
                break;
            case TOUCH_STATE_SWIPE:
                if (swipeView != null) {
                    // With a page attached, its offset is the finger's vertical travel from
                    // startTouchY.
                    swipeOffset = y - startTouchY;
                    setPageOffset(swipeView, swipeOffset);
                } else {
                    // In the swipe state with no page attached, the gesture becomes a swipe if it
                    // is mostly vertical (more than 1.5 times the horizontal travel) or held past
                    // longPressTimeout. Otherwise it falls back to scrolling once it has moved
                    // along both axes.
                    float xOffset = Math.abs(x - touchDownX);
                    float yOffset = Math.abs(y - touchDownY);
                    LogUtil.i(LOG_TAG, "ACTION_MOVE: TOUCH_STATE_SWIPE, xOffset = " + xOffset
                            + ", yOffset = " + yOffset);
                    boolean swipeStarted = false;
                    long now = SystemClock.elapsedRealtime();
                    if (yOffset > 1.5f * xOffset || now - touchStartTime > longPressTimeout) {
                        if (isSwipeable(getPageAtPoint(touchDownX, touchDownY))) {
                            startTouchX = x;
                            startTouchY = y;
                            swipeOffset = 0.0f;
                            swipeStarted = true;
                            swipeView = getPageAtPoint(touchDownX, touchDownY);
                            onStartSwiping(swipeView);
                        }
                    }

                    if (!swipeStarted && xOffset != 0 && yOffset != 0) {
                        touchState = TOUCH_STATE_SCROLLING;
                        startTouchX = x;
                        startTouchY = y;
                        startScrollX = getScrollX();
                        beginPageMove();
                    }
                }
                break;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            switch (touchState) {
            case TOUCH_STATE_DOWN:
                // A touch that never became a scroll or a swipe ends as a tap on the page under
                // the release point.
                touchState = TOUCH_STATE_REST;
                if (shadowsShown) {
                    hideShadows();
                }
                onPagesRest();
                onPagesTapped(getPageIndexAtPoint(x, y));
                if (countForSwipe) {
                    countForSwipe = false;
                }
                break;
            case TOUCH_STATE_SCROLLING:
                // The target starts as the page nearest the offset. A fast, mostly horizontal
                // fling moves one page in the fling's direction when the offset lies on that side
                // of the nearest page. With a 1080 distance, scrollX 900 gives nearest page 1 and
                // progress -0.17, so a rightward fling settles on page 0.
                final int centerPageIndex = getNearestPageIndex(getScrollX());
                velocityTracker.computeCurrentVelocity(1000);
                float vx = velocityTracker.getXVelocity();
                float vy = velocityTracker.getYVelocity();
                LogUtil.i(LOG_TAG, "ACTION_UP, vx = " + vx + ", vy = " + vy);
                int boundPageIndex = centerPageIndex;
                if (Math.abs(vx) > flingMinVelocity && Math.abs(vy) < Math.abs(vx)) {
                    if (vx > 0 && centerPageIndex > 0) {
                        final float scrollProgress = getScrollProgress(centerPageIndex);
                        LogUtil.i(LOG_TAG, "centerPageIndex = " + centerPageIndex
                                + ", scrollProgress = " + scrollProgress);
                        if (scrollProgress < 0) {
                            boundPageIndex = centerPageIndex - 1;
                        }
                    } else if (vx < 0 && centerPageIndex < getPageCount() - 1) {
                        final float scrollProgress = getScrollProgress(centerPageIndex);
                        LogUtil.i(LOG_TAG, "centerPageIndex = " + centerPageIndex
                                + ", scrollProgress = " + scrollProgress);
                        if (scrollProgress > 0) {
                            boundPageIndex = centerPageIndex + 1;
                        }
                    }
                }
                final int finalPageIndex = boundPageIndex;
                LogUtil.i(LOG_TAG, "ACTION_UP, centerPageIndex = " + centerPageIndex
                        + ", nextPageIndex = " + finalPageIndex);
                int startX = getScrollX();
                int finalX = getScrollForPage(finalPageIndex);
                int deltaX = finalX - startX;
                // Animates to the chosen page over scrollDuration; computeScroll advances the
                // scroll on each frame.
                scroller.startScroll(startX, 0, deltaX, 0, scrollDuration);
                touchState = TOUCH_STATE_SETTLING;
                invalidate();
                break;
            case TOUCH_STATE_SWIPE:
                if (countForSwipe) {
                    countForSwipe = false;
                }
                if (swipeView != null) {
                    velocityTracker.computeCurrentVelocity(1000);
                    vy = velocityTracker.getYVelocity();
                    // A page is dismissed when dragged more than half the view height, or when
                    // flung vertically faster than verticalFlingVelocity in the direction it is
                    // already moved. On a 1920 high view, offset 1000 dismisses on its own, while
                    // offset 300 dismisses only with such a fling.
                    if (Math.abs(swipeOffset) > getViewportHeight() / 2
                            || (Math.abs(vy) > verticalFlingVelocity && vy * swipeOffset > 0)) {
                        // The page animates to a full view height in the drag's direction, and
                        // then the listener removes it.
                        final float distance =
                                (swipeOffset > 0 ? getViewportHeight() : -getViewportHeight());
                        dismissAnimator = createPageAnimator(swipeOffset, distance,
                                new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (swipeView != null) {
                                    // The index is read before removal so it can be passed to
                                    // onPageRemoved; removeView also drops the page's indicator
                                    // marker.
                                    final int indexOfPage = indexOfPage(swipeView);
                                    removeView(swipeView);
                                    onPageRemoved(swipeView, indexOfPage);
                                    // Keep the scroll position within the remaining pages
                                    if (getScrollX() > getMaxScrollX()) {
                                        scrollTo(getMaxScrollX(), 0);
                                    } else if (getScrollX() < 0) {
                                        scrollTo(0, 0);
                                    }
                                    onEndSwiping(swipeView);
                                    swipeView = null;
                                    // Rest is reported after a delay, and touchState stays SWIPE
                                    // until then.
                                    postDelayed(settleRunnable, PAGE_SETTLE_DELAY);
                                }
                            }
                        });
                        dismissAnimator.start();
                    } else {
                        // A swipe that is not far or fast enough animates back to offset 0.
                        resetAnimator = createPageAnimator(swipeOffset, 0.0f,
                                new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                onEndSwiping(swipeView);
                                swipeView = null;
                                postDelayed(settleRunnable, PAGE_SETTLE_DELAY);
                            }
                        });
                        resetAnimator.start();
                    }
                } else {
                    // The swipe state ended with no page attached, so the release counts as a tap.
                    touchState = TOUCH_STATE_REST;
                    if (shadowsShown) {
                        hideShadows();
                    }
                    onPagesRest();
                    onPagesTapped(getPageIndexAtPoint(x, y));
                }
                break;
            }
            // Clears the tracked movement so that the next gesture's velocity starts fresh.
            velocityTracker.clear();
            break;
        }
        return true;
    }

    private ValueAnimator createPageAnimator(float startOffset, float finalOffset,
            Animator.AnimatorListener listener) {
        // Animates the offset of swipeView, read on each frame rather than captured, from
        // startOffset to finalOffset. Each animated value is turned back into a fraction of the
        // distance and reshaped with the quintic ease-out. From 400 to 0 at fraction 0.5, the
        // offset becomes 400 - 400 * 0.96875 = 12.5.
        final float delta = finalOffset - startOffset;
        ValueAnimator anim = ValueAnimator.ofFloat(startOffset, finalOffset);
        anim.setDuration(ADJACENT_SCREEN_DRAW_DURATION);
        anim.addListener(listener);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float newOffset = (Float) animation.getAnimatedValue();
                // A zero distance would divide by zero, so the value is then used as is.
                if (delta != 0) {
                    final float f = (newOffset - startOffset) / delta;
                    newOffset = startOffset + delta * scrollInterpolator.getInterpolation(f);
                }
                setPageOffset(swipeView, newOffset);
                swipeOffset = newOffset;
            }
        });
        return anim;
    }

    private void setPageOffset(View v, float offset) {
        // Moves the page through translation, so layout is unaffected, and reports the offset to
        // onPageSwipe.
        v.setTranslationY(offset);
        invalidate();
        onPageSwipe(v, offset);
    }

    private void vibrate() {
        // A 50 ms vibration marks the start of a swipe.
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    private int getMaxScrollX() {
        // Offset of the last page: three pages with a 1080 distance give 2160. With no pages the
        // result is negative.
        return getScrollPageDistance() * (getPageCount() - 1);
    }

    private float getScrollProgress(int screenCenter) {
        // Signed distance, in pages, between the current offset and the given page; it is negative
        // when the view is scrolled before that page.
        final int scrollX = getScrollX();
        return (float) scrollX / getScrollPageDistance() - screenCenter;
    }

    private View getPageAtPoint(float x, float y) {
        // Hit-tests the point against each page's slot in view coordinates. Slot i spans one
        // scroll distance starting at i times that distance minus scrollX, between the top and
        // bottom paddings. A point outside every slot gives the first page.
        final Rect r = new Rect();
        final int scrollX = getScrollX();
        for (int i = 0; i < getPageCount(); i++) {
            r.left = i * getScrollPageDistance() - scrollX;
            r.top = pagePaddingTop;
            r.right = r.left + getScrollPageDistance();
            r.bottom = getHeight() - pagePaddingBottom;
            if (r.contains((int) x, (int) y)) {
                return getPageAt(i);
            }
        }
        // Fall back to the first page
        return getPageAt(0);
    }

    private int getPageIndexAtPoint(float x, float y) {
        // Same hit test as getPageAtPoint, but it returns the index, and 0 when no slot matches.
        final Rect r = new Rect();
        final int scrollX = getScrollX();
        for (int i = 0; i < getPageCount(); i++) {
            r.left = i * getScrollPageDistance() - scrollX;
            r.top = pagePaddingTop;
            r.right = r.left + getScrollPageDistance();
            r.bottom = getHeight() - pagePaddingBottom;
            if (r.contains((int) x, (int) y)) {
                return i;
            }
        }
        // Fall back to the first page
        return 0;
    }

    /**
     * Determines the nearest page index based on some scroll location.
     */
    private int getNearestPageIndex(int scrollX) {
        // Stays -1 only before measurement, while the width is still 0.
        int pageIndex = -1;
        final int viewportWidth = getViewportWidth();
        if (viewportWidth != 0) {
            int delta;
            // Adding half a width makes the integer division round to the nearest page, so scrollX
            // 600 on a 1080 width gives 1140/1080 = 1. Negative offsets subtract half a width, and
            // the result is clamped to the page range.
            if (scrollX > 0) {
                delta = viewportWidth / 2 + scrollX;
            } else {
                delta = scrollX - viewportWidth / 2;
            }
            pageIndex = delta / viewportWidth;
            pageIndex = Math.max(Math.min(pageIndex, getPageCount() - 1), 0);
        }
        return pageIndex;
    }

    private int getScrollForPage(int pageIndex) {
        // Page i rests at i times the scroll distance, which matches the slot positions produced
        // by onLayout.
        return getScrollPageDistance() * pageIndex;
    }

    private int getScrollPageDistance() {
        // One viewport width plus the gap between pages, so a 1080 width with no spacing gives
        // 1080.
        return getViewportWidth() + pageSpacing;
    }

    private void beginPageMove() {
        // Shows the page shadows and notifies subclasses that a horizontal scroll has begun.
        showShadows();
        onBeginMoving();
    }

    private void endMoving() {
        onEndMoving();
    }

    private void showShadows() {
        // Redraws this view and every page so that the change in shadow state shows.
        shadowsShown = true;
        invalidate();
        invalidatePages();
    }

    private void hideShadows() {
        shadowsShown = false;
        invalidate();
        invalidatePages();
    }

    private void invalidatePages() {
        int pageCount = getPageCount();
        for (int index = 0; index < pageCount; index++) {
            getPageAt(index).invalidate();
        }
    }

    /**
     * Called during drawing. While the scroller runs, the view moves to the scroller's position
     * and asks for another frame. When the scroller has finished, a settle drops to DOWN with
     * settling set and schedules settleRunnable, sooner when the resting page is an overlay page.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        } else {
            if (touchState == TOUCH_STATE_SETTLING) {
                settling = true;
                touchState = TOUCH_STATE_DOWN;
                endMoving();
                if (isOverlayPage(getCurrentPage())) {
                    postDelayed(settleRunnable, PAGE_SETTLE_DELAY / 3);
                } else {
                    postDelayed(settleRunnable, PAGE_SETTLE_DELAY);
                }
            }
            // Runs on each idle frame while an indicator is bound and marks the first page whose
            // centre lies right of the offset. With scrollX 1080 and a 1080 distance, the page
            // centres are 540 and 1620, so page 1 is marked.
            if (pageIndicator != null) {
                final int scrollX = getScrollX();
                final int pageCount = getChildCount();
                int i = 0;
                for (; i < pageCount; i++) {
                    if (getPageCenterX(i) > scrollX) {
                        break;
                    }
                }
                pageIndicator.setActiveMarker(i);
            }
        }
    }

    private int getPageCenterX(int index) {
        // Centre of page i's slot in scroll coordinates: half a distance plus i distances.
        int scrollDistance = getScrollPageDistance();
        return scrollDistance / 2 + index * scrollDistance;
    }

    /**
     * Draws the shadow behind each non-overlay page, enlarged by the drawable's padding and
     * following the page's translation, so that it moves with a swiped page.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (shadowsShown && !isOverlayPage(child)) {
            final Rect bg = new Rect();
            pageShadow.getPadding(bg);
            pageShadow.setBounds((int) (child.getLeft()
                    + child.getTranslationX() - bg.left),
                    (int) (child.getTop()
                    + child.getTranslationY() - bg.top),
                    (int) (child.getRight()
                    + child.getTranslationX() + bg.right),
                    (int) (child.getBottom()
                    + child.getTranslationY() + bg.bottom));
            pageShadow.draw(canvas);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    protected boolean isSwipeable(View page) {
        // Hook that decides whether a long press on the page begins a vertical swipe; every page
        // qualifies unless a subclass overrides it.
        return true;
    }

    protected boolean isOverlayPage(View page) {
        // Hook for overlay pages, which get the full parent specs, skip padding and shadows,
        // settle sooner and hide the indicator at rest.
        return false;
    }

    protected void onPageRemoved(View page, int order) {
        // Called after a dismissed page has been removed, with the index it held.
        LogUtil.i(LOG_TAG, "onPageRemoved(), page = " + page + ", order = " + order);
    }

    protected void onBeginMoving() {
        // Called when a horizontal scroll starts; it shows the indicator again after onPagesRest
        // may have hidden it.
        LogUtil.i(LOG_TAG, "onBeginMoving()");
        if (pageIndicator != null) {
            pageIndicator.setVisibility(VISIBLE);
        }
    }

    protected void onEndMoving() {
        // Called when a settle reaches its page, or when a touch snaps the settle short.
        LogUtil.i(LOG_TAG, "onEndMoving()");
    }

    protected void onStartSwiping(View page) {
        // Called when a page becomes attached to a vertical swipe.
        LogUtil.i(LOG_TAG, "onStartSwiping(), page = " + page);
    }

    protected void onEndSwiping(View page) {
        // Called when a swipe ends, whether the page was reset or removed.
        LogUtil.i(LOG_TAG, "onEndSwiping(), page = " + page);
    }

    protected void onPageSwipe(View page, float offset) {
        // Called on every vertical offset change of a swiped page.
        LogUtil.i(LOG_TAG, "onPageSwipe(), page = " + page + ", offset = " + offset);
    }

    protected void onUserInteract() {
        // Called on every down that onTouchEvent handles.
        LogUtil.i(LOG_TAG, "onUserInteract()");
    }

    protected void onPagesRest() {
        // Called when the pages come to rest after a tap, a settle or a swipe.
        LogUtil.i(LOG_TAG, "onPagesRest()");
        if (isOverlayPage(getCurrentPage()) && pageIndicator != null) {
            // This hides the indicator when resting on an overlay page. onBeginMoving shows it
            // again.
            pageIndicator.setVisibility(GONE);
        }
    }

    protected void onPagesTapped(int pageIndex) {
        // Receives the page index under the release point of a tap.
        LogUtil.i(LOG_TAG, "onPagesTapped(), index = " + pageIndex);
    }

    /**
     * Ease-out curve 1 - (1 - t)^5, used by the settle scroller and the swipe animators; it starts
     * fast and slows at the end, so t 0.5 gives 0.96875.
     */
    private static class QuinticEaseOutInterpolator implements Interpolator {
        public QuinticEaseOutInterpolator() {
        }

        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }
    }
}
