/*
 * Lets the user pick the lock type (none, pattern or PIN) and toggle two options, after first
 * proving the current secret. When security is enabled and neither verified nor pending,
 * onCreatePreferences launches pattern or PIN verification under request 1, and a failed result
 * finishes the activity. Picking a new pattern or PIN launches creation under request 2 or 3; the
 * type is stored only on success, and the activity finishes either way. The three flags are saved
 * and restored, so the outcome survives a recreation while another activity is on top.
 */
package com.velvavex.host.app.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.elvishew.pincodelock.DefaultPincodeKeyboardActivity;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

public class SecurityLockSettings extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * True after a successful verification, or straight away when no security is set.
     */
    private boolean verified;
    /**
     * True while a verify activity is out, so a recreation does not launch a second one.
     */
    private boolean verifyPending;
    /**
     * Set before launching pattern or PIN creation so the next onResume finishes the activity.
     */
    private boolean finishPending;
    private CheckBoxPreference showPatternPreference;
    private CheckBoxPreference securityEnhancePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.security_settings_picker);

        showPatternPreference = (CheckBoxPreference) findPreference("show_pattern");
        showPatternPreference.setChecked(isPatternShown());
        showPatternPreference.setOnPreferenceChangeListener(this);

        securityEnhancePreference = (CheckBoxPreference) findPreference("security_enhance");
        securityEnhancePreference.setChecked(AppSettings.isSecurityEnhance(getActivity()));
        securityEnhancePreference.setOnPreferenceChangeListener(this);

        // Restored after the checkboxes are set up so the branch below sees the state from before
        // the recreation.
        if (savedInstanceState != null) {
            verified = savedInstanceState.getBoolean("verified");
            verifyPending = savedInstanceState.getBoolean("verify_pending");
            finishPending = savedInstanceState.getBoolean("finish_pending");
        }

        LogUtil.i("SecurityLockSettings", "SecurityPreferenceActivity onCreate(). mVerified=" + verified + ", " +
                "mVerifyPending=" + verifyPending + ", mVerifyPending=" + verifyPending);

        // For example, a rotation during verification restores verifyPending as true, so nothing
        // is launched again.
        if (verified || verifyPending) {
            // continue
        } else if (!AppSettings.isSecurityEnabled(getActivity())) {
            // 未设置密码显示解锁图案先不做验证
            verified = true;
        } else {
            // security type 1 = pattern, 2 = pin
            switch (AppSettings.getSecurityType(getActivity())) {
                case 1:
                    launchPatternVerify();
                    break;
                case 2:
                    launchPinVerify();
                    break;
            }

            // Set after the launch so that a recreation before the result arrives does not verify
            // again.
            verifyPending = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finishPending) {
            // Cleared before finishing so the finish fires only once.
            finishPending = false;
            finishSettings();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("verified", verified);
        savedInstanceState.putBoolean("verify_pending", verifyPending);
        savedInstanceState.putBoolean("finish_pending", finishPending);
    }

    private void launchPatternVerify() {
        Intent intent = new Intent("PatternLock.compare_pattern", null,
                getActivity(), LockPatternActivity.class);
        intent.putExtra("PatternLock.confirm_saved_pattern", true);
        // Pattern and PIN verification share request code 1, so onActivityResult handles both the
        // same way.
        startActivityForResult(intent, 1);
    }

    private void launchPinVerify() {
        Intent intent = new Intent(getActivity(), DefaultPincodeKeyboardActivity.class);
        intent.putExtra("type", 3);
        startActivityForResult(intent, 1);
    }

    private boolean isPatternShown() {
        // Returns the negated result of a_2.a, and setPatternVisible passes the negated argument,
        // so the checkbox and the stored value stay in step.
        return !group.pals.android.lib.ui.lockpattern.b.a_2.a(getActivity());
    }

    private void setPatternVisible(boolean isVisible) {
        group.pals.android.lib.ui.lockpattern.b.a_2.a(getActivity(), !isVisible);
    }

    private void finishSettings() {
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for every result, including creation requests 2 and 3.
        verifyPending = false;
        LogUtil.i("SecurityLockSettings", "onActivityResult(). requestCode=" + requestCode + ", resultCode=" + resultCode);
        // 1 = verify password, 2 = create pattern, 3 = create pin
        if (requestCode == 1) {
            // A cancelled or failed verification closes the whole activity instead of showing the
            // picker.
            if (resultCode != Activity.RESULT_OK) {
                finishSettings();
            } else {
                verified = true;
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                AppSettings.setSecurityType(getActivity(), 1);
                AnalyticsTracker.getInstance().setUserProperty("Settings", "Settings_SecurityPattern");
            }
            // Finishes whatever the result; for example, a cancelled pattern creation keeps the
            // previous security type.
            finishSettings();
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                AppSettings.setSecurityType(getActivity(), 2);
                AnalyticsTracker.getInstance().setUserProperty("Settings", "Settings_SecurityPin");
            }
            finishSettings();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == showPatternPreference) {
            boolean value = (Boolean) newValue;

            setPatternVisible(value);

            AnalyticsTracker.getInstance().sendEvent(
                    "Settings", "Settings_SecurityShowPattern", "Value", value ? "Enabled" : "Disabled");
            return true;
        } else if (preference == securityEnhancePreference) {
            boolean value = (Boolean) newValue;

            AppSettings.setSecurityEnhance(getActivity(), value);

            AnalyticsTracker.getInstance().sendEvent(
                    "Settings", "Settings_SecurityEnhance", "Value", value ? "Enabled" : "Disabled");

            return true;
        }

        // Any other preference's change is rejected.
        return false;
    }

    @Override
    @Deprecated
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();

        // Choosing none stores type 0 and finishes right away, with no verification or creation
        // step.
        if ("security_none".equals(key)) {
            AppSettings.setSecurityType(getActivity(), 0);

            AnalyticsTracker.getInstance().setUserProperty("Settings", "Settings_SecurityNone");

            finishSettings();
        } else if ("security_pattern".equals(key)) {
            // The finish also happens on the resume that follows the creation activity.
            finishPending = true;
            startActivityForResult(new Intent("PatternLock.create_pattern", null,
                    getActivity(), LockPatternActivity.class), 2);
        } else if ("security_pin".equals(key)) {
            finishPending = true;
            Intent intent = new Intent(getActivity(), DefaultPincodeKeyboardActivity.class);
            intent.putExtra("type", 0);
            startActivityForResult(intent, 3);
        } else {
            // Unmatched keys return false and are not handled here.
            return false;
        }

        return true;
    }
}
