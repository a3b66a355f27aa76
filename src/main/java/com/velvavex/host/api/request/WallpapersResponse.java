/*
 * Gson model of one page of wallpapers: the items, the page number and the total page count.
 */
package com.velvavex.host.api.request;

import com.google.gson.annotations.Expose;
import com.velvavex.host.api.BaseResponse;
import com.velvavex.host.bean.wallpaper.WallpaperBean;

import java.util.List;

public class WallpapersResponse extends BaseResponse {
    @Expose
    public List<WallpaperBean> wallpapers;

    @Expose
    public int page;

    @Expose
    public int totalPage;
}
