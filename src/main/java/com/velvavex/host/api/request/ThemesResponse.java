/*
 * Gson model of one page of themes: the items, the page number and how many pages there are.
 */
package com.velvavex.host.api.request;

import com.google.gson.annotations.Expose;
import com.velvavex.host.api.BaseResponse;
import com.velvavex.host.bean.theme.ThemeBean;

import java.util.List;

public class ThemesResponse extends BaseResponse {
    @Expose
    public List<ThemeBean> themes;

    @Expose
    public int page;

    @Expose
    public int totalPage;
}
