package group.pals.android.lib.ui.lockpattern;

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
 * Stand-in for the lock-pattern library's screen, which is not served. The pattern is the order
 * in which the cells 1 to 9 of a 3x3 grid are touched, at least 4 of them. Action
 * "PatternLock.create_pattern" asks for a new pattern twice and saves it; "PatternLock.compare_pattern"
 * checks one against the saved pattern. Either ends with RESULT_OK, or RESULT_CANCELED on back.
 */
public class LockPatternActivity extends Activity {
    static final String PREFS = "group.pals.android.lib.ui.lockpattern";

    private TextView message;
    private String pattern = "";
    private String firstPattern;

    /** True when the given cells ("1236") are the saved pattern. */
    public static boolean matchesSavedPattern(Context context, String pattern) {
        String saved = context.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS)
                .getString("pattern", null);
        return saved != null && saved.equals(hash(pattern));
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
        return "PatternLock.create_pattern".equals(getIntent().getAction());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText(isCreating() ? "Draw an unlock pattern" : "Draw pattern to unlock");
        root.addView(message);
        // Unlike the library's screen, where the pattern is dragged across a grid of dots, here it
        // is tapped cell by cell on numbered buttons.
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(3);
        for (int i = 1; i <= 9; i++) {
            final String cell = String.valueOf(i);
            Button button = new Button(this);
            button.setText(cell);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap leaves no mark on the grid, so a_2's stealth flag has nothing to hide
                    // here; the library draws the path unless stealth mode is on.
                    if (!pattern.contains(cell)) {
                        pattern += cell;
                    }
                }
            });
            grid.addView(button);
        }
        root.addView(grid);
        Button done = new Button(this);
        done.setText("Continue");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPatternDone();
            }
        });
        root.addView(done);
        setContentView(root);
    }

    private void onPatternDone() {
        String entered = pattern;
        pattern = "";
        if (!isCreating()) {
            if (matchesSavedPattern(this, entered)) {
                setResult(RESULT_OK);
                finish();
            } else {
                message.setText("Try again");
            }
        } else if (entered.length() < 4) {
            message.setText("Connect at least 4 dots");
        } else if (firstPattern == null) {
            firstPattern = entered;
            message.setText("Draw pattern again to confirm");
        } else if (firstPattern.equals(entered)) {
            getSharedPreferences(PREFS, MODE_MULTI_PROCESS).edit()
                    .putString("pattern", hash(entered)).commit();
            setResult(RESULT_OK);
            finish();
        } else {
            firstPattern = null;
            message.setText("Try again");
        }
    }
}
