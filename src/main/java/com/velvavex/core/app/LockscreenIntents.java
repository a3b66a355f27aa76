package com.velvavex.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class LockscreenIntents {
  /** Held by this app alone: its own broadcasts are sent and received under it. */
  public static final String PERMISSION = "com.velvavex.permission.LOCKSCREEN";

  public static Intent createServiceIntent(Context context) {
    Intent intent = new Intent("com.velvavex.intent.action.LOCKSCREEN_SERVICE");
    // From Lollipop on, service intents must be explicit, so the component is set to a class
    // inside this package.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      intent.setComponent(new ComponentName(context.getPackageName(),
          "com.velvavex.host.app.lockscreen.LockscreenService"));
    }
    return intent;
  }
}
