/*
 * Carries a hot app list response: an error code and message, the image dimensions and the apps.
 */
package com.velvavex.host.bean.hotapp;

import java.util.List;

public class HotAppListBean {
    public int errCode;
    public String errMsg;
    public int imageWidth;
    public int imageHeight;
    public List<HotAppBean> hotApps;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("HotAppListBean: errCode=").append(errCode).append(", errMsg=").append(errMsg)
                .append(", imageWidth=").append(imageWidth).append(", imageHeight=").append(imageHeight)
                .append(", hotApps=").append(hotApps);
        return sb.toString();
    }
}
