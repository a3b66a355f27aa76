/*
 * Opens any fragment by class name inside a toolbar screen. launch packs the fragment class,
 * title, argument bundle and analytics screen name into extras. onCreate reads them back to set
 * the title and add the fragment. trackScreen logs the screen name, and nested preference screens
 * reuse launch so each opens as a fresh activity of the same class.
 */
package com.velvavex.host.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.host.R;

/**
 * Shows one fragment, named by class, under a toolbar with the given title. A preference that
 * names a fragment opens it in a new screen of this kind.
 */
public class ToolbarFragmentActivity extends BaseActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Protected so that subclasses can read the same extras.
     */
    protected static final String EXTRA_FRAGMENT = "fragment";
    protected static final String EXTRA_TITLE = "title";
    private static final String EXTRA_ARGUMENTS = "arguments";
    private static final String EXTRA_SCREEN_NAME = "screen_name";

    /**
     * The activity class is a parameter so that a subclass can be launched with the same extras
     * and layout.
     */
    public static void launch(Activity activity, Class<? extends ToolbarFragmentActivity> activityClass,
            String fragmentClass, String title, Bundle arguments, String screenName) {
        Intent intent = new Intent(activity, activityClass);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_ARGUMENTS, arguments);
        intent.putExtra(EXTRA_SCREEN_NAME, screenName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_fragment);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the fragment on its own, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT),
                    getIntent().getBundleExtra(EXTRA_ARGUMENTS));
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
    }

    /**
     * Falls back to the class's simple name when no screen name was passed.
     */
    @Override
    protected void trackScreen() {
        String screenName = getIntent().getStringExtra(EXTRA_SCREEN_NAME);
        AnalyticsTracker.getInstance().logEvent(screenName != null ? screenName
                : getClass().getSimpleName(), null);
    }

    /**
     * Opens the preference's fragment in a new screen of the calling class, with the preference's
     * extras as arguments and its key as the screen name. Returning true marks the preference as
     * handled.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        launch(this, getClass(), pref.getFragment(), String.valueOf(pref.getTitle()),
                pref.getExtras(), pref.getKey());
        return true;
    }
}
