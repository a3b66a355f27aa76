/*
 * Keeps an in-memory catalog of installed packages that declare lock-screen theme meta-data,
 * tracks which one is active, and runs a random-rotation mode. The singleton scans installed
 * packages once at construction through ThemeParser and fills a list and a name map in step. It
 * then registers with PackageChangeReceiver, so later add, remove and change events patch both
 * collections and reach ThemeListener callbacks. The active package, the random-mode flag and the
 * rotation list live in the "themes" SharedPreferences file. That lets the static shortcuts at the
 * bottom read and change them without the singleton, and active-theme changes go out as a
 * THEME_CHANGED broadcast.
 */
package com.velvavex.host.theme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.host.PackageChangeReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ThemeManager {
    public interface ThemeListener {
        void onThemeAdded(ThemeInfo info);
        void onThemeUpdated(ThemeInfo oldInfo, ThemeInfo newInfo);
        void onThemeRemoved(ThemeInfo info);
    }

    private static final String tag = ThemeManager.class.getSimpleName();

    private static ThemeManager instance;
    private static Object lock = new Object();
    private static Random random;

    /**
     * Creation happens under a shared lock, so concurrent first callers get one instance; the
     * context passed on any later call is ignored.
     */
    public static ThemeManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null)
                instance = new ThemeManager(context);
        }

        return instance;
    }

    private Context context;
    private PackageManager packageManager;

    /**
     * themesByPackage and themes hold the same ThemeInfo objects; every add, remove and replace
     * below updates both so name lookups and ordered display stay consistent.
     */
    private HashMap<String, ThemeInfo> themesByPackage = new HashMap<String, ThemeInfo>();
    private ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
    /**
     * Set only when the scanned package is this app itself (ThemeParser marks it isDefault); stays
     * null if the host declares no usable theme, in which case getCurrentTheme can return null.
     */
    private ThemeInfo defaultTheme;

    private ArrayList<ThemeListener> listeners = new ArrayList<ThemeListener>();

    private ThemeManager(Context context) {
        // The application context is kept so the long-lived singleton does not hold on to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.packageManager = this.context.getPackageManager();

        loadThemes();
    }

    private void loadThemes() {
        try {
            final List<PackageInfo> packages =
                    packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            for (PackageInfo packageInfo : packages) {
                final ThemeInfo theme = ThemeParser.parseTheme(context, packageInfo);
                if (theme != null) {
                    if (theme.isDefault)
                        defaultTheme = theme;

                    themes.add(theme);
                    themesByPackage.put(packageInfo.packageName, theme);
                }
            }

            // Moving the default to index 0 keeps it first in getThemes regardless of the order
            // packages were scanned.
            if (defaultTheme != null) {
                themes.remove(defaultTheme);
                themes.add(0, defaultTheme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Order matters: ensureValidTheme and refreshRandomThemes need the catalog filled, and the
        // listener is registered last so package events only arrive after the catalog is built.
        ensureValidTheme();
        refreshRandomThemes();

        PackageChangeReceiver.getInstance(context).addListener(packageWatcherListener);
    }

    /**
     * Returns the live list, so callers see later package events reflected in it.
     */
    public ArrayList<ThemeInfo> getThemes() {
        return themes;
    }

    /**
     * Falls back to the host default when the active package is not installed or needs an API
     * level above GlobalSettings.API_LEVEL, e.g. a theme declaring level 5 on a host at level 4;
     * only the preference is written, no broadcast is sent.
     */
    public void ensureValidTheme() {
        ThemeInfo activeTheme = getCurrentTheme();
        if (!isInstalled(context, activeTheme.packageName) ||
            activeTheme.apiLevel > GlobalSettings.API_LEVEL) {
            applyDefaultTheme(context);
        }
    }

    /**
     * Names not in the catalog are ignored; the broadcast's "theme_updated" extra is the negation
     * of setActivePackage's boolean result.
     */
    private void setCurrentPackage(String packageName) {
        ThemeInfo theme = themesByPackage.get(packageName);
        if (theme != null)
            sendThemeChangedBroadcast(context, !ThemeInfo.setActivePackage(context, theme.packageName));
    }

    /**
     * Persists and broadcasts the chosen theme, and turns random mode off in every case, including
     * a null theme.
     */
    public void applyTheme(ThemeInfo theme) {
        if (theme != null) {
            ThemeInfo.setActivePackage(context, theme.packageName);
            notifyThemeChanged(context);
        }

        setRandomMode(false);
    }

    /**
     * Falls back to defaultTheme when the stored package is not in the catalog, e.g. it was
     * uninstalled between runs.
     */
    public ThemeInfo getCurrentTheme() {
        String packageName = ThemeInfo.getActivePackage(context);
        ThemeInfo theme = themesByPackage.get(packageName);
        return (theme == null) ? defaultTheme : theme;
    }

    private void resetToDefault() {
        setRandomMode(false);
        applyTheme(defaultTheme);
    }

    public void setRandomMode(boolean enabled) {
        storeRandomMode(context, enabled);
    }

    public boolean isRandomMode() {
        return readRandomMode(context);
    }

    /**
     * Stores the rotation as package names; if random mode is on and the active theme is not in
     * the new list, a fresh pick is made from the list just saved.
     */
    public void saveRandomThemes(List<ThemeInfo> themes) {
        List<String> packageNames = new ArrayList<String>();
        for (ThemeInfo theme : themes)
            packageNames.add(theme.packageName);

        saveRandomPackages(context, packageNames);

        if (isRandomMode() && !themes.contains(getCurrentTheme()))
            pickRandomTheme();
    }

    /**
     * Rebuilds ThemeInfo objects from the stored names and drops names not in the catalog, so the
     * result can be shorter than what was saved.
     */
    public List<ThemeInfo> getRandomThemes() {
        List<String> packageNames = loadRandomPackages(context);
        List<ThemeInfo> themes = new ArrayList<ThemeInfo>();
        for (String packageName : packageNames) {
            ThemeInfo theme = themesByPackage.get(packageName);
            if (theme != null)
                themes.add(theme);
        }

        return themes;
    }

    /**
     * Prunes stored rotation entries no longer present in the catalog and writes the pruned list
     * back.
     */
    private void refreshRandomThemes() {
        List<ThemeInfo> themes = getRandomThemes();

        List<ThemeInfo> missingThemes = new ArrayList<ThemeInfo>();
        for (ThemeInfo theme : themes) {
            if (!this.themes.contains(theme))
                missingThemes.add(theme);
        }

        for (int i = missingThemes.size() - 1; i >= 0; i--) {
            themes.remove(missingThemes.get(i));
        }

        // Random mode is left first, so saving a short list picks nothing from it.
        if (isRandomMode() && themes.size() < 2)
            resetToDefault();
        saveRandomThemes(themes);
    }

    /**
     * Picks uniformly among the rotation list minus the active theme: with three themes in
     * rotation and one active, each of the other two has a 1 in 2 chance. The Random instance is
     * created lazily and shared with applyRandomTheme.
     */
    public void pickRandomTheme() {
        if (isRandomMode()) {
            List<ThemeInfo> themes = getRandomThemes();
            themes.remove(getCurrentTheme());

            if (random == null)
                random = new Random();

            setCurrentPackage(themes.get(random.nextInt(themes.size())).packageName);
        }
    }

    /**
     * A listener already registered is not added twice; callbacks run in registration order.
     */
    public void addListener(ThemeListener themeListener) {
        if (!listeners.contains(themeListener))
            listeners.add(themeListener);
    }

    public void removeListener(ThemeListener themeListener) {
        if (listeners.contains(themeListener))
            listeners.remove(themeListener);
    }

    /**
     * Only packages not yet in the map are added; known ones are left to onPackageReplaced. New
     * themes are appended, so the default stays first.
     */
    public void onPackageAdded(String packageName) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            ThemeInfo theme = ThemeParser.parseTheme(context, packageInfo);

            if (theme != null && themesByPackage.get(packageName) == null) {
                themes.add(theme);
                themesByPackage.put(packageName, theme);
                notifyThemeAdded(theme);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * notifyThemeRemoved runs before the entry is removed, so its getCurrentTheme still resolves
     * the departing theme and can tell whether the active theme is going away.
     */
    public void onPackageRemoved(String packageName) {
        ThemeInfo theme = themesByPackage.get(packageName);
        if (theme != null) {
            notifyThemeRemoved(theme);
            themesByPackage.remove(packageName);
            themes.remove(theme);
        }
    }

    /**
     * Puts the new ThemeInfo at the old one's list position so ordering is kept; packages that
     * were not a theme before, or are not one now, are ignored.
     */
    public void onPackageReplaced(String packageName) {
        try {
            ThemeInfo oldTheme = themesByPackage.get(packageName);
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            ThemeInfo newTheme = ThemeParser.parseTheme(context, packageInfo);

            if (newTheme != null && oldTheme != null) {
                int index = themes.indexOf(oldTheme);

                themes.remove(oldTheme);
                themesByPackage.remove(packageName);

                themes.add(index, newTheme);
                themesByPackage.put(packageName, newTheme);

                notifyThemeUpdated(oldTheme, newTheme);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards PackageChangeReceiver events to the handlers above; a "changed" package is handled
     * as a replacement.
     */
    private PackageChangeReceiver.PackageListener packageWatcherListener = new PackageChangeReceiver.PackageListener() {
        @Override
        public void onPackageAdded(String packageName) {
            ThemeManager.this.onPackageAdded(packageName);
        }

        @Override
        public void onPackageRemoved(String packageName) {
            ThemeManager.this.onPackageRemoved(packageName);
        }

        @Override
        public void onPackageChanged(String packageName) {
            ThemeManager.this.onPackageReplaced(packageName);
        }
    };

    /**
     * Logging and the analytics event happen before listener callbacks.
     */
    private void notifyThemeAdded(ThemeInfo theme) {
        Log.i(tag, "onThemeAdded, theme = " + theme.packageName);
        AnalyticsTracker.getInstance().sendEvent("Themes", "Themes_Add", "Package", theme.packageName);

        for (ThemeListener themeListener : listeners)
            themeListener.onThemeAdded(theme);
    }

    /**
     * Drops the theme from the rotation list first. In random mode, fewer than two remaining
     * entries ends rotation and restores the default; otherwise a new pick is made only if the
     * removed theme was active. Outside random mode, an active removed theme is replaced by the
     * default. Listeners are told last.
     */
    private void notifyThemeRemoved(ThemeInfo theme) {
        List<ThemeInfo> randomThemes = getRandomThemes();
        if (randomThemes.contains(theme)) {
            randomThemes.remove(theme);
            saveRandomThemes(randomThemes);
        }

        ThemeInfo currentTheme = getCurrentTheme();

        if (isRandomMode()) {
            if (randomThemes.size() < 2)
                resetToDefault();
            else if (theme.equals(currentTheme))
                pickRandomTheme();
        } else if (theme.equals(currentTheme) && defaultTheme != null) {
            setCurrentPackage(defaultTheme.packageName);
        }

        Log.i(tag, "onThemeRemoved, theme = " + theme.packageName);
        AnalyticsTracker.getInstance().sendEvent("Themes", "Themes_Remove", "Package", theme.packageName);

        for (ThemeListener themeListener : listeners)
            themeListener.onThemeRemoved(theme);
    }

    /**
     * Runs after the map already holds newTheme, so getCurrentTheme resolves through it. When that
     * equals oldTheme the package is set again, sending a broadcast. The API check re-reads the
     * current entry from the map and falls back to the default, or the host package name if there
     * is none, when the update raised apiLevel above GlobalSettings.API_LEVEL.
     */
    private void notifyThemeUpdated(ThemeInfo oldTheme, ThemeInfo newTheme) {
        ThemeInfo curTheme = getCurrentTheme();

        if (oldTheme.equals(curTheme))
            setCurrentPackage(newTheme.packageName);

        // check api level
        curTheme = themesByPackage.get(curTheme.packageName);
        if (curTheme != null && curTheme.apiLevel > GlobalSettings.API_LEVEL) {
            setCurrentPackage((defaultTheme != null) ? defaultTheme.packageName : context.getPackageName());
        }

        Log.i(tag, "onThemeUpdated, theme = " + oldTheme.packageName);
        AnalyticsTracker.getInstance().sendEvent("Themes", "Themes_Update", "Package", newTheme.packageName);

        for (ThemeListener themeListener : listeners)
            themeListener.onThemeUpdated(oldTheme, newTheme);
    }

    // Helpers

    private static SharedPreferences getPreferences(Context context) {
        // MODE_MULTI_PROCESS makes the file be reloaded when another process may have changed it,
        // so the static shortcuts and the singleton see each other's writes.
        return context.getSharedPreferences("themes", Context.MODE_MULTI_PROCESS);
    }

    private static void notifyThemeChanged(Context context) {
        sendThemeChangedBroadcast(context, false);
    }

    /**
     * The "theme_updated" extra carries isUpdate; notifyThemeChanged always sends false.
     */
    private static void sendThemeChangedBroadcast(Context context, boolean isUpdate) {
        Intent intent = new Intent("com.velvavex.intent.action.THEME_CHANGED");
        intent.putExtra("theme_updated", isUpdate);
        context.sendBroadcast(intent);
    }

    /**
     * Stored format is package names joined by ';', e.g. "a.b;c.d" yields two entries; a missing
     * or empty value yields an empty list.
     */
    private static List<String> loadRandomPackages(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String packageNames = prefs.getString("themes_in_random_mode", "");

        List<String> packages = new ArrayList<String>();
        if (!TextUtils.isEmpty(packageNames)) {
            String[] arr = packageNames.split(";");
            if (arr != null) {
                for (String packageName : arr)
                    packages.add(packageName);
            }
        }

        return packages;
    }

    /**
     * Inverse of loadRandomPackages: ["a.b", "c.d"] becomes "a.b;c.d" and an empty list becomes
     * ""; commit writes synchronously before returning.
     */
    private static void saveRandomPackages(Context context, List<String> packageNames) {
        String value;

        if (packageNames.size() == 0) {
            value = "";
        } else {
            int size = packageNames.size();
            StringBuilder sb = new StringBuilder(size * 25);
            for (int i = 0; i < size; i++) {
                if (i == 0)
                    sb.append(packageNames.get(i));
                else
                    sb.append(';').append(packageNames.get(i));
            }

            value = sb.toString();
        }

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putString("themes_in_random_mode", value).commit();
    }

    private static void storeRandomMode(Context context, boolean randomMode) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean("random_mode", randomMode).commit();
    }

    /**
     * GET_UNINSTALLED_PACKAGES also lets packages whose data remains after uninstall be found; a
     * null or empty name counts as not installed.
     */
    private static boolean isInstalled(Context context, String packageName) {
        boolean installed = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                installed = true;
            } catch (PackageManager.NameNotFoundException ignored) { }
        }

        return installed;
    }

    private static boolean readRandomMode(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean("random_mode", false);
    }

    /**
     * Writes the default's package to preferences without sending a broadcast.
     */
    private static void applyDefaultTheme(Context context) {
        ThemeInfo.setActivePackage(context, ThemeInfo.getDefault(context).packageName);
    }

    // Static shortcuts

    public static ThemeInfo getActiveTheme(Context context) {
        // Parses the active package fresh from PackageManager rather than the singleton's cache,
        // falling back to the default when it is missing or no longer a theme.
        String packageName = ThemeInfo.getActivePackage(context);
        PackageManager pkgMgr = context.getPackageManager();
        ThemeInfo theme = null;

        try {
            theme = ThemeParser.parseTheme(context, pkgMgr.getPackageInfo(packageName, PackageManager.GET_META_DATA));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(tag, Log.getStackTraceString(e));
        }

        return (theme == null) ? getDefaultTheme(context) : theme;
    }

    public static ThemeInfo getDefaultTheme(Context context) {
        return ThemeInfo.getDefault(context);
    }

    /**
     * Unlike the instance applyTheme, only persists the choice: no broadcast, and random mode is
     * left as it is.
     */
    public static void applyTheme(Context context, ThemeInfo theme) {
        if (theme != null)
            ThemeInfo.setActivePackage(context, theme.packageName);
    }

    /**
     * Works from preferences alone: drops uninstalled names, removes the active package, then
     * picks one at random and broadcasts. E.g. stored "a;b;c" with b active and c uninstalled
     * leaves only a to pick.
     */
    public static void applyRandomTheme(Context context) {
        if (readRandomMode(context)) {
            List<String> packages = loadRandomPackages(context);

            // remove uninstalled themes
            for (int i = packages.size() - 1; i >= 0; i--) {
                String packageName = packages.get(i);
                if (!isInstalled(context, packageName))
                    packages.remove(packageName);
            }

            packages.remove(getActiveTheme(context).packageName);

            if (random == null)
                random = new Random();

            ThemeInfo.setActivePackage(context, packages.get(random.nextInt(packages.size())));
            notifyThemeChanged(context);
        }
    }
}
