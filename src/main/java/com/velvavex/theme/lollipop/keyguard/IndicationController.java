/*
 * Decides what the lock screen's indication line says: the battery state from BatteryStateMonitor
 * by default, or a hint until a reset posted on the text view runs. Battery updates arrive through
 * a listener added in onAttached and removed in onDetached. While a hint is up they are only
 * remembered, and the next reset shows the latest one.
 */
package com.velvavex.theme.lollipop.keyguard;

import android.content.Context;
import android.view.View;

import com.velvavex.host.R;

/**
 * Fills the indication line: the battery state while charging or low, or a hint that is replaced
 * by the battery state again after a delay.
 */
public class IndicationController {
    private final Context context;
    private final KeyguardIndicationTextView textView;
    /**
     * Latest status from the monitor. It is null until the first report, which leaves the line
     * empty.
     */
    private BatteryStateMonitor.BatteryStatus batteryStatus;
    /**
     * While true, battery updates are stored but not shown; only the reset runnable clears it.
     */
    private boolean showingHint;

    /**
     * A single shared instance, so removeCallbacks can cancel an earlier pending reset before a
     * new one is posted.
     */
    private final Runnable reset = new Runnable() {
        @Override
        public void run() {
            showingHint = false;
            update();
        }
    };

    private final BatteryStateListener batteryListener = new BatteryStateListener() {
        @Override
        public void onStatusChanged(BatteryStateMonitor.BatteryStatus status) {
            batteryStatus = status;
            update();
        }
    };

    public IndicationController(Context context, KeyguardIndicationTextView textView) {
        this.context = context;
        this.textView = textView;
    }

    public void setVisible(boolean visible) {
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void onAttached() {
        // Taken through the application context, so attach and detach reach the same shared
        // monitor.
        BatteryStateMonitor monitor = BatteryStateMonitor.getInstance(context.getApplicationContext());
        monitor.register();
        monitor.addListener(batteryListener);
    }

    public void onDetached() {
        BatteryStateMonitor monitor = BatteryStateMonitor.getInstance(context.getApplicationContext());
        // Removed before unregistering, in the reverse order of onAttached.
        monitor.removeListener(batteryListener);
        monitor.unregister();
    }

    /** Drops a pending return to the battery state. */
    public void release() {
        // showingHint stays true, so battery updates remain hidden until another reset is posted
        // and runs.
        textView.removeCallbacks(reset);
    }

    public void showHint(int textResId) {
        // Cancels any reset already queued, so an earlier resetDelayed cannot cut this hint short.
        textView.removeCallbacks(reset);
        showingHint = true;
        textView.setText(textResId);
    }

    public void resetDelayed(long delayMillis) {
        // A later call replaces an earlier pending reset, and the delay counts from this call.
        textView.removeCallbacks(reset);
        textView.postDelayed(reset, delayMillis);
    }

    private void update() {
        if (showingHint) {
            return;
        }
        BatteryStateMonitor.BatteryStatus status = batteryStatus;
        if (status == null) {
            textView.setText(null);
        } else if (status.isPowered() && status.isFullyCharged()) {
            textView.setText(R.string.lockscreen_charged);
        } else if (status.isPowered()) {
            textView.setText(context.getString(R.string.lockscreen_plugged_in, status.level));
        } else if (status.isLow()) {
            textView.setText(R.string.lockscreen_low_battery);
        } else {
            textView.setText(null);
        }
    }
}
