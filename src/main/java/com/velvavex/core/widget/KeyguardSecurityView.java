/*
 * Builds its UI in code: a prompt, an entry line, a three-column key grid, and OK and Cancel
 * buttons, hidden at first. verify stores the callback and shows the view, key presses append to
 * the entry, and OK runs check against the saved secret. Whichever of a match or Cancel comes
 * first takes the callback and clears it.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvishew.pincodelock.DefaultPincodeKeyboardActivity;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.LockscreenController;
import com.velvavex.core.sdk.KeyguardSecurityCallback;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * Window over the lock screen that asks for the user's pattern (security type 1: the cells 1 to 9
 * in the order touched) or PIN (type 2), and checks it against the one set in the security
 * settings. A wrong entry leaves it asking; Cancel reports a failure. A PIN is masked as typed.
 */
public class KeyguardSecurityView extends LinearLayout {
    private final TextView prompt;
    private final TextView entry;
    private final GridLayout keys;
    private LockscreenController lockscreen;
    /**
     * Pending callback; null when nothing is waiting, which makes both OK and Cancel do nothing.
     */
    private KeyguardSecurityCallback.OnSecurityResult result;
    /**
     * Keys pressed so far, as digit characters; cells 1, 5 and 9 give "159".
     */
    private String entered = "";
    /**
     * Security type the grid was last built for; -1 means none yet, so the first verify always
     * builds the keys.
     */
    private int keysType = -1;

    public KeyguardSecurityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        prompt = new TextView(context);
        entry = new TextView(context);
        keys = new GridLayout(context);
        keys.setColumnCount(3);
        addView(prompt);
        addView(entry);
        addView(keys);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (result != null) {
                    // The field is cleared before onFailed runs, so a second tap, or a later OK,
                    // cannot report again.
                    KeyguardSecurityCallback.OnSecurityResult r = result;
                    result = null;
                    r.onFailed();
                }
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });
        addView(ok);
        addView(cancel);
        setVisibility(GONE);
    }

    public void setKeyguardLockscreen(LockscreenController lockscreen) {
        this.lockscreen = lockscreen;
    }

    /**
     * Shows the view and waits for the user's entry; the result is told once.
     *
     * @param stopped whether the lock screen is in the background
     */
    public void verify(KeyguardSecurityCallback.OnSecurityResult result, boolean stopped) {
        this.result = result;
        int type = AppSettings.getSecurityType(getContext());
        // The type is read on every verify, so a change in the security settings takes effect the
        // next time the view is shown.
        buildKeys(type);
        // Any type other than 1 gets the PIN prompt here and the PIN comparison in check.
        prompt.setText(type == 1 ? "Draw pattern to unlock" : "Enter PIN");
        entered = "";
        entry.setText("");
        setVisibility(VISIBLE);
    }

    /** Clears the entry and hides the view. */
    public void reset() {
        entered = "";
        entry.setText("");
        setVisibility(GONE);
    }

    /** Milliseconds between a correct entry and the lock screen closing. */
    public int getUnlockDelay() {
        return 100;
    }

    private void press(String key) {
        // A pattern cell can be used once, so a repeated cell is dropped: pressing 1, 5, 1 leaves
        // "15". PIN digits may repeat.
        if (keysType == 1 && entered.contains(key)) {
            return;
        }
        entered += key;
        // A pattern shows as drawn unless the security settings hide it (stealth mode).
        boolean shown = keysType == 1 && !group.pals.android.lib.ui.lockpattern.b.a_2.a(getContext());
        // Masking swaps every character for a star, so "1234" shows as "****".
        entry.setText(shown ? entered : entered.replaceAll(".", "*"));
    }

    private void check() {
        // OK before verify, or after the result was already told, is ignored.
        if (result == null) {
            return;
        }
        Context context = getContext();
        boolean matches = AppSettings.getSecurityType(context) == 1
                ? LockPatternActivity.matchesSavedPattern(context, entered)
                : DefaultPincodeKeyboardActivity.matchesSavedPincode(context, entered);
        // The entry is cleared whether or not it matched, so a retry starts empty.
        entered = "";
        entry.setText("");
        if (matches) {
            // As with Cancel, the callback is taken and cleared before onSuccess, so it is told
            // once.
            KeyguardSecurityCallback.OnSecurityResult r = result;
            result = null;
            r.onSuccess();
        } else {
            prompt.setText("Try again");
        }
    }

    private void buildKeys(int type) {
        if (keysType == type) {
            return;
        }
        keysType = type;
        keys.removeAllViews();
        // A pattern grid has the nine cells; a PIN pad has ten keys.
        int count = type == 1 ? 9 : 10;
        for (int i = 1; i <= count; i++) {
            // i % 10 turns the tenth key into "0", so a PIN pad reads 1 to 9 and then 0.
            final String key = String.valueOf(i % 10);
            Button button = new Button(getContext());
            button.setText(key);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    press(key);
                }
            });
            keys.addView(button);
        }
    }
}
