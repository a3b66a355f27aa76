/*
 * Fills in every abstract method of Window so that a subclass needs only the decor view and
 * setContentView(View). Most calls are no-ops or return false or zero. Content, focus and key and
 * touch dispatch are all routed through peekDecorView, which simply returns getDecorView. A decor
 * view therefore has to exist before input or focus queries give anything other than null or
 * false.
 */
package com.velvavex.host.app.lockscreen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputQueue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A Window that is only a holder of layout params: the abstract parts of Window do nothing, so a
 * subclass keeps just the ones it needs.
 */
public abstract class BaseWindow extends Window {

    public BaseWindow(Context context) {
        super(context);
    }

    @Override public void takeSurface(SurfaceHolder.Callback2 callback) { }
    @Override public void takeInputQueue(InputQueue.Callback callback) { }
    /**
     * Reports a non-floating window to anything that reads this flag.
     */
    @Override public boolean isFloating() { return false; }
    @Override public void alwaysReadCloseOnTouchAttr() { }
    /**
     * Inflates with no parent, so root layout params in the XML are not applied, then passes the
     * view on to the subclass's setContentView(View).
     */
    @Override public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }
    /**
     * The given params are dropped; only the view reaches the subclass.
     */
    @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
        setContentView(view);
    }
    /**
     * Extra content is ignored; this window holds only what setContentView sets.
     */
    @Override public void addContentView(View view, ViewGroup.LayoutParams params) { }
    @Override public void clearContentView() { }
    /**
     * Returns null when there is no decor view; otherwise it returns the focused view inside it.
     */
    @Override public View getCurrentFocus() {
        View decor = peekDecorView();
        return decor != null ? decor.findFocus() : null;
    }
    /**
     * A new inflater from the window's context on every call.
     */
    @Override public LayoutInflater getLayoutInflater() { return LayoutInflater.from(getContext()); }
    @Override public void setTitle(CharSequence title) { }
    @Override public void setTitleColor(int textColor) { }
    @Override public void openPanel(int featureId, KeyEvent event) { }
    @Override public void closePanel(int featureId) { }
    @Override public void togglePanel(int featureId, KeyEvent event) { }
    @Override public void invalidatePanelMenu(int featureId) { }
    @Override public boolean performPanelShortcut(int featureId, int keyCode, KeyEvent event, int flags) { return false; }
    @Override public boolean performPanelIdentifierAction(int featureId, int id, int flags) { return false; }
    @Override public void closeAllPanels() { }
    @Override public boolean performContextMenuIdentifierAction(int id, int flags) { return false; }
    @Override public void onConfigurationChanged(Configuration newConfig) { }
    @Override public void setFeatureDrawableResource(int featureId, int resId) { }
    @Override public void setFeatureDrawableUri(int featureId, Uri uri) { }
    @Override public void setFeatureDrawable(int featureId, Drawable drawable) { }
    @Override public void setFeatureDrawableAlpha(int featureId, int alpha) { }
    @Override public void setFeatureInt(int featureId, int value) { }
    @Override public void takeKeyEvents(boolean get) { }
    /**
     * Key events go straight to the decor view. The result is false when there is none, so the
     * event counts as not consumed.
     */
    @Override public boolean superDispatchKeyEvent(KeyEvent event) {
        View decor = peekDecorView();
        return decor != null && decor.dispatchKeyEvent(event);
    }
    @Override public boolean superDispatchKeyShortcutEvent(KeyEvent event) { return false; }
    /**
     * Touch follows the same path as keys; trackball and generic motion events are never
     * delivered.
     */
    @Override public boolean superDispatchTouchEvent(MotionEvent event) {
        View decor = peekDecorView();
        return decor != null && decor.dispatchTouchEvent(event);
    }
    @Override public boolean superDispatchTrackballEvent(MotionEvent event) { return false; }
    @Override public boolean superDispatchGenericMotionEvent(MotionEvent event) { return false; }
    /**
     * Any work getDecorView does to create the decor also happens on every peek, including during
     * event dispatch.
     */
    @Override public View peekDecorView() { return getDecorView(); }
    /**
     * An empty bundle means no view hierarchy state survives a save and restore.
     */
    @Override public Bundle saveHierarchyState() { return new Bundle(); }
    @Override public void restoreHierarchyState(Bundle savedInstanceState) { }
    @Override protected void onActive() { }
    @Override public void setChildDrawable(int featureId, Drawable drawable) { }
    @Override public void setChildInt(int featureId, int value) { }
    @Override public boolean isShortcutKey(int keyCode, KeyEvent event) { return false; }
    @Override public void setVolumeControlStream(int streamType) { }
    @Override public int getVolumeControlStream() { return 0; }
    @Override public int getStatusBarColor() { return 0; }
    @Override public void setStatusBarColor(int color) { }
    @Override public int getNavigationBarColor() { return 0; }
    @Override public void setNavigationBarColor(int color) { }
    @Override public void setDecorCaptionShade(int decorCaptionShade) { }
    @Override public void setResizingCaptionDrawable(Drawable drawable) { }
    @Override public void onMultiWindowModeChanged() { }
    @Override public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) { }
}
