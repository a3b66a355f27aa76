/*
 * Holds one wallpaper entry with the same fields as ThemeBean, marked @Expose for Gson, and
 * decides whether it can be shown on this device.
 */
package com.velvavex.host.bean.wallpaper;

import android.os.Build;

import com.google.gson.annotations.Expose;

public class WallpaperBean {
    @Expose
    public int id;

    @Expose
    public String name;

    @Expose
    public String translatedName;

    @Expose
    public String packageName;

    @Expose
    public String imageUrl;

    @Expose
    public Boolean payable;

    @Expose
    public int popularity;

    @Expose
    public int minSdk;

    @Expose
    public Boolean disabled;

    /**
     * Requires disabled to be non-null, since !disabled unboxes it. Returns true only when
     * disabled is false and minSdk does not exceed the device API level; for example, minSdk 19 on
     * API 19 is accepted.
     */
    public boolean isValid() {
        return !disabled && minSdk <= Build.VERSION.SDK_INT;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("WallpaperBean: id=").append(id).append(", name=").append(name)
            .append(", translatedName=").append(translatedName).append(", packageName=").append(packageName)
            .append(", imageUrl=").append(imageUrl).append(", payable=").append(payable)
                .append(", popularity=").append(popularity).append(", minSdk=").append(minSdk)
            .append(", disabled=").append(disabled);
        return sb.toString();
    }
}
