/*
 * Upgrades the default shared preferences to schema version 1. A stored pref_version below 1, or
 * none at all, runs the upgrade steps and then records 1, so later calls do nothing.
 */
package com.velvavex.host;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class PrefsMigrator {
  private static final String TAG = PrefsMigrator.class.getSimpleName();

  public static void migratePrefs(Context context) {
    int pref = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_version", 0);
    if (pref < 1) {
      upgradePrefs(context, pref, 1);
      PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_version", 1).commit();
    }
  }

  private static void upgradePrefs(Context context, int from, int to) {
    if (from < 1) {
      upgradeToVersion1(context);
      from = 1;
    }

    // Reached only if the chain of steps stops short of the target version. Then every default
    // preference is cleared.
    if (from != to) {
      Log.w(TAG, "Got stuck trying to upgrade from version " + from + ", must wipe all prefs.");
      wipePrefs(context);
    }
  }

  private static void upgradeToVersion1(Context context) {
  }

  private static void wipePrefs(Context context) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
  }
}
