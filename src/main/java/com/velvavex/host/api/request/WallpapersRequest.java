/*
 * A PagedRequest on the wallpapers path, made through create, with getCached returning the
 * wallpaper list from the copy bundled as a raw resource.
 */
package com.velvavex.host.api.request;

import android.content.Context;

import com.velvavex.host.R;
import com.velvavex.host.api.ResponseListener;
import com.velvavex.host.bean.wallpaper.WallpaperBean;

import java.util.List;

/** Pages of the online wallpapers. */
public class WallpapersRequest extends PagedRequest<WallpapersResponse> {

    /**
     * Only page and count vary; the path and response type are fixed here.
     */
    private WallpapersRequest(int page, int count, ResponseListener<WallpapersResponse> listener) {
        super("wallpapers", page, count, WallpapersResponse.class, listener);
    }

    public static WallpapersRequest create(int page, int count, ResponseListener<WallpapersResponse> listener) {
        return new WallpapersRequest(page, count, listener);
    }

    /** The wallpapers bundled with the app. */
    public static List<WallpaperBean> getCached(Context context) {
        return parseRaw(context, R.raw.wallpapers, WallpapersResponse.class).wallpapers;
    }
}
