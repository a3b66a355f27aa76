/*
 * Holds one broadcast record in plain public fields and converts it to and from an Android Bundle.
 * Both toBundle and fromBundle use the same six fixed keys, so a record keeps every field when it
 * goes to a Bundle and back. Elsewhere Gson turns the same fields into JSON.
 */
package com.velvavex.core.broadcast.v1;

import android.os.Bundle;

/** package */class BroadcastBeanV1 {
    private static final String KEY_TEXT = "key_text";
    private static final String KEY_URL = "key_url";
    private static final String KEY_SERIAL_NUMBER = "key_serial_number";
    private static final String KEY_EXPIRE = "key_expire";
    private static final String KEY_EXCLUDED_PACKAGES = "key_excluded_packages";
    private static final String KEY_CONFLICTING_PACKAGES = "key_conflicting_packages";

    public int serialNumber;
    public String text;
    public String url;
    public String expire;
    public String[] excludedPackages;
    public String[] conflictingPackages;

    public Bundle toBundle() {
        Bundle bundle = new Bundle(3);
        bundle.putInt(KEY_SERIAL_NUMBER, serialNumber);
        bundle.putString(KEY_TEXT, text);
        bundle.putString(KEY_URL, url);
        bundle.putString(KEY_EXPIRE, expire);
        bundle.putStringArray(KEY_EXCLUDED_PACKAGES, excludedPackages);
        bundle.putStringArray(KEY_CONFLICTING_PACKAGES, conflictingPackages);
        return bundle;
    }

    public static BroadcastBeanV1 fromBundle(Bundle bundle) {
        BroadcastBeanV1 b = new BroadcastBeanV1();
        // Bundle returns 0 for a missing int key and null for missing string or array keys, so a
        // partial Bundle still yields a bean. Callers must handle null text, url, expire and
        // package arrays.
        b.serialNumber = bundle.getInt(KEY_SERIAL_NUMBER);
        b.text = bundle.getString(KEY_TEXT);
        b.url = bundle.getString(KEY_URL);
        b.expire = bundle.getString(KEY_EXPIRE);
        b.excludedPackages = bundle.getStringArray(KEY_EXCLUDED_PACKAGES);
        b.conflictingPackages = bundle.getStringArray(KEY_CONFLICTING_PACKAGES);
        return b;
    }
}
