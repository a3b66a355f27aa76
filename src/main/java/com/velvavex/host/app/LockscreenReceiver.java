/*
 * Starts the lock screen service once the device finishes booting, but only when the lock screen
 * is enabled in AppSettings. Every other broadcast is ignored.
 */
package com.velvavex.host.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.util.IntentUtils;

public class LockscreenReceiver extends BroadcastReceiver {
    
    private static String logTag = "LockscreenReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LogUtil.i(logTag, "boot completed");
            if (AppSettings.isLockscreenEnabled(context)) {
                Intent i = IntentUtils.getLockscreenServiceIntent(context);
                // Marks this service start as coming from boot.
                i.putExtra("com.velvavex.intent.extra.BOOT_COMPLETE", true);
                context.startService(i);
            }
        }
    }

}
