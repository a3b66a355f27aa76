/*
 * Default LockscreenDelegate that puts the lockscreen content straight into the host's window and
 * leaves every lifecycle and screen callback empty. Subclasses override only the hooks they need.
 * The two defaults that do work both act on shared state: applySystemUi sets layout flags on the
 * host's hostView, and setTouchable turns touch input on or off by editing the window's flags.
 */
package com.velvavex.core.app;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BaseLockscreenDelegate implements LockscreenDelegate {
  protected KeyguardController2 host;
  protected Context context;

  public BaseLockscreenDelegate(Context context, KeyguardController2 host) {
    this.host = host;
    this.context = context;
  }

  @Override
  public void setContentView(View contentView) {
    host.getWindow().setContentView(contentView);
  }

  @Override
  public void onStart() {

  }

  @Override
  public void onStop() {

  }

  @Override
  public void onResume() {

  }

  @Override
  public void onPause() {

  }

  @Override
  public void onScreenOff() {

  }

  @Override
  public void onScreenOn() {

  }

  @Override
  public void applySystemUi() {
    // Below KitKat nothing is set. From KitKat, hostView fits system windows, and from Lollipop it
    // also lays out behind the status and navigation bars.
    if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
      host.lockscreen.hostView.setFitsSystemWindows(true);
      if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
        host.lockscreen.hostView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
      }
    }
  }

  @Override
  public void setTouchable(boolean touchable) {
    Window window = host.getWindow();
    // The attributes are edited in place and take effect only once they are passed back through
    // setAttributes.
    WindowManager.LayoutParams lp = window.getAttributes();
    if (touchable) {
      lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    } else {
      lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }
    window.setAttributes(lp);
  }

  @Override
  public void onAttachedToWindow() {
  }

  @Override
  public void onDestroy() {

  }

  @Override
  public void onFinish() {

  }


}
