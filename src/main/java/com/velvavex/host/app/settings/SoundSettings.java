/*
 * Shows the sound settings screen under a master switch supplied by AbstractSwitchFragment, and
 * keeps it in step with GlobalSettings. onCreatePreferences inflates the screen and binds
 * listeners, and onResume reloads every control from stored values. Each user change is written
 * back to GlobalSettings and then reported to AnalyticsTracker. Volume has no stored preference of
 * its own: clicking it opens a seek bar dialog that maps 0–100 to a 0.0–1.0 volume.
 */
package com.velvavex.host.app.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.host.R;

import java.text.DecimalFormat;

public class SoundSettings extends AbstractSwitchFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * A plain Preference with no value of its own; clicking it opens the volume dialog, and its
     * summary shows the stored volume.
     */
    private Preference volumePref;
    private CheckBoxPreference lockSoundPref;
    private CheckBoxPreference unlockSoundPref;
    private ListPreference streamTypePref;
    /**
     * The no-argument Handler uses the Looper of the thread that builds the fragment; it defers
     * the stream type summary update.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.sound);
        // Must run after addPreferencesFromResource, because the keys are looked up in the
        // hierarchy that call inflates.
        findPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything is re-read on each resume so values changed while the screen was away are
        // shown; refreshPreferences also greys out the children when sound is off.
        setSwitchChecked(GlobalSettings.isSoundEnabled(getActivity()));
        refreshPreferences();
    }

    @Override
    protected void onSwitchToggled(boolean checked) {
        super.onSwitchToggled(checked);
        GlobalSettings.setEnableSound(getActivity(), checked);
        setPreferencesEnabled(checked);
        AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_Sound", "Value", checked ? "Enabled" : "Disabled");
    }

    /**
     * Applies the master switch state to all four child preferences; used by both the toggle
     * handler and refreshPreferences.
     */
    private void setPreferencesEnabled(boolean enabled) {
        lockSoundPref.setEnabled(enabled);
        unlockSoundPref.setEnabled(enabled);
        volumePref.setEnabled(enabled);
        streamTypePref.setEnabled(enabled);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Preferences are matched by identity against the fields bound in findPreferences.
        if (lockSoundPref == preference) {
            boolean enabled = (Boolean) newValue;
            GlobalSettings.setEnableLockSound(getActivity(), enabled);
            AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_LockSound", "Value", enabled ? "Enabled" : "Disabled");
        } else if (unlockSoundPref == preference) {
            boolean enabled = (Boolean) newValue;
            GlobalSettings.setEnableUnlockSound(getActivity(), enabled);
            AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_UnlockSound", "Value", enabled ? "Enabled" : "Disabled");
        } else if (streamTypePref == preference) {
            String streamTypeValue = (String) newValue;
            // ListPreference values are strings, so the entry values in R.xml.sound must parse as
            // integers, or parseInt throws NumberFormatException.
            int streamType = Integer.parseInt(streamTypeValue);
            GlobalSettings.setStreamType(getActivity(), streamType);
            // Posted so the summary reflects the entry once the new value has been stored
            handler.post(new Runnable() {
                @Override
                public void run() {
                    streamTypePref.setSummary(streamTypePref.getEntry());
                }
            });
            AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_SoundType", "Value", streamTypeValue);
        }
        // Returning true lets the checkbox or list store the new value itself.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (volumePref == preference) {
            showVolumeDialog();
        }
        return false;
    }

    private void showVolumeDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.volume_panel, null);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        // With a maximum of 100, progress is a percentage of the 0.0–1.0 volume.
        seekBar.setMax(100);
        // The cast truncates: a stored volume of 0.755 gives 75.5 and then progress 75.
        seekBar.setProgress((int) (GlobalSettings.getSoundVolume(getActivity()) * 100.0f));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Volume is saved only when the finger lifts, not on every progress step; progress 42
            // stores 0.42.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float volume = seekBar.getProgress() / 100.0f;
                GlobalSettings.setSoundVolume(getActivity(), volume);
                volumePref.setSummary(buildVolumeSummary());
                AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_SoundVolume", "Value", Float.toString(volume));
            }
        });
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // The dialog has no buttons, and dismissing it reverts nothing, since each drag is already
        // saved.
        dialog.setView(view).setCancelable(true);
        dialog.create().show();
    }

    /**
     * The casts and listener calls need each key to exist in R.xml.sound with the matching type;
     * otherwise they throw.
     */
    private void findPreferences() {
        lockSoundPref = (CheckBoxPreference) findPreference("enable_lock_sound");
        lockSoundPref.setOnPreferenceChangeListener(this);
        unlockSoundPref = (CheckBoxPreference) findPreference("enable_unlock_sound");
        unlockSoundPref.setOnPreferenceChangeListener(this);
        volumePref = findPreference("sound_volume");
        volumePref.setOnPreferenceClickListener(this);
        streamTypePref = (ListPreference) findPreference("stream_type");
        streamTypePref.setOnPreferenceChangeListener(this);
    }

    private void refreshPreferences() {
        FragmentActivity context = getActivity();
        lockSoundPref.setChecked(GlobalSettings.isLockSoundEnabled(context));
        unlockSoundPref.setChecked(GlobalSettings.isUnlockSoundEnabled(context));
        volumePref.setSummary(buildVolumeSummary());
        streamTypePref.setValue(String.valueOf(GlobalSettings.getStreamType(context)));
        // getEntry maps the stored number back to its display label, so the value must be set
        // first.
        streamTypePref.setSummary(streamTypePref.getEntry());
        setPreferencesEnabled(GlobalSettings.isSoundEnabled(context));
    }

    private String buildVolumeSummary() {
        // "#.#" keeps at most one decimal and drops a trailing zero: 1.0 gives "1" and 0.42 gives
        // "0.4".
        return getString(R.string.multiple_char) + " " + new DecimalFormat("#.#").format(GlobalSettings.getSoundVolume(getActivity()));
    }
}
