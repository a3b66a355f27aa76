/*
 * Opens the host's settings screen under this theme's title when the activity is started without
 * naming a fragment; a fragment named in the intent is left as given.
 */
package com.velvavex.theme.lollipop;

import android.os.Bundle;

import com.velvavex.host.R;
import com.velvavex.host.app.ToolbarFragmentActivity;
import com.velvavex.host.app.settings.HomeScreenSettings;

/**
 * Settings screen of the default theme: the lock-screen face settings that it reads, under its
 * title. The screens those settings open come up in this activity with their own fragment.
 */
public class LollipopSettings extends ToolbarFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are written before super.onCreate, so they are already in the intent when the
        // base class's onCreate runs.
        if (getIntent().getStringExtra(EXTRA_FRAGMENT) == null) {
            getIntent().putExtra(EXTRA_FRAGMENT, HomeScreenSettings.class.getName())
                    .putExtra(EXTRA_TITLE, getString(R.string.lollipop_theme_title));
        }
        super.onCreate(savedInstanceState);
    }
}
