/*
 * Switches an activity's window to translucent and back by calling Activity's non-public
 * convertToTranslucent and convertFromTranslucent through reflection. It picks the method
 * signature by platform level, does nothing for a null activity, and logs any failure instead of
 * throwing.
 */
package com.velvavex.host.app.lockscreen;

import android.app.Activity;
import android.app.ActivityOptions;
import android.os.Build;

import com.velvavex.core.sdk.LogUtil;

import java.lang.reflect.Method;

public class TranslucentActivityConvert {
  public static void convertToTranslucent(Activity activity) {
    if (activity == null) {
      return;
    }
    LogUtil.i("TranslucentActivityConvert", "convertToTranslucent, activity = " + activity);
    // From Lollipop on, the method takes a listener and an ActivityOptions; before that, it takes
    // only the listener.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        Method method = Activity.class.getDeclaredMethod("convertToTranslucent",
                Class.forName("android.app.Activity$TranslucentConversionListener"),
                ActivityOptions.class);
        // Both arguments are null, so no listener is notified and no options are given.
        method.invoke(activity, null, null);
      } catch (Exception e) {
        LogUtil.e("TranslucentActivityConvert", "", e);
      }
    } else {
      try {
        Method method = Activity.class.getDeclaredMethod("convertToTranslucent",
                Class.forName("android.app.Activity$TranslucentConversionListener"));
        // The cast to Object passes a single null argument instead of a null argument array.
        method.invoke(activity, (Object) null);
      } catch (Exception e) {
        LogUtil.e("TranslucentActivityConvert", "", e);
      }
    }
  }

  public static void convertFromTranslucent(Activity activity) {
    if (activity == null) {
      return;
    }
    LogUtil.i("TranslucentActivityConvert", "convertFromTranslucent, activity = " + activity);
    try {
      // Takes no arguments on every platform level, so no version check is needed.
      Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
      method.invoke(activity);
    } catch (Exception e) {
      LogUtil.e("TranslucentActivityConvert", "", e);
    }
  }
}
