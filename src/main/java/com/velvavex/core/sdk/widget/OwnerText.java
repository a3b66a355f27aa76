/*
 * Lock-screen text view for the owner info that refreshes its text when inflated, when it regains
 * window focus and when either watched system setting changes. Two content observers are
 * registered on attach and unregistered on detach, so setting changes arrive only while the view
 * is in a window. Every refresh goes through updateOwnerText, which also hides the view when there
 * is nothing to show.
 */
package com.velvavex.core.sdk.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.LockPatternUtils;

/**
 * Shows the owner info on the lock screen.
 */
public class OwnerText extends TextView {

    /**
     * The Handler binds to the constructing thread's looper, so onChange and the text update run
     * on that thread.
     */
    private ContentObserver enabledObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            updateOwnerText();
        }
    };

    private ContentObserver infoObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            updateOwnerText();
        }
    };

    private LockPatternUtils lockPatternUtils;

    public OwnerText(Context context) {
        this(context, null);
    }

    public OwnerText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OwnerText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        lockPatternUtils = new LockPatternUtils(getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A marquee only runs while the view is selected.
        setSelected(true);
        updateOwnerText();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            updateOwnerText();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Passing false watches only these exact setting URIs, not their descendants.
        getContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor("lock_screen_owner_info_enabled"),
                false, enabledObserver);

        getContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor("lock_screen_owner_info"),
                false, infoObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().getContentResolver().unregisterContentObserver(enabledObserver);
        getContext().getContentResolver().unregisterContentObserver(infoObserver);
    }

    /**
     * Sets the text to display according to current settings
     */
    private void updateOwnerText() {
        String text = null;
        // Type 0 leaves the text null, 1 reads it from LockPatternUtils, and any other value takes
        // the saved text from GlobalSettings.
        int type = GlobalSettings.getOwnerInfoType(getContext().getApplicationContext());
        boolean allowed = type != 0;
        if (allowed) {
            if (type == 1) {
                text = lockPatternUtils.getOwnerInfo();
            } else {
                text = GlobalSettings.getSavedOwnerInfo(getContext().getApplicationContext());
            }
        }
        setText(text);
        // Null or empty text, including the disabled case, sets the view to GONE so it takes no
        // space.
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
