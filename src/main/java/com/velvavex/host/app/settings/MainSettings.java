/*
 * Shows a settings screen with a lockscreen checkbox that mirrors the stored AppSettings value.
 * onCreatePreferences inflates the XML and hooks the checkbox, onResume re-reads the stored value
 * into it, and a user change writes the value back, sends an analytics event and starts or stops
 * the lockscreen service. Fragment transitions use plain fade in and fade out.
 */
package com.velvavex.host.app.settings;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;
import com.velvavex.host.app.Loadable;
import com.velvavex.host.util.IntentUtils;

/**
 * 设置主界面
 */
public class MainSettings extends PreferenceFragmentCompat implements
    Preference.OnPreferenceChangeListener, Loadable {

  private static final String TAG = MainSettings.class.getSimpleName();

  /**
   * Null when the inflated XML has no "enable_lockscreen" item; every method that uses it checks
   * for null first.
   */
  private CheckBoxPreference preferenceEnableLockscreen;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.settings_main);
    initLockscreenPreference();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reading the stored value on each resume picks up a change made elsewhere while this screen
    // was hidden.
    updateLockscreenPreference();
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // transit and nextAnim are ignored; only the enter flag picks fade in or fade out.
    if (enter) {
      return AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
    } else {
      return AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
    }
  }

  private void initLockscreenPreference() {
    preferenceEnableLockscreen = ((CheckBoxPreference) findPreference("enable_lockscreen"));
    LogUtil.i(TAG, "mPreferenceEnableLockscreen = " + preferenceEnableLockscreen);
    if (preferenceEnableLockscreen != null) {
      preferenceEnableLockscreen.setOnPreferenceChangeListener(this);
    }
  }

  private void updateLockscreenPreference() {
    if (preferenceEnableLockscreen != null) {
      preferenceEnableLockscreen.setChecked(AppSettings.isLockscreenEnabled(getActivity()));
    }
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if (preferenceEnableLockscreen == preference) {
      // CheckBoxPreference passes its new state as a Boolean, so this unboxing cast holds for this
      // preference.
      boolean value = (boolean) newValue;
      AppSettings.setLockscreenEnabled(getActivity(), value);
      AnalyticsTracker.getInstance().sendEvent(
          "Settings", "Settings_Lockscreen", "Value", value ? "Enabled" : "Disabled");
      // Both branches build the intent through IntentUtils, so start and stop address the same
      // service.
      if (value) {
        getActivity().startService(IntentUtils.getLockscreenServiceIntent(getActivity()));
      } else {
        getActivity().stopService(IntentUtils.getLockscreenServiceIntent(getActivity()));
      }
    }

    // Returning true lets the checkbox keep its new checked state, which then matches what was
    // just stored.
    return true;
  }

  @Override
  public boolean isLoadable() {
    return false;
  }
}
