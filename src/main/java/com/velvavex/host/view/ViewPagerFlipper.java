/*
 * Turns a view pager's pages forward on a timer, wrapping from the last page to the first.
 * Flipping runs only while three flags all hold: the window is visible, flipping is enabled by
 * code or touch, and the screen is on as tracked by a broadcast receiver. Every change to these
 * flags goes through updateFlipping, which starts or cancels the delayed handler message. The
 * handler then schedules itself again after each page turn.
 */
package com.velvavex.host.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ViewPagerFlipper extends BaseViewPager {
	private int flipInterval = 3000;
	private boolean autoStart = false;
	private boolean flipping = false;
	private boolean flipEnabled = false;
	private boolean visible = false;
	private boolean screenOn = true;
	private final int flipMessage = 1;
	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Screen-off stops flipping, and it starts again on user-present (after unlock), not
			// on screen-on.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				screenOn = false;
				updateFlipping();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				screenOn = true;
				updateFlipping();
			}
		}
	};

	public ViewPagerFlipper(final Context context) {
		super(context);
		init();
	}

	public ViewPagerFlipper(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Passing flipHandler makes onReceive run on that handler's thread, the same thread that
		// turns the pages.
		getContext().registerReceiver(screenReceiver, filter, null, flipHandler);
		// autoStart is read only here, so setting it after attach has no effect until the next
		// attach.
		if (autoStart) {
			resumeFlipping();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		visible = false;
		// Errors from unregistering are printed and ignored, so detaching still reaches
		// updateFlipping.
		try {
			getContext().unregisterReceiver(screenReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateFlipping();
	}

	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		visible = visibility == View.VISIBLE;
		updateFlipping();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_CANCEL:
		// Lifting or cancelling a touch enables flipping even if code had paused it.
		case MotionEvent.ACTION_UP:
			resumeFlipping();
			break;

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (flipEnabled) {
				pauseFlipping();
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	public void setFlipInterval(final int flipInterval) {
		this.flipInterval = flipInterval;
	}

	public void resumeFlipping() {
		flipEnabled = true;
		updateFlipping();
	}

	public void pauseFlipping() {
		flipEnabled = false;
		updateFlipping();
	}

	private void updateFlipping() {
		final boolean flip = visible && flipEnabled && screenOn;

		// Acting only on a change keeps a repeated call from queuing a second timer message.
		if (flip != flipping) {
			if (flip) {
				setCurrentItem(getCurrentItem());
				final Message msg = flipHandler.obtainMessage(flipMessage);
				flipHandler.sendMessageDelayed(msg, flipInterval);
			} else {
				flipHandler.removeMessages(flipMessage);
			}

			flipping = flip;
		}
	}

	private final Handler flipHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case flipMessage:
				// With fewer than two pages no message is sent again while flipping stays true, so
				// the chain starts again only after flipping goes false and then true. Example:
				// with 3 pages, page 2 moves to page 0.
				if (flipping && getAdapter().getCount() >= 2) {
					setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
					sendMessageDelayed(obtainMessage(flipMessage), flipInterval);
				}
				break;
			}
		}
	};

	public void setAutoStart(boolean autostart) {
		autoStart = autostart;
	}
}
