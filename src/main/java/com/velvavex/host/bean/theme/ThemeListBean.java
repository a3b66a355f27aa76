/*
 * Carries one page of a theme list response: error code and message, page number, items per page,
 * total page count, image dimensions and the themes.
 */
package com.velvavex.host.bean.theme;

import java.util.List;

public class ThemeListBean {
    public int errCode;
    public String errMsg;
    public int page;
    public int countPerPage;
    public int totalPage;
    public int imageWidth;
    public int imageHeight;
    public List<ThemeBean> themes;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ThemeListBean: errCode=").append(errCode).append(", errMsg=").append(errMsg)
                .append(", page=").append(page).append(", countPerPage=").append(countPerPage)
                .append(", totalPage=").append(totalPage).append(", imageWidth=").append(imageWidth)
                .append(", imageHeight=").append(imageHeight).append(", themes=").append(themes);
        return sb.toString();
    }
}
