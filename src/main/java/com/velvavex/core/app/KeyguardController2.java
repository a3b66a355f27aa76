/*
 * Runs a replacement lock screen for a host activity or window, and keeps that host in front of
 * other apps until the user unlocks. It builds the LockscreenController, then adds extra system
 * windows: a status-bar interceptor, a zero-size home interceptor and a full-screen security view.
 * The host's lifecycle calls (onCreate, onStart, onResume, onPause, onStop, onDestroy) set shared
 * flags such as moveToFront, resumed, stopped and finishing. One Handler runs the timed work those
 * flags steer: moving the host to the front every 500 ms, polling the top task, re-adding the
 * intercept view and clearing a short block on moving to the front. Closing goes through
 * authenticate, which verifies through the security view when a security type is set, and only
 * then lets finish close the host. Lock-screen widgets are picked, optionally configured, sized to
 * a cell grid and stored through LockPatternUtils.
 */
package com.velvavex.core.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.velvavex.core.R2;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.notification.telephony.CallAndMessageObserver;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.KeyguardSecurityCallback;
import com.velvavex.core.sdk.LockPatternUtils;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.core.widget.InterceptStatusBarView;
import com.velvavex.core.widget.KeyguardPagedView;
import com.velvavex.core.widget.KeyguardRootView;
import com.velvavex.core.widget.KeyguardSecurityView;
import com.velvavex.core.widget.KeyguardView;
import com.velvavex.core.widget.PaddedPagedView;
import com.velvavex.core.widget.WidgetSizes;
import com.velvavex.core.widgethost.WidgetHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Long clicks are always consumed, focus changes drive the screen timeout, and the
 * KeyguardSecurityCallback role is met by authenticate.
 */
public class KeyguardController2 implements View.OnLongClickListener, AppFocusMonitor.AppFocusListener, AppFocusMonitor.Focusable, Refreshable,
        KeyguardSecurityCallback {

    /**
     * Host id given to WidgetHost in onCreate; every widget id allocated, created or deleted here
     * belongs to that host.
     */
    public static final int HOST_VIEW_ID = R2.Id.keyguard_host_view;

    /**
     * Receives back presses, from handleKey on back key-up or from onBack, and onHide, which
     * stopInternal fires every time the host stops.
     */
    public static interface KeyPressListener {
        public void onBack();

        public void onHide();
    }

    /**
     * Message codes for handler. removeMessages with a code cancels every pending copy, and that
     * is how each repeating loop below is stopped.
     */
    private static final int MSG_SET_BLOCK = 1004;
    private static final int MSG_CHECK_TOP = 1005;
    private static final int MSG_MOVE_TO_FRONT = 1006;
    private static final int MSG_MOVE_TO_FRONT_DONE = 1007;
    private static final int MSG_CANCEL_CHECK_TOP = 1008;
    private static final int MSG_RESTORE_APPWIDGETS = 1001;
    private static final int MSG_ADD_INTERCEPT_VIEW = 1002;
    private static final int MSG_UPDATE_INTERCEPT_VIEW = 1003;

    /**
     * Set only by createLockscreen; onCreate returns early while this is null, so createLockscreen
     * has to run before onCreate.
     */
    public LockscreenController lockscreen;
    private AudioManager audioManager;
    private KeyguardPagedView pagedView;
    private LockPatternUtils lockPatternUtils;
    private WidgetHost appWidgetHost;
    private AppWidgetManager appWidgetManager;
    private CallAndMessageObserver callAndMessageObserver;

    private KeyguardSecurityView securityView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams securityLayoutParams;
    private InterceptStatusBarView statusBarView;
    private KeyguardView interceptView;
    private ActivityManager activityManager;
    private PackageManager packageManager;
    private List<ResolveInfo> homeActivities;
    private ActivityManager.RunningTaskInfo lastTaskInfo;
    /**
     * Registered in onCreate with this object as both its listener and a focusable, and
     * unregistered in onDestroy.
     */
    private AppFocusMonitor focusWatcher = new AppFocusMonitor();
    private AppFocusMonitor.FocusObserver focusListener;
    /**
     * Stays null when the launch intent sets disable_screen_timeout, so every use checks for null
     * first.
     */
    protected ScreenTimeOutTimer screenTimeOutTimer;

    private LockscreenHost host;
    private Context context;

    /**
     * Pending caller callback from authenticate; it is nulled once reported, on success, on
     * failure, or when the screen turns off.
     */
    private OnSecurityResult securityResult;
    /**
     * True while the move-to-front loop runs; it is set by moveToFront(), cleared by
     * MSG_MOVE_TO_FRONT_DONE 10 s later, and reset by onStart, onResume and onPause. While it is
     * set, onStop skips stopInternal.
     */
    private boolean moveToFront;
    private boolean resumed;
    private boolean stopped = false;
    /**
     * Becomes true only once finish actually closes the host; it stops stopInternal from polling
     * and makes onDestroy send the unlocked broadcast.
     */
    private boolean finishing;
    /**
     * Gate read by finish: it is raised only around the finish calls in finishIfIdle and in the
     * post-unlock runnable, so any other finish turns into an authentication request.
     */
    private boolean finishAllowed;
    private boolean forceActivityImpl;
    private boolean keyguardEnabled;
    private boolean disableScreenTimeout;
    private boolean lockscreenAttached;
    private boolean destroyed;
    /**
     * Set by onUserLeaveHint and cleared by onStart and onResume; when set, onPause moves the host
     * back to the front and stopInternal tries to finish.
     */
    private boolean userLeaveHint;
    private boolean windowFocused;
    /**
     * True after a successful verification and cleared on screen off, so repeated authenticate
     * calls while the screen stays on succeed without asking again.
     */
    private boolean unlocked;
    /**
     * Keeps finishAfterUnlock across the asynchronous verify; a later authenticate call overwrites
     * it with its own value.
     */
    private boolean delayedUnlock;
    private boolean pickingWidget;
    /**
     * Short window after an unlock during which onPause does a real pause instead of moving the
     * host to the front; MSG_SET_BLOCK clears it.
     */
    private boolean blockToFront;
    private boolean appHasFocus;
    private boolean disableSecure;

    private KeyPressListener callback;
    /**
     * A Handler built with no arguments runs on the Looper of the thread that constructs this
     * object, so all timed loops and overlay changes run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_BLOCK:
                    blockToFront = false;
                    LogUtil.i("Keyguard", "reset mBlockToFront");
                    break;
                // checkTopTask reposts this code every 500 ms until it decides to move to the
                // front or is cancelled.
                case MSG_CHECK_TOP:
                    checkTopTask();
                    break;
                case MSG_MOVE_TO_FRONT:
                    // Acts only while the loop flag is set; moveToFront reposts the message 500 ms
                    // later, so the host is pushed forward every half second until the flag drops.
                    if (moveToFront) {
                        moveToFront();
                        return;
                    }
                    break;
                case MSG_MOVE_TO_FRONT_DONE:
                    // Arrives 10 s after the loop started; clearing the flag and the pending
                    // message ends the loop even if the host never came back.
                    if (moveToFront) {
                        moveToFront = false;
                    }
                    handler.removeMessages(MSG_MOVE_TO_FRONT);
                    break;
                case MSG_RESTORE_APPWIDGETS:
                    // Widgets are added to pagedView, so the restore waits until onCreate has
                    // found it.
                    if (pagedView != null) {
                        restoreAppWidgets();
                    }
                    return;
                case MSG_ADD_INTERCEPT_VIEW:
                    addHomeInterceptView();
                    return;
                case MSG_UPDATE_INTERCEPT_VIEW:
                    updateHomeInterceptView();
                    return;
                // Posted 10 s after screen off or after the first stop, so top-task polling does
                // not run forever.
                case MSG_CANCEL_CHECK_TOP:
                    handler.removeMessages(MSG_CHECK_TOP);
                    LogUtil.i("Keyguard", "Cancel check top task");
                    break;
            }
        }
    };

    /**
     * Removing the pending cancel keeps top-task polling alive after the screen comes back on. The
     * timer is re-enabled either way but only started when the app has focus.
     */
    protected void onScreenOn() {
        handler.removeMessages(MSG_CANCEL_CHECK_TOP);

        lockscreen.onScreenOn();
        if (screenTimeOutTimer != null) {
            if (appHasFocus) {
                screenTimeOutTimer.start();
            }
            screenTimeOutTimer.enable();
        }
    }

    /**
     * Arms the 10 s cancel of polling and returns the pager to its view page, or to the end page
     * while music plays. It then fails any pending authentication and clears unlocked, so the next
     * authenticate must verify again. The status-bar interceptor that a successful unlock removed
     * is added back.
     */
    protected void onScreenOff() {
        handler.sendEmptyMessageDelayed(MSG_CANCEL_CHECK_TOP, 10000);
        pagedView.showViewPage();
        if (audioManager.isMusicActive()) {
            pagedView.showEndPage();
        }
        lockscreen.onScreenOff();

        if (screenTimeOutTimer != null) {
            screenTimeOutTimer.stop();
            screenTimeOutTimer.disable();
        }
        if (securityView != null) {
            securityView.reset();
        }
        if (securityResult != null) {
            securityResult.onFailed();
            securityResult = null;
        }
        unlocked = false;
        addStatusBarView();
    }

    /**
     * Does nothing while pickingWidget is set, which lasts from launching the picker or configure
     * activity until its result. Otherwise it raises the gate so finish closes the host without
     * asking for authentication.
     */
    public void finishIfIdle() {
        if (!pickingWidget) {
            finishAllowed = true;
            finish();
            finishAllowed = false;
        }
    }

    /**
     * Screen on and off arrive as app-specific actions built from the package name rather than the
     * system actions. A system-dialog close removes the home intercept view, and a wallpaper
     * change refreshes the lock screen.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_WALLPAPER_CHANGED.equals(intent.getAction())) {
                // wallpaper changed.
                lockscreen.refresh();
            } else if (getScreenOnAction(KeyguardController2.this.context).equals(
                    intent.getAction())) {
                onScreenOn();
            } else if (getScreenOffAction(KeyguardController2.this.context).equals(
                    intent.getAction())) {
                onScreenOff();
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                removeHomeInterceptView();
            }

        }
    };

    /**
     * Only stores its arguments; createLockscreen and then onCreate must follow before the other
     * methods are used.
     */
    public KeyguardController2(Context context, LockscreenHost host) {
        this.context = context;
        this.host = host;
        this.lockPatternUtils = new LockPatternUtils(this.context);
    }

    /**
     * For a package "a.b" this yields "a.b.ACTION_SCREEN_ON"; registerScreenReceiver and
     * screenReceiver both use it, so sender and filter match.
     */
    public static String getScreenOnAction(Context context) {
        return context.getPackageName() + ".ACTION_SCREEN_ON";
    }

    public static String getScreenOffAction(Context context) {
        return context.getPackageName() + ".ACTION_SCREEN_OFF";
    }

    /**
     * The delegate is chosen from forceActivityImpl, so setForceActivityImpl has to be called
     * before this to take effect.
     */
    public void createLockscreen() {
        Lockscreen sdkLockscreen = host.createLockscreen();

        LogUtil.i("Keyguard", "createKeyguardLockscreen, mForceActivityImpl = " + forceActivityImpl);
        sdkLockscreen.setLockscreenImpl(forceActivityImpl
                ? new BaseLockscreenDelegate(context, this)
                : new WindowLockscreenDelegate(context, this));

        lockscreen = new LockscreenController(context, this, sdkLockscreen);
    }

    /**
     * The order matters: the app gets its keyguard reference, the launch extras are read and the
     * host is shown before the null check on lockscreen. After initialization, keyguardEnabled
     * must be set before addStatusBarView, which tests it. Widget restore goes through the handler
     * so it runs after this method returns. The final moveToFront starts the 10 s loop of moving
     * to the front.
     */
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.i("Keyguard", "onCreate");
        ((LockscreenApplication) context.getApplicationContext()).setKeyguard(this);
        // Both extras default to false when absent; disable_secure feeds isKeyguardEnabled and
        // disable_screen_timeout skips creating the timer.
        disableSecure = host.getLaunchIntent().getBooleanExtra("disable_secure", false);
        disableScreenTimeout = host.getLaunchIntent().getBooleanExtra("disable_screen_timeout",
                false);
        host.showLockscreen();
        if (isRotationAllowed()) {
            host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        if (lockscreen == null) {
            return;
        }

        lockscreen.initialize(savedInstanceState);
        pagedView = (KeyguardPagedView) lockscreen.rootView
                .findViewById(R2.Id.keyguard_paged_view);
        pagedView.setOnLongClickListener(this);
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);

        // Computed only here, so a later change to the security type is not seen by this instance.
        keyguardEnabled = isKeyguardEnabled();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        addStatusBarView();
        if (!disableScreenTimeout) {
            screenTimeOutTimer = new ScreenTimeOutTimer(this.context);
        }
        focusWatcher.setFocusListener(this);
        focusWatcher.register(this);
        appWidgetHost = new WidgetHost(context, HOST_VIEW_ID);
        appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetHost.startListening();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Widgets are restored only when the swipe-right page is enabled in settings.
        if (AppSettings.canSwipeRight(context)) {
            handler.sendEmptyMessage(MSG_RESTORE_APPWIDGETS);
        }
        if (AppSettings.isDoubleTap(context)) {
            // When double tap is enabled, a double tap on the root view sends the LOCK_NOW
            // broadcast.
            lockscreen.rootView
                    .setDoubleTapCallback(new KeyguardRootView.DoubleTapCallback() {
                        @Override
                        public void onDoubleTap() {
                            context.sendBroadcast(new Intent(
                                    "com.velvavex.intent.action.LOCK_NOW"));
                        }
                    });
        }
        registerScreenReceiver();
        sendLockedBroadcast();
        destroyed = false;
        moveToFront();
    }

    public void initNotifications() {
        callAndMessageObserver = new CallAndMessageObserver(context);
        callAndMessageObserver.register();
    }

    public void stopNotifications() {
        callAndMessageObserver.unregister();
    }

    /**
     * Both conditions are needed: the resource flag (or AppSettings.DEBUG), and host support. For
     * example, allow_rotation true with a host that cannot rotate gives NOSENSOR.
     */
    private boolean isRotationAllowed() {
        boolean allowRotation = context.getResources().getBoolean(
                R2.Bool.allow_rotation);
        return (allowRotation || AppSettings.DEBUG) && isHostRotatable();
    }

    /**
     * Calls Display.getRealSize through reflection; any exception is swallowed and leaves point as
     * it was, which is (0,0) for a new Point.
     */
    private static void fillRealSize(Display display, Point point) {
        try {
            Method getRealSize = Class.forName("android.view.Display")
                    .getMethod("getRealSize", Point.class);
            getRealSize.invoke(display, point);
        } catch (Exception e) {
        }
    }

    private static void fillSize(Display display, Point point) {
        display.getSize(point);
    }

    /**
     * Adds at most one zero-size, non-touchable overlay, first with FLAG_NOT_FOCUSABLE. After 300
     * ms MSG_UPDATE_INTERCEPT_VIEW makes it focusable. The window manager is fetched lazily
     * because a delayed message can arrive before onCreate has set it.
     */
    private void addHomeInterceptView() {
        LogUtil.i("Keyguard", "addHomeInterceptView");
        if (windowManager == null) {
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(
                    Context.WINDOW_SERVICE);
        }

        if (windowManager != null) {
            if (interceptView == null) {
                interceptView = new KeyguardView(context);
                WindowManager.LayoutParams params = createInterceptLayoutParams(false);
                windowManager.addView(interceptView, params);
                handler.sendEmptyMessageDelayed(MSG_UPDATE_INTERCEPT_VIEW,
                        300);
            }
        }
    }

    /**
     * Pending add and update messages are cancelled first, so a delayed message cannot bring the
     * view back or update it after removal.
     */
    private void removeHomeInterceptView() {
        LogUtil.i("Keyguard", "removeHomeInterceptView");
        handler.removeMessages(MSG_UPDATE_INTERCEPT_VIEW);
        handler.removeMessages(MSG_ADD_INTERCEPT_VIEW);
        if (windowManager != null && interceptView != null) {
            windowManager.removeView(interceptView);
            interceptView = null;
        }
    }

    private void updateHomeInterceptView() {
        if (interceptView != null) {
            WindowManager.LayoutParams params = createInterceptLayoutParams(true);
            windowManager.updateViewLayout(interceptView, params);
        }
    }

    /**
     * A 0x0 transparent alert window that never takes touches; only focusable decides whether
     * FLAG_NOT_FOCUSABLE is added.
     */
    private WindowManager.LayoutParams createInterceptLayoutParams(boolean focusable) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.setTitle("Intercept_Home_View");
        params.width = 0;
        params.height = 0;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSPARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (!focusable) {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        return params;
    }

    /**
     * While true, setWindowFocus does not schedule the intercept view to be added back.
     */
    private boolean windowFocusRequested = false;

    // While focus is requested the home intercept view is removed; otherwise it is re-added after a delay.
    void requestWindowFocus(boolean requestFocus) {
        // A request removes the interceptor at once; releasing it adds it back only after 500 ms,
        // and another request before then cancels that add.
        LogUtil.i("Keyguard", "requestWindowFocus(), requestFocus = "
                + requestFocus);
        windowFocusRequested = requestFocus;
        if (requestFocus) {
            removeHomeInterceptView();
        } else {
            handler.sendEmptyMessageDelayed(MSG_ADD_INTERCEPT_VIEW, 500);
        }
    }

    /**
     * Inflates the security view and adds it as a full-screen alert window the size of the real
     * display. Padding keeps its content clear of the status bar and navigation area.
     * setKeyguardLockscreen links it to the current LockscreenController before it is shown.
     */
    private void addSecuredView() {
        securityView = (KeyguardSecurityView) LayoutInflater.from(context).
                inflate(R2.Layout.keyguard_secured_view, null);
        securityView.setKeyguardLockscreen(lockscreen);

        securityLayoutParams = new WindowManager.LayoutParams();
        securityLayoutParams.setTitle("Keyguard_Secured_Window");
        securityLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        securityLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        securityLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        securityLayoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        securityLayoutParams.format = PixelFormat.TRANSPARENT;
        securityLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        securityLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        securityLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        Point point = new Point();
        fillRealSize(windowManager.getDefaultDisplay(),
                point);
        securityLayoutParams.width = point.x;
        securityLayoutParams.height = point.y;
        securityLayoutParams.x = 0;
        securityLayoutParams.y = 0;
        securityLayoutParams.gravity = Gravity.TOP;
        // Top padding stays 0 when the global setting hides the status bar.
        int height = 0;

        if (!GlobalSettings.isHideStatusBar(context)) {
            height = getStatusBarHeight(context);
        }
        Point display = new Point();
        fillSize(windowManager.getDefaultDisplay(),
                display);

        Point realSize = new Point();
        fillRealSize(windowManager.getDefaultDisplay(),
                realSize);
        Point navSize = new Point();
        // The navigation size is the real size minus the usable size. For example, a real size of
        // 1080x2400 and a usable size of 1080x2280 give (0,120), so only the bottom is padded by
        // 120 px.
        navSize.x = realSize.x - display.x;
        navSize.y = realSize.y - display.y;

        securityView.setPadding(0, height, navSize.x,
                navSize.y);
        windowManager.addView(securityView, securityLayoutParams);
    }

    /**
     * Any exception from removeView is swallowed, so calling this when the view is not attached
     * has no effect.
     */
    private void removeSecuredView() {
        try {
            windowManager.removeView(securityView);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false when the launch intent sets disable_secure or the stored security type is 0;
     * only then are the security view and status-bar interceptor skipped.
     */
    public boolean isKeyguardEnabled() {
        return !disableSecure && AppSettings.getSecurityType(context) != 0;
    }

    /**
     * Adds the interceptor only when none exists and the keyguard is enabled. If addView throws,
     * the reference is cleared so a later call, such as the one on screen off, tries again.
     */
    private void addStatusBarView() {
        if (statusBarView == null && keyguardEnabled) {
            statusBarView = new InterceptStatusBarView(context);
            statusBarView.setShowStatusBarView(lockscreen.statusBarView);
            statusBarView.setWindowFocusable(false);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.setTitle("Keyguard_Intercept_StatusBar_Window");
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = getStatusBarHeight(context);
            lp.gravity = Gravity.TOP;
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            lp.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            lp.format = PixelFormat.TRANSPARENT;
            lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            try {
                windowManager.addView(statusBarView, lp);
            } catch (Exception e) {
                statusBarView.setShowStatusBarView(null);
                statusBarView = null;
            }
        }
    }

    /**
     * Also detaches lockscreen.statusBarView from the interceptor, so a later addStatusBarView
     * starts from a fresh view.
     */
    private void removeStatusBarView() {
        if (statusBarView != null) {
            windowManager.removeView(statusBarView);
            statusBarView.setShowStatusBarView(null);
            statusBarView = null;
        }
    }

    /**
     * Stored ids are walked from last to first, and each one that still resolves is added to the
     * pager. A null list is only logged, while ids whose provider has gone are deleted by
     * createWidgetView.
     */
    private void restoreAppWidgets() {
        int[] appWidgetIds = lockPatternUtils.getAppWidgets();

        if (appWidgetIds == null) {
            LogUtil.d("Keyguard", "Problem reading widgets");
        } else {
            for (int i = appWidgetIds.length - 1; i >= 0; i--) {
                PaddedPagedView.WidgetHolder holder = createWidgetView(
                        appWidgetIds[i], true);
                if (holder != null) {
                    pagedView.addWidgetView(
                            holder.hostView, holder.layoutParams, false);
                }
            }
        }
    }

    /**
     * Returns null, after a toast, when the widget spans less than one cell in a direction it
     * cannot resize. It also returns null when the provider info is gone. Otherwise it returns the
     * host view with layout parameters sized by resizeMode.
     */
    private PaddedPagedView.WidgetHolder createWidgetView(int appWidgetId, boolean deleteIfMissing) {

        PaddedPagedView.WidgetHolder holder = null;
        int width = 0;
        int height = 0;

        AppWidgetProviderInfo appWidgetInfo = this.appWidgetManager
                .getAppWidgetInfo(appWidgetId);
        // Without provider info the widget is gone; when asked, its id is dropped from host and list.
        if (appWidgetInfo != null) {
            PaddedPagedView.PagedLayoutParams params = new PaddedPagedView.PagedLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.spanX = appWidgetInfo.minWidth;
            params.spanY = appWidgetInfo.minHeight;
            params.cellX = appWidgetInfo.minResizeWidth;
            params.cellY = appWidgetInfo.minResizeHeight;
            params.pageIndex = appWidgetInfo.resizeMode;

            int minWidth = appWidgetInfo.minWidth;
            int minHeight = appWidgetInfo.minHeight;
            int[] cellspans = getWidgetCellSpan(context, appWidgetInfo);
            // Fixed-size widgets need at least one cell each way. Each side is the larger of the
            // cell span and the minimum rounded up to whole cells. With 80 px cells, spans {2,1}
            // and minWidth 170 give width max(160, 240) = 240.
            switch (appWidgetInfo.resizeMode) {
                case AppWidgetProviderInfo.RESIZE_NONE:
                    if (cellspans[0] < 1
                            || cellspans[1] < 1) {
                        Toast.makeText(
                                context,
                                "Please add at least 1x1 widget.", 2000).show();
                        return null;
                    }

                    width = Math.max(toCellWidth(cellspans[0]),
                            roundToCellWidth(minWidth));
                    height = Math.max(toCellHeight(cellspans[1]),
                            roundToCellHeight(minHeight));
                    params.width = width;
                    params.height = height;
                    break;
                // horizontal
                case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
                    // Horizontally resizable widgets need at least one row. Their width fills the
                    // parent when the column span is at least 1, and otherwise is one cell or the
                    // rounded minimum.
                    if (cellspans[1] < 1) {
                        Toast.makeText(
                                context,
                                "Please add at least 1x1 widget.", 2000).show();
                        return null;
                    }
                    if (cellspans[0] < 1) {
                        width = Math.max(toCellWidth(1),
                                roundToCellWidth(minWidth));
                    } else {
                        width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    height = toCellHeight(cellspans[1]);
                    params.width = width;
                    params.height = height;
                    break;

                // vertical
                case AppWidgetProviderInfo.RESIZE_VERTICAL:
                    // Vertically resizable widgets need at least one column, which fixes the
                    // width. The height fills the parent unless the row span is below 1, in which
                    // case it is at least three cell heights.
                    if (cellspans[0] < 1) {
                        Toast.makeText(
                                context,
                                "Please add at least 1x1 widget.", 2000).show();
                        return null;
                    }
                    width = toCellWidth(cellspans[0]);
                    if (cellspans[1] < 1) {
                        height = Math.max(toCellHeight(3),
                                roundToCellHeight(minHeight));
                    } else {
                        height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    params.width = width;
                    params.height = height;
                    break;

                case AppWidgetProviderInfo.RESIZE_BOTH:
                    // Fully resizable widgets never fail. Each side fills the parent when its span
                    // is at least 1, and otherwise falls back to one cell wide or three cells
                    // high, or the rounded minimum if that is larger.
                    if (cellspans[0] < 1) {
                        width = Math.max(toCellWidth(1),
                                roundToCellWidth(minWidth));
                    } else {
                        width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    if (cellspans[1] < 1) {
                        height = Math.max(toCellHeight(3),
                                roundToCellHeight(minHeight));
                    } else {
                        height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    params.width = width;
                    params.height = height;
                    break;
            }

            AppWidgetHostView hostView = appWidgetHost.createView(context, appWidgetId,
                    appWidgetInfo);
            // The tag carries the widget id so it can be read back from the view; long clicks on
            // the widget are consumed by onLongClick.
            hostView.setTag(Integer.valueOf(appWidgetId));
            hostView.setOnLongClickListener(this);
            holder = new PaddedPagedView.WidgetHolder(hostView, params);
        } else {
            // restoreAppWidgets and addAppWidget both pass true, so a vanished provider's id is
            // freed in the host and dropped from storage.
            if (deleteIfMissing) {
                LogUtil.w("Keyguard", "AppWidgetInfo for app widget id " + appWidgetId
                        + " was null, deleting");
                appWidgetHost.deleteAppWidgetId(appWidgetId);
                lockPatternUtils.removeAppWidget(appWidgetId);
            }
        }

        return holder;
    }

    /**
     * Multiplies a cell count by the cell-width dimension in pixels; toCellHeight does the same
     * with the cell height.
     */
    private int toCellWidth(int cell) {
        return cell * context.getResources().getDimensionPixelSize(
                R2.Dimen.keyguard_cell_width);
    }

    private int toCellHeight(int cell) {
        return cell * context.getResources().getDimensionPixelSize(
                R2.Dimen.keyguard_cell_height);
    }

    /**
     * Divides and rounds up to whole cells. With an 80 px cell, 170 gives 2 cells plus a remainder
     * of 10, so 3 cells or 240 px, while 160 stays at 160.
     */
    private int roundToCellWidth(int width) {
        int dim = context.getResources().getDimensionPixelSize(
                R2.Dimen.keyguard_cell_width);
        int cell = width / dim;
        return toCellWidth(cell + (width % dim > 0 ? 1 : 0));
    }

    private int roundToCellHeight(int height) {
        int dim = context.getResources().getDimensionPixelSize(
                R2.Dimen.keyguard_cell_height);
        int cell = height / dim;
        return toCellHeight(cell + (height % dim > 0 ? 1 : 0));
    }

    /**
     * The id is stored and reported to analytics only when a view was created; otherwise
     * createWidgetView has already deleted it.
     */
    public void addAppWidget(int appWidgetId) {
        PaddedPagedView.WidgetHolder holder = createWidgetView(
                appWidgetId, true);
        if (holder != null) {
            pagedView.addWidgetView(
                    holder.hostView, holder.layoutParams, true);
            lockPatternUtils.addAppWidget(appWidgetId, 0);
            AnalyticsTracker.getInstance().setUserProperty("LockScreen",
                    "LockScreen_WidgetAdded");
        }
    }

    /**
     * Drops the id from storage and frees it in the widget host, then records the removal in
     * analytics.
     */
    public void removeAppWidget(int appWidgetId) {
        lockPatternUtils.removeAppWidget(appWidgetId);
        appWidgetHost.deleteAppWidgetId(appWidgetId);
        AnalyticsTracker.getInstance().setUserProperty("LockScreen",
                "LockScreen_WidgetRemoved");
    }

    public LockscreenController getLockscreen() {
        return lockscreen;
    }

    /**
     * Registered once from onCreate and unregistered in onDestroy; the filter holds exactly the
     * four actions screenReceiver handles.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        intentFilter.addAction(getScreenOnAction(context));
        intentFilter.addAction(getScreenOffAction(context));
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(screenReceiver, intentFilter);
    }

    private void unregisterScreenReceiver() {
        context.unregisterReceiver(screenReceiver);
    }

    /**
     * Compares the top task now with lastTaskInfo, the snapshot taken in stopInternal. Since &&
     * binds tighter than ||, it moves to the front when the stopped-on task was home, or when the
     * top task changed and either the stopped-on task was not this host or the new one is home.
     * For example, stopping on the host and then going home moves it to the front, while opening
     * another app from the host keeps polling every 500 ms. A null snapshot or top task ends
     * polling without reposting.
     */
    private void checkTopTask() {
        boolean isKeyguardOnStopped;
        boolean isHomeOnStopped;
        boolean isHome;
        handler.removeMessages(MSG_CHECK_TOP);
        ActivityManager.RunningTaskInfo taskInfo = getTopTask();
        if (lastTaskInfo != null && taskInfo != null) {
            isKeyguardOnStopped = isKeyguardTask(lastTaskInfo);
            isHomeOnStopped = isHomeTask(lastTaskInfo);
            isHome = isHomeTask(taskInfo);
            LogUtil.i("Keyguard", "isKeyguardOnStopped = "
                    + isKeyguardOnStopped + ", isHomeOnStopped = "
                    + isHomeOnStopped + ", isHome = " + isHome);
            if (isHomeOnStopped || lastTaskInfo.id != taskInfo.id
                    && (!isKeyguardOnStopped || isHome)) {
                moveToFront();
            } else {
                handler.sendEmptyMessageDelayed(MSG_CHECK_TOP, 500);
            }
        }
    }

    /**
     * Asks for up to ten running tasks and takes the first, which is the most recent; an empty
     * list gives null.
     */
    private ActivityManager.RunningTaskInfo getTopTask() {
        List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager
                .getRunningTasks(10);
        return taskInfoList.size() > 0 ? taskInfoList.get(0) : null;
    }

    private boolean isKeyguardTask(ActivityManager.RunningTaskInfo taskInfo) {
        return taskInfo.id == host.getHostTaskId();
    }

    /**
     * The home-activity list is queried once and cached alongside packageManager. A task counts as
     * home when its base activity matches one of those activities by both class and package name.
     */
    private boolean isHomeTask(ActivityManager.RunningTaskInfo taskInfo) {
        boolean isHome = false;
        if (taskInfo != null
                && taskInfo.baseActivity != null) {
            if (packageManager == null) {
                packageManager = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                homeActivities = packageManager.queryIntentActivities(intent,
                        0);
            }
            if (homeActivities != null) {
                Iterator<ResolveInfo> iterator = homeActivities.iterator();
                while (iterator.hasNext()) {
                    ResolveInfo info = iterator.next();
                    if (info.activityInfo != null
                            && info.activityInfo.name != null
                            && info.activityInfo.name
                                    .equals(taskInfo.baseActivity
                                            .getClassName())
                            && info.activityInfo.packageName != null
                            && info.activityInfo.packageName
                                    .equals(taskInfo.baseActivity.getPackageName())) {
                        isHome = true;
                        break;
                    }
                }
            }

        }
        return isHome;
    }

    /**
     * Always asks the system to bring the host task forward. The first call of a loop also sets
     * the flag, schedules the 10 s end and schedules forceWallpaperOn in 500 ms in place of any
     * pending wallpaper change. Every call re-posts MSG_MOVE_TO_FRONT, and the handler turns that
     * into another call.
     */
    private void moveToFront() {
        LogUtil.i("Keyguard", "moveTaskToFront");
        activityManager.moveTaskToFront(host.getHostTaskId(), 0);
        if (!moveToFront) {
            moveToFront = true;
            handler.removeMessages(MSG_MOVE_TO_FRONT_DONE);
            handler.sendEmptyMessageDelayed(MSG_MOVE_TO_FRONT_DONE, 10000);
            handler.removeCallbacks(forceWallpaperOn);
            handler.removeCallbacks(forceWallpaperOff);
            handler.postDelayed(forceWallpaperOn, 500);

        }
        handler.removeMessages(MSG_MOVE_TO_FRONT);
        handler.sendEmptyMessageDelayed(MSG_MOVE_TO_FRONT, 500);
    }

    /**
     * A start means the host is visible again, so the user-leave flag, the loop flag, and pending
     * polls and moves to the front are all cleared.
     */
    public void onStart() {
        LogUtil.i("Keyguard", "onStart");

        userLeaveHint = false;
        moveToFront = false;
        stopped = false;
        handler.removeMessages(MSG_CHECK_TOP);
        handler.removeMessages(MSG_MOVE_TO_FRONT);
        lockscreen.onActivityStart();
    }

    public void onStop() {

        LogUtil.i("Keyguard", "onStop, mMoveToFront = " + moveToFront);
        // While the loop is running the stop is treated as passing, and stopInternal is left to
        // onDestroy or a later stop.
        if (!moveToFront) {
            stopInternal();
        }
    }

    /**
     * Only the first stop arms the 10 s cancel of top-task polling; later stops poll until moved
     * to the front, until screen on/off rules cancel it, or until destroy.
     */
    private boolean firstStopPending = true;
    /**
     * Posted 500 ms after a loop of moving to the front starts; forceWallpaperOff is posted 500 ms
     * after each resume, and each one cancels the other's pending run.
     */
    private Runnable forceWallpaperOn = new Runnable() {

        @Override
        public void run() {
            if (lockscreen != null) {
                LogUtil.i("Keyguard", "setForceDrawSystemWallpaper, true");
                lockscreen.setWallpaperVisible(true);
            }
        }

    };
    private Runnable forceWallpaperOff = new Runnable() {

        @Override
        public void run() {
            if (lockscreen != null) {
                LogUtil.i("Keyguard", "setForceDrawSystemWallpaper, false");
                lockscreen.setWallpaperVisible(false);
            }
        }

    };

    /**
     * Pauses first if onPause skipped the real pause. When the user left and no loop is running it
     * calls finish, which becomes an authentication request unless finishAllowed is raised.
     * Otherwise, if not finishing, it snapshots the top task and starts polling it.
     */
    private void stopInternal() {
        if (resumed) {
            pauseInternal();
        }
        LogUtil.i("Keyguard", "onStopInternal");
        stopped = true;

        if (userLeaveHint && !moveToFront) {
            finish();
        } else if (!finishing) {
            lastTaskInfo = getTopTask();
            if (lastTaskInfo != null) {
                checkTopTask();
                if (firstStopPending) {
                    firstStopPending = false;
                    handler.sendEmptyMessageDelayed(MSG_CANCEL_CHECK_TOP, 10000);
                }
            }
        }

        // Leaving by user action resets the pager to the view page, or to the end page while music
        // plays, so the next showing starts there.
        if (userLeaveHint) {
            pagedView.showViewPage();
            if (audioManager.isMusicActive()) {
                pagedView.showEndPage();
            }
        }
        lockscreen.onActivityStop();

        if (callback != null) {
            callback.onHide();
        }
    }

    /**
     * Clears the loop flag, then either starts moving back to the front when the user left, the
     * host is not finishing and no block is active, or does a real pause. In the first case
     * pauseInternal runs later from stopInternal because resumed is still true.
     */
    public void onPause() {
        LogUtil.i("Keyguard", "onPause, mUserLeave = " + userLeaveHint
                + ", mFinishing = " + finishing + ", mBlockToFront = "
                + blockToFront + ", mAppHasFocus = " + appHasFocus);
        moveToFront = false;
        if (userLeaveHint && !finishing && !blockToFront) {
            moveToFront();
        } else {
            pauseInternal();
        }
    }

    /**
     * Marks the controller not resumed, removes the home interceptor and drops the window-focus
     * flag, so setWindowFocus will not re-add the interceptor until the next resume.
     */
    private void pauseInternal() {
        LogUtil.i("Keyguard", "onPauseInternal");
        resumed = false;
        removeHomeInterceptView();
        lockscreen.onActivityPause();
        windowFocused = false;
    }

    /**
     * Adds the home interceptor at once, schedules forceWallpaperOff in 500 ms in place of any
     * pending wallpaper change, and resumes the lock screen only on the first resume of this
     * instance.
     */
    public void onResume() {
        LogUtil.i("Keyguard", "onResume");
        userLeaveHint = false;
        moveToFront = false;
        resumed = true;
        addHomeInterceptView();
        handler.removeCallbacks(forceWallpaperOn);
        handler.removeCallbacks(forceWallpaperOff);
        handler.postDelayed(forceWallpaperOff, 500);
        if (!lockscreenAttached) {
            lockscreen.onActivityResume();
            lockscreenAttached = true;
        }
    }

    public void onDestroy() {
        // Runs the stop steps if onStop never did, for example when it was skipped while the loop
        // was running.
        if (!stopped) {
            stopInternal();
        }
        LogUtil.i("Keyguard", "onDestroy");
        if (securityView != null) {
            removeSecuredView();
        }
        // Observers that saw this window gain focus are told it lost focus before it is
        // unregistered.
        if (focusListener != null && windowFocused) {
            focusListener.onFocusChanged(false, this);
        }
        focusWatcher.unregister(this);
        removeStatusBarView();
        unregisterScreenReceiver();
        notificationRects.clear();
        System.gc();
        // The unlocked broadcast is sent only when finish really ran, and pairs with the locked
        // broadcast from onCreate.
        if (finishing) {
            sendUnlockedBroadcast();
        }
        lockscreen.onActivityDestroy();
        appWidgetHost.stopListening();
        ((LockscreenApplication) context.getApplicationContext())
                .setKeyguard(null);
        destroyed = true;
        // Pending loops and wallpaper changes are removed so none of them runs against a destroyed
        // instance.
        handler.removeMessages(MSG_CHECK_TOP);
        handler.removeMessages(MSG_MOVE_TO_FRONT);
        handler.removeCallbacks(forceWallpaperOn);
        handler.removeCallbacks(forceWallpaperOff);
    }

    /**
     * Gaining focus while resumed, with no focus request held, re-adds the interceptor after 1 s;
     * losing focus cancels that. Observers are informed either way.
     */
    public void setWindowFocus(boolean hasFocus) {
        windowFocused = hasFocus;
        if (hasFocus) {
            if (resumed && !windowFocusRequested) {
                handler.sendEmptyMessageDelayed(MSG_ADD_INTERCEPT_VIEW,
                        1000);
            }
        } else {
            handler.removeMessages(MSG_ADD_INTERCEPT_VIEW);
        }

        if (focusListener != null) {
            focusListener.onFocusChanged(hasFocus, this);
        }

    }

    public void onUserLeaveHint() {
        LogUtil.i("Keyguard", "onUserLeaveHint");
        userLeaveHint = true;
    }

    public void onBack() {
        if (callback != null) {
            callback.onBack();
        }
    }

    /**
     * Down and up events both go to handleKey; back acts only on ACTION_UP, so one press calls
     * back once.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("key", "onKeyDown, keyCode = " + keyCode);
        return handleKey(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("key", "onKeyUp, keyCode = " + keyCode);
        return handleKey(keyCode, event);
    }

    /**
     * Consumes every key except volume keys while music plays. For example, VOLUME_UP with music
     * active returns false so the system changes volume, while without music it returns true and
     * the key is swallowed.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {

        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Control music volume when playing.
            if (audioManager.isMusicActive()) {
                handled = false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (callback != null) {
                    callback.onBack();
                }
            }
        }

        return handled;
    }

    /**
     * Screen areas, keyed by view, where a double tap must not act; entries are added and removed
     * by their views and cleared in onDestroy.
     */
    private final HashMap<View, Rect> notificationRects = new HashMap<View, Rect>();

    /**
     * Checks the areas only when the pager shows its view page, truncating the coordinates to
     * ints. For example, (10.7, 5.2) is tested as (10,5) and any containing rect returns false.
     */
    public boolean isDoubleTapAllowed(float x, float y) {
        if (pagedView.isViewPageCurrent()) {
            Iterator<View> iterator = notificationRects.keySet().iterator();
            while (iterator.hasNext()) {
                View view = iterator.next();
                Rect r = notificationRects.get(view);
                LogUtil.i("Keyguard", "isDoubleTapAllow, view = " + view
                        + ", r = " + r);
                if (r.contains((int) x, (int) y)) {
                    return false;
                }
            }
        }
        return true;
    }

    public void addNotificationRect(View view, Rect r) {
        notificationRects.put(view, r);
        LogUtil.i("Keyguard", "addNotificationRect, view = " + view + ", r = "
                + r);
    }

    public void removeNotificationRect(View view) {
        notificationRects.remove(view);
        LogUtil.i("Keyguard", "removeNotificationRect, view = " + view);
    }

    public void setKeyPressListener(KeyPressListener callback) {
        this.callback = callback;
    }

    public void setForceActivityImpl(boolean forceActivityImpl) {
        this.forceActivityImpl = forceActivityImpl;
    }

    /**
     * Without the gate this never closes the host and asks for authentication instead; the unlock
     * path and finishIfIdle are what raise the gate. finishing is set last and blocks polling in
     * stopInternal.
     */
    public final void finish() {
        if (finishAllowed) {
            LogUtil.i("Keyguard", "finish");
            host.finish();
            lockscreen.onActivityFinish();
            removeHomeInterceptView();
            if (screenTimeOutTimer != null) {
                screenTimeOutTimer.stop();
            }
            finishing = true;
        } else {
            authenticate(true, null);
        }
    }

    /**
     * Includes this process's id in the locked broadcast.
     */
    private void sendLockedBroadcast() {
        Intent intent = new Intent("com.velvavex.intent.action.LOCKED");
        intent.putExtra("com.velvavex.intent.extra.PID", android.os.Process.myPid());
        context.sendBroadcast(intent);
    }

    private void sendUnlockedBroadcast() {
        Intent intent = new Intent("com.velvavex.intent.action.UNLOCKED");
        context.sendBroadcast(intent);
    }

    /**
     * Reads the platform status_bar_height resource id reflectively and resolves it in pixels; any
     * listed exception is printed and leaves 0. A result of 0 or less falls back to the app's own
     * status_bar_height dimension.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources()
                    .getDimensionPixelSize(x);
            LogUtil.i("Keyguard", "status bar height = " + statusBarHeight);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return statusBarHeight > 0 ? statusBarHeight : context.getResources()
                .getDimensionPixelSize(R2.Dimen.status_bar_height);
    }

    /**
     * Reports success and clears the pending result, then finishes after the security view's
     * unlock delay, or at once without a view. The 100 ms block stops the pause caused by
     * finishing from moving the host back to the front.
     */
    private void onUnlockSuccess(boolean finishAfterUnlock) {
        if (securityResult != null) {
            securityResult.onSuccess();
            securityResult = null;
        }
        if (finishAfterUnlock) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    finishAllowed = true;
                    finish();
                    finishAllowed = false;

                }

            }, securityView != null ? securityView.getUnlockDelay() : 0);
        }

        blockFrontFor(100);

    }

    /**
     * Ignored after onDestroy. The caller's result is chained onto any pending one, so all callers
     * hear a single outcome. If already unlocked since screen on it succeeds at once; otherwise it
     * verifies through the security view, creating it on first use when the keyguard is enabled.
     */
    @Override
    public void authenticate(boolean finishAfterUnlock,
            final OnSecurityResult result) {
        if (!destroyed) {
            if (securityResult != null) {
                // If caller A is pending and caller B arrives, the combined callback tells B first
                // and then A, for both success and failure.
                final OnSecurityResult previous = securityResult;
                securityResult = new OnSecurityResult() {

                    @Override
                    public void onSuccess() {
                        if (result != null) {
                            result.onSuccess();
                        }
                        if (previous != null) {
                            previous.onSuccess();
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (result != null) {
                            result.onFailed();
                        }
                        if (previous != null) {
                            previous.onFailed();
                        }
                    }

                };
            } else {
                securityResult = result;
            }
            if (unlocked) {
                onUnlockSuccess(finishAfterUnlock);
            } else {
                delayedUnlock = finishAfterUnlock;
                if (keyguardEnabled && securityView == null) {
                    addSecuredView();
                }
                if (securityView != null) {
                    // Success marks the screen unlocked, resets the view and removes the
                    // status-bar interceptor. Failure reports and clears the pending result,
                    // resets the view and, if the host is stopped, moves it back to the front;
                    // stopped is also passed to verify.
                    securityView.verify(new KeyguardSecurityCallback.OnSecurityResult() {
                        @Override
                        public void onSuccess() {
                            onUnlockSuccess(delayedUnlock);
                            unlocked = true;
                            securityView.reset();
                            removeStatusBarView();
                        }

                        @Override
                        public void onFailed() {
                            if (securityResult != null) {
                                securityResult.onFailed();
                                securityResult = null;
                            }
                            securityView.reset();
                            if (stopped) {
                                moveToFront();
                            }
                        }

                    }, stopped);
                } else {
                    // With no security view, which means the keyguard is disabled, authentication
                    // succeeds without asking.
                    onUnlockSuccess(delayedUnlock);
                    unlocked = true;
                }
            }
        }
    }

    /**
     * Allocates the widget id before launching the picker. pickingWidget is set only if the launch
     * did not throw, and it holds off finishIfIdle until onActivityResult.
     */
    public void startWidgetPicker() {
        int appWidgetId = appWidgetHost.allocateAppWidgetId();
        Intent pickWidgetIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
        pickWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        pickWidgetIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        try {
            host.startActivityForResult(pickWidgetIntent, 1);
            pickingWidget = true;
        } catch (Exception e) {
        }
    }

    /**
     * Request 1 is the picker and request 2 the configure activity. A missing data intent gives id
     * 0, which request 1 treats as cancelled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            pickingWidget = false;
            int appWidgetId = data == null ? 0 : data.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (resultCode == Activity.RESULT_OK && appWidgetId != 0) {
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager
                        .getAppWidgetInfo(appWidgetId);
                // A provider with a configure activity is launched for request 2 and keeps
                // pickingWidget set; a provider without one is added at once.
                if (appWidgetInfo != null && appWidgetInfo.configure != null) {
                    try {
                        Intent intent = new Intent();
                        intent.putExtra(
                                AppWidgetManager.EXTRA_APPWIDGET_ID,
                                appWidgetId);
                        intent.setComponent(appWidgetInfo.configure);
                        intent.addFlags(
                                Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        host.startActivityForResult(
                                intent, 2);
                        pickingWidget = true;
                    } catch (Exception e) {
                    }
                } else if (appWidgetInfo != null) {
                    addAppWidget(appWidgetId);
                }
            } else {
                // On cancel or missing id, the allocated id is freed again.
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        } else if (requestCode == 2) {
            pickingWidget = false;
            int appWidgetId = data == null ? 0 : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (resultCode == Activity.RESULT_OK) {
                addAppWidget(appWidgetId);
            } else {
                appWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return true;
    }

    /**
     * The rect is all zeros, so width and height reach computeCellSpan unchanged; the result holds
     * the column span at index 0 and the row span at index 1.
     */
    public static int[] getWidgetCellSpan(Context context, ComponentName componentname, int width,
            int height) {
        // Calculate the grid span needed to fit this widget
        Rect rect = new Rect(0, 0, 0, 0);
        int[] cellspans = WidgetSizes.computeCellSpan(
                context.getResources(), width + rect.left + rect.right,
                height + rect.top + rect.bottom, null);
        return cellspans;
    }

    public static int[] getWidgetCellSpan(Context context, AppWidgetProviderInfo appWidgetInfo) {
        return getWidgetCellSpan(context, appWidgetInfo.provider,
                appWidgetInfo.minWidth,
                appWidgetInfo.minHeight);
    }

    /**
     * Restarts the screen timeout; a null timer makes this do nothing.
     */
    @Override
    public void refresh() {
        if (screenTimeOutTimer != null) {
            screenTimeOutTimer.reset();
        }
    }

    /**
     * Records whether the app has focus and starts or stops the screen timeout with it, so the
     * screen times out only while the app is focused; the lock screen is told too.
     */
    @Override
    public void onFocusChanged(boolean hasFocus, AppFocusMonitor.Focusable reason) {
        LogUtil.i("Keyguard", "onAppFocusChanged, hasFocus = " + hasFocus + ", reason = "
                + reason);
        appHasFocus = hasFocus;
        if (appHasFocus && reason == interceptView) {

        }
        if (screenTimeOutTimer != null) {
            if (hasFocus) {
                screenTimeOutTimer.start();
            } else {
                screenTimeOutTimer.stop();
            }
        }
        lockscreen.onFocusChanged(hasFocus);
    }

    @Override
    public void setObserver(AppFocusMonitor.FocusObserver observer) {
        focusListener = observer;
    }

    // Accessors
    public AppFocusMonitor getFocusWatcher() {
        return focusWatcher;
    }

    public Refreshable getKeyguardHost() {
        return this;
    }

    public void blockFront() {
        blockFrontFor(100);
    }

    /**
     * Each call raises the block and restarts its timer, so repeated calls extend the window to ms
     * after the last one.
     */
    private void blockFrontFor(long ms) {
        blockToFront = true;
        handler.removeMessages(MSG_SET_BLOCK);
        handler.sendEmptyMessageDelayed(MSG_SET_BLOCK, ms);
    }

    /**
     * This method and the ones below pass the call straight on to the host.
     */
    protected void onContentDrawn() {
        LogUtil.i("Keyguard", "onContentDrawn");
        host.onHostReady();
    }

    protected boolean canShowWallpaper() {
        return host.canShowWallpaper();
    }

    protected boolean isHostRotatable() {
        return host.isRotationSupported();
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return host.getActivity();
    }

    public Window getWindow() {
        return host.getWindow();
    }

}
