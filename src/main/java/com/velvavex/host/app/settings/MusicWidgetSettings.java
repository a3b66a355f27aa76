/*
 * Configures the lockscreen music widget, which is either the internal widget (type 1) or a
 * third-party app widget (type 2). The inherited switch stores the master enable flag, and
 * updatePreferences re-derives the enabled states and labels from AppSettings after each change.
 * Choosing an app widget allocates an id from an AppWidgetHost, opens the system picker (request
 * 1), then either opens the provider's configure activity (request 2) or binds at once.
 * bindAppWidgetId frees the previously stored id and stores the new one, while a cancelled or
 * failed pick deletes the freshly allocated id.
 */
package com.velvavex.host.app.settings;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.host.R;

public class MusicWidgetSettings extends AbstractSwitchFragment implements
    Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

  private Handler handler = new Handler();
  private ListPreference controlModePreference;
  private CheckBoxPreference enableAppWidgetPreference;
  private Preference selectAppWidgetPreference;

  private AppWidgetHost appWidgetHost;
  private AppWidgetManager appWidgetManager;

  private PreferenceCategory internalCategory;
  private PreferenceCategory appWidgetCategory;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    Context context = getActivity();

    addPreferencesFromResource(R.xml.music_widget_settings);

    // Uses KeyguardController2.HOST_VIEW_ID as host id, so ids allocated and deleted here belong
    // to that host.
    appWidgetHost = new AppWidgetHost(context, KeyguardController2.HOST_VIEW_ID);
    appWidgetManager = AppWidgetManager.getInstance(context);

    initPreferences();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The switch is reloaded from storage on every resume before the dependent items are
    // refreshed.
    setSwitchChecked(AppSettings.isMusicWidgetEnable(getActivity()));
    updatePreferences();
  }

  private void initPreferences() {
    internalCategory = (PreferenceCategory) findPreference("music_widget_internal");

    controlModePreference = (ListPreference) findPreference("music_control_mode");
    controlModePreference.setOnPreferenceChangeListener(this);

    appWidgetCategory = (PreferenceCategory) findPreference("music_appwidget");

    enableAppWidgetPreference = (CheckBoxPreference) findPreference("enable_music_appwidget");
    enableAppWidgetPreference.setOnPreferenceChangeListener(this);

    selectAppWidgetPreference = findPreference("select_music_appwidget");
    selectAppWidgetPreference.setOnPreferenceClickListener(this);
  }

  private void updatePreferences() {
    // widget type 1 = internal widget, 2 = app widget
    internalCategory.setEnabled(AppSettings.isMusicWidgetEnable(getActivity()) && AppSettings.getMusicWidgetType(getActivity()) == 1);

    // For example, with the master flag on and type 2, the internal category is disabled and the
    // app widget category is enabled.
    controlModePreference.setSummary(controlModePreference.getEntry());

    appWidgetCategory.setEnabled(AppSettings.isMusicWidgetEnable(getActivity()));

    // The checkbox is checked only for type 2, and the selector is enabled only then.
    enableAppWidgetPreference.setChecked(AppSettings.getMusicWidgetType(getActivity()) == 2);

    selectAppWidgetPreference.setTitle(getAppWidgetTitle());
    selectAppWidgetPreference.setEnabled(AppSettings.getMusicWidgetType(getActivity()) == 2);
  }

  /**
   * Falls back to the generic prompt when no id is stored (0) or the manager has no provider info
   * for the stored id.
   */
  private String getAppWidgetTitle() {
    int widgetId = AppSettings.getMusicAppWidgetId(getActivity());
    if (widgetId != 0) {
      AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
      if (widgetInfo != null) {
        return widgetInfo.label;
      }
    }

    return getActivity().getString(R.string.select_music_appwidget);
  }

  @Override
  protected void onSwitchToggled(boolean isChecked) {
    super.onSwitchToggled(isChecked);
    AppSettings.setMusicWidgetEnable(getActivity(), isChecked);
    updatePreferences();
  }

  /**
   * Deleting the old id before storing the new one keeps the host from holding an id that nothing
   * refers to anymore.
   */
  private void bindAppWidgetId(int widgetId) {
    int oldWidgetId = AppSettings.getMusicAppWidgetId(getActivity());
    if (oldWidgetId != 0) {
      appWidgetHost.deleteAppWidgetId(oldWidgetId);
    }

    AppSettings.setMusicAppWidgetId(getActivity(), widgetId);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 1 = pick app widget, 2 = configure app widget
    if (requestCode == 1) {
      // AppWidgetManager.INVALID_APPWIDGET_ID is 0, so a missing intent and a missing extra both
      // yield 0 and fail the check below.
      int appWidgetId = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) : 0;

      if (resultCode == Activity.RESULT_OK && appWidgetId != 0) {
        AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        // When the provider declares a configure activity, its result decides binding under
        // request 2, and the id stays allocated meanwhile.
        if (widgetInfo != null && widgetInfo.configure != null) {
          Intent intent = new Intent();
          intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
          intent.setComponent(widgetInfo.configure);
          try {
            startActivityForResult(intent, 2);
          } catch (Exception e) {
            // The configure activity could not start, so the allocated id is freed and nothing is
            // stored.
            appWidgetHost.deleteAppWidgetId(appWidgetId);
          }
        } else if (widgetInfo != null) {
          // No configure activity, so the picked widget is bound at once.
          bindAppWidgetId(appWidgetId);
        }
      } else {
        appWidgetHost.deleteAppWidgetId(appWidgetId);
      }
    } else if (requestCode == 2) {
      int appWidgetId = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) : 0;
      // Only a confirmed configuration binds the id; a cancel frees it.
      if (resultCode == Activity.RESULT_OK) {
        bindAppWidgetId(appWidgetId);
      } else {
        appWidgetHost.deleteAppWidgetId(appWidgetId);
      }
    }
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    Context context = getActivity();
    if (controlModePreference == preference) {
      int value = Integer.parseInt((String) newValue);
      AppSettings.setMusicControlMode(context, value);
    } else if (enableAppWidgetPreference == preference) {
      boolean checked = (Boolean) newValue;
      // Checked selects the app widget (2), unchecked the internal widget (1).
      AppSettings.setMusicWidgetType(context,
          checked ? 2 : 1);
    }

    // Posted so updatePreferences runs after this listener returns true and the preference has
    // stored its new value, giving getEntry the new label.
    handler.post(new Runnable() {
      @Override
      public void run() {
        updatePreferences();
      }
    });

    return true;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    if (preference == selectAppWidgetPreference) {
      Context context = getActivity();
      // The id is allocated before the picker opens because ACTION_APPWIDGET_PICK binds the chosen
      // provider to the id passed in the extra.
      int appWidgetId = appWidgetHost.allocateAppWidgetId();
      Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP
          | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

      try {
        startActivityForResult(intent, 1);
      } catch (Exception e) {
      }
    }

    return true;
  }
}
