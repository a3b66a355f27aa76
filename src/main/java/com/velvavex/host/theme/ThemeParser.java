/*
 * Turns an installed package into a ThemeInfo by reading its lock-screen meta-data XML and copying
 * attributes of each theme-info element. parseTheme fills package identity and install times,
 * hands the parser to parseThemeInfo, and keeps the result only when a lockscreen class was
 * declared, otherwise returning null. Two fixed package-name lists supply defaults for the
 * wallpaper flags of themes below API level 4 that omit those attributes.
 */
package com.velvavex.host.theme;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a ThemeInfo from a package's "com.velvavex.theme.lockscreen" meta-data XML.
 */
public class ThemeParser {
    // We don't use namespaces
    private static final String namespace = null;

    /**
     * Packages treated as supporting the system wallpaper below API level 4 when the attribute is
     * absent.
     */
    private static ArrayList<String> lensflareThemes = new ArrayList<String> ();
    /**
     * Packages whose default is to override the system image wallpaper, applied only below API
     * level 4.
     */
    private static ArrayList<String> overrideImageThemes = new ArrayList<String> ();

    static {
        lensflareThemes.add("com.galaxytheme.lensflare");
        lensflareThemes.add("com.galaxytheme.circle");
        lensflareThemes.add("com.othlocks.oneplus.glass");
        lensflareThemes.add("com.sample.velvavex.x10");
        overrideImageThemes.add("com.galaxytheme.lensflare");
    }

    /**
     * Returns null when the package has no application info, no such meta-data, or no lockscreen
     * class. A package whose name matches the host's own is marked isDefault, which ThemeManager
     * uses as its fallback theme. The parser is closed after reading.
     */
    public static ThemeInfo parseTheme(Context context, PackageInfo packageInfo) {
        ThemeInfo theme = null;

        ApplicationInfo appInfo = packageInfo.applicationInfo;
        if (appInfo != null) {
            XmlResourceParser parser =
                    appInfo.loadXmlMetaData(context.getPackageManager(), "com.velvavex.theme.lockscreen");

            if (parser != null) {
                ThemeInfo newTheme = new ThemeInfo();
                if (context.getPackageName().equals(appInfo.packageName))
                    newTheme.isDefault = true;
                newTheme.packageName = appInfo.packageName;
                newTheme.sourceDir = appInfo.sourceDir;
                newTheme.firstInstallTime = packageInfo.firstInstallTime;
                newTheme.lastUpdateTime = packageInfo.lastUpdateTime;

                parseThemeInfo(parser, newTheme);
                parser.close();

                if (hasLockscreenClass(newTheme))
                    theme = newTheme;
            }
        }

        return theme;
    }

    private static boolean hasLockscreenClass(ThemeInfo themeInfo) {
        return !TextUtils.isEmpty(themeInfo.lockscreenClass);
    }

    /**
     * Walks events to the end of the document and reads each "theme-info" start tag; if several
     * appear, later ones overwrite earlier values. Title and description prefer a resource id and
     * fall back to literal text. A missing preview, screenshots, wallpaper or lockscreen class is
     * logged but does not stop parsing. Parse or I/O errors end the walk with the fields already
     * set kept.
     */
    private static void parseThemeInfo(XmlResourceParser parser, ThemeInfo themeInfo) {
        try {
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "theme-info".equals(parser.getName())) {
                    int themeTitleId = parser.getAttributeResourceValue(namespace, "theme_title", 0);
                    if (themeTitleId != 0)
                        themeInfo.titleResId = themeTitleId;
                    else
                        themeInfo.titleText = parser.getAttributeValue(namespace, "theme_title");

                    int themeDescriptionId = parser.getAttributeResourceValue(namespace, "theme_description", 0);
                    if (themeDescriptionId != 0)
                        themeInfo.descriptionResId = themeDescriptionId;
                    else
                        themeInfo.descriptionText = parser.getAttributeValue(namespace, "theme_description");

                    int themePreviewId = parser.getAttributeResourceValue(namespace, "theme_preview", 0);
                    if (themePreviewId != 0) {
                        themeInfo.previewResId = themePreviewId;
                    } else {
                        Log.e("ThemeUtils", "You must specify a preview resources.");
                    }

                    int themeScreenshotsId = parser.getAttributeResourceValue(namespace, "theme_screenshots", 0);
                    if (themeScreenshotsId != 0) {
                        themeInfo.screenshotsResId = themeScreenshotsId;
                    } else {
                        Log.e("ThemeUtils", "You must specify a screenshot resources.");
                    }


                    int themeWallpaperId = parser.getAttributeResourceValue(namespace, "theme_wallpaper", 0);
                    if (themeWallpaperId != 0) {
                        themeInfo.wallpaperResId = themeWallpaperId;
                    } else {
                        Log.e("ThemeUtils", "You must specify a wallpaper resources.");
                    }

                    themeInfo.lockscreenClass = parser.getAttributeValue(namespace, "theme_lockscreen_class");
                    if (TextUtils.isEmpty(themeInfo.lockscreenClass))
                        Log.e("ThemeUtils", "You must specify a lockscreen class name.");

                    themeInfo.fragmentClass = parser.getAttributeValue(namespace, "theme_fragment_class");
                    themeInfo.settingsClass = parser.getAttributeValue(namespace, "theme_settings_class");

                    // apiLevel is read before the wallpaper flags because their defaults depend on
                    // it.
                    themeInfo.apiLevel = getIntAttribute(parser, "theme_api_level");
                    themeInfo.needRoot = getBooleanAttribute(parser, "theme_need_root");
                    themeInfo.supportsShortcut = getBooleanAttribute(parser, "theme_support_shortcut");
                    themeInfo.supportsNotification = getBooleanAttribute(parser, "theme_support_notification");
                    themeInfo.supportsAlarm = getBooleanAttribute(parser, "theme_support_alarm");
                    themeInfo.supportsOwnerText = getBooleanAttribute(parser, "theme_support_ownertext");
                    themeInfo.supportsCarrier = getBooleanAttribute(parser, "theme_support_carrier");
                    themeInfo.supportsSystemWallpaper = getBooleanAttribute(parser, "theme_support_system_wallpaper",
                            supportsSystemWallpaper(themeInfo));
                    themeInfo.overridesSystemImageWallpaper = getBooleanAttribute(parser, "theme_override_system_image_wallpaper",
                            overridesSystemImageWallpaper(themeInfo));
                    // Rotation defaults to true when absent, while the two-argument flags above
                    // default to false.
                    themeInfo.supportsRotation = getBooleanAttribute(parser, "theme_support_rotation", true);
                }

                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * E.g. apiLevel 4 or higher gives true for any package; apiLevel 3 gives true only for a
     * listed package.
     */
    private static boolean supportsSystemWallpaper(ThemeInfo themeInfo) {
        return themeInfo.apiLevel >= 4 || (lensflareThemes.contains(themeInfo.packageName));
    }

    /**
     * True only below level 4 and for a listed package; a missing api attribute reads as 0, so it
     * counts as below.
     */
    private static boolean overridesSystemImageWallpaper(ThemeInfo themeInfo) {
        return themeInfo.apiLevel < 4 && overrideImageThemes.contains(themeInfo.packageName);
    }

    /**
     * A missing or non-numeric value yields 0: absent or "abc" gives 0, "5" gives 5.
     */
    private static int getIntAttribute(XmlResourceParser parser, String attributeName) {
        int ret = 0;

        String val = parser.getAttributeValue(namespace, attributeName);

        try {
            ret = Integer.parseInt(val);
        } catch (Exception e) { }

        return ret;
    }

    /**
     * An absent attribute gives null, and Boolean.parseBoolean(null) is false; only "true", in any
     * letter case, gives true.
     */
    private static boolean getBooleanAttribute(XmlResourceParser parser, String attributeName) {
        String val = parser.getAttributeValue(namespace, attributeName);
        return Boolean.parseBoolean(val);
    }

    /**
     * Only an absent or empty value uses defaultValue; any other text such as "yes" parses to
     * false.
     */
    private static boolean getBooleanAttribute(XmlResourceParser parser, String attributeName, boolean defaultValue) {
        String val = parser.getAttributeValue(namespace, attributeName);
        if (!TextUtils.isEmpty(val))
            return Boolean.parseBoolean(val);
        return defaultValue;
    }
}
