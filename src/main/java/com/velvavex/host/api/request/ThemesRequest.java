/*
 * Both kinds of theme share ThemesResponse and differ only in path; each also has a bundled copy,
 * read through parseRaw, whose theme list is returned.
 */
package com.velvavex.host.api.request;

import android.content.Context;

import com.velvavex.host.R;
import com.velvavex.host.api.ResponseListener;
import com.velvavex.host.bean.theme.ThemeBean;

import java.util.List;

/** Pages of the featured themes ("themes") and of the hot themes ("hot_themes"). */
public class ThemesRequest extends PagedRequest<ThemesResponse> {

    /**
     * The private constructor fixes the response type; the path is chosen by the factory that
     * calls it.
     */
    private ThemesRequest(String path, int page, int count, ResponseListener<ThemesResponse> listener) {
        super(path, page, count, ThemesResponse.class, listener);
    }

    public static ThemesRequest create(int page, int count, ResponseListener<ThemesResponse> listener) {
        return new ThemesRequest("themes", page, count, listener);
    }

    public static ThemesRequest createOnline(int page, int count, ResponseListener<ThemesResponse> listener) {
        return new ThemesRequest("hot_themes", page, count, listener);
    }

    /** The featured themes bundled with the app. */
    public static List<ThemeBean> getCached(Context context) {
        // getCached reads the featured file and getLocal the hot one; both drop the paging fields
        // and return only the list.
        return parseRaw(context, R.raw.themes, ThemesResponse.class).themes;
    }

    /** The hot themes bundled with the app. */
    public static List<ThemeBean> getLocal(Context context) {
        return parseRaw(context, R.raw.hot_themes, ThemesResponse.class).themes;
    }
}
