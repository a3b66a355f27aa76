/*
 * Edits the home-screen options of the current theme: shortcut, alarm, carrier text, owner info
 * and date format. Entries the theme does not support are disabled. Values are read from and
 * written to GlobalSettings, and the lists' values and summaries are rebuilt from there on each
 * resume. Carrier and owner changes follow one pattern: option 2 opens a text dialog and stores
 * the type only after OK, while other options are stored at once. Alarm, carrier and owner changes
 * are also sent to AnalyticsTracker.
 */
package com.velvavex.host.app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.AppCompatEditText;
import android.widget.EditText;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.host.R;
import com.velvavex.host.preference.DateFormatPreference;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;

/**
 * Home screen specific settings.
 */
public class HomeScreenSettings extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {
    /**
     * Static, so all instances share one handler; it defers summary updates until the change
     * callback has returned.
     */
    private static Handler handler = new Handler();

    private Preference shortcutPref;
    private CheckBoxPreference alarmPref;
    private ListPreference carrierPref;
    private ListPreference ownerPref;
    private DateFormatPreference dateFormatPref;

    /**
     * The current theme, read once when the preferences are created; its support flags decide
     * which entries are enabled.
     */
    private ThemeInfo settings;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        settings = ThemeManager.getInstance(getActivity()).getCurrentTheme();

        addPreferencesFromResource(R.xml.home_screen);
        bindPreferences();

        // setPreferenceEnabled skips null entries, so a key missing from the layout is not an
        // error.
        setPreferenceEnabled(shortcutPref, settings.supportsShortcut);
        setPreferenceEnabled(alarmPref, settings.supportsAlarm);
        setPreferenceEnabled(ownerPref, settings.supportsOwnerText);
        setPreferenceEnabled(carrierPref, settings.supportsCarrier);

        // setup runs once at creation, while registerListener runs again on every resume.
        if (dateFormatPref != null) {
            dateFormatPref.setup(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPreferences();

        if (dateFormatPref != null) {
            dateFormatPref.registerListener(getActivity());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (alarmPref == preference) {
            boolean enable = (Boolean)newValue;
            // The new flag is stored and reported, and returning true lets the checkbox keep it.
            GlobalSettings.setEnableAlarm(getActivity(), enable);

			AnalyticsTracker
					.getInstance()
					.sendEvent("Settings", "Settings_Alarm", "Value",
							enable ? "Enabled" : "Disabled");

            return true;
        } else if (carrierPref == preference) {
            final String newValueS = (String)newValue;
            // List values are numeric strings; parseInt throws on anything else.
            int value = Integer.parseInt(newValueS);

            // Value 2 is custom text. Nothing is stored yet; a dialog collects the text, prefilled
            // with the saved text.
            if (value == 2) {
                final EditText input = new AppCompatEditText(getActivity());
                input.setText(GlobalSettings.getSavedCarrierText(getActivity()));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.carrier_text))
                       .setPositiveButton(getString(android.R.string.ok),
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(
                                           DialogInterface dialog, int which) {
                                       String s = input.getText().toString();
                                       GlobalSettings.setCarrierText(getActivity(), s);
                                       // The text is saved before the type. The list is then set
                                       // to 2 by hand, because this callback returned false and
                                       // the list did not store it.
                                       GlobalSettings.setCarrierTextType(getActivity(), 2);

                                       carrierPref.setValue(String.valueOf(2));
                                       handler.post(new Runnable() {
                                           @Override
                                           public void run() {
                                               carrierPref.setSummary(
                                                       carrierSummary(getActivity()));
                                           }
                                       });
                        				AnalyticsTracker
								                .getInstance()
								                .sendEvent("Settings", "Settings_Carrier", "Value", newValueS);
                                   }
                               })
                               .setNegativeButton(getString(android.R.string.cancel),
                               new DialogInterface.OnClickListener() {
                       		          @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // Cancel changes nothing; the list keeps its old value
                                          // because the callback returned false.
                                          return;
                                      }
                               }).setView(input);

                builder.create().show();
                // Returning false stops the list from storing 2 before the user confirms the text.
                return false;
            } else {
                GlobalSettings.setCarrierTextType(getActivity(), value);
                // ListPreference stores its new value only after this callback returns true.
                // Posting the summary update lets getEntry read the new entry.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        carrierPref.setSummary(carrierPref.getEntry());
                    }
                });

				AnalyticsTracker
						.getInstance()
						.sendEvent("Settings", "Settings_Carrier", "Value",
								newValueS);

                return true;
            }
        } else if (ownerPref == preference) {
            final String newValueS = (String)newValue;
            int value = Integer.parseInt(newValueS);

            // Same two paths as the carrier list, applied to owner info.
            if (value == 2) {
                final EditText input = new AppCompatEditText(getActivity());
                input.setText(GlobalSettings.getSavedOwnerInfo(getActivity()));
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.owner_info))
                       .setPositiveButton(getString(android.R.string.ok),
                               new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(
                                           DialogInterface dialog, int which) {
                                       String s = input.getText().toString();
                                       GlobalSettings.setOwnerInfo(getActivity(), s);
                                       GlobalSettings.setOwnerInfoType(getActivity(), 2);

                                       ownerPref.setValue(String.valueOf(2));
                                       handler.post(new Runnable() {
                                           @Override
                                           public void run() {
                                               ownerPref.setSummary(ownerSummary(getActivity()));
                                           }
                                       });

                                       AnalyticsTracker
                                                .getInstance()
                                                .sendEvent("Settings", "Settings_Owner", "Value",
                                                        newValueS);
                                   }
                               })
                               .setNegativeButton(getString(android.R.string.cancel),
                               new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          return;
                                      }
                               }).setView(input);

                builder.create().show();
                return false;
            } else {
                GlobalSettings.setOwnerInfoType(getActivity(), value);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ownerPref.setSummary(ownerPref.getEntry());
                    }
                });

                AnalyticsTracker
                        .getInstance()
                        .sendEvent("Settings", "Settings_Owner", "Value",
                                newValueS);

                return true;
            }
        }

        return true;
    }

    private void setPreferenceEnabled(Preference pref, boolean enabled) {
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    private void bindPreferences() {
        // Shortcut and date format get no change listener. Alarm and owner may be absent from the
        // layout, but carrier is used without a check, so the layout must contain it.
        shortcutPref = findPreference("enable_shortcut");
        alarmPref = (CheckBoxPreference)findPreference("enable_alarm");
        if (alarmPref != null) {
            alarmPref.setOnPreferenceChangeListener(this);
        }

        carrierPref = (ListPreference)findPreference("carrier_text");
        carrierPref.setOnPreferenceChangeListener(this);

        ownerPref = (ListPreference)findPreference("owner_info");
        if (ownerPref != null) {
            ownerPref.setOnPreferenceChangeListener(this);
        }

        dateFormatPref = (DateFormatPreference)findPreference(
                "date_format");
    }

    private void refreshPreferences() {
        if (alarmPref != null) {
            alarmPref.setChecked(GlobalSettings.isAlarmEnable(getActivity()));
        }

        // The stored type goes back into the list as a string, and the summary comes from
        // carrierSummary rather than the list entry.
        carrierPref.setValue(String.valueOf(GlobalSettings.getCarrierTextType(getActivity())));
        carrierPref.setSummary(carrierSummary(getActivity()));

        if (ownerPref != null) {
            ownerPref.setValue(String.valueOf(GlobalSettings.getOwnerInfoType(getActivity())));
            ownerPref.setSummary(ownerSummary(getActivity()));
        }
    }

    /**
     * Types other than 2 index straight into carrier_text_entries, so type 0 shows the array's
     * first entry; type 2 shows the saved custom text. The stored type must be a valid index into
     * that array.
     */
    private static String carrierSummary(Context context) {
        int val = GlobalSettings.getCarrierTextType(context);

        if (val != 2) {
            return context.getResources().getStringArray(R.array.carrier_text_entries)[val];
        } else {
            return GlobalSettings.getSavedCarrierText(context);
        }
    }

    /**
     * Same mapping for owner info: owner_info_entries for types other than 2, the saved owner text
     * for type 2.
     */
    private static String ownerSummary(Context context) {
        int val = GlobalSettings.getOwnerInfoType(context);

        if (val != 2) {
            return context.getResources().getStringArray(R.array.owner_info_entries)[val];
        } else {
            return GlobalSettings.getSavedOwnerInfo(context);
        }
    }
}
