/*
 * Stores one-time flags as booleans in the private_settings preferences file. Each flag reads
 * false until its mark method sets it to true, and nothing here clears one. The first-unlock flag
 * is written synchronously with commit in multi-process mode. The other flags go through
 * FlagStore, which writes asynchronously with apply.
 */
package com.velvavex.host;

import android.content.Context;
import android.support.annotation.NonNull;

public class PrivateSettings {

  public static void markFirstUnlock(Context context) {
    context.getSharedPreferences(
        "private_settings",
        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
    ).edit().putBoolean("has_first_unlock", true).commit();
  }

  /**
   * Reads the same file and key that markFirstUnlock writes, so it is false until that method has
   * run.
   */
  public static boolean hasFirstUnlock(Context context) {
    return context.getSharedPreferences(
        "private_settings",
        Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS
    ).getBoolean("has_first_unlock", false);
  }

  public static void markRateDialogPrompted(Context context) {
    FlagStore.setFlag(context,"has_prompt_rate_dialog");
  }

  public static boolean hasRateDialogPrompted(Context context) {
    return FlagStore.getFlag(context, "has_prompt_rate_dialog");
  }

  public static void markActionDiscover(Context context) {
    FlagStore.setFlag(context,"action_discover");
  }

  public static boolean hasActionDiscover(Context context) {
    return FlagStore.getFlag(context, "action_discover");
  }

  public static void markNavWallpaper(Context context) {
    FlagStore.setFlag(context,"nav_wallpaper");
  }

  public static boolean hasNavWallpaper(Context context) {
    return FlagStore.getFlag(context, "nav_wallpaper");
  }

  /**
   * With the single key in navFlagKeys, this stays true until markNavWallpaper has run.
   */
  public static boolean hasPendingNavFlags(Context context) {
    return FlagStore.anyFlagUnset(context, FlagStore.navFlagKeys);
  }

  private static class FlagStore {
    private static final String[] navFlagKeys = {"nav_wallpaper"};

    private static void setFlag(Context context, String key) {
      context.getSharedPreferences("private_settings", Context.MODE_PRIVATE)
          .edit()
          .putBoolean(key, true)
          .apply();
    }

    private static boolean getFlag(Context context, String key) {
      return context.getSharedPreferences("private_settings", Context.MODE_PRIVATE)
          .getBoolean(key, false);
    }

    private static boolean anyFlagUnset(Context context, @NonNull String[] keys) {
      // Scans from the last key backwards and returns true at the first flag that is false; an
      // empty array returns false.
      for (int i = keys.length-1; i>=0; i--) {
        if (!FlagStore.getFlag(context, keys[i])) return true;
      }

      return false;
    }
  }
}
