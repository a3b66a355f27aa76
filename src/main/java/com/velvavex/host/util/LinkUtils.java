/*
 * Builds string links to app store pages, theme preview resources and live wallpaper services.
 * Market and web links both go through buildReferralLink, which appends an encoded referrer to the
 * base URL from buildStoreUrl. Theme links pair each preview resource id with the theme's package
 * and its installed version code.
 */
package com.velvavex.host.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velvavex.host.theme.ThemeInfo;

/**
 * Utility class to build various links.
 */
public class LinkUtils {
    private static final String SCHEME_THEME = "theme";

    private static final String SCHEME_LIVE_WALLPAPER = "livewallpaper";

    public static String buildMarketLink(String packageName, String uniqueKey) {
        return buildReferralLink(packageName, "velvavex", uniqueKey, false);
    }

    public static String buildWebLink(String packageName, String uniqueKey) {
        return buildReferralLink(packageName, "velvavex", uniqueKey, true);
    }

    public static String buildReferralLink(String packageName, String utmSource, String utmMedium,
                                           boolean isHttps) {
        // "%%3D" and "%%26" emit a literal "%3D" and "%26", the encoded "=" and "&", so both utm
        // pairs stay inside the one referrer parameter. For example, source "velvavex" with medium
        // "k1" gives "&referrer=utm_source%3Dxlocker%26utm_medium%3Dk1". A null source or medium
        // becomes empty.
        String referrer = String.format("&referrer=utm_source%%3D%s%%26utm_medium%%3D%s",
                utmSource == null ? "" : utmSource, utmMedium == null ? "" : utmMedium);

        return buildStoreUrl(packageName, referrer, isHttps);
    }

    public static String buildStoreUrl(String packageName, String extraParams, boolean isHttps) {
        // A null suffix becomes empty, so the link is just the base URL plus the package name.
        if (extraParams == null) {
            extraParams = "";
        }

        StringBuilder sb = new StringBuilder(100);
        sb.append(isHttps ? "https://play.google.com/store/apps/details?id=" : "market://details?id=")
                .append(packageName)
                .append(extraParams);

        return sb.toString();
    }

    public static String buildThemeUrl(Context context, Context themedContext, ThemeInfo themeInfo) {
        int versionCode = 0;

        try {
            // Both theme URL builders look up the installed version the same way; an uninstalled
            // package leaves the version at 0 instead of failing.
            versionCode = context.getPackageManager().getPackageInfo(themeInfo.packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            // keep version 0
        }

        return buildThemeUri(themeInfo.packageName, themeInfo.getPreviewResId(themedContext), versionCode);
    }
    
    public static String[] buildThemeUrls(Context context, Context themedContext, ThemeInfo themeInfo) {
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager().getPackageInfo(themeInfo.packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            // keep version 0
        }
        
        String[] urls;
        int[] resourceIds = themeInfo.getPreviewResIds(themedContext);
        // Null preview ids yield an empty array, so callers can iterate without a null check.
        if (resourceIds != null) {
            urls = new String[resourceIds.length];
            for (int i = 0, count = urls.length; i < count; i++) {
                urls[i] = buildThemeUri(themeInfo.packageName, resourceIds[i], versionCode);
            }
        } else {
            urls = new String[0];
        }
        return urls;
    }
    
    private static String buildThemeUri(String packageName, int themeResource, int versionCode) {
        StringBuilder sb = new StringBuilder(100);
        sb.append(SCHEME_THEME).append("://").append(themeResource).append('@').append(packageName)
                .append(':').append(versionCode);

        return sb.toString();
    }

    public static String buildLiveWallpaperUri(String packageName, String serviceName) {
        StringBuilder sb = new StringBuilder(100);
        sb.append(SCHEME_LIVE_WALLPAPER).append("://").append(packageName).append('/')
                .append(serviceName);

        return sb.toString();
    }
}
