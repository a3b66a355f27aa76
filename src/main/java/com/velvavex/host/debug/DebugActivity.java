/*
 * Shows the activity_debug layout and wires its force_crash button so that each click runs
 * CrashTrigger.forceCrash, which throws an ArithmeticException that nothing catches on the main
 * thread.
 */
package com.velvavex.host.debug;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velvavex.host.R;

public class DebugActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        findViewById(R.id.force_crash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrigger.forceCrash();
            }
        });
    }
}
