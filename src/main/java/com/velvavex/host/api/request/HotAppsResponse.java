/*
 * Gson model of the hot apps reply: the app list plus the width and height sent for their images.
 */
package com.velvavex.host.api.request;

import com.google.gson.annotations.Expose;
import com.velvavex.host.api.BaseResponse;
import com.velvavex.host.bean.hotapp.HotAppBean;

import java.util.List;

public class HotAppsResponse extends BaseResponse {
    @Expose
    public List<HotAppBean> hotApps;

    @Expose
    public int imageWidth;

    @Expose
    public int imageHeight;
}
