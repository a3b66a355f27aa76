/*
 * Reads the system keyguard's secure state and owner info, and keeps an ordered list of
 * lock-screen widget ids in shared preferences. Every widget call reloads the string from
 * preferences, parses it into a list, edits that list and writes it back only when it changed. No
 * list is cached between calls.
 */
package com.velvavex.core.sdk;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The system lock's state, the owner info, and the ids of the app widgets on the lock screen,
 * kept in order as "id,id,...".
 */
public class LockPatternUtils {
    private final Context context;

    public LockPatternUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /** True when the system lock screen asks for a PIN, pattern or password. */
    public boolean isSecure() {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardSecure();
    }

    /** The owner info set in the system's lock-screen settings, or null. */
    public String getOwnerInfo() {
        // A missing enabled setting counts as 1, so owner info is shown unless it was turned off
        // explicitly.
        if (Settings.System.getInt(context.getContentResolver(), "lock_screen_owner_info_enabled", 1) == 0) {
            return null;
        }
        return Settings.System.getString(context.getContentResolver(), "lock_screen_owner_info");
    }

    public int[] getAppWidgets() {
        List<Integer> ids = loadAppWidgets();
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    public void addAppWidget(int appWidgetId, int index) {
        List<Integer> ids = loadAppWidgets();
        if (!ids.contains(appWidgetId)) {
            // The index is clamped into 0..size: with 2 ids, index 5 appends and -1 inserts first.
            // An id already present stays where it is.
            ids.add(Math.max(0, Math.min(index, ids.size())), appWidgetId);
            saveAppWidgets(ids);
        }
    }

    public void removeAppWidget(int appWidgetId) {
        List<Integer> ids = loadAppWidgets();
        // Boxing picks remove(Object), so this removes the id itself rather than the element at
        // that position.
        if (ids.remove(Integer.valueOf(appWidgetId))) {
            saveAppWidgets(ids);
        }
    }

    private SharedPreferences prefs() {
        // MODE_MULTI_PROCESS makes the file reload when fetched, so writes from another process
        // are picked up here.
        return context.getSharedPreferences("lockscreen_widgets", Context.MODE_MULTI_PROCESS);
    }

    private List<Integer> loadAppWidgets() {
        List<Integer> ids = new ArrayList<>();
        String value = prefs().getString("appwidget_ids", "");
        // An empty stored string yields no ids, and empty pieces, such as the middle of "3,,7",
        // are skipped, giving [3, 7].
        for (String id : TextUtils.split(value, ",")) {
            if (!TextUtils.isEmpty(id)) {
                ids.add(Integer.parseInt(id));
            }
        }
        return ids;
    }

    private void saveAppWidgets(List<Integer> ids) {
        // commit writes synchronously before returning.
        prefs().edit().putString("appwidget_ids", TextUtils.join(",", ids)).commit();
    }
}
