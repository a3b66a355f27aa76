/*
 * Hosts a lock screen controller taken from the application and forwards each lifecycle callback
 * and activity result to it. The controller drives the screen, while this activity owns the window
 * and the task. The activity also exposes task control: bringing its task to the front, moving it
 * back, and blocking through a ScreenOnBlock. Each overridePendingTransition call is also sent by
 * reflection to the hidden window manager service looked up in onCreate. setTransitionEnabled
 * switches the window between translucent and opaque.
 */
package com.velvavex.host.app.lockscreen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;
import com.velvavex.host.VelvaVexApplication;

import java.lang.reflect.Method;

public class GuardDaemonActivity extends Activity {

    private ActivityCallbacks controller;
    private ActivityManager activityManager;
    /**
     * Starts true; moveTaskToBack adds the fade-out exit animation only while this is false.
     */
    private boolean transitionEnabled = true;
    private ScreenOnBlock blocker;
    private Object windowManagerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.i("GuardDaemonActivity", "onCreate, this = " + this);
        // Zero animations, so the activity appears without a visible transition.
        overridePendingTransition(0, 0);
        controller = ((VelvaVexApplication) getApplicationContext()).getLockScreen();
        // With no controller the activity finishes at once, which is why every later callback
        // checks controller for null.
        if (controller == null) {
            finish();
        } else {
            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            windowManagerService = getWindowManagerService();
            controller.attachToActivity(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.i("GuardDaemonActivity", "onStart");
        if (controller != null) {
            controller.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.i("GuardDaemonActivity", "onResume");
        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.i("GuardDaemonActivity", "onPause");
        if (controller != null) {
            controller.onPause();
        }
        // Set after the pause is forwarded, so the fade-in enter animation applies to whatever
        // comes to the front next.
        overridePendingTransition(R.anim.fadein_app_transition, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.i("GuardDaemonActivity", "onStop");
        if (controller != null) {
            controller.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i("GuardDaemonActivity", "onDestroy");
        // Detaches only on a real finish; a destroy caused by recreation leaves the attachment for
        // the next instance's onCreate to replace.
        if (isFinishing()) {
            if (controller != null) {
                controller.attachToActivity(null);
            }
        }
        // Unblocks before dispose so the blocker is released while still usable, then drops the
        // reference so a second destroy does nothing.
        if (blocker != null) {
            unblock();
            blocker.dispose();
            blocker = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i("GuardDaemonActivity", "onActivityResult");
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        LogUtil.i("GuardDaemonActivity", "onUserLeaveHint");
        if (controller != null) {
            controller.onUserLeaveHint();
        }
    }

    private void block() {
        if (blocker != null) {
            blocker.block();
        }
        LogUtil.i("GuardDaemonActivity", "block");
    }

    private void unblock() {
        if (blocker != null) {
            blocker.unblock();
        }
        LogUtil.i("GuardDaemonActivity", "unBlock");
    }

    /**
     * Moves this activity's own task to the front. A failing call is retried once, a second
     * failure is ignored, and the transition is zeroed either way.
     */
    public void bringToFront() {
        LogUtil.i("GuardDaemonActivity", "moveTaskToFront");
        try {
            activityManager.moveTaskToFront(getTaskId(), 0);
        } catch (Exception e) {
            try {
                activityManager.moveTaskToFront(getTaskId(), 0);
            } catch (Exception e1) {
            }
        }
        overridePendingTransition(0, 0);
    }

    /**
     * Same single retry as bringToFront; returns false when both attempts throw. The fade-out exit
     * is added only when transitions are disabled.
     */
    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        boolean ret = false;
        LogUtil.i("GuardDaemonActivity", "moveTaskToBack");
        try {
            ret = super.moveTaskToBack(nonRoot);
        } catch (Exception e) {
            try {
                ret = super.moveTaskToBack(nonRoot);
            } catch (Exception e1) {
            }
        }
        if (!transitionEnabled) {
            overridePendingTransition(0, R.anim.fadeout_app_transition);
        }
        return ret;
    }

    /**
     * Each call applies the animations twice: through the framework, and directly through the
     * window manager service via overrideTransition, which does nothing if that service was not
     * found.
     */
    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
        overrideTransition(enterAnim, exitAnim);
        LogUtil.i("GuardDaemonActivity", "overridePendingTransition, enterAnim = " + enterAnim + ", exitAnim = " + exitAnim);
    }

    /**
     * Calls the hidden static WindowManagerGlobal.getWindowManagerService by reflection; invoke
     * ignores its receiver for a static method. On any failure it logs the stack trace and returns
     * null.
     */
    private Object getWindowManagerService() {
        Object windowManagerService = null;
        try {
            Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
            Method getWindowManagerService = windowManagerGlobalClass.getDeclaredMethod(
                    "getWindowManagerService");
            getWindowManagerService.setAccessible(true);
            windowManagerService = getWindowManagerService.invoke(windowManagerGlobalClass);
        } catch (Exception e) {
            LogUtil.e("GuardDaemonActivity", Log.getStackTraceString(e));
        }
        return windowManagerService;
    }

    /**
     * Invokes IWindowManager.overridePendingAppTransition with this package name, both animation
     * ids and a null callback. Failures are logged and otherwise ignored.
     */
    private void overrideTransition(int enterAnim, int exitAnim) {
        if (windowManagerService != null) {
            try {
                Class<?> windowManagerServiceIntf = Class.forName("android.view.IWindowManager");
                Class<?> remoteCallbackIntf = Class.forName("android.os.IRemoteCallback");
                Method overridePendingAppTransition = windowManagerServiceIntf.getDeclaredMethod(
                        "overridePendingAppTransition",
                        String.class, int.class, int.class, remoteCallbackIntf);
                overridePendingAppTransition.setAccessible(true);
                overridePendingAppTransition.invoke(windowManagerService,
                        getPackageName(),
                        enterAnim, exitAnim,
                        null);
                LogUtil.i("GuardDaemonActivity", "overrideTransition, enterAnim = " + enterAnim + ", exitAnim = " + exitAnim);
            } catch (Exception e) {
                LogUtil.e("GuardDaemonActivity", Log.getStackTraceString(e));
            }
        }
    }

    /**
     * lockTask and unlockTask only delegate; when blocker is null they do nothing but log.
     */
    public void lockTask() {
        block();
    }

    public void unlockTask() {
        unblock();
    }

    /**
     * Acts only on a change of value. Enabling converts the window to translucent and disabling
     * converts it back to opaque, so repeated calls with the same value cost nothing.
     */
    public void setTransitionEnabled(boolean enabled) {
        if (transitionEnabled != enabled) {
            transitionEnabled = enabled;
            if (enabled) {
                TranslucentActivityConvert.convertToTranslucent(this);
            } else {
                TranslucentActivityConvert.convertFromTranslucent(this);
            }
        }
    }
}
