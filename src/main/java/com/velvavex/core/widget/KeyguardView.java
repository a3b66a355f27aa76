/*
 * Hosts lockscreen content in a RelativeLayout and connects it to an application-level service
 * looked up under the name "velvavex_keyguard". On attach it gets that service's focus watcher and
 * host, and registers with the watcher unless window focus has been turned off. On detach it
 * unregisters and clears all three references. Touches refresh the host, key events go to the
 * keyguard before normal dispatch, and window focus changes are passed to whatever observer has
 * been set.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.velvavex.core.app.AppFocusMonitor;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.app.LockscreenController;
import com.velvavex.core.app.Refreshable;

public class KeyguardView extends RelativeLayout implements AppFocusMonitor.Focusable {

	private Refreshable keyguardHost;
	private AppFocusMonitor focusWatcher;
	private OnDrawnListener drawnListener;

	private AppFocusMonitor.FocusObserver focusListener;
	private KeyguardController2 keyguard;
	/**
	 * Read only in onAttachedToWindow, so it must be set before attach to change whether this view
	 * registers with the focus watcher.
	 */
	private boolean windowFocusable = true;

	public KeyguardView(final Context context) {
		super(context);
		initKeyguard();
	}

	public KeyguardView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initKeyguard();
	}

	public KeyguardView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initKeyguard() {
		LockscreenController.applySystemUiFlags(this);
		keyguard = (KeyguardController2) getContext().getApplicationContext()
				.getSystemService("velvavex_keyguard");
	}

	@Override
	protected void onAttachedToWindow() {
		// Called again because onDetachedFromWindow clears keyguard, so a reattached view needs it
		// fetched anew.
		initKeyguard();
		final KeyguardController2 registry = (KeyguardController2) getContext()
				.getApplicationContext()
				.getSystemService("velvavex_keyguard");
		if (registry != null) {
			if (windowFocusable) {
				focusWatcher = registry.getFocusWatcher();
				focusWatcher.register(this);
			}
			keyguardHost = registry.getKeyguardHost();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Reports a final focus loss before unregistering, so the observer is not left thinking a
		// detached view still has focus.
		if (focusListener != null && hasWindowFocus()) {
			focusListener.onFocusChanged(false, this);
		}
		if (focusWatcher != null) {
			focusWatcher.unregister(this);
		}

		focusWatcher = null;
		keyguardHost = null;
		keyguard = null;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// Every touch event, including moves, refreshes the host before normal dispatch.
		if (keyguardHost != null) {
			keyguardHost.refresh();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasWindowFocus) {

		if (focusListener != null) {
			focusListener.onFocusChanged(hasWindowFocus, this);
		}
	}

	@Override
	public void setObserver(final AppFocusMonitor.FocusObserver focusListener) {
		this.focusListener = focusListener;
	}

	public void setWindowFocusable(final boolean windowFocusable) {
		this.windowFocusable = windowFocusable;
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {

		if (keyguard != null) {

			// When the keyguard consumes the key, the normal view hierarchy never sees it.
			return keyguard.handleKey(event.getKeyCode(), event)
					|| super.dispatchKeyEvent(event);
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// Runs after the children have drawn, so onDrawn fires once for each drawing pass of this
		// view.
		super.dispatchDraw(canvas);
		if (drawnListener != null) {
			drawnListener.onDrawn();
		}
	}

	public void setOnDrawnListener(final OnDrawnListener drawnListener) {
		this.drawnListener = drawnListener;
	}

	public KeyguardController2 getKeyguard() {
		return keyguard;
	}

	public interface OnDrawnListener {
		void onDrawn();
	}
}
