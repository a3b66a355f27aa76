package com.elvishew.pincodelock;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Stand-in for the PIN library's keyboard screen, which is not served. Extra "type" 0 asks for a
 * new PIN of at least 4 digits twice and saves it; type 3 checks one against the saved PIN. Either
 * ends with RESULT_OK, or RESULT_CANCELED on back.
 */
public class DefaultPincodeKeyboardActivity extends Activity {
    static final String PREFS = "com.elvishew.pincodelock";

    private TextView message;
    private String pincode = "";
    private String firstPincode;

    /** True when the given digits are the saved PIN. */
    public static boolean matchesSavedPincode(Context context, String pincode) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS)
                .getString("pincode", null);
        return saved != null && saved.equals(hash(pincode));
    }

    static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return new BigInteger(1, digest.digest(value.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isCreating() {
        return getIntent().getIntExtra("type", 0) == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText(isCreating() ? "Enter PIN" : "Verify PIN");
        root.addView(message);
        GridLayout keys = new GridLayout(this);
        keys.setColumnCount(3);
        for (int i = 0; i <= 9; i++) {
            final String digit = String.valueOf((i + 1) % 10);
            Button button = new Button(this);
            button.setText(digit);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pincode += digit;
                }
            });
            keys.addView(button);
        }
        root.addView(keys);
        Button done = new Button(this);
        done.setText("OK");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPincodeDone();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    private void onPincodeDone() {
        String entered = pincode;
        pincode = "";
        if (!isCreating()) {
            if (matchesSavedPincode(this, entered)) {
                setResult(RESULT_OK);
                finish();
            } else {
                message.setText("Wrong PIN");
            }
        } else if (entered.length() < 4) {
            message.setText("Enter at least 4 digits");
        } else if (firstPincode == null) {
            firstPincode = entered;
            message.setText("Re-enter PIN");
        } else if (firstPincode.equals(entered)) {
            getSharedPreferences(PREFS, MODE_MULTI_PROCESS).edit()
                    .putString("pincode", hash(entered)).commit();
            setResult(RESULT_OK);
            finish();
        } else {
            firstPincode = null;
            message.setText("Try again");
        }
    }
}
