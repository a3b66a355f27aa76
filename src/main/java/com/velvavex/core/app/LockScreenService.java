/*
 * Runs in the background as the lock-screen controller. A high-priority receiver watches screen,
 * user-present and connectivity broadcasts plus the app's own lock and unlock intents, and on each
 * screen-off it launches the lock activity unless a call is active. The system keyguard is held
 * disabled through a single KeyguardLock while the device is not secure, and every disable or
 * re-enable goes through the main-thread handler so the order of the requests is kept. A second
 * receiver tracks music players' metadata and play state and pushes them to the one callback
 * registered through the bound IMusicPlayer, which also forwards transport commands to players.
 */
package com.velvavex.core.app;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;

import com.velvavex.core.R;
import com.velvavex.core.broadcast.BroadcastFetcher;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.LockPatternUtils;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.core.sdk.music.IMusicPlayer;
import com.velvavex.core.sdk.music.IMusicStateCallback;
import com.velvavex.core.sdk.root.RootService;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Subclasses override the empty on* hooks to react to lock, prepare, sound and user-present
 * events; this base class keeps the state and launches the activity.
 */
public class LockScreenService extends Service
{
    public static final String TAG = LockScreenService.class.getSimpleName();

    private DevicePolicyManager devicePolicyManager;
    /**
     * Updated by phoneStateListener; lockIfNeeded launches the lock activity only while this is
     * IDLE, so nothing is launched during ringing or an off-hook call.
     */
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * True only for the duration of the handleScreenOff call in onStart, so no lock sound plays
     * when the service starts with the screen already off.
     */
    private boolean suppressScreenOff = false;
    /**
     * Starts true so the first screen-off, or onStart finding the screen off, passes
     * handleScreenOff's guard; handleScreenOff sets it false and SCREEN_ON sets it back to true.
     */
    private boolean screenOn = true;
    private LockPatternUtils lockPatternUtils;
    private KeyguardManager keyguardManager;
    /**
     * Non-null exactly while this service holds the system keyguard disabled; reenableKeyguard
     * clears it so that disableKeyguard can take a new one.
     */
    private KeyguardManager.KeyguardLock keyguardLock;

    private static final int MSG_DISABLE_KEYGUARD = 1001;
    private static final int MSG_REENABLE_KEYGUARD = 1002;
    private static final int MSG_REFRESH_BROADCAST = 1101;

    /**
     * A Handler built without a looper binds to the thread constructing the service, the main
     * thread, so keyguard requests from the receivers, onCreate and onDestroy run one at a time
     * there, in the order they were sent.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_DISABLE_KEYGUARD:
                    disableKeyguard();
                    break;

                case MSG_REENABLE_KEYGUARD:
                    reenableKeyguard();
                    break;

                case MSG_REFRESH_BROADCAST:
                    refreshBroadcasts();
                    break;
            }
        }
    };

    private BroadcastFetcher broadcastFetcher;

    /**
     * Runs directly on connectivity changes and, through MSG_REFRESH_BROADCAST, 5 s after a
     * screen-off; the global set is fetched before the app set.
     */
    private void refreshBroadcasts()
    {
        broadcastFetcher.fetchGlobal();
        broadcastFetcher.fetchApp();
    }

    protected void onScreenTurnedOn()
    {
        LogUtil.i(TAG, "onScreenTurnedOn, sendBroadcast, time = " + SystemClock.uptimeMillis());
        sendBroadcast(new Intent(KeyguardController2.getScreenOnAction(this)));
    }

    protected void onScreenTurnedOff()
    {
        LogUtil.i(TAG, "onScreenTurnedOff, sendBroadcast, time = " + SystemClock.uptimeMillis());
        sendBroadcast(new Intent(KeyguardController2.getScreenOffAction(this)));
    }

    /**
     * Resolved by action only; NEW_TASK is required because the context is a service, not an
     * activity. Start failures, such as no matching activity, are logged and swallowed, so a
     * screen-off never crashes the service.
     */
    protected void launchLockActivity(Context context)
    {
        Intent intent = new Intent("com.velvavex.intent.action.LOCK_SCREEN");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Hook for subclasses, called after a LOCKED intent has set screenLocked and lockPid.
     */
    protected void onLocked()
    {
    }

    protected void onPrepareLock()
    {
    }

    protected void onPlayLockSound()
    {
    }

    protected void onUserPresent()
    {
    }

    /**
     * Taken from the LOCKED intent's PID extra; it is -1 when that extra is missing and 0 before
     * any LOCKED intent has arrived.
     */
    private int lockPid;

    protected int getLockPid()
    {
        return lockPid;
    }

    /**
     * After the app's own unlock on API 16+, if the system keyguard is still showing, it is
     * dismissed through the window manager so that it does not remain on screen behind the custom
     * lock.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onUnlocked()
    {
        if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN
                && keyguardManager.isKeyguardLocked())
        {
            dismissKeyguard();
        }
    }

    /**
     * Static, so other classes in the process can read whether the custom lock is showing; it is
     * set by LOCKED and UNLOCKED and reset on every onCreate.
     */
    public static boolean screenLocked = false;

    /**
     * Last known track info, replayed to a newly registered state callback; it stays null until a
     * player reports one or music is already active when the service is created.
     */
    private Bundle metaData;

    @Override
    public void onCreate()
    {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
        lockPatternUtils = new LockPatternUtils(this);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Looked up by a custom service name on the application context; the log only records
        // whether the lookup returned an object.
        broadcastFetcher = (BroadcastFetcher) getApplicationContext().getSystemService("locker_broadcast");
        if (broadcastFetcher == null)
        {
            LogUtil.e(TAG, "broadcastFetcher from getSystemService() should not be null");
        } else
        {
            LogUtil.e(TAG, "broadcastFetcher access success.");
        }

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        IntentFilter filter = new IntentFilter();
        // Priority only matters for ordered broadcasts. Because of the permission argument in
        // registerReceiver, only senders holding LockscreenIntents.PERMISSION reach this receiver,
        // and that includes senders of the custom LOCK_NOW and DISABLE_KEYGUARD actions.
        filter.setPriority(999);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.velvavex.intent.action.UNLOCKED");
        filter.addAction("com.velvavex.intent.action.LOCKED");
        filter.addAction("com.velvavex.intent.action.DISABLE_KEYGUARD");
        filter.addAction("com.velvavex.intent.action.LOCK_NOW");
        registerReceiver(screenReceiver, filter, LockscreenIntents.PERMISSION, null);

        // One receiver covers many players' metachanged and playstatechanged actions. It is
        // registered without a permission because these broadcasts come from other packages.
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.htc.music.metachanged");
        iF.addAction("fm.last.android.metachanged");
        iF.addAction("com.sec.android.app.music.metachanged");
        iF.addAction("com.nullsoft.winamp.metachanged");
        iF.addAction("com.amazon.mp3.metachanged");
        iF.addAction("com.miui.player.metachanged");
        iF.addAction("com.real.IMP.metachanged");
        iF.addAction("com.sonyericsson.music.metachanged");
        iF.addAction("com.rdio.android.metachanged");
        iF.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        iF.addAction("com.andrew.apollo.metachanged");
        iF.addAction("com.kugou.android.music.metachanged");
        iF.addAction("com.kugou.android.music.listchanged");
        iF.addAction("com.android.music.playstatechanged");
        iF.addAction("com.htc.music.playstatechanged");
        iF.addAction("fm.last.android.playstatechanged");
        iF.addAction("com.sec.android.app.music.playstatechanged");
        iF.addAction("com.nullsoft.winamp.playstatechanged");
        iF.addAction("com.amazon.mp3.playstatechanged");
        iF.addAction("com.miui.player.playstatechanged");
        iF.addAction("com.real.IMP.playstatechanged");
        iF.addAction("com.sonyericsson.music.playstatechanged");
        iF.addAction("com.rdio.android.playstatechanged");
        iF.addAction("com.samsung.sec.android.MusicPlayer.playstatechanged");
        iF.addAction("com.andrew.apollo.playstatechanged");
        iF.addAction("com.kugou.android.play_view_screen_on_action");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED");
        iF.addAction("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED");
        registerReceiver(musicReceiver, iF);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
        {
            // 0 = playing, 1 = paused
            playState = audioManager.isMusicActive() ? 0 : 1;
            // The player is unknown at this point, so a placeholder track name gives a bound UI
            // something to show until a real metachanged broadcast arrives.
            if (playState == 0)
            {
                metaData = new Bundle();
                metaData.putString("track", getResources().getString(R.string.unknown_track));
            }
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Sent as a message rather than called, so the disable runs after onCreate returns and
        // stays in order with later re-enable messages.
        handler.obtainMessage(MSG_DISABLE_KEYGUARD).sendToTarget();
        // Reset here because a static field survives a restart of the service in the same process.
        screenLocked = false;

        // Root is requested only when the navigation-bar-hiding setting is on and the device has a
        // navigation bar.
        if (checkRootNeeded())
        {
            RootService.requestRoot(this);
        }

        if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        {
        }

    }

    private boolean checkRootNeeded()
    {
        return isRootEnabled();
    }

    protected boolean isRootEnabled()
    {
        return AppSettings.isDisableNavBar(this) && AppSettings.hasNavigationBar();
    }

    /**
     * Only records the state; ending a call does not trigger a lock, and the value is read at the
     * next screen-off.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener()
    {

        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            callState = state;
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogUtil.i(TAG, "onReceive, action: " + action);
            if (Intent.ACTION_SCREEN_ON.equals(action))
            {
                onScreenTurnedOn();
                // screenOn is set after the screen-on broadcast, which lets the next SCREEN_OFF
                // pass handleScreenOff's guard again.
                screenOn = true;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action))
            {
                // The flag only changes the log line; onStart shares the same relock path.
                handleScreenOff(false);
            } else if (Intent.ACTION_USER_PRESENT.equals(action))
            {
                // remove any previously sent disable keyguard messages, and send REENABLE message to
                // make sure subsequent disable message is always dispatched to main looper after
                // request user presented.
                handler.removeMessages(MSG_DISABLE_KEYGUARD);
                handler.removeMessages(MSG_REENABLE_KEYGUARD);
                handler.sendEmptyMessage(MSG_REENABLE_KEYGUARD);
                // The queue now holds REENABLE immediately and DISABLE at +50 ms, so the lock is
                // released and then retaken, with disableKeyguard re-checking isSecure, the
                // settings and the keyguard state at that moment.
                handler.sendEmptyMessageDelayed(MSG_DISABLE_KEYGUARD, 50);

                // onUserPresent runs only on API 16+ and only when the system keyguard is secure,
                // that is, protected by a PIN, pattern or password.
                if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN &&
                        keyguardManager.isKeyguardSecure())
                {
                    LogUtil.i(TAG, "Request unlock because user present.");
                    onUserPresent();
                }
            } else if ("com.velvavex.intent.action.UNLOCKED".equals(action))
            {
                screenLocked = false;
                onUnlocked();
            } else if ("com.velvavex.intent.action.LOCKED".equals(action))
            {
                screenLocked = true;
                lockPid = intent.getIntExtra("com.velvavex.intent.extra.PID", -1);
                onLocked();
            } else if ("com.velvavex.intent.action.DISABLE_KEYGUARD".equals(action))
            {
                // A missing extra counts as false, so an intent without it re-enables the system
                // keyguard.
                boolean disable = intent.getBooleanExtra("com.velvavex.intent.extra.DISABLE_KEYGUARD", false);
                handler.sendEmptyMessage(disable ? MSG_DISABLE_KEYGUARD : MSG_REENABLE_KEYGUARD);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
            {
                refreshBroadcasts();
            } else if ("com.velvavex.intent.action.LOCK_NOW".equals(action))
            {
                // lockNow runs only while the screen is on and this app's DevicePolicyReceiver is
                // an active admin; otherwise the request is dropped without notice.
                if (screenOn)
                {
                    ComponentName adminReceiver = new ComponentName(context, DevicePolicyReceiver.class);
                    boolean admin = devicePolicyManager.isAdminActive(adminReceiver);
                    if (admin)
                    {
                        devicePolicyManager.lockNow();
                    }
                }
            }
        }
    };

    private IMusicStateCallback stateCallback;
    private static final String TAG_MUSIC = "music";

    /**
     * Called on the main thread from the music receiver and on a binder thread from
     * registerStateCallback. A RemoteException is only printed, and the stale callback is kept
     * until a new one is registered.
     */
    private void sendMetaData(Bundle metaData)
    {
        if (stateCallback != null && metaData != null)
        {
            try
            {
                stateCallback.updateMetaData(metaData);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same delivery rules as sendMetaData; the value sent is 0 for playing and 1 for paused.
     */
    private void sendPlayState(int playState)
    {
        if (stateCallback != null)
        {
            try
            {
                stateCallback.updatePlayPauseState(playState);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    private TelephonyManager telephonyManager;
    private BroadcastReceiver musicReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogUtil.i(TAG_MUSIC, "action = " + action);
            // Debug dump of every extra, used to see which keys a given player sends.
            if (intent.getExtras() != null)
            {
                Set<String> keySet = intent.getExtras().keySet();
                for (String key : keySet)
                {
                    LogUtil.d(TAG_MUSIC, "key = " + key + ", value = " + intent.getExtras().get(key));
                }
            }
            // endsWith catches every metachanged action in the filter; the Kugou listchanged
            // action is handled the same way. The literal's equals tolerates a null action.
            if ((action != null && action.endsWith("metachanged")) || "com.kugou.android.music.listchanged".equals(action))
            {
                Bundle bundle = new Bundle();
                // The Amazon player puts artist and track under package-prefixed keys, while album
                // is read from the plain key for all players. Missing extras are stored as null
                // strings.
                if (action.equals("com.amazon.mp3.metachanged"))
                {
                    bundle.putString("artist", intent.getStringExtra("com.amazon.mp3.artist"));
                    bundle.putString("track", intent.getStringExtra("com.amazon.mp3.track"));
                } else
                {
                    bundle.putString("artist", intent.getStringExtra("artist"));
                    bundle.putString("track", intent.getStringExtra("track"));
                }
                bundle.putString("album", intent.getStringExtra("album"));
                metaData = bundle;
                sendMetaData(metaData);
            } else if ((action != null && action.endsWith("playstatechanged")))
            {
                // Only broadcasts that carry extras change the state, and a missing "playing"
                // counts as paused (1). Metadata is replaced only when an "artist" key is present,
                // so a bare state change keeps the previous track.
                if (intent.getExtras() != null)
                {
                    playState = intent.getBooleanExtra("playing", false) ? 0 : 1;
                    sendPlayState(playState);

                    if (intent.hasExtra("artist"))
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("artist", intent.getStringExtra("artist"));
                        bundle.putString("track", intent.getStringExtra("track"));
                        bundle.putString("album", intent.getStringExtra("album"));
                        metaData = bundle;
                        sendMetaData(metaData);

                    }
                }
            } else if ("com.kugou.android.play_view_screen_on_action".equals(action))
            {
                // Kugou's screen_on flag is taken as the play state: true maps to 0 (playing).
                playState = intent.getBooleanExtra("screen_on", false) ? 0 : 1;
                sendPlayState(playState);
            } else if ("com.sonyericsson.music.playbackcontrol.ACTION_TRACK_STARTED".equals(action))
            {
                Bundle bundle = new Bundle();
                bundle.putString("artist", intent.getStringExtra("ARTIST_NAME"));
                bundle.putString("track", intent.getStringExtra("TRACK_NAME"));
                bundle.putString("album", intent.getStringExtra("ALBUM_NAME"));
                metaData = bundle;
                sendMetaData(metaData);
                playState = 0;
                sendPlayState(playState);
            } else if ("com.sonyericsson.music.playbackcontrol.ACTION_PAUSED".equals(action))
            {
                Bundle bundle = new Bundle();
                bundle.putString("artist", intent.getStringExtra("ARTIST_NAME"));
                bundle.putString("track", intent.getStringExtra("TRACK_NAME"));
                bundle.putString("album", intent.getStringExtra("ALBUM_NAME"));
                metaData = bundle;
                sendMetaData(metaData);
                playState = 1;
                sendPlayState(playState);
            }
        }
    };
    /**
     * Kept so that onDestroy can restart the service with the same intent.
     */
    private Intent startIntent;
    /**
     * Paused by default until onCreate reads AudioManager.
     */
    private int playState = 1;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        LogUtil.i(TAG, "onStart");

        startIntent = intent;
        // After boot the lock attempt is deferred 2000 ms on the handler; lockIfNeeded checks the
        // setting and call state when it runs, not now.
        if (intent != null && intent.getBooleanExtra("com.velvavex.intent.extra.BOOT_COMPLETE", false))
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    lockIfNeeded(LockScreenService.this);
                }
            }, 2000);
        }

        boolean screenOff;
        // On API 20+ any default-display state other than STATE_ON, such as off or doze, counts as
        // off; earlier versions use PowerManager.isScreenOn. If the service or display is missing,
        // the screen is treated as on.
        if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (dm != null)
            {
                Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
                screenOff = display != null && display.getState() != Display.STATE_ON;
            } else
            {
                screenOff = false;
            }
        } else
        {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            screenOff = pm != null && !pm.isScreenOn();
        }

        // A service started with the screen already off missed the SCREEN_OFF broadcast its
        // receiver was not yet registered for, so the screen-off path runs now, with the lock
        // sound suppressed for just this call.
        if (screenOff)
        {
            suppressScreenOff = true;
            handleScreenOff(false);
            suppressScreenOff = false;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
        // stopForeground is called only on API 17 and below.
        if (AppSettings.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            stopForeground(true);
        }
        unregisterReceiver(screenReceiver);
        unregisterReceiver(musicReceiver);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Posted to the main-looper handler, so the re-enable still runs after this method
        // returns.
        handler.obtainMessage(MSG_REENABLE_KEYGUARD).sendToTarget();

        // While the lockscreen setting is on, the service restarts itself with the last start
        // intent, so any extras it carried, such as BOOT_COMPLETE, take effect again.
        if (AppSettings.isLockscreenEnabled(this))
        {
            if (startIntent != null)
            {
                startService(startIntent);
            } else
            {
                startService(LockscreenIntents.createServiceIntent(this));
            }
        }

        if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
        {
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void disableKeyguard()
    {
        // Requires that no lock is already held, the device is not secure, and both settings are
        // on; on Lollipop+ it also requires that the system keyguard is not currently showing.
        // Example: on API 21 with the keyguard up nothing happens, and USER_PRESENT's delayed
        // DISABLE retries after the user unlocks.
        if (keyguardLock == null && !lockPatternUtils.isSecure() && AppSettings.isLockscreenEnabled(this)
                && AppSettings.isForceDisableSystemLocker(this)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !keyguardManager.isKeyguardLocked()))
        {
            LogUtil.i(TAG, "disableKeyguard");
            keyguardLock = keyguardManager.newKeyguardLock(TAG);
            keyguardLock.disableKeyguard();
        }
    }

    private void reenableKeyguard()
    {
        // Does nothing when no lock is held, so repeated re-enable messages are harmless.
        if (keyguardLock != null)
        {
            LogUtil.i(TAG, "reenableKeyguard");
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
    }

    /**
     * Uses hidden framework classes through reflection; getWindowManagerService is static, so the
     * receiver passed to invoke is ignored. Any failure, such as a missing class or method or a
     * security error, is only logged at info level, and the keyguard stays up.
     */
    private void dismissKeyguard()
    {
        try
        {
            Class windowManagerGlobalClz = Class.forName("android.view.WindowManagerGlobal");
            Method getWindowManagerService =
                    windowManagerGlobalClz.getDeclaredMethod("getWindowManagerService");
            Object windowManagerService = getWindowManagerService.invoke(windowManagerGlobalClz);
            Class iWindowManagerClz = Class.forName("android.view.IWindowManager");
            Method dismissKeyguardMethod = iWindowManagerClz.getDeclaredMethod("dismissKeyguard");
            dismissKeyguardMethod.invoke(windowManagerService);
            LogUtil.i(TAG, "dismiss keyguard success.");
        } catch (Exception e)
        {
            LogUtil.i(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The guard makes screen-off handling run once per off period: a second call while screenOn is
     * false returns before locking or broadcasting. The lock activity is launched before the
     * screen-off broadcast, and a pending refresh is replaced by one 5 s out.
     */
    private void handleScreenOff(boolean eventLoop)
    {
        LogUtil.i(TAG, "screenOffInternal, fromDisplay = " + eventLoop + ", mScreenOn = " + screenOn);
        if (!this.screenOn)
        {
            LogUtil.i(TAG, "screenOffInternal, screen already off.");
            return;
        }
        lockIfNeeded(this);
        onScreenTurnedOff();
        handler.removeMessages(MSG_REFRESH_BROADCAST);
        handler.sendEmptyMessageDelayed(MSG_REFRESH_BROADCAST, 5000);
        screenOn = false;
    }

    /**
     * Needs both the global sound and lock sound settings, and must not be inside onStart's
     * suppressed screen-off.
     */
    private void playLockSoundIfEnabled()
    {
        if (GlobalSettings.isSoundEnabled(this)
                && GlobalSettings.isLockSoundEnabled(this)
                && !suppressScreenOff)
        {
            onPlayLockSound();
        }
    }

    /**
     * Locks only when the setting is on and no call is active. The sound and onPrepareLock run
     * only when screenLocked is false, but the lock activity is started again even when
     * screenLocked is already true.
     */
    private void lockIfNeeded(Context context)
    {
        LogUtil.i(TAG, "LockscreenEnabled = " + AppSettings.isLockscreenEnabled(this) +
                ", mLockPatternUtils.isSecure() = " + lockPatternUtils.isSecure() +
                ", mCallState = " + callState);
        if (AppSettings.isLockscreenEnabled(context)
                && callState == TelephonyManager.CALL_STATE_IDLE)
        {
            if (!screenLocked)
            {
                playLockSoundIfEnabled();
                onPrepareLock();
            }
            launchLockActivity(context);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new stub, but all stubs share stateCallback, so the last registration
        // wins. Calls arrive on binder threads.
        return new IMusicPlayer.Stub()
        {

            @Override
            public void prev() throws RemoteException
            {
                // Mode 0 sends a synthetic media-button down and up as ordered broadcasts; mode 1
                // sends a music-service command intent; any other mode does nothing. The next,
                // play and pause methods follow the same pattern.
                if (AppSettings.getMusicControlMode(LockScreenService.this) == 0)
                {
                    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    downIntent.putExtra(Intent.EXTRA_KEY_EVENT, down);
                    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    upIntent.putExtra(Intent.EXTRA_KEY_EVENT, up);

                    sendOrderedBroadcast(downIntent, null);
                    sendOrderedBroadcast(upIntent, null);
                } else if (AppSettings.getMusicControlMode(LockScreenService.this) == 1)
                {
                    Intent commandIntent = new Intent();
                    commandIntent.setAction("com.android.music.musicservicecommand.previous");
                    commandIntent.putExtra("command", "previous");
                    sendBroadcast(commandIntent);

                }
            }

            @Override
            public void play() throws RemoteException
            {
                // In mode 1 both play and pause send togglepause, so they flip the current state
                // rather than force one.
                if (AppSettings.getMusicControlMode(LockScreenService.this) == 0)
                {
                    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    downIntent.putExtra(Intent.EXTRA_KEY_EVENT, down);
                    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
                    Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    upIntent.putExtra(Intent.EXTRA_KEY_EVENT, up);

                    sendOrderedBroadcast(downIntent, null);
                    sendOrderedBroadcast(upIntent, null);
                } else if (AppSettings.getMusicControlMode(LockScreenService.this) == 1)
                {
                    Intent commandIntent = new Intent();
                    commandIntent.setAction("com.android.music.musicservicecommand.togglepause");
                    commandIntent.putExtra("command", "togglepause");
                    sendBroadcast(commandIntent);
                }
            }

            @Override
            public void pause() throws RemoteException
            {
                if (AppSettings.getMusicControlMode(LockScreenService.this) == 0)
                {
                    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    downIntent.putExtra(Intent.EXTRA_KEY_EVENT, down);
                    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
                    Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    upIntent.putExtra(Intent.EXTRA_KEY_EVENT, up);

                    sendOrderedBroadcast(downIntent, null);
                    sendOrderedBroadcast(upIntent, null);
                } else if (AppSettings.getMusicControlMode(LockScreenService.this) == 1)
                {
                    Intent commandIntent = new Intent();
                    commandIntent.setAction("com.android.music.musicservicecommand.togglepause");
                    commandIntent.putExtra("command", "togglepause");
                    sendBroadcast(commandIntent);

                }
            }

            @Override
            public void next() throws RemoteException
            {
                if (AppSettings.getMusicControlMode(LockScreenService.this) == 0)
                {
                    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                    Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    downIntent.putExtra(Intent.EXTRA_KEY_EVENT, down);
                    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                    Intent upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    upIntent.putExtra(Intent.EXTRA_KEY_EVENT, up);

                    sendOrderedBroadcast(downIntent, null);
                    sendOrderedBroadcast(upIntent, null);
                } else if (AppSettings.getMusicControlMode(LockScreenService.this) == 1)
                {
                    Intent commandIntent = new Intent();
                    commandIntent.setAction("com.android.music.musicservicecommand.next");
                    commandIntent.putExtra("command", "next");
                    sendBroadcast(commandIntent);

                }
            }

            @Override
            public void registerStateCallback(IMusicStateCallback cb)
            {
                // Replaces any earlier callback and immediately pushes the current play state and
                // metadata; metadata is skipped while it is still null.
                stateCallback = cb;
                sendPlayState(playState);
                sendMetaData(metaData);
            }
        };
    }

}
