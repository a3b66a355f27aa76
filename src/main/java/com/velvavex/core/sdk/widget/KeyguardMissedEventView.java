/*
 * Compound lock-screen view that inflates its notification layout into itself on construction and
 * keeps the tap-hint view registered with the inner KeyguardNotificationView as a hidden view only
 * while attached to a window.
 */
package com.velvavex.core.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.velvavex.core.R2;
import com.velvavex.core.widget.KeyguardNotificationView;

public class KeyguardMissedEventView extends LinearLayout {
    private KeyguardNotificationView notificationView;

    public KeyguardMissedEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context.getApplicationContext()).inflate(R2.Layout.keyguard_notification_view, this, true);
        notificationView = (KeyguardNotificationView) findViewById(R2.Id.keyguard_notification_view);
    }

    @Override
    protected void onAttachedToWindow() {
        View hintView = findViewById(R2.Id.notification_tap_hint);
        // Registered before the superclass attach runs and removed again on detach, so each attach
        // is matched by one removal.
        notificationView.addHiddenView(hintView);
        super.onAttachedToWindow();
    }


    @Override
    protected void onDetachedFromWindow() {
        View hintView = findViewById(R2.Id.notification_tap_hint);
        notificationView.removeHiddenView(hintView);
        super.onDetachedFromWindow();
    }

    public int getNotificationHeight() {
        // Returns 0 until the notification view has been laid out.
        return notificationView.getHeight();
    }
}
