/*
 * Describes one installed lockscreen theme: its package, the class names to load, resource ids for
 * the title, description, previews and wallpaper, and feature flags. Instances are compared by
 * package name only and travel between components as a Parcelable. Their resource ids are resolved
 * against the Resources of whatever context is passed in. Static helpers keep the active theme's
 * package in a multi-process preference file named current-theme, defaulting to the host's own
 * package, and build the built-in default theme entry.
 */
package com.velvavex.host.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvavex.core.sdk.LogUtil;
import com.velvavex.theme.lollipop.LollipopLockscreen;
import com.velvavex.theme.lollipop.LollipopSettings;

import java.util.ArrayList;

public class ThemeInfo implements Parcelable {
    private static final String TAG = ThemeInfo.class.getSimpleName();

    public boolean active;
    public String packageName;
    public String versionName;
    /**
     * Fully qualified class name that ThemeLoader loads from the theme's APK and constructs with a
     * (Context, Context) constructor.
     */
    public String lockscreenClass;
    public String settingsClass;
    public String fragmentClass;
    public String sourceDir;
    public String description;
    public long firstInstallTime;
    public long lastUpdateTime;
    public int priority;
    public int titleResId;
    /**
     * 0 means no wallpaper; read by getWallpaper.
     */
    public int wallpaperResId;
    public int descriptionResId;
    /**
     * Must name a drawable; getPreviewResId returns 0 otherwise.
     */
    public int previewResId;
    /**
     * May name a single drawable or an array of drawables; see getPreviewResIds.
     */
    public int screenshotsResId;
    public boolean supportsSystemWallpaper;
    public boolean overridesSystemImageWallpaper;
    /** True for the host's own package, the default theme. */
    public boolean isDefault;
    /** The theme SDK level the theme needs, compared with GlobalSettings.API_LEVEL. */
    public int apiLevel;
    public boolean needRoot;
    public boolean supportsShortcut;
    public boolean supportsNotification;
    public boolean supportsAlarm;
    public boolean supportsOwnerText;
    public boolean supportsCarrier;

    public boolean dark;
    public boolean light;
    public boolean clock;
    public boolean weather;
    public boolean animated;
    public boolean supportsRotation;
    public boolean randomizable;

    /**
     * Fallback texts used when the matching resource id is 0; they are package-private and carried
     * through the parcel next to their ids.
     */
    String titleText;
    String descriptionText;

    public ThemeInfo() {

    }

    @Override
    public boolean equals(Object o) {
        // Two themes are equal when their package names match, whatever their other fields hold.
        // packageName must be non-null on the receiver. hashCode uses the same key, so sets and
        // maps hold one entry per package.
        return o instanceof ThemeInfo && packageName.equals(((ThemeInfo) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public String toString() {
        // Joins nine fields with commas, turning null strings into empty ones and flags into 1 or
        // 0. For example, package a.b, classes L and S, no description, system wallpaper and
        // randomizable set, and priority 5 give "a.b,L,S,,1,0,0,1,5".
        String s = "";
        s += (packageName == null ? "" : packageName) + ",";
        s += (lockscreenClass == null ? "" : lockscreenClass) + ",";
        s += (settingsClass == null ? "" : settingsClass) + ",";
        s += (description == null ? "" : description) + ",";
        s += (supportsSystemWallpaper ? 1 : 0) + ",";
        s += (clock ? 1 : 0) + ",";
        s += (weather ? 1 : 0) + ",";
        s += (randomizable ? 1 : 0) + ",";
        s += priority;
        return s;
    }

    /**
     * Stores packageName as the active theme and reports whether it differs from the stored value,
     * which defaults to the host's package when none is saved. With nothing stored and host
     * package h, passing h gives false and passing t gives true. commit writes to disk before
     * returning, and MODE_MULTI_PROCESS makes other processes reload the file when they next fetch
     * it.
     */
    static boolean setActivePackage(Context context, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences("current-theme",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String originalPackage = prefs.getString("package", context.getPackageName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("package", packageName);
        editor.commit();
        return !originalPackage.equals(packageName);
    }

    static String getActivePackage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("current-theme",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return prefs.getString("package", context.getPackageName());
    }

    /**
     * Builds the built-in theme entry with the host's package and the Lollipop lockscreen and
     * settings classes; every other field keeps its Java default, such as 0 ids and false flags.
     */
    static ThemeInfo getDefault(Context context) {
        ThemeInfo info = new ThemeInfo();
        info.packageName = context.getPackageName();
        info.lockscreenClass = LollipopLockscreen.class.getName();
        info.settingsClass = LollipopSettings.class.getName();
        return info;
    }

    /**
     * A nonzero titleResId wins, and if loading it fails the result is the empty string, not
     * titleText. With id 0 the result is titleText, which may be null.
     */
    public String getTitle(Context context) {
        String title = "";
        if (titleResId != 0) {
            try {
                title = context.getResources().getString(titleResId);
            } catch (Exception e) {
                LogUtil.e(TAG, "Load title fail, id=" + Integer.toHexString(titleResId), e);
            }
        } else {
            title = titleText;
        }
        return title;
    }

    /**
     * Starts from descriptionText and replaces it only when descriptionResId loads, so an id of 0
     * and a failed load both fall back to the text.
     */
    public String getDescription(Context context) {
        String description = descriptionText;
        if (descriptionResId != 0) {
            try {
                description = context.getResources().getString(descriptionResId);
            } catch (Exception e) {
                LogUtil.e(TAG, "Load description fail, id=" + Integer.toHexString(descriptionResId), e);
            }
        }
        return description;
    }

    /**
     * Returns previewResId only when it names a drawable. An id of 0 or an unknown id makes
     * getResourceTypeName throw NotFoundException, which yields 0, and any other resource type
     * also gives 0.
     */
    public int getPreviewResId(Context context) {
        try {
            if ("drawable".equals(context.getResources().getResourceTypeName(previewResId))) {
                return previewResId;
            }
        } catch (Resources.NotFoundException e) {
            // do nothing
        }
        return 0;
    }

    /**
     * Returns null when screenshotsResId is 0, names neither a drawable nor an array, names an
     * empty array, or fails to load. A drawable becomes a one-element array. An array is filtered
     * to its drawable entries, so entries drawable, 0 and string give one id, and an array with no
     * drawables gives an empty array.
     */
    public int[] getPreviewResIds(Context context) {
        int[] ids = null;
        if (screenshotsResId != 0) {
            Resources res = context.getResources();

            try {
                String type = res.getResourceTypeName(screenshotsResId);
                if ("drawable".equals(type)) {
                    ids = new int[]{ screenshotsResId };
                } else if ("array".equals(type)) {
                    TypedArray arr = res.obtainTypedArray(screenshotsResId);
                    int size = arr.length();
                    if (size > 0) {
                        ArrayList<Integer> ids_ = new ArrayList<>();
                        for (int i = 0; i < size; i++) {
                            int id = arr.getResourceId(i, 0);
                            if (id != 0 && "drawable".equals(res.getResourceTypeName(id))) {
                                ids_.add(id);
                            }
                        }
                        int validCount = ids_.size();
                        ids = new int[validCount];
                        for (int i = 0; i < validCount; i++) {
                            ids[i] = ids_.get(i);
                        }
                    }
                    // Returns the TypedArray to the system pool once its entries have been read.
                    arr.recycle();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Some error occured when loading screenshot ids, id=" + Integer.toHexString(screenshotsResId), e);
            }
        }
        return ids;
    }

    public Drawable getWallpaper(Context context) {
        Drawable wallpaper = null;
        if (wallpaperResId != 0) {
            try {
                wallpaper = context.getResources().getDrawable(wallpaperResId);
            } catch (Exception e) {
                LogUtil.e(TAG, "Load wallpaper fail, id=" + Integer.toHexString(wallpaperResId), e);
            }
        }
        return wallpaper;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to either side must be
     * mirrored in the other, or every later field will be misread. Booleans travel as ints, and
     * any nonzero value reads as true.
     */
    public ThemeInfo(Parcel parcel) {
        active = parcel.readInt() != 0;
        packageName = parcel.readString();
        versionName = parcel.readString();
        lockscreenClass = parcel.readString();
        settingsClass = parcel.readString();
        fragmentClass = parcel.readString();
        sourceDir = parcel.readString();
        description = parcel.readString();
        firstInstallTime = parcel.readLong();
        lastUpdateTime = parcel.readLong();
        priority = parcel.readInt();
        titleResId = parcel.readInt();
        titleText = parcel.readString();
        descriptionResId = parcel.readInt();
        descriptionText = parcel.readString();
        previewResId = parcel.readInt();
        screenshotsResId = parcel.readInt();
        wallpaperResId = parcel.readInt();
        supportsSystemWallpaper = parcel.readInt() != 0;
        overridesSystemImageWallpaper = parcel.readInt() != 0;
        dark = parcel.readInt() != 0;
        light = parcel.readInt() != 0;
        animated = parcel.readInt() != 0;
        supportsRotation = parcel.readInt() != 0;
        clock = parcel.readInt() != 0;
        weather = parcel.readInt() != 0;
        randomizable = parcel.readInt() != 0;
        isDefault = parcel.readInt() != 0;
        apiLevel = parcel.readInt();
        needRoot = parcel.readInt() != 0;
        supportsShortcut = parcel.readInt() != 0;
        supportsNotification = parcel.readInt() != 0;
        supportsAlarm = parcel.readInt() != 0;
        supportsOwnerText = parcel.readInt() != 0;
        supportsCarrier = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0, and titleText and descriptionText sit right after their
        // resource ids, matching the reading constructor field for field.
        dest.writeInt(active ? 1 : 0);
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeString(lockscreenClass);
        dest.writeString(settingsClass);
        dest.writeString(fragmentClass);
        dest.writeString(sourceDir);
        dest.writeString(description);
        dest.writeLong(firstInstallTime);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(priority);
        dest.writeInt(titleResId);
        dest.writeString(titleText);
        dest.writeInt(descriptionResId);
        dest.writeString(descriptionText);
        dest.writeInt(previewResId);
        dest.writeInt(screenshotsResId);
        dest.writeInt(wallpaperResId);
        dest.writeInt(supportsSystemWallpaper ? 1 : 0);
        dest.writeInt(overridesSystemImageWallpaper ? 1 : 0);
        dest.writeInt(dark ? 1 : 0);
        dest.writeInt(light ? 1 : 0);
        dest.writeInt(animated ? 1 : 0);
        dest.writeInt(supportsRotation ? 1 : 0);
        dest.writeInt(clock ? 1 : 0);
        dest.writeInt(weather ? 1 : 0);
        dest.writeInt(randomizable ? 1 : 0);
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeInt(apiLevel);
        dest.writeInt(needRoot ? 1 : 0);
        dest.writeInt(supportsShortcut ? 1 : 0);
        dest.writeInt(supportsNotification ? 1 : 0);
        dest.writeInt(supportsAlarm ? 1 : 0);
        dest.writeInt(supportsOwnerText ? 1 : 0);
        dest.writeInt(supportsCarrier ? 1 : 0);
    }

    /**
     * Required by the Parcelable contract to rebuild instances, and arrays of them, on the
     * receiving side.
     */
    public static final Parcelable.Creator<ThemeInfo> CREATOR
            = new Parcelable.Creator<ThemeInfo>() {
        public ThemeInfo createFromParcel(Parcel in) {
            return new ThemeInfo(in);
        }

        public ThemeInfo[] newArray(int size) {
            return new ThemeInfo[size];
        }
    };
}
