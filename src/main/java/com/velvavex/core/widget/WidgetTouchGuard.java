/*
 * startTracking posts a delayed task on the host and cancelTracking removes it; hasTriggered
 * reports whether that task performed the long click during the current touch.
 */
package com.velvavex.core.widget;

import android.view.View;
import android.view.ViewConfiguration;

/**
 * Performs a long click on the host once a touch has been held for the long-press timeout.
 */
public class WidgetTouchGuard {
    private final View host;
    private boolean triggered;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // The task does nothing once the host is detached, its window has lost focus, or the
            // long click already ran.
            if (host.getParent() != null && host.hasWindowFocus() && !triggered) {
                if (host.performLongClick()) {
                    host.setPressed(false);
                    // Only a handled long click counts as triggered and clears the pressed state.
                    triggered = true;
                }
            }
        }
    };

    public WidgetTouchGuard(View host) {
        this.host = host;
    }

    public void startTracking() {
        triggered = false;
        host.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
    }

    public void cancelTracking() {
        triggered = false;
        host.removeCallbacks(longPress);
    }

    public boolean hasTriggered() {
        return triggered;
    }
}
