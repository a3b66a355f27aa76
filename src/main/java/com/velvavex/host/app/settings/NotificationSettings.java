/*
 * Runs the notification settings: a master switch stored in GlobalSettings gates the call and SMS,
 * app notification, app selection and security style items. App notifications depend on a service
 * of this app, the notification listener on API 18 and up or the accessibility service below that.
 * On resume and when app notifications are enabled, a non-cancelable dialog sends the user to the
 * matching system settings screen if that service is not found running. Each change is stored,
 * reported to AnalyticsTracker, and followed by updatePreferences to refresh enabled states and
 * labels.
 */
package com.velvavex.host.app.settings;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.notification.app.AppNotificationAccessibilityService;
import com.velvavex.core.notification.app.AppNotificationListenerService;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;
import com.velvavex.host.app.Loadable;

/**
 * 通知设置
 */
public class NotificationSettings extends AbstractSwitchFragment implements Preference.OnPreferenceChangeListener,
    CompoundButton.OnCheckedChangeListener, Loadable {

  private Handler handler = new Handler();
  private CheckBoxPreference callAndSmsPreference;
  private CheckBoxPreference appNotificationPreference;
  private Preference selectApplicationPreference;
  private ListPreference securityNotificationPreference;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.notification);

    initPreferences();
    // The switch is set once from the stored flag here; onResume refreshes the dependent items.
    setSwitchChecked(GlobalSettings.isShowNotification(getActivity()));
  }

  private void initPreferences() {
    callAndSmsPreference = (CheckBoxPreference) findPreference("mms_call");
    callAndSmsPreference.setOnPreferenceChangeListener(this);

    appNotificationPreference = (CheckBoxPreference) findPreference("app_notification");
    appNotificationPreference.setOnPreferenceChangeListener(this);

    selectApplicationPreference = findPreference("select_application");

    securityNotificationPreference = (ListPreference) findPreference("security_notification");
    securityNotificationPreference.setOnPreferenceChangeListener(this);
  }

  private void updatePreferences() {
    // Each dependent item is enabled only while the master flag is set, but checked states are
    // always read from AppSettings.
    callAndSmsPreference.setEnabled(GlobalSettings.isShowNotification(getActivity()));
    callAndSmsPreference.setChecked(AppSettings.isShowMmsCallNotification(getActivity()));

    appNotificationPreference.setEnabled(GlobalSettings.isShowNotification(getActivity()));
    appNotificationPreference.setChecked(AppSettings.isShowAppNotification(getActivity()));

    selectApplicationPreference.setEnabled(GlobalSettings.isShowNotification(getActivity()));

    securityNotificationPreference.setEnabled(GlobalSettings.isShowNotification(getActivity()));
    // Shows the label of the stored security notification style as the summary.
    securityNotificationPreference.setSummary(securityNotificationPreference.getEntry());
  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    if (enter) {
      return AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
    } else {
      return AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    LogUtil.i("NotificationSetting", "onResume, running = " + isNotificationServiceRunning());

    // Runs on every resume, so returning from system settings without granting access shows the
    // dialog again.
    if (AppSettings.isShowAppNotification(getActivity())) {
      showGrantAccessDialog();
    }

    updatePreferences();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Stored before updatePreferences so the refresh reads the new master flag.
    GlobalSettings.setShowNotification(getActivity(), isChecked);
    updatePreferences();

    AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_Notification", "Value", isChecked ? "Enabled" : "Disabled");
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if (callAndSmsPreference == preference) {
      boolean value = (Boolean) newValue;
      AppSettings.setShowMmsCallNotification(getActivity(), value);

      AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_CallAndSmsNotification", "Value", value ? "Enabled" : "Disabled");
    } else if (appNotificationPreference == preference) {
      boolean value = (Boolean) newValue;
      AppSettings.setShowAppNotification(getActivity(), value);

      AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_AppNotification", "Value", value ? "Enabled" : "Disabled");

      // Only enabling asks for access; disabling shows nothing.
      if (value) {
        showGrantAccessDialog();
      }
    } else if (securityNotificationPreference == preference) {
      int value = Integer.parseInt((String) newValue);
      AppSettings.setSecurityNotificationType(getActivity(), value);

      // Posted so the summary is read after the ListPreference stores its new value.
      handler.post(new Runnable() {
        @Override
        public void run() {
          updatePreferences();
        }
      });

      AnalyticsTracker.getInstance().sendEvent("Settings", "Settings_NotificationStyleWhenSecurity", "Value", (String) newValue);
    }

    // True for all keeps every change, including those from the two checkboxes.
    return true;
  }

  @Override
  public boolean isLoadable() {
    return false;
  }

  @SuppressWarnings("deprecation")
  private boolean isNotificationServiceRunning() {
    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
    // Looks at up to 1000 running services.
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(1000)) {
      if (service == null || service.service == null) {
        continue;
      }

      String cls = service.service.getClassName();
      String pkg = service.service.getPackageName();
      if (cls == null || pkg == null) {
        continue;
      }

      // Only this app's services count, matched by a substring of the class name against the
      // expected service's simple name.
      if (pkg.equals(getContext().getPackageName())) {
        LogUtil.i("NotificationSetting", "service = " + cls);

        // Build.VERSION_CODES.JELLY_BEAN_MR2 is API 18, the level where the notification listener
        // service is expected; below it the accessibility service is checked.
        if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          if (cls.contains(AppNotificationListenerService.class.getSimpleName())) {
            return true;
          }
        } else {
          if (cls.contains(AppNotificationAccessibilityService.class.getSimpleName())) {
            return true;
          }
        }
      }
    }

    return false;
  }

  private void showGrantAccessDialog() {
    // The needed service is already running, so no dialog is shown.
    if (isNotificationServiceRunning()) {
      return;
    }

    if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // 4.3
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.grant_notification_access_desc);
      // Non-cancelable, so the user can only leave through OK, which also opens the system
      // settings screen.
      builder.setCancelable(false);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
          } catch (Exception e) {

          }
        }
      });
      builder.create().show();
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.accessibility_service_description);
      builder.setCancelable(false);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
          } catch (Exception e) {

          }
        }
      });
      builder.create().show();
    }
  }
}
