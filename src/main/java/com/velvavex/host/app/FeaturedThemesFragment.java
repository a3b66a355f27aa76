/*
 * Paged list of featured themes built on PagedListFragment. This class supplies the layout, the
 * theme API page requests, response parsing, row views and cache hooks backed by ServerDataCache;
 * the base class decides when each is called. A row click sends an analytics event and opens the
 * theme's web link in ResolverActivity. Pages are requested itemsPerPage at a time, a value read
 * from a resource in onCreate, so onCreate must run before any request.
 */
package com.velvavex.host.app;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;
import com.velvavex.host.api.ApiClient;
import com.velvavex.host.api.ResponseListener;
import com.velvavex.host.api.request.ThemesResponse;
import com.velvavex.host.bean.theme.ThemeBean;
import com.velvavex.host.cache.ServerDataCache;
import com.velvavex.host.util.LinkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 精选主题列表
 */
public class FeaturedThemesFragment extends PagedListFragment<ThemesResponse, ThemeBean> {
    private static final String tag = FeaturedThemesFragment.class.getSimpleName();

    /**
     * Page size passed to every getThemes call. It stays zero until onCreate reads the resource.
     */
    protected int itemsPerPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemsPerPage = getResources().getInteger(R.integer.item_count_per_page);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_featured_tab, parent, false);
    }

    @Override
    protected int getNoMoreTextRes() {
        return R.string.no_more_themes;
    }

    @Override
    protected SwipeRefreshLayout findRefreshLayout(View contentView) {
        return (SwipeRefreshLayout) contentView.findViewById(R.id.content);
    }

    @Override
    protected List<ThemeBean> getFallbackItems() {
        // The fallback list comes from the API client's own theme cache, not from ServerDataCache
        // like the stored items below.
        return ApiClient.ThemeApi.getCachedThemes(getActivity());
    }

    @Override
    protected void onItemClicked(View view, int position, ThemeBean theme) {
        LogUtil.i(tag, "onListItemClick: position=" + position + " theme=" + theme);

        // 上报SDK
        AnalyticsTracker.getInstance().sendEvent("AllThemes", "AllThemes_View", "Package", theme.packageName);

        String url = LinkUtils.buildWebLink(theme.packageName, "featured");
        ResolverActivity.start(getActivity(), url);
    }

    @Override
    protected void saveItems(List<ThemeBean> items, int page) {
        ServerDataCache.getInstance(getActivity()).saveThemes(items, page);
    }

    @Override
    protected List<ThemeBean> getStoredItems() {
        return ServerDataCache.getInstance(getActivity()).loadThemes();
    }

    @Override
    protected int getPageCount() {
        return ServerDataCache.getInstance(getActivity()).getThemesTotalPage();
    }

    @Override
    protected boolean isCacheExpired() {
        return ServerDataCache.getInstance(getActivity()).isThemesExpired();
    }

    @Override
    protected View getItemView(int position, ThemeBean item, LayoutInflater inflater, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list supplies one. Otherwise it inflates through the
        // fragment's inflater field, not the parameter.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.featured_theme_item, parent, false);
        }

        ImageView image = (ImageView) convertView.findViewById(R.id.featured_theme_image);
        imageLoader.displayImage(item.imageUrl, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(image, false));

        TextView name = (TextView) convertView.findViewById(R.id.featured_theme_name);
        // Falls back to the untranslated name when no translation came with the theme.
        name.setText(item.translatedName != null ? item.translatedName : item.name);

        return convertView;
    }

    @Override
    protected void requestFirstPage(ResponseListener<ThemesResponse> listener) {
        ApiClient.ThemeApi.getThemes(1, itemsPerPage, listener);
    }

    @Override
    protected void requestNextPage(ResponseListener<ThemesResponse> listener) {
        // nextPage holds the value parseResponse stored from the previous response, so a next-page
        // request only makes sense after a first page has been parsed.
        ApiClient.ThemeApi.getThemes(nextPage, itemsPerPage, listener);
    }

    @Override
    protected List<ThemeBean> parseResponse(ThemesResponse response) {
        // Drops items whose isValid() is false, so a page can show fewer than itemsPerPage themes.
        List<ThemeBean> originItems = response.themes;
        List<ThemeBean> items = new ArrayList<>(originItems.size());
        for (ThemeBean item : originItems) {
            if (item.isValid()) {
                items.add(item);
            }
        }

        // These set the paging fields the base class reads. noMorePages becomes true when the
        // returned page equals the total. For example, page 3 with totalPage 3 ends paging, while
        // page 2 of 3 sets nextPage to 3.
        pageOffset = response.totalPage;
        noMorePages = pageOffset == response.page;
        nextPage = response.page + 1;

        return items;
    }
}
