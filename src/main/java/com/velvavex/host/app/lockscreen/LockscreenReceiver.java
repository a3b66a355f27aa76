/*
 * Starts the lock screen service once boot completes, only when the lock screen is enabled in
 * AppSettings. The start intent carries a boot-complete extra. Any other action is ignored.
 */
package com.velvavex.host.app.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.util.IntentUtils;

public class LockscreenReceiver extends BroadcastReceiver {

    private static String TAG = "LockscreenReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LogUtil.i(TAG, "boot completed");
            if (AppSettings.isLockscreenEnabled(context)) {
                Intent service = IntentUtils.getLockscreenServiceIntent(context);
                service.putExtra("com.velvavex.intent.extra.BOOT_COMPLETE", true);
                context.startService(service);
            }
        }
    }
}
