/*
 * Hosts the lockscreen by passing each lifecycle, window, key and activity-result callback to one
 * KeyguardController2, and by answering the LockscreenHost queries itself. The controller is
 * created and given onCreate before super.onCreate, so it exists before any later callback
 * arrives. The other lifecycle callbacks call super first and then the controller. Attaching to
 * and detaching from the window start and stop the controller's notifications.
 */
package com.velvavex.core.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velvavex.core.R2;
import com.velvavex.core.sdk.Lockscreen;

public class LockscreenActivity extends Activity implements LockscreenHost {
    private KeyguardController2 controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is passed twice: once as its context and once as the LockscreenHost.
        controller = new KeyguardController2(this, this);
        controller.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        controller.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        controller.initNotifications();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        controller.stopNotifications();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        controller.setWindowFocus(hasFocus);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        controller.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does not finish the activity unless the
        // controller does so.
        controller.onBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling is left wholly to the controller, and its return value decides whether the
        // event counts as consumed.
        return controller.handleKey(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return controller.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        controller.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showLockscreen() {
        // Each call builds a new KeyguardController around the shared controller and refreshes
        // through it.
        new KeyguardController(controller).refresh();
    }

    @Override
    public Lockscreen createLockscreen() {
        return new Lockscreen(this, this);
    }

    @Override
    public boolean canShowWallpaper() {
        return true;
    }

    @Override
    public boolean isRotationSupported() {
        return true;
    }

    @Override
    public void onHostReady() {

    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition is set right after finish, so it replaces the default closing
        // animation.
        overridePendingTransition(R2.Anim.fadein, R2.Anim.fadeout);
    }

    @Override
    public Intent getLaunchIntent() {
        return getIntent();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public int getHostTaskId() {
        return getTaskId();
    }
}
