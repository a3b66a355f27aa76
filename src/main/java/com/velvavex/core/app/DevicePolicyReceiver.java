/*
 * Device admin receiver that adds no behaviour of its own and passes every broadcast to the base
 * class.
 */
package com.velvavex.core.app;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class DevicePolicyReceiver extends DeviceAdminReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
