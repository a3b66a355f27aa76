/*
 * Holds one promoted app entry, with fields marked @Expose for Gson, and decides whether it can be
 * shown on this device.
 */
package com.velvavex.host.bean.hotapp;

import android.os.Build;

import com.google.gson.annotations.Expose;

public class HotAppBean {
    @Expose
    public int id;

    @Expose
    public String packageName;

    @Expose
    public String referer;

    @Expose
    public String imageUrl;

    @Expose
    public int minSdk;

    @Expose
    public int priority = 0;

    @Expose
    public Boolean disabled;

    /**
     * True only when disabled is false and minSdk is at most the device API level; for example,
     * minSdk 21 on API 19 gives false. disabled must be set, since !disabled unboxes it.
     */
    public boolean isValid() {
        return !disabled && minSdk <= Build.VERSION.SDK_INT;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("HotAppBean: id=").append(id).append(", packageName=").append(packageName)
            .append(", referer=").append(referer)
            .append(", imageUrl=").append(imageUrl).append(", minSdk=").append(minSdk)
            .append(", disabled=").append(disabled);
        return sb.toString();
    }
}
