/*
 * No-op base for battery and time callbacks from BatteryStateMonitor; subclasses override only the
 * ones they need.
 */
package com.velvavex.theme.lollipop.keyguard;

public class BatteryStateListener {
    public void onTimeTick() {
    }

    public void onStatusChanged(BatteryStateMonitor.BatteryStatus status) {
    }

    public void onLevelChanged(int level) {
    }

    public void onPowerRefresh() {
    }

    public void onStatusRefresh() {
    }
}
