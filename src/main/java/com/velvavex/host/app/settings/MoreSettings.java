/*
 * Edits the "more" settings: the security type summary, keep-alive, screen timeout, double tap to
 * turn the screen off, and leaving device admin. Values are written to AppSettings as they change,
 * and updateSummaries copies the stored values back into the widgets. A positive timeout or
 * enabling double tap opens the system screen that requests device admin for DevicePolicyReceiver.
 * wasAdminActive holds the admin state seen at the last build, and onResume rebuilds the whole
 * preference tree when that state has flipped, so the deactivate entry appears or disappears.
 * devicePolicyManager must be set before isAdminActive is first called.
 */
package com.velvavex.host.app.settings;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.DevicePolicyReceiver;
import com.velvavex.host.R;

public class MoreSettings extends PreferenceFragmentCompat implements
    Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener {

  private Handler handler = new Handler();
  private Preference securityPreference;
  private CheckBoxPreference keepAlivePreference;
  private ListPreference screenTimeoutPreference;
  private Preference deactivateAdminPreference;
  private CheckBoxPreference doubleTapPreference;
  private DevicePolicyManager devicePolicyManager;

  /**
   * Compared with the live admin state in onResume to detect a grant or revoke made in another
   * activity.
   */
  private boolean wasAdminActive;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
    // Needs devicePolicyManager from the line above, since isAdminActive dereferences it.
    wasAdminActive = isAdminActive();

    addPreferencesFromResource(R.xml.config_more);
    initPreferences();
  }

  private void initPreferences() {
    securityPreference = findPreference("security");

    screenTimeoutPreference = (ListPreference) findPreference("screen_time_out");
    screenTimeoutPreference.setOnPreferenceChangeListener(this);

    deactivateAdminPreference = findPreference("deactivate_device_admin");
    deactivateAdminPreference.setOnPreferenceClickListener(this);
    // The deactivate entry is only removed here, at build time; a later change of admin state is
    // handled by the rebuild in onResume.
    if (!isAdminActive()) {
      getPreferenceScreen().removePreference(deactivateAdminPreference);
    }

    doubleTapPreference = (CheckBoxPreference) findPreference("double_tap");
    doubleTapPreference.setOnPreferenceChangeListener(this);

    keepAlivePreference = (CheckBoxPreference) findPreference("keep_alive");
    keepAlivePreference.setOnPreferenceChangeListener(this);
  }

  /**
   * Without device admin the screen shows timeout "0" and double tap off; the stored double tap
   * flag is also cleared, while the stored timeout is left as it was.
   */
  private void updateSummaries() {
    securityPreference.setSummary(AppSettings.getSecurityTypeName(getActivity()));
    keepAlivePreference.setChecked(AppSettings.isKeepAlive(getActivity()));

    if (isAdminActive()) {
      screenTimeoutPreference.setValue(String.valueOf(AppSettings.getScreenTimeOut(getActivity())));
      doubleTapPreference.setChecked(AppSettings.isDoubleTap(getActivity()));
    } else {
      screenTimeoutPreference.setValue("0");
      doubleTapPreference.setChecked(false);
      AppSettings.setDoubleTap(getActivity(), false);
    }

    // getEntry gives the label paired with the value just set, so the summary reads the same as
    // the chosen list item.
    screenTimeoutPreference.setSummary(screenTimeoutPreference.getEntry());
  }

  private boolean isAdminActive() {
    ComponentName deviceAdmin = new ComponentName(getActivity(), DevicePolicyReceiver.class);
    return devicePolicyManager.isAdminActive(deviceAdmin);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs on the current tree first; if the admin state changed, the tree is rebuilt and this is
    // repeated on the new preferences.
    updateSummaries();

    if (wasAdminActive != isAdminActive()) {
      // removeAll followed by a fresh inflate brings back the deactivate entry that
      // initPreferences may have removed earlier.
      getPreferenceScreen().removeAll();
      addPreferencesFromResource(R.xml.config_more);
      initPreferences();

      updateSummaries();
      // Refreshing the snapshot means the next resume rebuilds only on a further change.
      wasAdminActive = isAdminActive();
    }
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    if (deactivateAdminPreference == preference) {
      if (isAdminActive()) {
        // Opens the system DeviceAdminAdd activity by explicit class name with this app's
        // receiver; if starting it throws, a dialog asks the user to deactivate by hand instead.
        try {
          Intent intent = new Intent();
          intent.setClassName("com.android.settings",
              "com.android.settings.DeviceAdminAdd");
          intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
              new ComponentName(getActivity(), DevicePolicyReceiver.class));
          startActivity(intent);
        } catch (Exception e) {
          AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
          dialog.setMessage(getResources().getString(R.string.deactivate_device_admin_manually));
          dialog.create().show();
        }
      }
    }

    return false;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    boolean handled = false;

    if (screenTimeoutPreference == preference) {
      String timeOutValue = (String) newValue;
      // ListPreference values are strings, so the XML values must be integers for parseInt; for
      // example "30" gives 30 and "0" gives 0.
      int timeOut = Integer.parseInt(timeOutValue);

      // The timeout is saved below even when admin is not granted; on the next resume without
      // admin, updateSummaries shows "0" again.
      if (timeOut > 0 && !isAdminActive()) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ComponentName name = new ComponentName(getActivity(), DevicePolicyReceiver.class);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, name);
        try {
          startActivity(intent);
        } catch (Exception e) {
        }
      }

      AppSettings.setScreenTimeOut(getActivity(), timeOut);

      // Posted so the summary is read after this listener returns true and the ListPreference
      // stores the new value; read now, getEntry would still give the old label.
      handler.post(new Runnable() {
        @Override
        public void run() {
          screenTimeoutPreference.setSummary(screenTimeoutPreference.getEntry());
        }
      });

      AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_ScreenTimeout", "Value", timeOutValue);

      handled = true;
    } else if (keepAlivePreference == preference) {
      boolean value = (Boolean) newValue;
      AppSettings.setKeepAlive(getActivity(), value);

      // The broadcast carries the new boolean in the extra so other components can react to the
      // change.
      Intent intent = new Intent("com.velvavex.intent.action.KEEP_ALIVED_CHANGED");
      intent.putExtra("com.velvavex.intent.extra.KEEP_ALIVE", value);
      getActivity().sendBroadcast(intent);

      AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_KeepAlive", "Value", value ? "Enabled" : "Disabled");

      handled = true;
    } else if (doubleTapPreference == preference) {
      boolean value = (Boolean) newValue;

      // Same admin request as for the timeout; the flag is stored either way and reset by
      // updateSummaries if admin stays inactive.
      if (value && !isAdminActive()) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ComponentName name = new ComponentName(getActivity(), DevicePolicyReceiver.class);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, name);
        try {
          startActivity(intent);
        } catch (Exception e) {
        }
      }

      AppSettings.setDoubleTap(getActivity(), value);

      AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_DoubleTabScreenOff", "Value", value ? "Enabled" : "Disabled");

      handled = true;
    }

    // False rejects the change for any preference not matched above; each of the three registered
    // preferences returns true.
    return handled;
  }
}
