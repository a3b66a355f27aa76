/*
 * Turns system time and battery broadcasts into callbacks on BatteryStateListener objects. The
 * receiver parses each broadcast and posts a message to the handler, and the handler's
 * handleMessage calls the matching dispatch method on the constructing thread's looper, so
 * broadcast-driven callbacks never run inside onReceive. Battery updates go through
 * hasStatusChanged and reach listeners only when the change counts. Time ticks, refresh requests
 * and level requests are forwarded every time. Listeners are held weakly, and a newly added one is
 * brought up to date at once.
 */
package com.velvavex.theme.lollipop.keyguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BatteryStateMonitor {
    /**
     * Process-wide single instance, created on the first getInstance call.
     */
    private static BatteryStateMonitor instance;

    /**
     * Weak references let listeners be collected without a removeListener call; cleared entries
     * are skipped during dispatch and pruned on the next addListener.
     */
    private final ArrayList<WeakReference<BatteryStateListener>> listeners;
    private final Handler handler;
    private final BroadcastReceiver receiver;

    private Context context;
    /**
     * Last battery status received, compared with each new one; it starts as unknown status, level
     * 100, unplugged.
     */
    private BatteryStatus status;

    private BatteryStateMonitor(Context context) {
        listeners = newListenerList();
        // Handler() with no Looper binds to the looper of the thread running this constructor, so
        // that thread must have one, and every listener callback arrives there.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 301: time tick, 302: battery changed, 307: status refresh,
                // 319: power refresh, 320: level
                switch (msg.what) {
                    case 307:
                        dispatchStatusRefresh();
                        break;
                    case 319:
                        dispatchPowerRefresh();
                        break;
                    case 302:
                        updateStatus((BatteryStatus) msg.obj);
                        break;
                    case 301:
                        dispatchTimeTick();
                        break;
                    case 320:
                        dispatchLevel(msg.arg1);
                        break;
                    default:
                        break;
                }
            }
        };
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // All three time actions collapse into the same tick message.
                if (Intent.ACTION_TIME_TICK.equals(action)
                        || Intent.ACTION_TIME_CHANGED.equals(action)
                        || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                    BatteryStateMonitor.this.handler.sendEmptyMessage(301);
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    // Missing extras fall back to unknown status and health and to zero for
                    // plugged and level; a plugged value of zero counts as unpowered.
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                            BatteryManager.BATTERY_HEALTH_UNKNOWN);
                    // The parsed status rides in msg.obj, so the comparison in updateStatus runs
                    // on the handler thread.
                    Message msg = BatteryStateMonitor.this.handler.obtainMessage(
                            302,
                            new BatteryStatus(status, level, plugged, health));
                    BatteryStateMonitor.this.handler.sendMessage(msg);
                }
            }
        };
        this.context = context;
        status = new BatteryStatus(BatteryManager.BATTERY_STATUS_UNKNOWN, 100,
                            0, 0);
    }

    private static <E> ArrayList<E> newListenerList() {
        return new ArrayList<E>();
    }

    /**
     * Later calls return the first instance and ignore their context argument, so the first
     * caller's context is the one used by register and unregister.
     */
    public static BatteryStateMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryStateMonitor(context);
        }
        return instance;
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so the current battery state is normally delivered right
     * after registering.
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Android throws IllegalArgumentException for a receiver that isn't registered, so call this
     * only after register.
     */
    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Duplicates are matched by identity, so adding the same listener twice keeps one entry and
     * skips the initial callbacks the second time.
     */
    public void addListener(BatteryStateListener listener) {
        int len = listeners.size();
        for (int i = 0; i < len; i++) {
            if (listeners.get(i).get() == listener) {
                return;
            }
        }
        
        listeners.add(new WeakReference<BatteryStateListener>(listener));
        // Passing null removes every entry whose referent has been collected, because a cleared
        // WeakReference returns null.
        removeListener(null);
        // Runs synchronously on the caller's thread: the listener gets the cached status, a time
        // tick and a status refresh before addListener returns.
        initListener(listener);
    }

    public void removeListener(BatteryStateListener listener) {
        // Walks backwards so that removing index i doesn't shift entries that are still to be
        // checked.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).get() == listener) {
                listeners.remove(i);
            }
        }
    }

    /**
     * The level travels in arg1 and reaches listeners later through dispatchLevel; it isn't stored
     * in status.
     */
    public void requestLevel(int level) {
        Message msg = handler.obtainMessage(320, level, 0);
        handler.sendMessage(msg);
    }

    public void requestRefresh() {
        handler.sendEmptyMessage(319);
    }

    private void updateStatus(BatteryStatus status) {
        // The change is measured before the old status is overwritten; the new status is stored
        // even when listeners aren't told.
        boolean statusChanged = hasStatusChanged(this.status, status);
        this.status = status;
        if(statusChanged) {
            // The size is read once before the loop, as in the other dispatch methods.
            int len = listeners.size();
            for (int i = 0; i < len; i++) {
                BatteryStateListener listener = listeners.get(i).get();
                if (listener != null) {
                    listener.onStatusChanged(status);
                }
            }
        }
    }

    private void dispatchStatusRefresh() {
        int len = listeners.size();
        for(int i = 0; i < len; i++) {
            BatteryStateListener listener = listeners.get(i).get();
            if(listener != null) {
                listener.onStatusRefresh();
            }
        }
    }

    private void dispatchTimeTick() {
        int len = listeners.size();
        for (int i = 0; i < len; i++) {
            BatteryStateListener listener = listeners.get(i).get();
            if (listener != null) {
                listener.onTimeTick();
            }
        }
    }

    /**
     * Reports a change when the power state flips, when the charge status changes while powered,
     * when the level moves while powered, or when it moves below 20 while unpowered. Unplugged 50
     * to 49 gives false; unplugged 20 to 19 gives true because 19 is low; on AC 50 to 51 gives
     * true.
     */
    private static boolean hasStatusChanged(BatteryStatus prev, BatteryStatus next) {
        boolean nextPowered = next.isPowered();
        boolean prevPowered = prev.isPowered();
        boolean statusChanged = prevPowered && nextPowered && prev.status != next.status;
        return prevPowered != nextPowered
                || statusChanged
                || (nextPowered && prev.level != next.level)
                || (!nextPowered && next.isLow() && next.level != prev.level);
    }

    protected void dispatchLevel(int level) {
        int len = listeners.size();
        for (int i = 0; i < len; i++) {
            BatteryStateListener listener = listeners.get(i).get();
            if (listener != null) {
                listener.onLevelChanged(level);
            }
        }
    }

    protected void dispatchPowerRefresh() {
        int len = listeners.size();
        for (int i = 0; i < len; i++) {
            BatteryStateListener listener = listeners.get(i).get();
            if (listener != null) {
                listener.onPowerRefresh();
            }
        }
    }

    private void initListener(BatteryStateListener listener) {
        listener.onStatusChanged(status);
        listener.onTimeTick();
        listener.onStatusRefresh();
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Immutable snapshot of one ACTION_BATTERY_CHANGED broadcast, holding BatteryManager codes for
     * status, plugged and health.
     */
    public static class BatteryStatus {
        public final int status;
        public final int level;
        public final int plugged;
        public final int health;

        public boolean isLow() {
            // Strictly below 20, so level 20 is not low.
            return level < 20;
        }

        public boolean isFullyCharged() {
            // Either the reported status or level 100 makes this true, so an unknown status at
            // level 100 also counts as full.
            return status == BatteryManager.BATTERY_STATUS_FULL || level >= 100;
        }

        /**
         * Only AC, USB and wireless count as powered; 0 or any other plugged value is unpowered.
         */
        boolean isPowered() {
            return plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        }

        public BatteryStatus(int statusIn, int levelIn, int pluggedIn, int healthIn) {
            status = statusIn;
            level = levelIn;
            health = healthIn;
            plugged = pluggedIn;
        }
    }

}
