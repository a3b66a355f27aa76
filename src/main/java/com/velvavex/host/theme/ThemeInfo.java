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
    public String lockscreenClass;
    public String settingsClass;
    public String description;
    public long installTime;
    public long updateTime;
    public int priority;
    public int titleRes;
    public int wallpaperRes;
    public int summaryRes;
    public int iconRes;
    public int screenshotRes;
    public boolean lensflare;
    public boolean overrideImage;

    public boolean dark;
    public boolean light;
    public boolean clock;
    public boolean weather;
    public boolean animated;
    public boolean rotating;
    public boolean randomizable;

    String titleText;
    String summaryText;

    public ThemeInfo() {

    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ThemeInfo && packageName.equals(((ThemeInfo) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public String toString() {
        String s = "";
        s += (packageName == null ? "" : packageName) + ",";
        s += (lockscreenClass == null ? "" : lockscreenClass) + ",";
        s += (settingsClass == null ? "" : settingsClass) + ",";
        s += (description == null ? "" : description) + ",";
        s += (lensflare ? 1 : 0) + ",";
        s += (clock ? 1 : 0) + ",";
        s += (weather ? 1 : 0) + ",";
        s += (randomizable ? 1 : 0) + ",";
        s += priority;
        return s;
    }

    static boolean storeCurrentPackage(Context context, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences("current-theme",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String originalPackage = prefs.getString("package", context.getPackageName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("package", packageName);
        editor.commit();
        return !originalPackage.equals(packageName);
    }

    static String loadCurrentPackage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("current-theme",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return prefs.getString("package", context.getPackageName());
    }

    static ThemeInfo createDefault(Context context) {
        ThemeInfo info = new ThemeInfo();
        info.packageName = context.getPackageName();
        info.lockscreenClass = LollipopLockscreen.class.getName();
        info.settingsClass = LollipopSettings.class.getName();
        return info;
    }

    public String getTitle(Context context) {
        String title = "";
        if (titleRes != 0) {
            try {
                title = context.getResources().getString(titleRes);
            } catch (Exception e) {
                LogUtil.e(TAG, "Load title fail, id=" + Integer.toHexString(titleRes), e);
            }
        } else {
            title = titleText;
        }
        return title;
    }

    public int getIconRes(Context context) {
        try {
            if ("drawable".equals(context.getResources().getResourceTypeName(iconRes))) {
                return iconRes;
            }
        } catch (Resources.NotFoundException e) {
            // do nothing
        }
        return 0;
    }

    public int[] getScreenshotIds(Context context) {
        int[] ids = null;
        if (screenshotRes != 0) {
            Resources res = context.getResources();

            try {
                String type = res.getResourceTypeName(screenshotRes);
                if ("drawable".equals(type)) {
                    ids = new int[]{ screenshotRes };
                } else if ("array".equals(type)) {
                    TypedArray arr = res.obtainTypedArray(screenshotRes);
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
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "Some error occured when loading screenshot ids, id=" + Integer.toHexString(screenshotRes), e);
            }
        }
        return ids;
    }

    public Drawable getWallpaper(Context context) {
        Drawable wallpaper = null;
        if (wallpaperRes != 0) {
            try {
                wallpaper = context.getResources().getDrawable(wallpaperRes);
            } catch (Exception e) {
                LogUtil.e(TAG, "Load wallpaper fail, id=" + Integer.toHexString(wallpaperRes), e);
            }
        }
        return wallpaper;
    }

    public ThemeInfo(Parcel parcel) {
        active = parcel.readInt() != 0;
        packageName = parcel.readString();
        versionName = parcel.readString();
        lockscreenClass = parcel.readString();
        settingsClass = parcel.readString();
        description = parcel.readString();
        priority = parcel.readInt();
        titleRes = parcel.readInt();
        titleText = parcel.readString();
        summaryRes = parcel.readInt();
        summaryText = parcel.readString();
        iconRes = parcel.readInt();
        screenshotRes = parcel.readInt();
        wallpaperRes = parcel.readInt();
        lensflare = parcel.readInt() != 0;
        overrideImage = parcel.readInt() != 0;
        dark = parcel.readInt() != 0;
        light = parcel.readInt() != 0;
        animated = parcel.readInt() != 0;
        rotating = parcel.readInt() != 0;
        clock = parcel.readInt() != 0;
        weather = parcel.readInt() != 0;
        randomizable = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(active ? 1 : 0);
        dest.writeString(packageName);
        dest.writeString(versionName);
        dest.writeString(lockscreenClass);
        dest.writeString(settingsClass);
        dest.writeString(description);
        dest.writeInt(priority);
        dest.writeInt(titleRes);
        dest.writeString(titleText);
        dest.writeInt(summaryRes);
        dest.writeString(summaryText);
        dest.writeInt(iconRes);
        dest.writeInt(screenshotRes);
        dest.writeInt(wallpaperRes);
        dest.writeInt(lensflare ? 1 : 0);
        dest.writeInt(overrideImage ? 1 : 0);
        dest.writeInt(dark ? 1 : 0);
        dest.writeInt(light ? 1 : 0);
        dest.writeInt(animated ? 1 : 0);
        dest.writeInt(rotating ? 1 : 0);
        dest.writeInt(clock ? 1 : 0);
        dest.writeInt(weather ? 1 : 0);
        dest.writeInt(randomizable ? 1 : 0);
    }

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
