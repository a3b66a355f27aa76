/*
 * Reuses the featured themes grid and overrides only its data hooks: requests go to the online
 * themes API, pages are stored in ServerDataCache under the hot themes entries, and the bundled
 * local themes serve as fallback. A tap records an analytics event and opens a web link for the
 * theme in ResolverActivity.
 */
package com.velvavex.host.app;

import android.view.View;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.host.api.ApiClient;
import com.velvavex.host.api.ResponseListener;
import com.velvavex.host.api.request.ThemesResponse;
import com.velvavex.host.bean.theme.ThemeBean;
import com.velvavex.host.cache.ServerDataCache;
import com.velvavex.host.util.LinkUtils;

import java.util.List;

/**
 * The hot themes from the server: the featured grid over the online-themes request and its own
 * cache.
 */
public class HotThemesFragment extends FeaturedThemesFragment {

    @Override
    protected List<ThemeBean> getFallbackItems() {
        return ApiClient.ThemeApi.getLocalThemes(getActivity());
    }

    @Override
    protected void onItemClicked(View view, int position, ThemeBean theme) {
        // The event carries the theme's package name and is sent before the link opens.
        AnalyticsTracker.getInstance().sendEvent("HotThemes", "HotThemes_View", "Package", theme.packageName);
        ResolverActivity.start(getActivity(), LinkUtils.buildWebLink(theme.packageName, "hot"));
    }

    @Override
    protected void saveItems(List<ThemeBean> items, int page) {
        ServerDataCache.getInstance(getActivity()).saveHotThemes(items, page);
    }

    @Override
    protected List<ThemeBean> getStoredItems() {
        return ServerDataCache.getInstance(getActivity()).loadHotThemes();
    }

    @Override
    protected int getPageCount() {
        return ServerDataCache.getInstance(getActivity()).getHotThemesTotalPage();
    }

    @Override
    protected boolean isCacheExpired() {
        return ServerDataCache.getInstance(getActivity()).isHotThemesExpired();
    }

    @Override
    protected void requestFirstPage(ResponseListener<ThemesResponse> listener) {
        // The first page is always page 1, whatever nextPage holds.
        ApiClient.ThemeApi.getOnlineThemes(1, itemsPerPage, listener);
    }

    @Override
    protected void requestNextPage(ResponseListener<ThemesResponse> listener) {
        // nextPage and itemsPerPage are fields inherited from FeaturedThemesFragment.
        ApiClient.ThemeApi.getOnlineThemes(nextPage, itemsPerPage, listener);
    }
}
