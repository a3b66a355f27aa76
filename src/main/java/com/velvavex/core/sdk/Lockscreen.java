/*
 * Lock screens are built on this class. The host creates a subclass, calls setLockscreenImpl, then
 * calls installContentView with the full view tree; only after that may the theme call
 * setContentView, which finds the pager in that tree. Lifecycle and screen calls pass straight
 * through to the delegate. The wallpaper, sound and onActivityCreated hooks do nothing here.
 */
package com.velvavex.core.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.velvavex.core.R2;
import com.velvavex.core.app.LockscreenDelegate;
import com.velvavex.core.widget.KeyguardPagedView;

/**
 * Base class of a theme's lock screen. A theme subclasses it with a (Context host, Context theme)
 * constructor, builds its view in onActivityCreated and hands it to setContentView, which makes it
 * the main page of the lock screen. The lifecycle callbacks are forwarded to the delegate that
 * holds the window; a subclass that overrides one calls super.
 */
public class Lockscreen {
    private final Context context;
    private final Context themeContext;
    /**
     * Null until setLockscreenImpl is called; installContentView and every forwarding method use
     * it without a check.
     */
    private LockscreenDelegate delegate;
    /**
     * Set only by installContentView; setContentView looks the pager up inside it, so calling
     * setContentView earlier throws.
     */
    private View rootView;

    public Lockscreen(Context context, Context themeContext) {
        this.context = context;
        this.themeContext = themeContext;
    }

    /** The host app's context. */
    public Context getContext() {
        return context;
    }

    /** The context of the theme's package, for its resources. */
    public Context getThemeContext() {
        return themeContext;
    }

    public void setLockscreenImpl(LockscreenDelegate delegate) {
        this.delegate = delegate;
    }

    /** Puts the whole lock-screen view tree into the window. */
    public void installContentView(View rootView) {
        this.rootView = rootView;
        delegate.setContentView(rootView);
    }

    /** Shows the theme's view as the main page of the lock screen. */
    public void setContentView(View view) {
        ((KeyguardPagedView) rootView.findViewById(R2.Id.keyguard_paged_view)).addCustomPage(view);
    }

    public void setupSystemUI() {
        delegate.applySystemUi();
    }

    public void setTouchable(boolean touchable) {
        delegate.setTouchable(touchable);
    }

    /**
     * Checks the user's pattern or PIN, if one is set, and unlocks.
     */
    public void authenticate(boolean finishAfterUnlock,
            KeyguardSecurityCallback.OnSecurityResult result) {
        // The keyguard service is looked up by a custom name on the application context; if it is
        // absent, nothing happens and result is never called.
        KeyguardSecurityCallback keyguard = (KeyguardSecurityCallback) context
                .getApplicationContext().getSystemService("velvavex_keyguard");
        if (keyguard != null) {
            keyguard.authenticate(finishAfterUnlock, result);
        }
    }

    /** The theme's own wallpaper, or null to use the system's. */
    public Drawable getDefaultWallpaper() {
        return null;
    }

    /** Called with the wallpaper shown behind the lock screen. */
    public void onWallpaperUpdated(Drawable wallpaper, boolean isLiveWallpaper) {
    }

    /** Plays the theme's lock sound, if it has one. */
    public void playLockSound() {
    }

    /**
     * Empty hook that forwards nothing, unlike the other lifecycle calls.
     */
    public void onActivityCreated() {
    }

    /**
     * Each activity event maps one to one onto a delegate call; the destroyed and finished events
     * stay separate.
     */
    public void onActivityStarted() {
        delegate.onStart();
    }

    public void onActivityResumed() {
        delegate.onResume();
    }

    public void onActivityPaused() {
        delegate.onPause();
    }

    public void onActivityStopped() {
        delegate.onStop();
    }

    public void onActivityDestroyed() {
        delegate.onDestroy();
    }

    public void onActivityFinished() {
        delegate.onFinish();
    }

    public void onScreenTurnedOn() {
        delegate.onScreenOn();
    }

    public void onScreenTurnedOff() {
        delegate.onScreenOff();
    }
}
