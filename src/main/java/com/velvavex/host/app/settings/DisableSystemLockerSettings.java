/*
 * Lets the user force the system lock screen off, or open the system screen for choosing a lock
 * type. The force flag is kept in AppSettings and copied into the checkbox on each resume. Every
 * change to the flag is broadcast as a DISABLE_KEYGUARD intent. While the flag is on, the chooser
 * entry is disabled.
 */
package com.velvavex.host.app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import com.velvavex.core.app.AppSettings;
import com.velvavex.host.R;

/**
 * Settings for disabling the system lock screen.
 */
public class DisableSystemLockerSettings extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private CheckBoxPreference forcePref;
    private Preference chooserPref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.disable_system_locker);
        bindPreferences();
    }

    private void bindPreferences() {
        forcePref = (CheckBoxPreference)findPreference("force_disable");
        forcePref.setOnPreferenceChangeListener(this);

        chooserPref = findPreference("choose_system_locker");
        chooserPref.setOnPreferenceClickListener(this);
    }

    /**
     * Reads the stored flag rather than the checkbox, so a value changed elsewhere shows up each
     * time the fragment resumes.
     */
    private void refreshState() {
        forcePref.setChecked(AppSettings.isForceDisableSystemLocker(getActivity()));
        chooserPref.setEnabled(!AppSettings.isForceDisableSystemLocker(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean ret = false;

        if (forcePref == preference) {
            boolean disable = (Boolean)newValue;
            // The flag is saved before the chooser is updated, so the chooser follows the value
            // just stored: checking the box greys the chooser out.
            AppSettings.setForceDisableSystemLocker(getActivity(), disable);
            chooserPref.setEnabled(!AppSettings.isForceDisableSystemLocker(getActivity()));

            // Broadcast the new keyguard state
            Intent intent = new Intent("com.velvavex.intent.action.DISABLE_KEYGUARD");
            // The boolean extra carries the new flag value to whoever receives the broadcast.
            intent.putExtra("com.velvavex.intent.extra.DISABLE_KEYGUARD", disable);
            getActivity().sendBroadcast(intent);

            // Returning true lets the checkbox keep and persist the new state.
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (chooserPref == preference) {
            try {
                // This action opens the system screen for choosing a new screen lock.
                Intent setNewPasswordIntent = new Intent("android.app.action.SET_NEW_PASSWORD");
                startActivity(setNewPasswordIntent);
            } catch (Exception e) {
                // If no activity handles the action, startActivity throws, and the toast points
                // the user to the system lock screen settings instead.
                Toast.makeText(getActivity(), getText(R.string.go_to_system_lockscreen_settings),
                        2000).show();
            }
        }

        // Returning false leaves the default click handling in place.
        return false;
    }
}
