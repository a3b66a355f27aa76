/*
 * Counts down the screen timeout and, when it expires, broadcasts the LOCK_NOW action, but only if
 * the timer is enabled and this app's device admin is still active. start arms one delayed message
 * using the seconds from AppSettings.getScreenTimeOut, reset re-arms it only while a countdown is
 * pending, and stop cancels it. enable and disable do not touch the countdown; they only decide
 * whether an expiry sends the broadcast. The no-argument Handler binds to the looper of the thread
 * that constructs this object.
 */
package com.velvavex.core.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.velvavex.core.sdk.LogUtil;

/**
 * 熄屏计时器
 *
 */
public class ScreenTimeOutTimer {
    private Context context;
    private DevicePolicyManager devicePolicyManager;

    // 是否启用自动熄屏，超时后发送立即锁屏广播
    private boolean timerEnabled = true;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    // Both conditions are checked again when the message fires, because the timer
                    // can be disabled or the admin deactivated during the wait.
                    if (timerEnabled && isAdminActive()) {
                        context.sendBroadcast(new Intent("com.velvavex.intent.action.LOCK_NOW"));
                    }

                    break;
            }
        }

    };

    public ScreenTimeOutTimer(Context ctx) {
        context = ctx;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    // 开始计时
    public void start() {
        LogUtil.i("ScreenTimeOut", "startTimer");
        // Removing any pending message first keeps at most one countdown queued; a stored 30 gives
        // a delay of 30000 ms.
        handler.removeMessages(1001);
        int timeOut = AppSettings.getScreenTimeOut(context);

        if (isAdminActive() && timeOut > 0)
            handler.sendEmptyMessageDelayed(1001, timeOut * 1000);
    }

    // 停止计时
    public void stop() {
        LogUtil.i("ScreenTimeOut", "stopTimer");
        handler.removeMessages(1001);
    }

    // 重新计时
    public void reset() {
        // reset does nothing when no countdown is pending, so it cannot restart a timer after
        // stop() or after the timer has already fired.
        if (handler.hasMessages(1001)) {
            LogUtil.i("ScreenTimeOut", "resetTimer");
            handler.removeMessages(1001);
            int timeOut = AppSettings.getScreenTimeOut(context);

            if (isAdminActive() && timeOut > 0)
                handler.sendEmptyMessageDelayed(1001, timeOut * 1000);
        }
    }

    // 启动自动熄屏
    public void enable() {
        timerEnabled = true;
    }

    // 关闭自动熄屏
    public void disable() {
        timerEnabled = false;
    }

    private boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(new ComponentName(context,
                DevicePolicyReceiver.class));
    }
}
