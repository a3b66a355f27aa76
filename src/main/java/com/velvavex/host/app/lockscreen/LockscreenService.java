/*
 * Service on top of LockScreenService that keeps the active theme and its loaded Lockscreen and
 * drives a LockGuarder, which it creates in onCreate and publishes to the application. A receiver,
 * registered with a permission, handles theme changes by killing the lock process and reloading
 * the theme, toggles keep-alive foreground mode, tracks locked state, and asks for root when
 * needed. After each unlock the idle handler applies a random theme 1800 ms later unless the
 * device locks again first. Lock requests from onStart with do_lock and from launchLockActivity
 * both hand the current theme as an intent extra to LockGuarder.lock.
 */
package com.velvavex.host.app.lockscreen;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.LockScreenService;
import com.velvavex.core.app.LockscreenIntents;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.core.sdk.root.RootService;
import com.velvavex.host.R;
import com.velvavex.host.PrivateSettings;
import com.velvavex.host.VelvaVexApplication;
import com.velvavex.host.app.KeepAliveWarningActivity;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeLoader;
import com.velvavex.host.theme.ThemeManager;

public class LockscreenService extends LockScreenService {

    /**
     * Set by updateCurrentTheme; isRootEnabled reads its needRoot flag.
     */
    private ThemeInfo currentTheme;
    private Lockscreen lockscreen;
    private LockGuarder lockGuarder;
    /**
     * Tracks the LOCKED and UNLOCKED broadcasts; the idle handler checks it when its message
     * fires.
     */
    private boolean locked;

    /**
     * Message 0 swaps in a random theme only if the device is still unlocked when it fires;
     * locking and launchLockActivity remove any pending message.
     */
    private Handler idleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(!locked) {
                ThemeManager.applyRandomTheme(LockscreenService.this);
            }
        }
    };

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.velvavex.intent.action.THEME_CHANGED".equals(intent.getAction())) {
                boolean updated = intent.getBooleanExtra("theme_updated", false);
                LogUtil.i(TAG, "ACTION_THEME_CHANGED, pid = " +getLockPid() +", isLocked = " +lockGuarder.isLocked() +", themeUpdated = " +updated);
                // The lock process is killed when nothing is locked or the theme content changed,
                // and only for a known pid; for example locked with theme_updated false leaves it
                // running.
                if((lockGuarder.isLocked() == false || updated) && getLockPid() > 0) {
                    LogUtil.i(TAG, "Killing keyguard. ");
                    android.os.Process.killProcess(getLockPid());
                }

                // The theme is reloaded after the kill, so the next lock uses the new theme.
                updateCurrentTheme();

                if (isRootEnabled()) {
                    RootService.requestRoot(LockscreenService.this);
                }
            } else if("com.velvavex.intent.action.KEEP_ALIVED_CHANGED".equals(intent.getAction())) {
                boolean keepAlive = intent.getBooleanExtra("com.velvavex.intent.extra.KEEP_ALIVE", false);
                if(keepAlive) {
                    startKeepAliveForeground();
                } else {
                    // Passing true also removes the keep-alive notification.
                    stopForeground(true);
                }
            } else if("com.velvavex.intent.action.LOCKED".equals(intent.getAction())) {
                locked = true;
                idleHandler.removeMessages(0);
            } else if("com.velvavex.intent.action.UNLOCKED".equals(intent.getAction())) {
                locked = false;
                idleHandler.removeMessages(0);
                // Removing first means repeated unlocks keep only one pending theme swap, due 1800
                // ms after the last unlock.
                idleHandler.sendEmptyMessageDelayed(0, 1800L);

                if(!PrivateSettings.hasFirstUnlock(LockscreenService.this)) {
                    ThemeInfo activeTheme = currentTheme;
                    // First unlock is marked only while a theme from a different package than this
                    // app is active.
                    boolean special = activeTheme != null && !getPackageName().equals(activeTheme.packageName);
                    if(special) {
                        PrivateSettings.markFirstUnlock(LockscreenService.this);
                    }
                }
            } else if("com.velvavex.intent.action.LOCKSCREEN_SHOWN".equals(intent.getAction())) {
                checkRootNeeded();
            }
        }
    };

    private void checkRootNeeded() {
        if (isRootEnabled()) {
            RootService.requestRoot(this);
        }
    }

    private void startKeepAliveForeground() {
        // Uses id 1000; above Jelly Bean MR1 ForegroundService is also started, which takes the
        // same id and then stops itself.
        startForeground(1000, createKeepAliveNotification(this));
        if(AppSettings.getSdkVersion() > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Intent service = new Intent();
            service.setComponent(new ComponentName(getPackageName(), ForegroundService.class.getName()));
            startService(service);
        }
    }

    public static Notification createKeepAliveNotification(Context context) {
        Notification notification;
        // Up to Jelly Bean MR1 a bare notification flagged as a foreground service is used; later
        // levels get an icon, texts and a tap that opens KeepAliveWarningActivity.
        if(AppSettings.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            notification = new Notification();
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_notify_foreground);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(context.getString(R.string.keep_alive));
            Intent intent = new Intent(context, KeepAliveWarningActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            builder.setContentIntent(pendingIntent);
            notification = builder.build();
        }
        return notification;
    }

    @Override
    public void onCreate() {
        // isRootEnabled reads currentTheme, so the theme is loaded before super.onCreate runs.
        updateCurrentTheme();
        super.onCreate();
        if (AppSettings.isKeepAlive(this)) {
            startKeepAliveForeground();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvavex.intent.action.THEME_CHANGED");
        filter.addAction("com.velvavex.intent.action.KEEP_ALIVED_CHANGED");
        filter.addAction("com.velvavex.intent.action.LOCKED");
        filter.addAction("com.velvavex.intent.action.UNLOCKED");
        filter.addAction("com.velvavex.intent.action.LOCKSCREEN_SHOWN");
        // Only senders holding LockscreenIntents.PERMISSION can deliver these actions.
        registerReceiver(actionReceiver, filter, LockscreenIntents.PERMISSION, null);

        // Published to the application so other components can reach it; onDestroy clears it
        // again.
        lockGuarder = new LockGuarder(this);
        lockGuarder.start();
        ((VelvaVexApplication)getApplicationContext()).setKeyguard(lockGuarder);
    }

    @Override
    protected boolean isRootEnabled() {
        return super.isRootEnabled() || currentTheme.needRoot;
    }

    /**
     * Falls back to the default theme, and makes it the active one, when the active theme fails to
     * load or loads as null; lockscreen stays null if the default fails too.
     */
    private void updateCurrentTheme() {
        currentTheme = ThemeManager.getActiveTheme(this);
        LogUtil.i(TAG, "updateCurrentTheme, mCurrentTheme = " +currentTheme);
        lockscreen = null;
        try {
            lockscreen = new ThemeLoader(this, currentTheme).load();
        } catch (Exception e) {
            LogUtil.e(TAG, "load theme failed.", e);
        }
        if(lockscreen == null) {
            currentTheme = ThemeManager.getDefaultTheme(this);
            try {
                lockscreen = new ThemeLoader(this, currentTheme).load();
            } catch (Exception e) {
                LogUtil.e(TAG, "load default theme failed.", e);
            }
            ThemeManager.applyTheme(this, currentTheme);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((VelvaVexApplication)getApplicationContext()).setKeyguard((LockGuarder) null);
        lockGuarder.stop();
        unregisterReceiver(actionReceiver);
        if(getLockPid() > 0) {
            android.os.Process.killProcess(getLockPid());
        }
    }

    @Override
    protected final void onPlayLockSound() {
        // Reloading first makes the sound come from the current active theme.
        updateCurrentTheme();
        try {
            if(lockscreen != null) {
                lockscreen.playLockSound();
            }
        } catch (Exception e) {
            LogUtil.e("lockscreen", Log.getStackTraceString(e));
        }
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Only starts with the do_lock extra lock; the class loader is set so the ThemeInfo extra
        // can be read back from the intent.
        if(intent != null && intent.getBooleanExtra("do_lock", false)) {
            intent.putExtra("theme", currentTheme);
            intent.setExtrasClassLoader(getClassLoader());
            lockGuarder.lock(intent);
        }
    }

    @Override
    protected final void launchLockActivity(Context context) {
        if(lockGuarder != null) {
            Intent intent = new Intent();
            intent.putExtra("theme", currentTheme);
            intent.setExtrasClassLoader(getClassLoader());
            lockGuarder.lock(intent);
        } else {
            LogUtil.i(TAG, "no lock guarder.");
        }
        // Pending theme swaps are cancelled so the theme does not change under a lockscreen being
        // shown.
        idleHandler.removeMessages(0);
    }

    @Override
    protected void onUserPresent() {
        lockGuarder.notifyWakeUp();
    }

    /**
     * Enters the foreground with the same id 1000 and stops itself right away; it returns null
     * from onBind, so it cannot be bound.
     */
    public static class ForegroundService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(1000, createKeepAliveNotification(this));
            stopSelf();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
