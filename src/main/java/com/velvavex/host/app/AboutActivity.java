/*
 * Shows an about layout, reading the version name from the package manager and formatting it into
 * the about_version string.
 */
package com.velvavex.host.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.velvavex.host.R;

/**
 * The app's name, version and maker.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, an empty version is formatted instead of
            // the screen failing.
            version = "";
        }
        ((TextView) findViewById(R.id.version)).setText(getString(R.string.about_version, version));
    }
}
