/*
 * Shows keyguard notifications as swipeable rows and mirrors every one of them in a fullscreen
 * list. Notifications arrive through the NotificationCenter listener callbacks, pass a
 * settings-based filter, and are kept in one sorted list with a key-to-renderer map. The first
 * maxShowCount entries get their own rows in this layout; the rest go into a single trailing
 * 'more' row whose click cross-fades the fullscreen container in over the paged view. Listener
 * registration, fullscreen closing and hint hiding are routed through a Handler. The views looked
 * up in onAttachedToWindow must exist before any notification callback runs.
 */
package com.velvavex.core.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.velvavex.core.R2;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.notification.NotificationCenter;
import com.velvavex.core.notification.NotificationData;
import com.velvavex.core.notification.NotificationRenderer;
import com.velvavex.core.notification.NotificationUtils;
import com.velvavex.core.notification.app.NotificationClient;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.KeyguardSecurityCallback;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.core.sdk.widget.KeyguardEventItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Renders keyguard notifications: when a notification comes,
 * KeyguardNotificationView displays it and adds it to a container which displays
 * notification entries, also adds a 'swipe out' listener for dismissing. Entries
 * beyond the maximum count are collected in a 'more' entry, which the user can click
 * to see all notifications in fullscreen.
 */
public class KeyguardNotificationView extends LinearLayout implements KeyguardController2.KeyPressListener, NotificationCenter.NotificationListener {
    private Context context;
    private NotificationCenter notificationCenter;
    private KeyguardController2 keyguardService;
    /**
     * Kept sorted with notificationComparator at all times. Index i here is also the child index
     * of row i in this layout (for i < maxShowCount) and in fullscreenView.
     */
    private ArrayList<NotificationRenderer> notifications = new ArrayList<NotificationRenderer>();
    /**
     * Maps a posted key to its renderer, so remove and update callbacks can find the entry in
     * notifications by identity.
     */
    private HashMap<String, NotificationRenderer> notificationMap = new HashMap<String, NotificationRenderer>();

    /**
     * These settings are read once in initialize and drive the filter in onNotificationPosted; the
     * view does not re-read them later.
     */
    private boolean showNotifications;
    private boolean filterEnabled;
    private boolean showWhitelisted;
    private boolean showSystemNotifications;
    private String whitelistPackage;
    private int displayMode;
    private int lockScreenMode;

    /**
     * Sibling view found through the root view. It is faded and hidden opposite to
     * fullscreenContainer.
     */
    private View pagedView;

    /**
     * Created lazily the first time the count exceeds maxShowCount and then reused. It sits as the
     * last child, after the maxShowCount regular rows.
     */
    private KeyguardEventItemView moreEventItem;
    /**
     * Holds the renderers at indexes maxShowCount and above, and is given the same comparator so
     * it can keep its own order.
     */
    private KeyguardNotificationMoreView moreView;
    private View fullscreenContainer;
    private ViewGroup fullscreenView;
    private View clearButton;


    /**
     * Limit on regular rows in this layout, read from a resource. Every index comparison in the
     * three callbacks uses it.
     */
    private int maxShowCount;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;

    /**
     * Compares by key rank first and then by notification fields. It never returns 0, so the
     * posting time settles every comparison that reaches the end.
     */
    private Comparator notificationComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareRenderers((NotificationRenderer) o1, (NotificationRenderer) o2);
        }

        // Key rank comes first: keySystem, then keyMissedCalls, then keyUnreadMessages, then regular
        // keys. When the key does not decide, the order is: useTwLayout entries first, then phone,
        // then mms packages; the "android" package last; ongoing before others; non-clearable
        // before clearable; higher priority first; newest postTime first.
        public int compareRenderers(NotificationRenderer c1, NotificationRenderer c2) {
            // When the keys are equal, or both are regular keys, the key rank does not decide and
            // the field rules below apply.
            if (!c1.key.equals(c2.key)) {
                if (NotificationCenter.keySystem.equals(c1.key)) {
                    return -1;
                } else if (NotificationCenter.keySystem.equals(c2.key)) {
                    return 1;
                } else if (NotificationCenter.keyMissedCalls.equals(c1.key)) {
                    return -1;
                } else if (NotificationCenter.keyMissedCalls.equals(c2.key)) {
                    return 1;
                } else if (NotificationCenter.keyUnreadMessages.equals(c1.key)) {
                    return -1;
                } else if (NotificationCenter.keyUnreadMessages.equals(c2.key)) {
                    return 1;
                }
            }

            // Each branch is reached only when every earlier field is equal. For example, two
            // non-phone, non-mms, non-android entries that are both ongoing with priorities 2 and
            // 1 return -1 at the onGoing priority branch.
            if (c1.notification.useTwLayout != c2.notification.useTwLayout) {
                return c1.notification.useTwLayout ? -1:1;
            } else if ("com.android.phone".equals(c1.notification.packageName) || "com.android.phone".equals(c2.notification.packageName)) {
                return "com.android.phone".equals(c1.notification.packageName)? -1:1;
            } else if ("com.android.mms".equals(c1.notification.packageName) || "com.android.mms".equals(c2.notification.packageName)) {
                return "com.android.mms".equals(c1.notification.packageName)? -1:1;
            } else if ("android".equals(c1.notification.packageName) != "android".equals(c2.notification.packageName)) {
                return "android".equals(c1.notification.packageName)? 1:-1;
            } else if (c1.notification.onGoing != c2.notification.onGoing) {
                return c1.notification.onGoing ? -1:1;
            } else if (c1.notification.onGoing
                    && c1.notification.priority != c2.notification.priority) {
                return c1.notification.priority > c2.notification.priority ? -1 : 1;
            } else if (c1.notification.clearable != c2.notification.clearable) {
                return c1.notification.clearable ? 1:-1;
            } else if (c1.notification.clearable
                    && c1.notification.priority != c2.notification.priority) {
                return c1.notification.priority > c2.notification.priority ? -1 : 1;
            } else if (c1.notification.priority != c2.notification.priority) {
                return c1.notification.priority > c2.notification.priority ? -1 : 1;
            }

            // Newest first: postTime 200 against 100 gives -1, so the entry posted at 200 sorts
            // earlier.
            return c1.notification.postTime > c2.notification.postTime ? -1 : 1;
        }
    };

    private NotificationRenderer tappedNotification;
    private ArrayList<View> hiddenViews = new ArrayList<View>();
    /**
     * Bound to the looper of the thread that builds the view. What codes 1001 and 1002 handle is
     * queued, so registration and removal of the listener run after the current attach or detach
     * call returns.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    notificationCenter.addNotificationListener(KeyguardNotificationView.this);
                    break;
                case 1002:
                    notificationCenter.removeNotificationListener(KeyguardNotificationView.this);
                    break;
                case 1003:
                    updateHiddenViews(false);
                    break;
                case 1004:
                    // arg1 == 1 opens the fullscreen list; any other value closes it.
                    setFullscreenVisible(msg.arg1 == 1);
                    break;
            }
        }
    };

    public KeyguardNotificationView(Context context) {
        super(context);
        initialize(context);
    }

    public KeyguardNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public KeyguardNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @SuppressLint("ServiceCast")
    private void initialize(Context context) {
        // The application context is kept so the long-lived NotificationCenter and settings calls
        // don't hold this view's context.
        this.context = context.getApplicationContext();
        notificationCenter = (NotificationCenter) this.context.getApplicationContext().getSystemService("keyguard_notification");

        showNotifications = GlobalSettings.isShowNotification(this.context);
        filterEnabled = AppSettings.isShowAppNotification(this.context);
        showWhitelisted = AppSettings.isShowAllAppNotification(this.context);
        showSystemNotifications = AppSettings.isShowMmsCallNotification(this.context);
        whitelistPackage = AppSettings.getNotificationPackages(this.context);
        displayMode = AppSettings.getSecurityType(this.context);
        lockScreenMode = AppSettings.getSecurityNotificationType(this.context);

        // Used as a hard index bound in the callbacks, for example
        // notifications.get(maxShowCount).
        maxShowCount = this.context.getResources().getInteger(R2.Integer.config_noti_max_show_count);

        // The show animation drives the fullscreen alpha from 0 to 1 and the paged view's alpha
        // the other way. The container becomes VISIBLE on start, and the paged view INVISIBLE only
        // at the end, so both are drawn during the fade.
        showAnimator = ValueAnimator.ofFloat(0, 1);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (Float) valueAnimator.getAnimatedValue();
                fullscreenContainer.setAlpha(alpha);
                pagedView.setAlpha(1 - alpha);
            }
        });
        showAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                fullscreenContainer.setVisibility(VISIBLE);
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                pagedView.setVisibility(INVISIBLE);
                super.onAnimationEnd(animation);
            }
        });

        // Mirror of showAnimator. The paged view is made visible on start and the fullscreen
        // container is hidden once the fade-out ends.
        hideAnimator = ValueAnimator.ofFloat(1, 0);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (Float) valueAnimator.getAnimatedValue();
                fullscreenContainer.setAlpha(alpha);
                pagedView.setAlpha(1 - alpha);
            }
        });
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                pagedView.setVisibility(VISIBLE);
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fullscreenContainer.setVisibility(INVISIBLE);
                super.onAnimationEnd(animation);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // These views are searched from the root view, not among this layout's children. The later
        // code does not null-check them, so the layout must provide them.
        pagedView = getRootView().findViewById(R2.Id.keyguard_paged_view);
        ViewStub fullscreenContainerStub = (ViewStub) getRootView().findViewById(R2.Id.keyguard_notification_view_fullscreen_container_stub);
        // The stub only exists on the first attach. inflate replaces it, so later attaches find it
        // null and reuse the inflated container.
        if (fullscreenContainerStub != null) {
            fullscreenContainerStub.inflate();
        }

        fullscreenContainer = getRootView().findViewById(R2.Id.keyguard_notification_view_fullscreen_container);

        // Tapping the fullscreen backdrop closes it.
        fullscreenContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullscreenVisible(false);
            }
        });

        fullscreenView = (LinearLayout) getRootView().findViewById(R2.Id.keyguard_notification_view_fullscreen);

        clearButton = getRootView().findViewById(R2.Id.clear_notification);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only rows that are neither ongoing nor non-clearable are dismissed. Walking from
                // the end keeps the remaining indexes valid if dismissing shrinks notifications
                // during the loop.
                for (int i = notifications.size() - 1; i >= 0; i--) {
                    NotificationRenderer notification = notifications.get(i);
                    if (!notification.notification.onGoing && notification.notification.clearable) {
                        dismissNotification(notification, true);
                    }
                }

                // Closing is posted as message 1004 with arg1 0 rather than called directly, so
                // setFullscreenVisible can still cancel it through removeMessages.
                Message msg = handler.obtainMessage(1004);
                msg.arg1 = 0;

                LayoutTransition layoutTransition = KeyguardNotificationView.this.fullscreenView.getLayoutTransition();
                // Closing waits twice the DISAPPEARING duration so the cleared
                // rows can animate out first.
                handler.sendMessageDelayed(msg, layoutTransition == null ? 0 : layoutTransition.getDuration(LayoutTransition.DISAPPEARING) * 2);
            }
        });

        // The tap hint in the fullscreen container is shown briefly after the first tap on a row
        // (see bindEventItem).
        addHiddenView(fullscreenContainer.findViewById(R2.Id.notification_tap_hint));

        // Posting registration, rather than calling it, means callbacks start only after this
        // method has set fullscreenView and clearButton.
        handler.sendEmptyMessage(1001);

        // The service may be absent. In that case back and hide keys don't close the fullscreen
        // list, and regular-key dismissals skip cancelling in the source app.
        keyguardService = (KeyguardController2) context.getSystemService("velvavex_keyguard");
        if (keyguardService != null) {
            keyguardService.setKeyPressListener(this);
        }

        // Keeps row add and remove animations inside this layout instead of also animating its
        // parents.
        LayoutTransition layoutTransition = getLayoutTransition();
        if (layoutTransition != null) {
            layoutTransition.setAnimateParentHierarchy(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Same lookup as in onAttachedToWindow, so the same hint view is removed from hiddenViews.
        removeHiddenView(fullscreenContainer.findViewById(R2.Id.notification_tap_hint));

        // Drops a registration still queued from a quick attach and detach, so message 1002 is the
        // last word.
        handler.removeMessages(1001);
        handler.sendEmptyMessage(1002);
    }

    private void updateClearButton() {
        // Hidden by default and shown as soon as one row would be cleared by the button. The
        // condition matches the one in the clear loop.
        clearButton.setVisibility(View.INVISIBLE);
        for (NotificationRenderer notification : notifications) {
            if (!notification.notification.onGoing && notification.notification.clearable) {
                clearButton.setVisibility(VISIBLE);
                break;
            }
        }
    }

    private boolean isRegularKey(String key, NotificationData notification) {
        // Any key other than the three special keys counts as regular. The notification argument
        // is not consulted.
        return !NotificationCenter.keySystem.equals(key)
                && !NotificationCenter.keyMissedCalls.equals(key)
                && !NotificationCenter.keyUnreadMessages.equals(key);
    }

    private boolean isPhoneOrMmsKey(String key, NotificationData notification) {
        return NotificationCenter.keyMissedCalls.equals(key)
                || NotificationCenter.keyUnreadMessages.equals(key);
    }

    private boolean isSystemKey(String key, NotificationData notification) {
        return NotificationCenter.keySystem.equals(key);
    }

    private boolean isOwnAppNotification(NotificationData notification) {
        // Only this app's own ongoing notifications are matched. Its non-ongoing ones still reach
        // the other filter checks.
        return (context.getPackageName().equals(notification.packageName) && NotificationUtils.isOngoing(notification));
    }

    @Override
    public void onNotificationPosted(String key, NotificationData notification) {
        // Empty notifications and this app's own ongoing ones are skipped, and ongoing ones pass
        // only with a big content view. keySystem ignores showNotifications and the mode
        // settings. Every other key needs showNotifications plus either displayMode 0 or a
        // lockScreenMode other than 2. Regular keys also need filterEnabled, plus showWhitelisted
        // or a whitelisted package. keyMissedCalls and keyUnreadMessages need showSystemNotifications.
        // While filterEnabled is on, they are dropped if showWhitelisted is set or the whitelist
        // holds the phone or mms package respectively.
        if (!NotificationUtils.isEmptyNotification(notification) && !isOwnAppNotification(notification)
                && (NotificationUtils.isBigContentView(notification) || !NotificationUtils.isOngoing(notification))
                && (
                isSystemKey(key, notification)
                        || (showNotifications && (displayMode == 0 || lockScreenMode != 2))
        )
                && (
                !isRegularKey(key, notification)
                        || (filterEnabled && (showWhitelisted || AppSettings.containsPackage(whitelistPackage, notification.packageName)))
        )
                && (
                !isPhoneOrMmsKey(key, notification)
                        || showSystemNotifications
        )
                && (
                !NotificationCenter.keyMissedCalls.equals(key)
                        || !filterEnabled
                        || (!showWhitelisted && !AppSettings.containsPackage(whitelistPackage, "com.android.phone"))
        )
                && (
                !NotificationCenter.keyUnreadMessages.equals(key)
                        || !filterEnabled
                        || (!showWhitelisted && !AppSettings.containsPackage(whitelistPackage, "com.android.mms"))
        )) {
            // Past this point the notification is accepted. The sorted list, the rows here,
            // moreView and fullscreenView are all updated so that index pos means the same entry
            // in each.
            Log.i("KeyguardNotificationView", "onNotificationAdded, key = " + key + ", notification = " + notification);

            NotificationRenderer renderer = new NotificationRenderer();
            renderer.key = key;
            renderer.notification = notification;
            // put replaces any earlier renderer stored under the same key.
            notificationMap.put(key, renderer);

            notifications.add(renderer);
            // The new entry is added and then sorted. pos is its sorted index, so it is inserted
            // among the visible rows or overflows.
            Collections.sort(notifications, notificationComparator);

            int pos = notifications.indexOf(renderer);
            // Worked case with maxShowCount 3: the list grows from 3 to 4, so the 'more' row is
            // appended as child 3 after rows 0 to 2.
            if (notifications.size() > maxShowCount) {
                if (notifications.size() == maxShowCount + 1) {
                    // The inflated 'more' row is not removeable, and its inner event_item view
                    // gets moreView plus a click listener that opens the fullscreen list.
                    if (moreEventItem == null) {
                        LayoutInflater inflater = LayoutInflater.from(getContext().getApplicationContext());
                        moreEventItem = (KeyguardEventItemView) inflater.inflate(R2.Layout.notification_row_container, null);
                        moreEventItem.setRemoveable(false);
                        ViewGroup eventItem = (ViewGroup) moreEventItem.findViewById(R2.Id.event_item);
                        moreView = (KeyguardNotificationMoreView) inflater.inflate(R2.Layout.notification_more_view, null);
                        moreView.setComparator(notificationComparator);
                        LayoutTransition moreLayoutTransition = moreView.getLayoutTransition();
                        if (moreLayoutTransition != null) {
                            moreLayoutTransition.setAnimateParentHierarchy(false);
                        }
                        eventItem.addView(moreView);
                        eventItem.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setFullscreenVisible(true);
                            }
                        });
                    }
                    moreEventItem.setContainer(pagedView);
                    addView(moreEventItem);
                }
                // An entry sorted past the limit goes into moreView. Otherwise the entry it pushed
                // down to index maxShowCount moves there instead.
                if (pos >= maxShowCount) {
                    moreView.addNotification(renderer);
                } else {
                    moreView.addNotification(notifications.get(maxShowCount));
                }
            }
            // With maxShowCount 3 and pos 1, children [a,b,c,more] become [a,new,b,c,more].
            // removeViewAt(3) then drops c's row, which now lives in moreView.
            if (pos < maxShowCount) {
                KeyguardEventItemView item = createEventItem(renderer);
                item.setContainer(pagedView);
                addView(item, pos);
                if (notifications.size() > maxShowCount) {
                    removeViewAt(maxShowCount);
                }
            }

            // Every accepted notification also gets its own row in the fullscreen list, at the
            // same sorted index.
            KeyguardEventItemView fullscreenItem = createEventItem(renderer);
            fullscreenItem.setContainer(fullscreenContainer);
            fullscreenView.addView(fullscreenItem, pos);

            updateClearButton();
        }
    }

    @Override
    public void onNotificationRemoved(String key) {
        // Unknown keys, including notifications the filter rejected, are logged and otherwise
        // ignored.
        NotificationRenderer renderer = notificationMap.get(key);
        Log.i("KeyguardNotificationView", "onNotificationRemoved, key = " + key + ", notification = " + renderer);
        if (renderer != null) {
            // The index is taken before removal, because it is the child index of the row that
            // must go.
            int pos = notifications.indexOf(renderer);
            notificationMap.remove(key);
            notifications.remove(renderer);

            // Worked case with maxShowCount 3: the list dropped from 4 to 3, so the 'more' row is
            // removed. The fullscreen list is closed after twice the DISAPPEARING duration so its
            // row can animate out first.
            if (notifications.size() == maxShowCount) {
                if (moreEventItem != null) {
                    removeView(moreEventItem);
                }
                Message msg = handler.obtainMessage(1004);
                msg.arg1 = 0;

                LayoutTransition layoutTransition = KeyguardNotificationView.this.fullscreenView.getLayoutTransition();

                handler.sendMessageDelayed(msg, layoutTransition == null ? 0 : layoutTransition.getDuration(LayoutTransition.DISAPPEARING) * 2);
            }
            // Worked case with maxShowCount 3: removing b from [a,b,c,d,e] leaves [a,c,d,e]. c's
            // row shifts to index 1, a row for d is added at index 2, and d is taken out of
            // moreView, leaving e there.
            if (pos < maxShowCount) {
                removeViewAt(pos);
                if (notifications.size() >= maxShowCount) {
                    KeyguardEventItemView item = createEventItem(notifications.get(maxShowCount - 1));
                    item.setContainer(pagedView);
                    addView(item, maxShowCount - 1);
                }
                if (moreView != null) {
                    // Passing null when fewer than maxShowCount entries remain means no entry was
                    // promoted out of overflow.
                    moreView.removeNotification(
                            notifications.size() >= maxShowCount ? notifications.get(maxShowCount - 1) : null);
                }
            } else {
                // The removed entry was in the overflow, so the visible rows don't change.
                if (moreView != null) {
                    moreView.removeNotification(renderer);
                }
            }

            // The fullscreen list holds one row per entry, so pos indexes it directly.
            fullscreenView.removeViewAt(pos);

            updateClearButton();
        }
    }

    @Override
    public void onNotificationUpdated(String key, NotificationData notification) {
        // Only keys that passed the filter when posted are updated. The new data is not run
        // through the filter again.
        NotificationRenderer renderer = notificationMap.get(key);
        if (renderer != null) {
            LogUtil.i("KeyguardNotificationView", "onNotificationChanged, key = " + key + ", notification = " + notification);
            renderer.notification = notification;

            // Re-sorting can move the entry, and comparing the old and new index picks which of
            // the four cases below runs.
            final int oldPos = notifications.indexOf(renderer);
            Collections.sort(notifications, notificationComparator);
            final int newPos = notifications.indexOf(renderer);
            // Dropped into the overflow: its row goes, the entry newly at index maxShowCount - 1
            // is promoted into the last visible row and out of moreView, and the updated entry
            // joins moreView.
            if (oldPos < maxShowCount && newPos >= maxShowCount) {
                removeViewAt(oldPos);
                KeyguardEventItemView item = createEventItem(notifications.get(maxShowCount - 1));
                item.setContainer(pagedView);
                addView(item, maxShowCount - 1);
                moreView.removeNotification(notifications.get(maxShowCount - 1));
                moreView.addNotification(renderer);
            } else if (oldPos >= maxShowCount && newPos < maxShowCount) {
                KeyguardEventItemView item = createEventItem(renderer);
                item.setContainer(pagedView);
                addView(item, newPos);
                removeViewAt(maxShowCount);
                moreView.removeNotification(renderer);
                moreView.addNotification(notifications.get(maxShowCount));
            } else if (oldPos < maxShowCount && newPos < maxShowCount) {
                if (oldPos == newPos) {
                    KeyguardEventItemView item = (KeyguardEventItemView) getChildAt(oldPos);
                    bindEventItem(renderer, item);
                } else {
                    removeViewAt(oldPos);
                    KeyguardEventItemView item = createEventItem(renderer);
                    item.setContainer(pagedView);
                    addView(item, newPos);
                }
            } else {
                // Both positions are in the overflow, so only moreView changes.
                moreView.updateNotification(renderer);
            }

            // The fullscreen row is rebound in place, or moved with the layout transition switched
            // off so the move shows no disappear and appear animation.
            if (oldPos == newPos) {
                KeyguardEventItemView item = (KeyguardEventItemView) fullscreenView.getChildAt(oldPos);
                bindEventItem(renderer, item);
            } else {
                LayoutTransition layoutTransition = fullscreenView.getLayoutTransition();
                fullscreenView.setLayoutTransition(null);
                fullscreenView.removeViewAt(oldPos);
                KeyguardEventItemView item = createEventItem(renderer);
                item.setContainer(fullscreenContainer);
                fullscreenView.addView(item, newPos);
                fullscreenView.setLayoutTransition(layoutTransition);
            }

            updateClearButton();
        }
    }

    private void setFullscreenVisible(boolean show) {
        // Cancels any queued delayed close, so a direct call here overrides it.
        handler.removeMessages(1004);

        // end() jumps a running fade to its final values and fires its end listener, so the
        // visibility checks below see a settled state.
        if (hideAnimator.isRunning()) {
            hideAnimator.end();
        }
        if (showAnimator.isRunning()) {
            showAnimator.end();
        }
        // Only starts a fade when the target side is not already visible, so repeated calls with
        // the same value do nothing.
        if (show && fullscreenContainer.getVisibility() != VISIBLE) {
            showAnimator.start();
        } else if (!show && pagedView.getVisibility() != VISIBLE) {
            hideAnimator.start();
        }
        // Queues a reset of the hint views and clears any pending first tap.
        handler.sendEmptyMessage(1003);
        tappedNotification = null;
    }

    private void updateHiddenViews(boolean hidden) {
        for (View v : hiddenViews) {
            // true makes every registered view VISIBLE. false puts views tagged Integer.MAX_VALUE
            // back to INVISIBLE and other tagged views to GONE.
            v.setVisibility(hidden ? VISIBLE : Integer.MAX_VALUE == (Integer) v.getTag() ? INVISIBLE : GONE);
        }
    }

    private void dismissNotification(NotificationRenderer renderer, boolean cancelApp) {
        // The entry is removed from the center by key. Its rows change only when the center
        // reports the removal through onNotificationRemoved.
        notificationCenter.removeNotification(renderer.key);

        // The three special keys are not cancelled in the posting app.
        if (isRegularKey(renderer.key, renderer.notification) && keyguardService != null) {
            NotificationClient.getInstance(context).cancelNotification(renderer.key, renderer.notification.packageName);
        }

        // A cancelled PendingIntent is logged, and hideAction still runs afterwards.
        if (renderer.notification.deleteIntent != null) {
            try {
                renderer.notification.deleteIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e("KeyguardNotify", Log.getStackTraceString(e));
            }
        }
        if (renderer.notification.hideAction != null) {
            renderer.notification.hideAction.run();
        }
    }

    private void bindEventItem(final NotificationRenderer renderer, final KeyguardEventItemView item) {
        if (item != null) {
            final ViewGroup eventItem = (ViewGroup) item.findViewById(R2.Id.event_item);
            // On SDK JELLY_BEAN_MR2 and later, ongoing or non-clearable entries can't be swiped
            // away. On earlier versions every row is removeable.
            item.setRemoveable(AppSettings.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && (renderer.notification.onGoing || !renderer.notification.clearable) ? false : true);
            // A swipe dismisses through the same path as the clear button.
            item.setSwipeListener(new KeyguardEventItemView.SwipeListener() {
                @Override
                public void onSwipeOut(View v) {
                    dismissNotification(renderer, true);
                }
            });
            // Rows with neither a contentIntent nor a showAction get a listener that does nothing.
            if (renderer.notification.contentIntent == null && renderer.notification.showAction == null) {
                eventItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // no-op
                    }
                });
            } else {
                eventItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening needs two taps on the same row within 1500 ms. The first tap
                        // only marks the row and shows the hint views.
                        if (tappedNotification != renderer) {
                            tappedNotification = renderer;
                            // The marker is cleared after 1500 ms, so a later second tap counts as
                            // a new first tap.
                            eventItem.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tappedNotification = null;
                                }
                            }, 1500);

                            // The hint views are shown now and reset by message 1003 after 1500
                            // ms. Removing the pending 1003 first restarts that timer on each new
                            // first tap.
                            updateHiddenViews(true);
                            handler.removeMessages(1003);
                            handler.sendEmptyMessageDelayed(1003, 1500);
                        } else {
                            // Second tap: the marker is cleared, then the content intent or
                            // showAction runs.
                            tappedNotification = null;

                            if (renderer.notification.contentIntent != null) {
                                keyguardService = (KeyguardController2) context.getSystemService("velvavex_keyguard");
                                if (keyguardService != null) {
                                    // The intent is sent only after the keyguard reports
                                    // onSuccess. A failed authentication does nothing.
                                    keyguardService.authenticate(false,
                                            new KeyguardSecurityCallback.OnSecurityResult() {
                                                @Override
                                                public void onSuccess() {
                                                    try {
                                                        renderer.notification.contentIntent.send();

                                                        // Only FLAG_AUTO_CANCEL notifications are dismissed
                                                        // once their intent is sent.
                                                        if ((renderer.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                                                            dismissNotification(renderer, false);
                                                        }
                                                    } catch (PendingIntent.CanceledException e) {
                                                        Log.e("KeyguardNotify", Log.getStackTraceString(e));
                                                    }
                                                }

                                                @Override
                                                public void onFailed() {
                                                }
                                            });
                                }
                            } else if (renderer.notification.showAction != null) {
                                renderer.notification.showAction.run();
                            }
                        }
                    }
                });
            }
            // Draws the notification into the inner event_item view whether or not the listeners
            // above were set.
            renderer.render(getContext().getApplicationContext(), eventItem);
        }
    }

    private KeyguardEventItemView createEventItem(NotificationRenderer renderer) {
        // Each call inflates a fresh row, since the rows in this layout and in fullscreenView
        // can't share a view.
        KeyguardEventItemView item = (KeyguardEventItemView) LayoutInflater.from(getContext().getApplicationContext()).inflate(R2.Layout.notification_row_container, null);
        bindEventItem(renderer, item);

        return item;
    }

    public void addHiddenView(View view) {
        // The tag records whether the view started INVISIBLE or GONE, so updateHiddenViews can
        // restore that state.
        if (view.getVisibility() == INVISIBLE) {
            view.setTag(Integer.MAX_VALUE);
        } else if (view.getVisibility() == GONE) {
            view.setTag(Integer.MIN_VALUE);
        }
        // Sets the parent's appear animations to 50 ms and 10 ms, so the hint shows almost at once
        // on the first tap.
        if (view.getParent() instanceof ViewGroup) {
            LayoutTransition layoutTransition = ((ViewGroup) view.getParent()).getLayoutTransition();
            if (layoutTransition != null) {
                layoutTransition.setDuration(LayoutTransition.APPEARING, 50);
                layoutTransition.setDuration(LayoutTransition.CHANGE_APPEARING, 10);
            }
        }
        hiddenViews.add(view);
    }

    public void removeHiddenView(View view) {
        // Stops further show and reset calls from touching the view. Its visibility and tag stay
        // as they are.
        hiddenViews.remove(view);
    }

    @Override
    public void onBack() {
        // Back and hide key events from the keyguard controller both close the fullscreen list.
        setFullscreenVisible(false);
    }

    @Override
    public void onHide() {
        setFullscreenVisible(false);
    }

}
