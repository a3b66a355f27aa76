/*
 * Lets the user turn swipe pages on or off with the master switch and pick the left and right
 * swipe pages with two checkboxes, all stored in AppSettings. The checkboxes are read once in
 * onCreatePreferences and are enabled only while the master switch is on. Clicks are caught in
 * onPreferenceTreeClick rather than with change listeners, and each one is saved and sent to
 * AnalyticsTracker.
 */
package com.velvavex.host.app.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.host.R;

public class SwipePagesSettings extends AbstractSwitchFragment {
    private CheckBoxPreference leftSwipePref, rightSwipePref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        FragmentActivity context = getActivity();
        addPreferencesFromResource(R.xml.swipe_pages_settings);

        leftSwipePref = (CheckBoxPreference) findPreference("left_swipe");
        leftSwipePref.setChecked(AppSettings.isLeftSwipe(context));
        // Enabled state follows the master setting at creation; after that, onSwitchToggled keeps
        // it in step.
        leftSwipePref.setEnabled(AppSettings.isSwipePages(context));
        rightSwipePref = (CheckBoxPreference) findPreference("right_swipe");
        rightSwipePref.setChecked(AppSettings.isRightSwipe(context));
        rightSwipePref.setEnabled(AppSettings.isSwipePages(context));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the switch is refreshed on resume; the checkbox states come from
        // onCreatePreferences.
        setSwitchChecked(AppSettings.isSwipePages(getActivity()));
    }

    @Override
    protected void onSwitchToggled(boolean checked) {
        super.onSwitchToggled(checked);
        FragmentActivity context = getActivity();
        AppSettings.setSwipePages(context, checked);
        leftSwipePref.setEnabled(checked);
        rightSwipePref.setEnabled(checked);
        AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_SwipePages", "Value", checked ? "Enabled" : "Disabled");
    }

    /**
     * By this point the checkbox has already flipped its own state, so isChecked gives the new
     * value to store.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        FragmentActivity context = getActivity();
        if (preference == leftSwipePref) {
            boolean value = leftSwipePref.isChecked();
            AppSettings.setLeftSwipe(context, value);
            AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_SwipeCamera", "Value", value ? "Enabled" : "Disabled");
        } else if (preference == rightSwipePref) {
            boolean value = rightSwipePref.isChecked();
            AppSettings.setRightSwipe(context, value);
            AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_SwipeWidgets", "Value", value ? "Enabled" : "Disabled");
        }
        // Returning false leaves the click to the default tree handling.
        return false;
    }
}
