/*
 * Pages through online wallpapers in a grid by filling in the hooks of PagedListFragment. Pages
 * are fetched through WallpaperApi at a page size taken from resources. They are stored and
 * reloaded through the shared ServerDataCache, and WallpaperApi's cached list is the fallback when
 * a first load yields nothing. parseResponse drops invalid entries and updates the base class
 * paging fields that decide whether more pages are requested. A tapped item is logged to analytics
 * and opened through ResolverActivity with a web link built from its package name.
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
import com.velvavex.host.api.ApiClient.WallpaperApi;
import com.velvavex.host.api.ResponseListener;
import com.velvavex.host.api.request.WallpapersResponse;
import com.velvavex.host.bean.wallpaper.WallpaperBean;
import com.velvavex.host.cache.ServerDataCache;
import com.velvavex.host.util.LinkUtils;

import java.util.ArrayList;
import java.util.List;

public class OnlineWallpaperFragment extends PagedListFragment<WallpapersResponse, WallpaperBean> {

    private static final String TAG2 = OnlineWallpaperFragment.class.getSimpleName();

    private int itemsPerPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here and reused for every page request, so first-page and next-page requests
        // ask for the same number of items.
        itemsPerPage = getResources().getInteger(R.integer.item_count_per_page);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online_wallpaper_tab, container, false);
    }

    @Override
    protected int getNoMoreTextRes() {
        return R.string.no_more_wallpapers;
    }

    @Override
    protected SwipeRefreshLayout findRefreshLayout(View view) {
        return (SwipeRefreshLayout) view.findViewById(R.id.content);
    }

    @Override
    protected List<WallpaperBean> getFallbackItems() {
        // The base class calls this only when a first load brings no items and the grid is still
        // empty.
        return WallpaperApi.getCachedWallpapers(getActivity());
    }

    @Override
    protected void onItemClicked(View view, int position, WallpaperBean item) {
        LogUtil.i(TAG2, "onListItemClick: position=" + position + " wallpaper=" + item);

        AnalyticsTracker.getInstance().sendEvent("OnlineWallpaper", "OnlineWallpaper_View",
                "Package", item.packageName);

        // The link carries the item's package name plus a fixed source tag.
        String link = LinkUtils.buildWebLink(item.packageName, "online_wallpaper");
        ResolverActivity.start(getActivity(), link);
    }

    @Override
    protected void saveItems(List<WallpaperBean> items, int offset) {
        // offset is the base class pageOffset, which parseResponse has just set to the response's
        // totalPage.
        ServerDataCache cache = ServerDataCache.getInstance(getActivity());
        cache.saveWallpapers(items, offset);
    }

    @Override
    protected List<WallpaperBean> getStoredItems() {
        ServerDataCache cache = ServerDataCache.getInstance(getActivity());
        return cache.loadWallpapers();
    }

    @Override
    protected int getPageCount() {
        ServerDataCache cache = ServerDataCache.getInstance(getActivity());
        return cache.getWallpapersTotalPage();
    }

    @Override
    protected boolean isCacheExpired() {
        ServerDataCache cache = ServerDataCache.getInstance(getActivity());
        return cache.isWallpapersExpired();
    }

    @Override
    protected View getItemView(int position, WallpaperBean item, LayoutInflater inflater, View convertView,
                               ViewGroup parent) {

        if (convertView == null) {
            // this.inflater is the base class field, the same object ItemAdapter passes in as the
            // inflater parameter.
            convertView = this.inflater.inflate(R.layout.online_wallpaper_item, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.online_wallpaper_image);
        imageLoader.displayImage(item.imageUrl, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(image, false));

        TextView name = (TextView) convertView.findViewById(R.id.online_wallpaper_name);
        // Falls back to the untranslated name when no translation is present.
        name.setText(item.translatedName != null ? item.translatedName : item.name);

        return convertView;
    }

    @Override
    protected void requestFirstPage(ResponseListener<WallpapersResponse> listener) {
        // The first request always asks for page 1; nextPage is not consulted.
        WallpaperApi.getWallpapers(1, itemsPerPage, listener);
    }

    @Override
    protected void requestNextPage(ResponseListener<WallpapersResponse> listener) {
        // Uses nextPage, which parseResponse advances to the page after the one just received.
        WallpaperApi.getWallpapers(nextPage, itemsPerPage, listener);
    }

    @Override
    protected List<WallpaperBean> parseResponse(WallpapersResponse response) {
        // Keeps only entries whose isValid() is true, in their original order.
        List<WallpaperBean> wallpapers = response.wallpapers;
        List<WallpaperBean> list = new ArrayList<WallpaperBean>(wallpapers.size());
        for (WallpaperBean item : wallpapers) {
            if (item.isValid()) {
                list.add(item);
            }
        }

        // Worked example: page 2 of totalPage 4 sets pageOffset 4, noMorePages false and nextPage
        // 3. Page 4 of 4 sets noMorePages true, so onLoadMore stops requesting. For a first-page
        // response, showItems afterwards resets nextPage to 2.
        pageOffset = response.totalPage;
        noMorePages = pageOffset == response.page;
        nextPage = response.page + 1;

        return list;
    }
}
