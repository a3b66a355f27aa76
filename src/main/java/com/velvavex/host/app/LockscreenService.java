/*
 * Host lock screen service built on the core LockScreenService. It loads the active theme's
 * Lockscreen, launches the themed lock activity, plays the lock sound through that Lockscreen and
 * prepares a full-screen starting view sized to the real display. One receiver drives its state:
 * theme changes kill the lock process and reload the theme, keep-alive changes toggle foreground
 * mode, LOCKED and UNLOCKED set the locked flag, and REMOVE_STARTING_WINDOW schedules the starting
 * view's removal. onCreate runs loadTheme before building the starting view, because the view's
 * drawable comes from the loaded lockscreen.
 */
package com.velvavex.host.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.LockScreenService;
import com.velvavex.core.app.LockscreenIntents;
import com.velvavex.core.render.DefaultLockscreenRenderer;
import com.velvavex.core.render.LockscreenRenderer;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.sdk.root.RootService;
import com.velvavex.host.R;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeLoader;
import com.velvavex.host.theme.ThemeManager;

import java.lang.reflect.Method;

public class LockscreenService extends LockScreenService {
    /**
     * Full-screen view whose image comes from the renderer. hideStartingView removes it from the
     * window manager only while startingViewShown is true.
     */
    private ImageView startingView;
    private boolean startingViewShown = false;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private LockscreenRenderer renderer;
    private ThemeInfo theme;
    private Lockscreen lockscreen;
    /**
     * Set and cleared by the LOCKED and UNLOCKED broadcasts; a theme change relaunches the lock
     * activity only while it is true.
     */
    private boolean locked;

    /**
     * Posted on handler for REMOVE_STARTING_WINDOW. Any earlier pending post is removed first, so
     * only the latest request's delay applies.
     */
    private Runnable hideStartingViewTask = new Runnable() {

        @Override
        public void run() {
            hideStartingView();
        }
    };

    private Handler handler = new Handler() {

    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ("com.velvavex.intent.action.THEME_CHANGED".equals(intent.getAction())) {
                Log.i("lockscreen", "ACTION_THEME_CHANGED");
                // A positive lock process id means a lock process exists. It is killed, the
                // runtime service is started again, and the lock activity is relaunched only if
                // the screen is locked.
                if (getLockPid() > 0) {
                    Process.killProcess(getLockPid());
                    startService(new Intent(LockscreenService.this, LockscreenRuntimeService.class));
                    
                    if (locked) {
                        launchLockActivity(context);
                    }
                }

                // The ThemeLoader cache is cleared before loadTheme, so the reload does not reuse
                // an earlier load.
                ThemeLoader.clearCache();
                loadTheme();
                // Root is requested again after the reload, because isRootEnabled also checks
                // whether the new active theme needs it.
                if (isRootEnabled()) {
                    RootService.requestRoot(LockscreenService.this);
                }
            } else if ("com.velvavex.intent.action.KEEP_ALIVED_CHANGED".equals(intent.getAction())) {
                if (intent.getBooleanExtra("com.velvavex.intent.extra.KEEP_ALIVE", false)) {
                    startKeepAliveForeground();
                } else {
                    stopForeground(true);
                }
            } else if ("com.velvavex.intent.action.REMOVE_STARTING_WINDOW".equals(intent.getAction())) {
                handler.removeCallbacks(hideStartingViewTask);
                // Delay in milliseconds, 0 when the extra is missing; for example, delay=300 hides
                // the view 300 ms after the broadcast.
                int delay = intent.getIntExtra("delay", 0);
                handler.postDelayed(hideStartingViewTask, delay);
            } else if ("com.velvavex.intent.action.LOCKED".equals(intent.getAction())) {
                locked = true;
            } else if ("com.velvavex.intent.action.UNLOCKED".equals(intent.getAction())) {
                locked = false;
            }
        }
    };

    /**
     * On API 17 and below this builds a bare notification with only the foreground flag. Newer
     * versions get a titled notification whose tap opens KeepAliveWarningActivity.
     */
    public static Notification buildKeepAliveNotification(Context context) {
        Notification n;
        if (AppSettings.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            n = new Notification();
            n.flags = Notification.FLAG_FOREGROUND_SERVICE;
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_notify_foreground);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(context.getString(R.string.keep_alive));
            PendingIntent pi = PendingIntent.getActivity(context, 0,
                new Intent(context, KeepAliveWarningActivity.class),
                0);
            builder.setContentIntent(pi);
            n = builder.build();
        }
        return n;
    }

    private void startKeepAliveForeground() {
        Notification n = LockscreenService.buildKeepAliveNotification(this);
        // Every call uses the same fixed id, so a repeated startForeground replaces one
        // notification rather than adding another.
        int fid = 1000;
        startForeground(fid, n);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Foreground mode is always used on API 17 and below; on newer versions, only when
        // keep-alive is enabled.
        if (AppSettings.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1 || AppSettings.isKeepAlive(this)) {
            startKeepAliveForeground();
        }
        startService(new Intent(this, LockscreenRuntimeService.class));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvavex.intent.action.THEME_CHANGED");
        filter.addAction("com.velvavex.intent.action.KEEP_ALIVED_CHANGED");
        filter.addAction("com.velvavex.intent.action.LOCKED");
        filter.addAction("com.velvavex.intent.action.UNLOCKED");
        filter.addAction("com.velvavex.intent.action.REMOVE_STARTING_WINDOW");
        filter.addAction(Intent.ACTION_SCREEN_ON);

        // Only senders that hold LockscreenIntents.PERMISSION can deliver these broadcasts to the
        // receiver.
        registerReceiver(receiver, filter, LockscreenIntents.PERMISSION, null);

        // Load the theme information
        loadTheme();

        renderer = new DefaultLockscreenRenderer(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        startingView = new ImageView(this);
        startingView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // If neither the active nor the default theme loaded, the starting view has no image.
        if (lockscreen != null) {
            startingView.setImageDrawable(renderer.createDrawable(lockscreen));
        }

        // Opaque, non-focusable window laid out over the whole screen, beyond its decorations. The
        // MATCH_PARENT sizes are replaced by the real display size below.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.setTitle("lockscreen starting window");
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        layoutParams.format = PixelFormat.OPAQUE;
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.TOP;

        // Must come after the layoutParams setup, since it overwrites width and height.
        updateStartingViewSize();
    }

    // Display.getRealSize is called reflectively; failures leave the point unchanged.
    private static void queryRealDisplaySize(Display display, Point outSize) {
        // If the lookup fails, the point stays at 0,0, so updateStartingViewSize writes width 0
        // and height 0.
        try {
            Class<?> displayClz = Class.forName("android.view.Display");
            Method getRealSize = displayClz.getMethod("getRealSize", Point.class);
            getRealSize.invoke(display, outSize);
        } catch (Exception e) {

        }
    }

    @Override
    protected boolean isRootEnabled() {
        ThemeInfo currentTheme = ThemeManager.getActiveTheme(this);
        // Root counts as enabled when the base setting says so or the active theme declares
        // needRoot.
        return super.isRootEnabled() || currentTheme.needRoot;
    }

    private void loadTheme() {
        theme = ThemeManager.getActiveTheme(this);
        lockscreen = new ThemeLoader(this, theme).load();
        // Falls back to the default theme when the active one fails to load. lockscreen can still
        // be null if that also fails, which onCreate and onPlayLockSound check.
        if (lockscreen == null) {
            theme = ThemeManager.getDefaultTheme(this);
            lockscreen = new ThemeLoader(this, theme).load();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopService(new Intent(this, LockscreenRuntimeService.class));
        unregisterReceiver(receiver);
        
        // Also ends the separate lock process when its id is known, that is, greater than 0.
        if (getLockPid() > 0) {
            Process.killProcess(getLockPid());
        }
    }

    @Override
    protected final void onPlayLockSound() {
        // Errors from the theme's sound playback are logged and swallowed, so they never reach the
        // base service.
        try {
            if (lockscreen != null) {
                lockscreen.playLockSound();
            }
        } catch (Exception e) {
            Log.e("lockscreen", Log.getStackTraceString(e));
        }
    }

    @Override
    protected final void launchLockActivity(final Context context) {
        // Lock mode 0 always takes the normal path. Any other mode uses the black activity only
        // when black lock is also enabled.
        if (AppSettings.getLockMode(context) != 0
                && AppSettings.isBlackLockEnabled(context)) {
            Intent lockIntent = new Intent(context, LockscreenActivity.BlackLockscreenActivity.class);
            // Passes the theme picked by loadTheme, so the activity loads that theme rather than
            // looking up the active one.
            lockIntent.putExtra("theme", theme);
            lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(lockIntent);
            } catch (Exception e) {
                Log.e("LockscreenService", Log.getStackTraceString(e));
            }
        } else {
            // Resolved by action rather than class; NEW_TASK is needed because context may be a
            // non-activity, such as this service.
            Intent lockIntent = new Intent("com.velvavex.intent.action.LOCK_SCREEN");
            lockIntent.putExtra("theme", theme);
            lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(lockIntent);
            } catch (Exception e) {
                Log.e("LockscreenService", Log.getStackTraceString(e));
            }
        }
    }

    private void hideStartingView() {
        if (startingViewShown) {
            // The startingViewShown check keeps removeView from being called on a view that is not
            // attached.
            windowManager.removeView(startingView);
            startingViewShown = false;
        }
    }

    /**
     * Writes the physical display size, including system bar areas, into layoutParams.
     */
    private void updateStartingViewSize() {
        Point point = new Point();
        queryRealDisplaySize(windowManager.getDefaultDisplay(), point);
        layoutParams.width = point.x;
        layoutParams.height = point.y;
    }

}
