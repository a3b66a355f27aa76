/*
 * Shows toasts from string resources and logs each message's resolved text before display;
 * showToast is the short-duration case of showToastWithDuration.
 */
package com.velvavex.host.util;

import android.content.Context;
import android.widget.Toast;

import com.velvavex.core.sdk.LogUtil;

public class ToastUtils {
    private static final String TAG = ToastUtils.class.getSimpleName();

    /**
     * The private constructor keeps this a static-only helper.
     */
    private ToastUtils() {
    }
    
    public static void showToast(Context context, int resId) {
    	showToastWithDuration(context, resId, Toast.LENGTH_SHORT);
    }
    
    public static void showToastWithDuration(Context context, int resId, int duration) {
        LogUtil.i(TAG, "toastMsg " + context.getResources().getString(resId));
        Toast.makeText(context, resId, duration).show();
    }
}
