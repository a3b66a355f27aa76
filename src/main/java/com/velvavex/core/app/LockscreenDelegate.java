/*
 * Declares what a Lockscreen forwards to the object holding its window: installing the content
 * view, the activity lifecycle, screen on and off, system UI, and touch handling.
 */
package com.velvavex.core.app;

import android.view.View;

/**
 * Where a Lockscreen's content lives: straight in the host window (BaseLockscreenDelegate) or in
 * an overlay window (WindowLockscreenDelegate). It follows the host's lifecycle.
 */
public interface LockscreenDelegate {
    void setContentView(View contentView);

    void onStart();

    void onStop();

    void onResume();

    void onPause();

    void onScreenOff();

    void onScreenOn();

    void applySystemUi();

    void setTouchable(boolean touchable);

    void onAttachedToWindow();

    void onDestroy();

    void onFinish();
}
