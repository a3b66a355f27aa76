/*
 * Contract for an activity that hosts the lockscreen: it exposes its window, task, launch intent
 * and activity, answers wallpaper and rotation queries, and creates the Lockscreen it shows.
 */
package com.velvavex.core.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;

import com.velvavex.core.sdk.Lockscreen;

public interface LockscreenHost {
  int getHostTaskId();
  boolean canShowWallpaper();
  boolean isRotationSupported();
  void onHostReady();
  void finish();
  Activity getActivity();
  Intent getLaunchIntent();
  Window getWindow();
  void setRequestedOrientation(int requestedOrientation);
  void startActivityForResult(Intent intent, int reqId);
  void showLockscreen();
  Lockscreen createLockscreen();
}
