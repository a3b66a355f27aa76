/*
 * Fetches announcements from two sources, a global URL and an app channel, and throttles each one
 * by a stored last-query time. fetchGlobal and fetchApp check the interval, then pass a shared
 * callback to the subclass's query method. On a result, the callback records the query time and
 * applies the accept rules; an accepted bundle is saved and announced by an intent with source 0
 * (global) or 1 (app). Display code later reads the pending bundle and marks serial numbers as
 * shown. All state is kept in the "broadcast" SharedPreferences file, and the cached handle is
 * dropped before each public operation.
 */
package com.velvavex.core.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BroadcastFetcher {
    /**
     * Subclasses report each query through one of these methods; the failure code -9 gets a
     * shorter retry wait than other codes.
     */
    public interface QueryCallback {
        /**
         * Called when the broadcast has been queried from remote.
         */
        void onQueryResult(Bundle bundle);

        /**
         * Called when the broadcast failed to be fetched from remote.
         * @param code fetch error code
         */
        void onQueryFailed(int code);
    }

    protected static final String TAG = BroadcastFetcher.class.getSimpleName();

    /**
     * Fixed when the class loads, so later changes to DEBUG do not affect it. The release
     * value is 2 days = 172,800,000 ms.
     */
    private static final long QUERY_INTERVAL_MS = AppSettings.DEBUG ?
            1000L * 20 :  // DEBUG
            1000L * 60 * 60 * 24 * 2;  // RELEASE (2 day)

    protected Context context;
    /**
     * Cached handle that getPrefs fills lazily; resetPrefs clears it so the next access opens the
     * file again.
     */
    private SharedPreferences prefs;

    private BroadcastUrlProvider urlProvider;

    /**
     * Parses key_expire values written as "yyyy-MM-dd HH:mm" with the US locale.
     */
    private DateFormat dateFormat;

    public BroadcastFetcher(Context context, BroadcastUrlProvider urlProvider) {
        this.context = context;
        this.urlProvider = urlProvider;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        // Stores schema version 1 only when the saved value is lower; a file that was never
        // written reads 0 and is bumped.
        SharedPreferences prefs = getPrefs();

        final int VER = 1;
        int ver = prefs.getInt("version", 0);
        LogUtil.i(TAG, "last version " + ver + ", new version " + VER);
        if (ver < VER) {
            prefs.edit().putInt("version", VER).commit();
        }

        // This runs inside the base constructor, so overrides must not rely on subclass fields,
        // because those are set after it returns.
        onInitialized();
    }

    protected final SharedPreferences getPrefs() {
        if (prefs == null) {
            // Opening again with MODE_MULTI_PROCESS makes Android check the file for writes from
            // other processes, which is why callers reset the cache first.
            prefs = context.getSharedPreferences("broadcast", Context.MODE_MULTI_PROCESS);
        }
        return prefs;
    }

    protected final void resetPrefs() {
        prefs = null;
    }

    protected void onInitialized() {}

    /**
     * serialize and deserialize must round-trip a bundle, because stored bundles are read back to
     * compare key_serial_number and expiry.
     */
    protected abstract void queryGlobal(String url, QueryCallback callback);
    protected abstract void queryApp(String channel, QueryCallback callback);
    protected abstract String serialize(Bundle bundle);
    protected abstract Bundle deserialize(String str);

    /**
     * For package "a.b" the action is "a.b.action.BROADCAST_ARRIVED"; it is used both to send the
     * intent and to let receivers filter it.
     */
    public final String getArrivedAction() {
        return context.getPackageName() + ".action.BROADCAST_ARRIVED";
    }

    private QueryCallback globalCallback = new QueryCallback() {
        @Override
        public void onQueryResult(Bundle bundle) {
            // The result may arrive later than the fetch call, so the file is reopened to see
            // current values.
            resetPrefs();
            // The time is saved before filtering, so a rejected result still restarts the full
            // interval.
            saveLastQueryGlobalTime(System.currentTimeMillis());

            if (shouldAcceptGlobal(bundle)) {
                saveLastGlobalBroadcast(bundle);
                sendBroadcastArrived(bundle, 0);
            }
        }

        @Override
        public void onQueryFailed(int code) {
            long now = System.currentTimeMillis();
            long time;
            // Failures backdate the stored time so a retry comes sooner. In release mode the
            // interval is 172,800,000 ms; -9 backdates by 90%, so the next query is allowed after
            // 17,280,000 ms (4.8 hours), while other codes backdate by half, allowing a retry
            // after 86,400,000 ms (one day).
            if (code == -9) {
                time = now - 9L * QUERY_INTERVAL_MS / 10;
            }
            else {
                time = now - QUERY_INTERVAL_MS / 2;
            }
            saveLastQueryGlobalTime(time);
            LogUtil.i(TAG, "onQueryFailed: " + code);
        }
    };

    /**
     * Mirrors globalCallback, but uses the app keys and source 1, and applies shouldAcceptApp,
     * which has no package checks.
     */
    private QueryCallback appCallback = new QueryCallback() {
        @Override
        public void onQueryResult(Bundle bundle) {
            resetPrefs();
            saveLastQueryAppTime(System.currentTimeMillis());

            if (shouldAcceptApp(bundle)) {
                saveLastAppBroadcast(bundle);
                sendBroadcastArrived(bundle, 1);
            }
        }

        @Override
        public void onQueryFailed(int code) {
            long now = System.currentTimeMillis();
            long time;
            if (code == -9) {
                time = now - 9L * QUERY_INTERVAL_MS / 10;
            }
            else {
                time = now - QUERY_INTERVAL_MS / 2;
            }
            saveLastQueryAppTime(time);
            LogUtil.i(TAG, "onQueryFailed: " + code);
        }
    };

    public final void fetchGlobal() {
        resetPrefs();

        // On first use the stored time reads 0, so the difference exceeds the interval and a query
        // runs.
        if (shouldQueryGlobal()) {
            String url = urlProvider.getGlobalUrl();
            queryGlobal(url, globalCallback);
        }
    }

    public final void fetchApp() {
        resetPrefs();

        if (shouldQueryApp()) {
            String channel = urlProvider.getChannel();
            queryApp(channel, appCallback);
        }
    }

    /**
     * The while loop runs once and acts as a block: the first failing check logs and breaks with
     * result false. The checks run in this order: expiry, excluded package, conflicting package,
     * serial. The serial must be strictly greater than the stored one; with 5 stored, 5 is
     * rejected and 6 accepted. A missing key_serial_number reads as 0 through getInt.
     */
    protected boolean shouldAcceptGlobal(Bundle bundle) {
        boolean result = false;
        while (true) {
            if (isExpired(bundle)) {
                LogUtil.i(TAG, "Ignore expired broadcast " + bundle);
                break;
            }

            if (isExcludedPackage(bundle)) {
                LogUtil.i(TAG, "Ignore the broadcast excluded this package: " + bundle);
                break;
            }

            if (hasConflictingPackage(bundle)) {
                LogUtil.i(TAG, "Ignore the broadcast has conflicting packages: " + bundle);
                break;
            }

            Bundle lastBundle = loadLastGlobalBroadcast();
            if (lastBundle != null && bundle.getInt("key_serial_number") <=
                    lastBundle.getInt("key_serial_number")) {
                LogUtil.i(TAG, "Ignore exist broadcast " + bundle);
                break;
            }

            result = true;
            break;
        }
        return result;
    }

    /**
     * Only expiry and the strict serial increase are checked for app broadcasts.
     */
    protected boolean shouldAcceptApp(Bundle bundle) {
        boolean result = false;
        while (true) {
            if (isExpired(bundle)) {
                LogUtil.i(TAG, "Ignore expired broadcast " + bundle);
                break;
            }

            Bundle lastBundle = loadLastAppBroadcast();
            if (lastBundle != null && bundle.getInt("key_serial_number") <=
                    lastBundle.getInt("key_serial_number")) {
                LogUtil.i(TAG, "Ignore exist broadcast " + bundle);
                break;
            }

            result = true;
            break;
        }
        return result;
    }

    /**
     * Returns the last global broadcast if it has not been displayed yet and is not expired.
     */
    public final Bundle getPendingGlobal() {
        // The bundle's serial must exceed the last displayed serial, which defaults to 0, so a
        // bundle with serial 0 or no serial is never returned.
        resetPrefs();
        Bundle bundle = loadLastGlobalBroadcast();
        if (bundle != null) {
            int sn = bundle.getInt("key_serial_number");
            if (loadLastDisplayedGlobalSerial() < sn && !isExpired(bundle)) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * Marks global broadcasts up to this serial number as no longer displayable.
     */
    public final void markGlobalDisplayed(int serialNumber) {
        // Because display uses a strict "<", saving serial N hides a stored bundle numbered N or
        // lower.
        resetPrefs();
        saveLastDisplayedGlobalSerial(serialNumber);
    }

    /**
     * Returns the last app broadcast if it has not been displayed yet and is not expired.
     */
    public final Bundle getLastAppBroadcastForDisplay() {
        resetPrefs();
        // Same rules as getPendingGlobal, applied to the app keys.
        Bundle br = loadLastAppBroadcast();
        if (br != null) {
            int sn = br.getInt("key_serial_number");
            if (loadLastDisplayedAppSerial() < sn && !isExpired(br)) {
                LogUtil.i(TAG, "getLastAppBroadcastFromLocalForDisplay() success:" + br);
                return br;
            }
        }
        return null;
    }

    /**
     * Marks app broadcasts up to this serial number as no longer displayable.
     */
    public final void markAppDisplayed(int serialNumber) {
        resetPrefs();
        saveLastDisplayedAppSerial(serialNumber);
    }

    private boolean isExpired(Bundle bundle) {
        String expire = bundle.getString("key_expire");
        return isExpiredTime(expire);
    }

    private boolean isExpiredTime(String time) {
        // An absent or unparsable expiry leaves millis at 0, so the bundle counts as expired; a
        // time equal to now also counts as expired because of "<=".
        long millis = 0;
        try {
            millis = dateFormat.parse(time).getTime();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return millis <= System.currentTimeMillis();
    }

    private boolean isExcludedPackage(Bundle bundle) {
        boolean result = false;
        String[] ignore = bundle.getStringArray("key_excluded_packages");
        // Rejects the bundle only if one entry exactly equals this app's package name.
        if (ignore != null && ignore.length != 0) {
            String pkg = context.getPackageName();
            for (String item : ignore) {
                if (pkg.equals(item)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private boolean hasConflictingPackage(Bundle bundle) {
        boolean result = false;
        String[] all = bundle.getStringArray("key_conflicting_packages");
        if (all != null && all.length != 0) {
            // Collects the installed package names once, then rejects the bundle on the first
            // conflicting name found among them.
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            if (packages != null && packages.size() != 0) {
                List<String> installs = new ArrayList<>(100);
                for (PackageInfo item : packages) {
                    installs.add(item.packageName);
                }

                for (String item : all) {
                    if (installs.contains(item)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The whole bundle is stored as one string produced by the subclass's serialize.
     */
    private final static String PREF_KEY_LAST_GLOBAL_BROADCAST = "last_global_broadcast";
    private final void saveLastGlobalBroadcast(Bundle bundle) {
        LogUtil.i(TAG, "setLastGlobalBroadcast(). bundle broadcast=" + bundle);
        getPrefs().edit().putString(PREF_KEY_LAST_GLOBAL_BROADCAST,
                serialize(bundle))
                .commit();
    }

    private final Bundle loadLastGlobalBroadcast() {
        // Empty or whitespace-only text means nothing is stored, so null is returned without
        // calling deserialize.
        String text = getPrefs().getString(PREF_KEY_LAST_GLOBAL_BROADCAST, "");
        return TextUtils.isEmpty(text.trim()) ? null : deserialize(text);
    }

    private final static String PREF_KEY_LAST_APP_BROADCAST = "last_app_broadcast";
    private final void saveLastAppBroadcast(Bundle bundle) {
        LogUtil.i(TAG, "setLastAppBroadcast(). bundle broadcast=" + bundle);
        getPrefs().edit().putString(PREF_KEY_LAST_APP_BROADCAST,
                serialize(bundle))
                .commit();
    }

    private final Bundle loadLastAppBroadcast() {
        String text = getPrefs().getString(PREF_KEY_LAST_APP_BROADCAST, "");
        return TextUtils.isEmpty(text.trim()) ? null : deserialize(text);
    }

    private final static String PREF_KEY_LAST_DISPLAYED_GLOBAL_SN = "last_display_global_serial_number";
    private final void saveLastDisplayedGlobalSerial(int sn) {
        LogUtil.i(TAG, "setLastDisplayedGlobalBroadcastSerialNumber(). serialNumber=" + sn);
        getPrefs().edit()
                .putInt(PREF_KEY_LAST_DISPLAYED_GLOBAL_SN, sn)
                .commit();
    }

    private final int loadLastDisplayedGlobalSerial() {
        return getPrefs().getInt(PREF_KEY_LAST_DISPLAYED_GLOBAL_SN, 0);
    }

    private final static String PREF_KEY_LAST_DISPLAYED_APP_SN = "last_display_app_serial_number";
    private final void saveLastDisplayedAppSerial(int sn) {
        LogUtil.i(TAG, "setLastDisplayedAppBroadcastSerialNumber(). serialNumber=" + sn);
        getPrefs().edit()
                .putInt(PREF_KEY_LAST_DISPLAYED_APP_SN, sn)
                .commit();
    }

    private final int loadLastDisplayedAppSerial() {
        return getPrefs().getInt(PREF_KEY_LAST_DISPLAYED_APP_SN, 0);
    }

    private final static String PREF_KEY_LAST_QUERY_GLOBAL_TIME = "last_query_global_time";
    private void saveLastQueryGlobalTime(long lastQueryTime) {
        LogUtil.i(TAG, "setLastQueryGlobalBroadcastTime(). lastQueryTime=" + lastQueryTime);
        getPrefs().edit().putLong(PREF_KEY_LAST_QUERY_GLOBAL_TIME, lastQueryTime).commit();
    }

    private long loadLastQueryGlobalTime() {
        return getPrefs().getLong(PREF_KEY_LAST_QUERY_GLOBAL_TIME, 0);
    }

    private boolean shouldQueryGlobal() {
        // The check is strictly greater-than. A stored time later than now, for example after the
        // clock is set back, gives a negative difference and postpones queries.
        return System.currentTimeMillis() - loadLastQueryGlobalTime() > QUERY_INTERVAL_MS;
    }

    private final static String PREF_KEY_LAST_QUERY_APP_TIME = "last_query_app_time";
    private void saveLastQueryAppTime(long lastQueryTime) {
        LogUtil.i(TAG, "setLastQueryAppBroadcastTime(). lastQueryTime=" + lastQueryTime);
        getPrefs().edit().putLong(PREF_KEY_LAST_QUERY_APP_TIME, lastQueryTime).commit();
    }

    private long loadLastQueryAppTime() {
        return getPrefs().getLong(PREF_KEY_LAST_QUERY_APP_TIME, 0);
    }

    private boolean shouldQueryApp() {
        return System.currentTimeMillis() - loadLastQueryAppTime() > QUERY_INTERVAL_MS;
    }

    private void sendBroadcastArrived(Bundle bundle, int type) {
        // The extras carry the bundle and the source, 0 for global and 1 for app, matching the
        // callback that sent it.
        Intent intent = new Intent(getArrivedAction());
        intent.putExtra("extra_broadcast", bundle);
        intent.putExtra("extra_source", type);
        LogUtil.i(TAG, "notifyBroadcastArrived(). action="
                + getArrivedAction() + ", broadcast=" + bundle + ", source=" + type);
        context.sendBroadcast(intent);
    }
}
