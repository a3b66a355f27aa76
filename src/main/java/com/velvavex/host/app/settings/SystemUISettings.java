/*
 * Offers status bar and navigation bar options backed by GlobalSettings and AppSettings.
 * findPreferences binds listeners and removes options that do not apply, depending on whether a
 * navigation bar exists, the DEBUG flag and the API level. refreshPreferences reloads checked
 * states and works out which options depend on others. onPreferenceChange writes each change back,
 * and changes that affect those dependencies re-run the refresh afterwards through the handler.
 * Enabling the disable-navigation-bar option also asks RootService for root.
 */
package com.velvavex.host.app.settings;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.root.RootService;
import com.velvavex.host.R;

public class SystemUISettings extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private CheckBoxPreference disableNavBarPref;
    private CheckBoxPreference hideNavBarPref;
    private CheckBoxPreference hideStatusBarPref;
    private CheckBoxPreference swipeShowStatusBarPref;
    private CheckBoxPreference transparentStatusBarPref;
    private CheckBoxPreference showStatusBarCarrierPref;
    private CheckBoxPreference showStatusBarBatteryPref;
    /**
     * Defers refreshPreferences until after the change callback has returned.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.systemui);
        findPreferences();
    }

    private void findPreferences() {
        hideStatusBarPref = (CheckBoxPreference) findPreference("hide_status_bar");
        hideStatusBarPref.setOnPreferenceChangeListener(this);

        swipeShowStatusBarPref = (CheckBoxPreference) findPreference("swipe_show_statusbar");
        swipeShowStatusBarPref.setOnPreferenceChangeListener(this);

        disableNavBarPref = (CheckBoxPreference) findPreference("disable_nav_bar");
        // The two navigation bar options are null-guarded here and in refreshPreferences; the
        // other preferences are used without checks.
        if (disableNavBarPref != null) {
            disableNavBarPref.setOnPreferenceChangeListener(this);
        }
        if (!AppSettings.hasNavigationBar() && disableNavBarPref != null) {
            // Removal only takes the preference off the screen; the field keeps its reference, so
            // later refresh calls still reach it.
            getPreferenceScreen().removePreference(disableNavBarPref);
        }

        hideNavBarPref = (CheckBoxPreference) findPreference("hide_nav_bar");
        if (hideNavBarPref != null) {
            hideNavBarPref.setOnPreferenceChangeListener(this);
        }
        // Hiding the navigation bar is offered only when DEBUG is set, a navigation bar
        // exists and the API level is at least 19.
        if (!(AppSettings.DEBUG && AppSettings.hasNavigationBar()
                && AppSettings.getSdkVersion() >= Build.VERSION_CODES.KITKAT) && hideNavBarPref != null) {
            getPreferenceScreen().removePreference(hideNavBarPref);
        }

        // On API 19 and up these three are removed below but stay referenced, so refresh and
        // change handling use them unchanged.
        transparentStatusBarPref = (CheckBoxPreference) findPreference("use_transparent_statusbar");
        showStatusBarCarrierPref = (CheckBoxPreference) findPreference("show_statusbar_carrier");
        showStatusBarBatteryPref = (CheckBoxPreference) findPreference("show_statusbar_battery_percentage");
        transparentStatusBarPref.setOnPreferenceChangeListener(this);
        showStatusBarCarrierPref.setOnPreferenceChangeListener(this);
        showStatusBarBatteryPref.setOnPreferenceChangeListener(this);

        // These status bar options are not offered from API level 19 on
        if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            getPreferenceScreen().removePreference(transparentStatusBarPref);
            getPreferenceScreen().removePreference(showStatusBarCarrierPref);
            getPreferenceScreen().removePreference(showStatusBarBatteryPref);
        }
    }

    private void refreshPreferences() {
        hideStatusBarPref.setChecked(GlobalSettings.isHideStatusBar(getActivity()));
        swipeShowStatusBarPref.setChecked(AppSettings.isSwipeShowStatusbar(getActivity()));
        // Swipe-to-show applies only while the status bar is hidden, so its enabled state follows
        // that setting.
        swipeShowStatusBarPref.setEnabled(GlobalSettings.isHideStatusBar(getActivity()));

        if (disableNavBarPref != null) {
            disableNavBarPref.setChecked(AppSettings.isDisableNavBar(getActivity()));
        }
        if (hideNavBarPref != null) {
            hideNavBarPref.setChecked(AppSettings.isHideNavBar(getActivity()));
        }

        transparentStatusBarPref.setChecked(AppSettings.isUseTransparentStatusBar(getActivity()));
        showStatusBarCarrierPref.setChecked(AppSettings.isStatusBarShowCarrier(getActivity()));
        showStatusBarBatteryPref.setChecked(AppSettings.isStatusBarShowPercentage(getActivity()));

        // Transparency is offered only while the status bar is shown, and carrier display only
        // when the bar is shown and transparent.
        transparentStatusBarPref.setEnabled(!GlobalSettings.isHideStatusBar(getActivity()));
        showStatusBarCarrierPref.setEnabled(!GlobalSettings.isHideStatusBar(getActivity())
                && AppSettings.isUseTransparentStatusBar(getActivity()));
        // The ternary comes to !hidden && transparent, the same rule as the carrier option: hidden
        // false and transparent true gives true.
        showStatusBarBatteryPref.setEnabled(GlobalSettings.isHideStatusBar(getActivity())
                || !AppSettings.isUseTransparentStatusBar(getActivity()) ? false : true);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (hideStatusBarPref == preference) {
            GlobalSettings.setHideStatusBar(getActivity(), (Boolean) newValue);
            // Posted so the refresh runs after this method returns true and the checkbox has taken
            // its new value; the setting it reads is already stored.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshPreferences();
                }
            });
        } else if (swipeShowStatusBarPref == preference) {
            AppSettings.setSwipeShowStatusbar(getActivity(), (Boolean) newValue);
        } else if (disableNavBarPref == preference) {
            boolean disable = (Boolean) newValue;
            AppSettings.setDisableNavBar(getActivity(), disable);
            // Root is requested only when turning the option on; turning it off stores false
            // alone.
            if (disable) {
                RootService.requestRoot(getActivity());
            }
        } else if (hideNavBarPref == preference) {
            AppSettings.setHideNavBar(getActivity(), (Boolean) newValue);
        } else if (transparentStatusBarPref == preference) {
            AppSettings.setUseTransparentStatusBar(getActivity(), (Boolean) newValue);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshPreferences();
                }
            });
        } else if (showStatusBarCarrierPref == preference) {
            AppSettings.setStatusBarShowCarrier(getActivity(), (Boolean) newValue);
        } else if (showStatusBarBatteryPref == preference) {
            AppSettings.setStatusBarShowPercentage(getActivity(), (Boolean) newValue);
        }
        // Accepting every change lets each checkbox keep the new value it was given.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
