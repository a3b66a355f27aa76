/*
 * Merges the focus states of any number of registered Focusable objects into one app-wide focus
 * state. register gives each Focusable the one shared observer, and it reports its gains and
 * losses through it. The observer keeps a list of the items that currently hold focus. It tells
 * the listener only when that list turns non-empty or empty. unregister reports a loss before
 * detaching, so a removed item cannot keep the app focused.
 */
package com.velvavex.core.app;

import com.velvavex.core.sdk.LogUtil;

import java.util.ArrayList;

public class AppFocusMonitor {

    public interface FocusObserver {
        void onFocusChanged(boolean gain, Focusable f);
    }

    public interface AppFocusListener {
        void onFocusChanged(boolean gain, Focusable f);
    }

    public interface Focusable {
        void setObserver(FocusObserver fo);
    }

    private AppFocusListener focusListener;

    private boolean focused;
    private ArrayList<Focusable> focusables = new ArrayList<>();
    private FocusObserver observer = new FocusObserver() {

        @Override
        public void onFocusChanged(boolean gain, Focusable f) {
            if (gain) {
                // The contains checks make repeated gains or losses from the same item change
                // nothing, so one item is never counted twice.
                if (!focusables.contains(f)) {
                    focusables.add(f);
                }
            } else {
                if (focusables.contains(f)) {
                    focusables.remove(f);
                }
            }

            LogUtil.i("AppFocusMonitor", "onFocusChanged, hasFocus = " + gain + ", focusable = " + f
                    + ", focus size = " + focusables.size());
            // Only the first item to gain and the last to lose fire the listener. Example: A gains
            // (fires true with A), B gains (silent), A loses (size 1, silent), B loses (fires
            // false with B).
            if (focusables.size() >= 1 && !focused) {
                LogUtil.i("AppFocusMonitor", "App focus gained...");
                focused = true;
                if (focusListener != null) {
                    focusListener.onFocusChanged(true, f);
                }
            } else if (focusables.size() <= 0 && focused) {
                LogUtil.i("AppFocusMonitor", "App focus lossed...");
                focused = false;
                if (focusListener != null) {
                    focusListener.onFocusChanged(false, f);
                }
            }
        }

    };

    public void register(Focusable f) {
        f.setObserver(observer);
    }

    public void unregister(Focusable f) {
        // A focusable that still holds focus loses it here.
        observer.onFocusChanged(false, f);
        f.setObserver(null);
    }

    public void setFocusListener(AppFocusListener l) {
        focusListener = l;
    }

}
