/*
 * Shows a warning layout whose turn-off button saves keep-alive as off, broadcasts the change,
 * logs it and closes the screen.
 */
package com.velvavex.host.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.host.R;

/**
 * Opened from the lock service's notification: tells what the notification is for and lets the
 * user turn keep-alive off, as the More settings screen does.
 */
public class KeepAliveWarningActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keep_alive_warning);
        findViewById(R.id.turn_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setting is saved before the broadcast, so a receiver that reads AppSettings
                // sees the new value.
                AppSettings.setKeepAlive(KeepAliveWarningActivity.this, false);
                // The action and extra are plain strings; a receiver must use the same names to
                // hear the change.
                Intent intent = new Intent("com.velvavex.intent.action.KEEP_ALIVED_CHANGED");
                intent.putExtra("com.velvavex.intent.extra.KEEP_ALIVE", false);
                sendBroadcast(intent);
                AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_KeepAlive", "Value", "Disabled");
                finish();
            }
        });
    }
}
