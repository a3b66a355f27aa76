/*
 * Keeps server lists of themes, hot themes, hot apps and wallpapers as Gson JSON in a private
 * SharedPreferences file. Each list has its own expiry time, and every list except hot apps also
 * has a total page count. A save writes the list, an expiry of now plus a fixed period, and the
 * page count in one edit. The load, total-page and expired methods read those keys back.
 */
package com.velvavex.host.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvavex.core.app.AppSettings;
import com.velvavex.host.bean.hotapp.HotAppBean;
import com.velvavex.host.bean.theme.ThemeBean;
import com.velvavex.host.bean.wallpaper.WallpaperBean;
import com.velvavex.host.util.Point2;

import java.util.List;

public class ServerDataCache {
    private static ServerDataCache instance;

    private Context context;
    private SharedPreferences prefs;

    private ServerDataCache(final Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("server_data", Context.MODE_PRIVATE);
    }

    /**
     * Creates the single instance on the first call, from the application context, so it does not
     * hold an Activity. Later calls return that instance and ignore their argument.
     */
    public static ServerDataCache getInstance(final Context context) {
        if (instance == null) {
            instance = new ServerDataCache(context.getApplicationContext());
        }
        return instance;
    }

    /* Cache expiry times; much shorter while the flag is set. */

    private static final long THEME_EXPIRED_MILLISECONDS =
            AppSettings.DEBUG ? 2 * 60 * 1000 : 2 * 24 * 60 * 60 * 1000;
    /**
     * All four periods are fixed when the class loads, so changing AppSettings.DEBUG later
     * has no effect until the process restarts. They are computed in int: 5 days is 432,000,000 ms
     * and fits, but 25 days (2,160,000,000) would overflow before widening to long.
     */
    private static final long HOT_THEME_EXPIRED_MILLISECONDS =
            AppSettings.DEBUG ? 3 * 60 * 1000 : 3 * 24 * 60 * 60 * 1000;
    /**
     * With AppSettings.DEBUG false this is 86,400,000 ms (one day); with it true it is 60,000 ms.
     */
    private static final long HOT_APP_EXPIRED_MILLISECONDS =
            AppSettings.DEBUG ? 60 * 1000 : 24 * 60 * 60 * 1000;
    private static final long WALLPAPER_EXPIRED_MILLISECONDS =
            AppSettings.DEBUG ? 60 * 1000 : 5 * 24 * 60 * 60 * 1000;
    private static final Point2 THUMBNAIL_SIZE = new Point2(240, 320);

    public void saveThemes(final List<ThemeBean> themes, final int totalPage) {
        // Writes the JSON, expiry and page count through one editor. apply updates the in-memory
        // values at once and writes to disk in the background, so a following load sees the new
        // data. new Gson() ignores @Expose, so every bean field is stored. For example, saved at
        // time T with the flag off, expiry is T + 172,800,000 ms.
        prefs.edit()
                .putString("all_themes", new Gson().toJson(themes))
                .putLong("all_themes_expired_time", System.currentTimeMillis() + THEME_EXPIRED_MILLISECONDS)
                .putInt("all_themes_total_page", totalPage)
                .apply();
    }

    public List<ThemeBean> loadThemes() {
        // When nothing has been saved, Gson receives empty input and returns null rather than an
        // empty list, so callers must handle null.
        return new Gson().fromJson(prefs.getString("all_themes", ""), new TypeToken<List<ThemeBean>>(){}.getType());
    }

    public int getThemesTotalPage() {
        // Returns 0 until saveThemes has run.
        return prefs.getInt("all_themes_total_page", 0);
    }

    public boolean isThemesExpired() {
        // A missing key reads as 0, so the themes count as expired before the first save.
        final long expiredTime = prefs.getLong("all_themes_expired_time", 0);
        // Uses <=, so the cache is already expired at the exact expiry instant, for example at T +
        // 172,800,000 ms.
        return expiredTime <= System.currentTimeMillis();
    }

    public void saveHotThemes(final List<ThemeBean> themes, final int totalPage) {
        prefs.edit()
                .putString("hot_themes", new Gson().toJson(themes))
                .putLong("hot_themes_expired_time", System.currentTimeMillis() + HOT_THEME_EXPIRED_MILLISECONDS)
                .putInt("hot_themes_total_page", totalPage)
                .apply();
    }

    public List<ThemeBean> loadHotThemes() {
        return new Gson().fromJson(prefs.getString("hot_themes", ""), new TypeToken<List<ThemeBean>>(){}.getType());
    }

    public int getHotThemesTotalPage() {
        return prefs.getInt("hot_themes_total_page", 0);
    }

    public boolean isHotThemesExpired() {
        final long expiredTime = prefs.getLong("hot_themes_expired_time", 0);
        return expiredTime <= System.currentTimeMillis();
    }

    public void saveHotApps(final List<HotAppBean> hotApps) {
        // Hot apps store no page count, unlike the other three lists.
        prefs.edit()
                .putString("hot_apps", new Gson().toJson(hotApps))
                .putLong("hot_apps_expired_time", System.currentTimeMillis() + HOT_APP_EXPIRED_MILLISECONDS)
                .apply();
    }

    public List<HotAppBean> loadHotApps() {
        return new Gson().fromJson(prefs.getString("hot_apps", ""), new TypeToken<List<HotAppBean>>(){}.getType());
    }

    public boolean isHotAppsExpired() {
        final long expiredTime = prefs.getLong("hot_apps_expired_time", 0);
        return expiredTime <= System.currentTimeMillis();
    }

    public void saveWallpapers(final List<WallpaperBean> wallpapers, final int totalPage) {
        prefs.edit()
                .putString("wallpapers", new Gson().toJson(wallpapers))
                .putLong("wallpapers_expired_time", System.currentTimeMillis() + WALLPAPER_EXPIRED_MILLISECONDS)
                .putInt("wallpapers_total_page", totalPage)
                .apply();
    }

    public List<WallpaperBean> loadWallpapers() {
        return new Gson().fromJson(prefs.getString("wallpapers", ""), new TypeToken<List<WallpaperBean>>(){}.getType());
    }

    public int getWallpapersTotalPage() {
        return prefs.getInt("wallpapers_total_page", 0);
    }

    public boolean isWallpapersExpired() {
        final long expiredTime = prefs.getLong("wallpapers_expired_time", 0);
        return expiredTime <= System.currentTimeMillis();
    }
}
