package com.velvavex.theme.lollipop;

import android.app.Activity;
import android.os.Bundle;

import com.velvavex.host.R;

/**
 * Settings screen of the default theme: it has no options of its own, and says so.
 */
public class LollipopSettings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.lollipop_theme_title);
        setContentView(R.layout.lollipop_settings);
    }
}
