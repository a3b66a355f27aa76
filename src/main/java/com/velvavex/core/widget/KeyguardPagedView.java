/*
 * Arranges the lock screen's pages in a horizontal pager: an optional add-widget page at index 0,
 * the widget pages after it, a custom view page, and a camera page kept last. The camera and
 * add-widget pages are queued through messageHandler after inflation, and the view stays hidden
 * until addCustomPage supplies the view page. Settling on the camera page starts a delayed zoom
 * animation that asks the keyguard service to authenticate before opening the still-image camera.
 * Under security, settling on a widget or add page locks paging until authentication answers.
 * Removing a widget page tells the service to drop its widget and may restore the add page.
 */
package com.velvavex.core.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvavex.core.R2;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.sdk.KeyguardSecurityCallback;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.core.sdk.OnPageMoveListener;

public class KeyguardPagedView extends PagedView {
    /**
     * Read once when the class loads, so a later change to AppSettings.DEBUG has no effect
     * until the process restarts. With the cap at 5, the add page is removed once five widget
     * pages exist. With Integer.MAX_VALUE the cap is never reached.
     */
    private final static int maxAppWidgetPages = AppSettings.DEBUG ? Integer.MAX_VALUE : 5;

    /**
     * Page holding the add-widget button; it is non-null only while shown, which addWidgetView
     * tests to place widget pages and onPageRemoved tests to decide whether to restore it.
     */
    private AppWidgetPage addWidgetPage;
    /**
     * Kept last in the pager; onEndMoving compares the current page against it to start the camera
     * launch.
     */
    private AppWidgetPage cameraPage;
    /**
     * Single custom page; addCustomPage creates it once, a failed authentication returns the pager
     * to it, and isOverlayPage reports it.
     */
    private AppWidgetPage viewPage;
    private ViewGroup endPage;

    private OnLongClickListener longClickListener;
    /**
     * Created on the first showAddWidgetPage and kept when the add page is removed, so the same
     * button is re-added to each new add page.
     */
    private Button addButton;

    /**
     * Callback of the authentication request started by onEndMoving; null means no request is
     * outstanding.
     */
    private KeyguardSecurityCallback.OnSecurityResult securityResult;
    private OnPageMoveListener pageMoveListener;

    /**
     * Looked up from the application context's custom keyguard system service and may be null;
     * each use in this class checks for null first.
     */
    private KeyguardController2 keyguardService;

    /**
     * Posted by onEndMoving 400 ms after paging settles on the camera page; it grows the page's
     * first child to fill the parent, then authenticates before launching the camera.
     */
    private Runnable cameraLaunchAnimation = new Runnable() {
        @Override
        public void run() {
            final View page = cameraPage.getChildAt(0);
            View parentView = (View) getParent();

            // Scale factors that stretch the page to the parent's size, e.g. a 540 px wide page in
            // a 1080 px parent gives toX = 2.0; scaling uses the view's pivot, which defaults to
            // its center.
            final float toX = (float) parentView.getWidth() / (float) page.getWidth();
            final float toY = (float) parentView.getHeight() / (float) page.getHeight();

            ValueAnimator animator1 = ValueAnimator.ofFloat(1f, toX);
            animator1.setDuration(350);
            animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float a = (Float) animation.getAnimatedValue();
                    page.setScaleX(a);
                }
            });

            ValueAnimator animator2 = ValueAnimator.ofFloat(1f, toY);
            animator2.setDuration(350);
            animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float a = (Float) animation.getAnimatedValue();
                    page.setScaleY(a);
                }
            });

            // Both 350 ms animators go into one set so X and Y scale over the same span and a
            // single listener sees the start and the end.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animator1);
            animatorSet.playTogether(animator2);
            animatorSet.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Paging is frozen while the page grows so a swipe cannot move it mid-launch.
                    setEnablePageMoving(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (keyguardService != null) {
                        // On success the page keeps its enlarged scale and paging stays disabled
                        // while the camera starts; only the failure path resets both.
                        keyguardService.authenticate(true, new KeyguardSecurityCallback.OnSecurityResult() {
                            @Override
                            public void onSuccess() {
                                // launch camera
                                try {
                                    Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity
                                    // from a context that need not be an Activity; excluding from
                                    // recents keeps this launch out of the recent task list.
                                    cameraIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getContext().startActivity(cameraIntent);
                                    AnalyticsTracker.getInstance().logEvent("LockScreen", "LockScreen_LaunchCamera");
                                } catch (Exception e) {
                                    // Any exception while starting the activity, such as no
                                    // activity handling the still-image action, ends here with a
                                    // toast instead of propagating.
                                    Toast.makeText(getContext(), "No camera found on your phone.", 2000).show();
                                }
                            }

                            @Override
                            public void onFailed() {
                                setEnablePageMoving(true);
                                page.setScaleX(1f);
                                page.setScaleY(1f);
                                showViewPage();
                            }
                        });
                    } else {
                        // Without the service the launch is dropped and the page is restored in
                        // place, leaving the pager on the camera page.
                        setEnablePageMoving(true);
                        page.setScaleX(1f);
                        page.setScaleY(1f);
                    }
                }
            });

            animatorSet.start();
        }
    };

    // 添加左右边界
    private final static int EXTERNAL_MESSAGE_BASE = 1000;
    /**
     * Message codes for messageHandler; sending them lets the pages be added on a later turn of
     * the message loop, after inflation has finished.
     */
    private final static int EXTERNAL_ADD_WIDGET_PAGE = EXTERNAL_MESSAGE_BASE;
    private final static int EXTERNAL_ADD_CAMERA = EXTERNAL_MESSAGE_BASE + 1;
    /**
     * Each message rechecks its swipe setting when handled, so a setting turned off before the
     * message runs adds no page.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EXTERNAL_ADD_WIDGET_PAGE:
                    if (AppSettings.canSwipeRight(getContext())) {
                        showAddWidgetPage();
                    }
                    break;
                case EXTERNAL_ADD_CAMERA:
                    if (AppSettings.canSwipeLeft(getContext())) {
                        addDefaultCameraPage();
                    }
                    break;
            }
        }
    };

    public KeyguardPagedView(Context context) {
        super(context);
        setClipChildren(false);
        // The cast expects the service lookup to return a KeyguardController2; a null result
        // leaves keyguardService null.
        keyguardService = (KeyguardController2) context.getApplicationContext().getSystemService("velvavex_keyguard");
    }

    public KeyguardPagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        keyguardService = (KeyguardController2) context.getApplicationContext().getSystemService("velvavex_keyguard");
    }

    public KeyguardPagedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
        keyguardService = (KeyguardController2) context.getApplicationContext().getSystemService("velvavex_keyguard");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The camera message is queued first, so the camera page is appended before the add page
        // is inserted at index 0.
        messageHandler.sendEmptyMessage(EXTERNAL_ADD_CAMERA);
        messageHandler.sendEmptyMessage(EXTERNAL_ADD_WIDGET_PAGE);
        setVisibility(View.GONE);
    }

    /**
     * Counts only pages that are AppWidgetPage instances reporting isAppWidgetPage(); any page
     * failing either test does not count toward maxAppWidgetPages.
     */
    private int getAppWidgetPageCount() {
        int count = 0;
        for (int i = 0; i < getPageCount(); i++) {
            View p = getPageAt(i);
            if ((p instanceof AppWidgetPage) && ((AppWidgetPage) p).isAppWidgetPage()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Wraps the widget view in a new PaddedPagedView page, inserted at 1 when the add page exists
     * so that page stays first, else at 0; e.g. [add, w1, camera] becomes [add, new, w1, camera].
     */
    public void addWidgetView(View view, PaddedPagedView.PagedLayoutParams lp, boolean insertAtFirst) {
        Context context = getContext();
        PaddedPagedView pagedView = new PaddedPagedView(context, true);

        pagedView.addView(view, lp);

        if (addWidgetPage != null) {
            addPage(pagedView, 1);
        } else {
            addPage(pagedView, 0);
        }

        // With the cap at 5, the widget page that brings the count to 5 removes the add page;
        // onPageRemoved brings it back once a removal drops the count below 5.
        if (getAppWidgetPageCount() >= maxAppWidgetPages) {
            hideAddWidgetPage();
        }

        // Only switches the current page to the new one; its position was fixed above either way.
        if (insertAtFirst) {
            setCurrentPage(indexOfPage(pagedView));
        }
    }

    /**
     * Only the first call creates the page; later calls log and ignore the view. The index keeps
     * the camera page last, e.g. with [add, w1, camera] the count 3 becomes index 2, giving [add,
     * w1, view, camera].
     */
    public void addCustomPage(View view) {
        if (viewPage == null) {
            Context context = getContext();
            viewPage = new AppWidgetPage(context, false);
            viewPage.addView(view);

            int pageIndex = getPageCount();
            if (cameraPage != null) {
                pageIndex = pageIndex - 1;
            }

            addPage(viewPage, pageIndex);

            setVisibility(View.VISIBLE);
        } else {
            LogUtil.i("KeyguardPagedView", "mPageCamera already exists.");
        }
    }

    public void showViewPage() {
        if (viewPage != null) {
            setCurrentPage(indexOfPage(viewPage));
        }
    }

    public void showEndPage() {
        if (endPage != null) {
            setCurrentPage(indexOfPage(endPage));
        }
    }

    public boolean isViewPageCurrent() {
        return getCurrentPage() == viewPage;
    }

    /**
     * Replaces any existing camera page with one around the given view and appends it last;
     * nothing happens when swiping left is off. The page copies this view's own padding.
     */
    public void addCameraPage(View view, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        if (AppSettings.canSwipeLeft(getContext())) {
            if (cameraPage != null) {
                removePage(cameraPage);
            }

            Context context = getContext();
            cameraPage = new AppWidgetPage(context, false);
            cameraPage.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            cameraPage.addView(view);

            addPage(cameraPage, getPageCount());
        }
    }

    /**
     * Builds the default camera page, a centered camera icon over its background, only when no
     * camera page exists, so a page set by addCameraPage is kept.
     */
    private void addDefaultCameraPage() {
        if (cameraPage == null) {
            Context context = getContext();
            cameraPage = new AppWidgetPage(context, false);
            cameraPage.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

            final ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(R2.Drawable.keyguard_widget_camera_bg);
            imageView.setImageResource(R2.Drawable.keyguard_widget_camera_icon);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            cameraPage.addView(imageView);

            addPage(cameraPage, getPageCount());
        } else {
            LogUtil.i("KeyguardPagedView", "mPageCamera already exists.");
        }
    }

    /**
     * Creates the add page with the button centered and inserts it at index 0; a second call while
     * it exists only logs. The button opens the widget picker through the service.
     */
    private void showAddWidgetPage() {
        if (addWidgetPage == null) {
            Context context = getContext();
            addWidgetPage = new AppWidgetPage(context, false);

            if (addButton == null) {
                addButton = new TouchForwardingButton(context);
                addButton.setBackgroundResource(R2.Drawable.keyguard_add_widget);
                addButton.setText(com.velvavex.core.R.string.add_widget);
                addButton.setTextColor(Color.WHITE);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (keyguardService != null) {
                            keyguardService.startWidgetPicker();
                            AnalyticsTracker.getInstance().logEvent("LockScreen", "LockScreen_AddWidget");
                        }
                    }
                });
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addWidgetPage.addView(addButton, lp);

            addPage(addWidgetPage, 0);
        } else {
            LogUtil.i("KeyguardPagedView", "mPageAdd already exists.");
        }
    }

    private void hideAddWidgetPage() {
        if (addWidgetPage != null) {
            // Detaching the button matters because a view can have only one parent and
            // showAddWidgetPage re-adds this same button to a new page.
            addWidgetPage.removeAllViews();
            removePage(addWidgetPage);
            addWidgetPage = null;
            // Drops a queued EXTERNAL_ADD_WIDGET_PAGE so it cannot bring the page right back.
            messageHandler.removeMessages(EXTERNAL_ADD_WIDGET_PAGE);
        }
    }

    @Override
    protected boolean isSwipeable(View view) {
        // Any view that is not an AppWidgetPage gives false.
        return view instanceof AppWidgetPage ? ((AppWidgetPage) view).isAppWidgetPage() : false;
    }

    @Override
    protected boolean isOverlayPage(View page) {
        return page == viewPage;
    }

    @Override
    protected void onPageRemoved(View page, int index) {
        LogUtil.i("KeyguardPagedView", "onPageRemoved, mPagedAdd = " + addWidgetPage + ", appWidgetPageCount = " + getAppWidgetPageCount());
        // Removing a page brings the add page back once the widget count falls below the cap,
        // while swiping right is on.
        if (addWidgetPage == null && getAppWidgetPageCount() < maxAppWidgetPages
                && AppSettings.canSwipeRight(getContext())) {
            showAddWidgetPage();
        }

        if (page != null && page instanceof AppWidgetPage) {
            AppWidgetPage pagedView = (AppWidgetPage) page;
            if (pagedView.isAppWidgetPage() && pagedView.getChildCount() > 0) {
                // Expects the first child's tag to hold the Integer app widget id, which is handed
                // to the service so the widget is released along with its page.
                int appWidgetId = (Integer) pagedView.getChildAt(0).getTag();
                if (keyguardService != null) {
                    keyguardService.removeAppWidget(appWidgetId);
                }
            }
        }
    }

    /**
     * Runs when paging stops. Landing on the camera page schedules the launch 400 ms later;
     * onBeginMoving cancels it. With security on, landing on the add page or a widget page locks
     * paging until authentication ends. A non-null securityResult marks a request in flight, so a
     * second one is not started.
     */
    @Override
    protected void onEndMoving() {
        super.onEndMoving();

        final View pagedView = getCurrentPage();
        if (pagedView != null && pagedView == cameraPage) {
            // Posted rather than run, so the launch waits 400 ms and a new drag can still cancel
            // it.
            postDelayed(cameraLaunchAnimation, 400);
        }

        if (pageMoveListener != null) {
            pageMoveListener.onEndMoving();
        }

        if (AppSettings.isSecurityEnabled(getContext()) && getCurrentPage() != null) {
            // PaddedPagedView is the page type addWidgetView creates around each widget.
            if ((pagedView == addWidgetPage || (pagedView instanceof PaddedPagedView && ((PaddedPagedView) pagedView).isAppWidgetPage()))
                    && securityResult == null
                    && keyguardService != null) {

                // Disabled before the request so the user cannot leave the page while
                // authentication is pending.
                setEnablePageMoving(false);

                securityResult = new KeyguardSecurityCallback.OnSecurityResult() {
                    @Override
                    public void onSuccess() {
                        // Cleared before paging resumes so the next settle may start a new
                        // request.
                        securityResult = null;
                        setEnablePageMoving(true);
                    }

                    @Override
                    public void onFailed() {
                        // The pager returns to the view page before paging is re-enabled.
                        showViewPage();
                        securityResult = null;
                        setEnablePageMoving(true);
                    }
                };

                keyguardService.authenticate(false, securityResult);
            }
        }
    }

    @Override
    protected void onBeginMoving() {
        super.onBeginMoving();

        // Only cancels a launch still waiting out its delay; once the animation has started,
        // paging is already disabled.
        removeCallbacks(cameraLaunchAnimation);

        if (pageMoveListener != null) {
            pageMoveListener.onBeginMoving();
        }
    }

    @Override
    protected void onPagesRest() {
        super.onPagesRest();

        if (pageMoveListener != null) {
            pageMoveListener.onPagesRest();
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        longClickListener = l;
    }

    public void setOnPageMoveListener(OnPageMoveListener onPageMoveListener) {
        pageMoveListener = onPageMoveListener;
    }

    /**
     * Feeds each touch event to the service's lockscreen before normal dispatch, so gestures begun
     * on the add button also reach the lockscreen's touch handling; the button's own click still
     * works because the superclass dispatch runs afterward.
     */
    private class TouchForwardingButton extends Button {
        public TouchForwardingButton(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (keyguardService != null) {
                keyguardService.getLockscreen().handleTouch(ev);
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
