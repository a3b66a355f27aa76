package com.velvavex.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class LockscreenIntents {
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
