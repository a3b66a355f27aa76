/*
 * Keeps a guard activity (GuardDaemonActivity) and a bound KeyguardService in step so that a
 * keyguard hosted by the service can lock the screen. lock() records the intent and the request,
 * brings the guard activity forward and asks the service to create a keyguard named by a fresh
 * Binder token. The service calls back through keyguardCallback, which acts only for the current
 * token. While a token exists, the guard activity's lifecycle events are forwarded to the service.
 * Unlocking runs on the handler and tears the keyguard down in reverse lifecycle order. A service
 * disconnect rebinds unless stopped, and two disconnects while locked within 5000 ms unlock
 * instead.
 */
package com.velvavex.host.app.lockscreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.WindowManager;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.sdk.LogUtil;

import java.lang.reflect.Method;

/**
 * Implements ActivityCallbacks so the guard activity reports its attachment and lifecycle here;
 * attachToActivity(null) means the activity is gone.
 */
public class LockGuarder implements ActivityCallbacks {

  private final Context context;
  /**
   * Null until onServiceConnected and again after a disconnect; every call into the service checks
   * it first.
   */
  private IKeyguardService keyguardService;
  /*
  keyguardToken will be null before lockKeyguard & after unlockKeyguard.
   */
  private IBinder keyguardToken;
  /**
   * Passed to create on each lock, including the relock after a reconnect or after a new guard
   * activity attaches.
   */
  private Intent lockIntent;

  /**
   * Checked by onServiceDisconnected and attachToActivity, so a stopped guarder neither rebinds
   * nor restarts the activity.
   */
  private boolean stopped = false;

  private GuardDaemonActivity guardActivity;
  /**
   * started and resumed mirror the guard activity's lifecycle, so that lockKeyguard can replay
   * start and resume to a newly created keyguard.
   */
  private boolean started;

  private boolean resumed;

  // Whether the current keyguard has reported that it was drawn.
  private boolean keyguardDrawn = false;
  /**
   * Set only by lock() and cleared only by unlockRunnable; while set, a reconnect or a newly
   * attached activity locks again.
   */
  private boolean lockRequested = false;
  private boolean unlockPending = false;
  private boolean transitionDisablePending = false;
  /**
   * Only logged; true before the first resume, after a user-leave hint and after an unlock.
   */
  private boolean userLeave = true;

  /**
   * The no-argument Handler uses the looper of the thread that builds this object; binder
   * callbacks post their work here.
   */
  private Handler handler = new Handler();
  /**
   * Uptime of the last disconnect that happened while locked. For example, if it was stored at
   * 10000 and another locked disconnect comes at 13000, the gap is 3000 < 5000, so unlock is
   * posted instead of rebinding.
   */
  private long lastCrashTime = 0;

  /**
   * Clears the lock request first, so a later service reconnect does not lock again. Without a
   * guard activity, transitionDisablePending defers disabling transitions until onStop.
   */
  private Runnable unlockRunnable = new Runnable() {
    @Override
    public void run() {
      lockRequested = false;
      userLeave = true;
      if (guardActivity != null) {
        if (!started) {
        }
        // With false, the task goes back only if the guard activity is its root.
        guardActivity.moveTaskToBack(false);
      }
      LogUtil.i("LockGuarder", "unlock now.");
      unlockPending = false;
      if (keyguardService != null) {
        unlockKeyguard();
      }
      if (guardActivity != null) {
        guardActivity.setTransitionEnabled(false);
      } else {
        transitionDisablePending = true;
      }
    }
  };

  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName name) {
      LogUtil.i("LockGuarder", "service disconnected.");
      // The keyguard lived in the service's process, so its token and drawn state are dropped with
      // the binder.
      keyguardService = null;
      if (keyguardToken != null) {
        keyguardToken = null;
        keyguardDrawn = false;
        unlockPending = false;
        long now = SystemClock.uptimeMillis();
        if (now - lastCrashTime < 5000) {
          LogUtil.w("LockGuarder", "Service may crash, unlock now.");
          handler.post(unlockRunnable);
          return;
        } else {
          lastCrashTime = now;
        }
      }
      // Rebinding restarts the service; lockRequested is still set, so onServiceConnected locks
      // again.
      if (!stopped) {
        bindKeyguardService();
      } else {
        // After stop(), the guard activity leaves lock task mode and moves out of the way.
        if (guardActivity != null) {
          guardActivity.unlockTask();
          guardActivity.moveTaskToBack(false);
          guardActivity.setTransitionEnabled(false);
        }
      }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LogUtil.i("LockGuarder", "service connected.");
      keyguardService = IKeyguardService.Stub.asInterface(service);
      // Restores a lock that was requested before the service came up or that was lost when it
      // went away.
      if (lockRequested) {
        if (guardActivity != null) {
          guardActivity.bringToFront();
        }
        lockKeyguard();
      }
    }
  };

  /**
   * Handed to the service with each keyguard. Its methods run on binder threads and compare the
   * token by identity with keyguardToken, so calls from a destroyed or replaced keyguard are
   * ignored.
   */
  private RemoteActivity keyguardCallback = new RemoteActivity.Stub() {

    @Override
    public void finish(IBinder token) throws RemoteException {
      LogUtil.i("LockGuarder", "finish");
      if (token != keyguardToken) {
        LogUtil.i("LockGuarder", "called from non-existing keyguard.");
        return;
      }
      // Posted so that the unlock runs on the handler's thread and not on the binder thread.
      handler.post(unlockRunnable);
    }

    @Override
    public void startActivityForResult(IBinder token, Intent intent, int requestCode)
        throws RemoteException {
      LogUtil.i("LockGuarder", "startActivityForResult, requestCode = " + requestCode);
      if (token != keyguardToken) {
        LogUtil.i("LockGuarder", "called from non-existing keyguard.");
        return;
      }
      if (guardActivity != null) {
        guardActivity.startActivityForResult(intent, requestCode);
      }
    }

    @Override
    public int getTaskId(IBinder token) throws RemoteException {
      LogUtil.i("LockGuarder", "getTaskId");
      if (token != keyguardToken) {
        LogUtil.i("LockGuarder", "called from non-existing keyguard.");
        // -1 tells the caller that there is no task, either for a stale token or when no guard
        // activity is attached.
        return -1;
      }
      if (guardActivity != null) {
        return guardActivity.getTaskId();
      }
      return -1;
    }

    @Override
    public void setRequestedOrientation(IBinder token, int requestedOrientation) throws RemoteException {
      LogUtil.i("LockGuarder", "setRequestedOrientation");
      if (token != keyguardToken) {
        LogUtil.i("LockGuarder", "called from non-existing keyguard.");
        return;
      }
      if (guardActivity != null) {
        guardActivity.setRequestedOrientation(requestedOrientation);
      }
    }

    @Override
    public IBinder getActivityToken(IBinder token) throws RemoteException {
      LogUtil.i("LockGuarder", "getActivityToken");
      if (token != keyguardToken) {
        LogUtil.i("LockGuarder", "called from non-existing keyguard.");
        return null;
      }
      if (guardActivity == null) {
        return null;
      }
      try {
        // Activity's getActivityToken is not public, so it is reached by reflection; any failure
        // gives null.
        Method method = Activity.class.getDeclaredMethod("getActivityToken");
        method.setAccessible(true);
        return (IBinder) method.invoke(guardActivity);
      } catch (Exception e) {
        LogUtil.e("LockGuarder", "", e);
        return null;
      }
    }

    @Override
    public void onKeyguardDrawn(IBinder token, final boolean translucent) throws RemoteException {
      LogUtil.i("LockGuarder", "onKeyguardDrawn, translucent = " + translucent);
      if (token != keyguardToken) {
        LogUtil.i("LockGuarder", "called from non-existing keyguard.");
        return;
      }
      // Posted, as the unlock is, so that the flag and the window change on the handler's thread
      // rather than on the binder thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          keyguardDrawn = true;
          if (guardActivity != null) {
            guardActivity.unlockTask();
            // A translucent keyguard gets window transitions. Otherwise transitions are turned off
            // and the window format is set to translucent again.
            if (translucent) {
              guardActivity.setTransitionEnabled(true);
            } else {
              guardActivity.setTransitionEnabled(false);
              WindowManager.LayoutParams lp = guardActivity.getWindow().getAttributes();
              lp.format = PixelFormat.TRANSLUCENT;
              guardActivity.getWindow().setAttributes(lp); // force translucent again
            }
          }
        }
      });
    }
  };

  /**
   * BIND_AUTO_CREATE creates the service if needed. This is called again on disconnect and from
   * lockKeyguard.
   */
  private void bindKeyguardService() {
    Intent intent = new Intent(context, KeyguardService.class);
    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  private void unbindKeyguardService() {
    context.unbindService(serviceConnection);
  }

  /**
   * NEW_TASK lets a non-activity context start it, and CLEAR_TASK replaces any existing guard task
   * with a fresh instance.
   */
  private void startGuardActivity() {
    Intent intent = new Intent(context, GuardDaemonActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  public LockGuarder(Context context) {
    this.context = context;
  }

  /**
   * Only starts the activity and binds; no lock happens until lock() is called.
   */
  public void start() {
    startGuardActivity();
    bindKeyguardService();

    stopped = false;
  }

  /**
   * Unbinds before finishing the activity, and sets stopped before the finish so later detach
   * paths see it.
   */
  public void stop() {
    unbindKeyguardService();

    stopped = true;
    if (guardActivity != null) {
      guardActivity.finish();
    }
  }

  /*
  Asks the keyguard service to show the keyguard. Needs both the service and the guard activity;
  brings the service up when it is not bound yet.
   */
  private boolean lockKeyguard() {
    // Returns true if a keyguard already exists or was just created. It returns false if the
    // create call fails or either side is missing, and the lock is then retried on connect or on
    // attach.
    if (keyguardService != null && guardActivity != null) {
      if (keyguardToken != null) {
        LogUtil.i("LockGuarder", "already locked.");
        return true;
      }
      LogUtil.i("LockGuarder", "lock now. mUserLeave = " + userLeave);
      try {
        // A new Binder serves only as an identity token. It is stored before create so that
        // callbacks arriving during create already match.
        keyguardToken = new Binder();
        keyguardService.create(keyguardCallback, keyguardToken, lockIntent);
        // Brings the new keyguard up to the guard activity's current lifecycle state.
        if (started) {
          keyguardService.start();
        }
        if (resumed) {
          keyguardService.resume();
        }
        return true;
      } catch (RemoteException e) {
        LogUtil.e("LockGuarder", "", e);
        /*
        The service is gone; drop the token so a later lock can start over.
         */
        LogUtil.e("LockGuarder", "Dead object, remove keyguard token.");
        keyguardToken = null;
      }
    } else if (keyguardService == null) {
      LogUtil.i("LockGuarder", "bring up keyguard service.");
      bindKeyguardService();
    }
    return false;
  }

  private void unlockKeyguard() {
    // Does nothing without a token or a service. Token and flags are cleared only when destroy()
    // succeeds; on RemoteException the token stays. The unlock event is logged either way.
    if (keyguardToken != null && keyguardService != null) {
      LogUtil.i("LockGuarder", "do unlock.");
      try {
        // Teardown is the reverse of creation: pause if resumed, stop if started, then destroy.
        if (resumed) {
          keyguardService.pause();
        }
        if (started) {
          keyguardService.stop();
        }
        keyguardService.destroy();
        keyguardToken = null;
        keyguardDrawn = false;
        unlockPending = false;
      } catch (RemoteException e) {
        LogUtil.e("LockGuarder", "", e);
      }
      AnalyticsTracker.getInstance().logEvent("LockScreen", "LockScreen_Unlock");
    }
  }

  public void lock(Intent intent) {
    lockIntent = intent;
    lockRequested = true;
    // Without a guard activity, one is started and attachToActivity finishes the lock because
    // lockRequested is set.
    if (guardActivity != null) {
      // keyguardDrawn is false until onKeyguardDrawn reports drawing, and it is reset on unlock
      // and on disconnect.
      boolean firstBoot = !keyguardDrawn;
      if (firstBoot) {
        /*
        Keyguard not drawn yet: lock the guard task until it reports being drawn.
         */
        guardActivity.lockTask();
      }
      // Runs even if a keyguard already exists, so a repeated lock brings the guard forward again.
      guardActivity.bringToFront();
      if (!lockKeyguard()) {
        LogUtil.i("LockGuarder", "lock later.");
      }
    } else {
      startGuardActivity();
      LogUtil.i("LockGuarder", "lock later.");
    }
    /*
    Cancel any pending unlock.
     */
    handler.removeCallbacks(unlockRunnable);
    AnalyticsTracker.getInstance().logEvent("LockScreen", "LockScreen_Lock");
  }

  /**
   * Forwards the wake-up to the live keyguard as finish(); it does nothing when unlocked or
   * unbound.
   */
  public void notifyWakeUp() {
    if (keyguardToken != null && keyguardService != null) {
      try {
        keyguardService.finish();
      } catch (RemoteException e) {
        LogUtil.e("LockGuarder", "", e);
      }
    }
  }

  /**
   * True from the creation of the token until destroy succeeds, or until the service disconnects.
   */
  public boolean isLocked() {
    return keyguardToken != null;
  }

  // Implement Methods of ActivityCallbacks

  @Override
  public void attachToActivity(Activity activity) {
    LogUtil.i("LockGuarder", "setActivity, a = " + activity);
    // A null activity means the guard activity went away.
    guardActivity = (GuardDaemonActivity)activity;
    if (guardActivity != null) {
      if (lockRequested) {
        // A successful lock keeps the activity in front; otherwise it is moved back with
        // transitions disabled.
        if (lockKeyguard()) {
          return;
        }
      }
      guardActivity.moveTaskToBack(false);
      guardActivity.setTransitionEnabled(false);
    } else if (!stopped) {
      if (keyguardToken != null) {
        /*
        Guard activity gone while locked: release the keyguard.
         */
        unlockKeyguard();
      }
      startGuardActivity();
    }
  }

  @Override
  public void onStart() {
    if (keyguardService != null && keyguardToken != null) {
      try {
        keyguardService.start();
      } catch (RemoteException e) {
        LogUtil.e("LockGuarder", "", e);
      }
    }
    started = true;
    // Once the activity starts again, a deferred transition change is no longer needed.
    transitionDisablePending = false;
  }

  @Override
  public void onResume() {
    if (keyguardService != null && keyguardToken != null) {
      try {
        keyguardService.resume();
      } catch (RemoteException e) {
        LogUtil.e("LockGuarder", "", e);
      }
    }
    resumed = true;
    // Clears the user-leave state set by onUserLeaveHint or by unlock.
    userLeave = false;
    transitionDisablePending = false;
  }

  @Override
  public void onPause() {
    if (keyguardService != null && keyguardToken != null) {
      try {
        keyguardService.pause();
      } catch (RemoteException e) {
        LogUtil.e("LockGuarder", "", e);
      }
    }
    // Cleared after the forward, so a failed pause still marks the guard as not resumed.
    resumed = false;
  }

  @Override
  public void onStop() {
    if (keyguardService != null && keyguardToken != null) {
      try {
        keyguardService.stop();
      } catch (RemoteException e) {
        LogUtil.e("LockGuarder", "", e);
      }
    }

    // A deferred unlock and a deferred transition change both complete once the guard activity
    // stops.
    if (unlockPending) {
      unlockPending = false;
      unlockKeyguard();
    }
    if (transitionDisablePending) {
      transitionDisablePending = false;
      guardActivity.setTransitionEnabled(false);
    }
    // Cleared last, after the forwarded stop and any deferred work.
    started = false;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (keyguardService != null && keyguardToken != null) {
      try {
        // Results of activities started for the keyguard go back to it only while it exists.
        keyguardService.activityResult(requestCode, resultCode, data);
      } catch (RemoteException e) {
        LogUtil.e("LockGuarder", "", e);
      }
    }
  }

  @Override
  public void onUserLeaveHint() {
    if (keyguardService != null && keyguardToken != null) {
      try {
        keyguardService.userLeave();
      } catch (RemoteException e) {
        LogUtil.e("LockGuarder", "", e);
      }
    }
    // Set even when no keyguard exists.
    userLeave = true;
  }
}
