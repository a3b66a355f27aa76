/*
 * Wraps a private SharedPreferences file, chosen by name, for reading and writing string values.
 * getInstance builds a new wrapper on every call, so state lives only in the preferences
 * themselves. putString uses apply, which updates memory at once and writes to disk in the
 * background.
 */
package com.velvavex.host.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

public class PrefStore {
    private SharedPreferences prefs;

    public static PrefStore getInstance(Context context, String name) {
        return new PrefStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    private PrefStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Returns defaultValue, which may be null, when the key is absent.
     */
    @Nullable
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
