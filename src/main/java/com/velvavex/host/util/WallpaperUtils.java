/*
 * Decides whether the lock screen may show a live wallpaper by combining an app setting, two theme
 * flags and the system's current wallpaper. Both system queries share one WallpaperManager that is
 * obtained lazily from the application context and cached in a static field.
 */
package com.velvavex.host.util;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;

import com.velvavex.core.app.AppSettings;
import com.velvavex.host.theme.ThemeInfo;

public class WallpaperUtils {
    private static WallpaperManager wallpaperManager;

    /**
     * 判断是否可以使用动态壁纸。
     * <p/>
     * 1.只有选择了模式为动态壁纸的时候才生效
     * 2.当theme明确需要与系统保持同步的时候，如果系统没有设置动态壁纸，则不使用
     */
    public static boolean canUseLiveWallpaper(Context context, ThemeInfo theme) {
        // Returns true only when the setting is 2, the theme is non-null and supports the system
        // wallpaper, and the theme either does not set overridesSystemImageWallpaper or a live
        // wallpaper is currently set.
        if (AppSettings.getLockscreenWallpaper(context) == 2
                && theme != null && theme.supportsSystemWallpaper) {
            // supports Live Wallpaper
            if (!theme.overridesSystemImageWallpaper || isLiveWallpaperSet(context)) {
                // theme does not need the system live wallpaper, or one is set
                return true;
            }
        }

        return false;
    }

    @SuppressLint("ServiceCast")
    public static boolean isLiveWallpaperSet(Context context) {
        if (null == wallpaperManager) {
            wallpaperManager = (WallpaperManager) context.getApplicationContext().getSystemService(Context.WALLPAPER_SERVICE);
        }
        if (wallpaperManager != null) {
            WallpaperInfo info = wallpaperManager.getWallpaperInfo();
            // getWallpaperInfo returns null for a static image wallpaper, so a non-null component
            // means a live one is active.
            return info != null && info.getComponent() != null;
        }
        return false;
    }

    @SuppressLint("ServiceCast")
    public static WallpaperInfo getWallpaperInfo(Context context) {

        if (null == wallpaperManager) {
            wallpaperManager = (WallpaperManager) context.getApplicationContext().getSystemService(Context.WALLPAPER_SERVICE);
        }
        return wallpaperManager.getWallpaperInfo();
    }

}
