/*
 * Abstract grid fragment that shows a paged list of server items with pull-to-refresh, load-more
 * paging, a cache and an empty state. When the activity is created it shows stored items at once
 * and reloads the first page only if the cache is stale; with nothing stored it loads straight
 * away. First-page results replace the grid and are saved through saveItems, while later pages are
 * appended when the grid asks for more. The fields nextPage, noMorePages and pageOffset are shared
 * with subclasses, whose parseResponse sets them before the callbacks read them. A connectivity
 * listener is registered in onCreateView and removed in onDestroyView.
 */
package com.velvavex.host.app;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;
import com.velvavex.host.api.BaseResponse;
import com.velvavex.host.api.ResponseListener;
import com.velvavex.host.network.ConnectivityMonitor;
import com.velvavex.host.widget.LoadMoreFooter;
import com.velvavex.host.widget.LoadMoreGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedListFragment<T extends BaseResponse, D> extends SwipeFragment
        implements ConnectivityMonitor.ConnectivityListener, LoadMoreGridView.OnLoadMoreListener {

    private static final String TAG = PagedListFragment.class.getSimpleName();

    private LoadMoreGridView gridView;
    private LoadMoreFooter footer;

    private ItemAdapter adapter;

    protected LayoutInflater inflater;
    private ContentStateSwitcher stateView;

    /**
     * nextPage starts at 2 because page 1 comes from the first load. pageOffset is initialized
     * after it and so starts at 1.
     */
    protected int nextPage = 2;
    /**
     * Set by startFirstLoad and cleared by showItems. onLoadMore sends no request while it is set.
     */
    private boolean loading;
    protected boolean noMorePages;

    /**
     * Stays true until some items have been shown. Connectivity changes trigger a reload only once
     * it is false.
     */
    private boolean firstLoad = true;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected int pageOffset = nextPage - 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = createContentView(inflater, container, savedInstanceState);

        initViews(view);

        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(getActivity());
        monitor.addListener(this);

        return view;
    }

    @StringRes
    protected abstract int getNoMoreTextRes();

    protected void initViews(View view) {
        gridView = (LoadMoreGridView) view.findViewById(R.id.grid);

        // The footer stays hidden until a load-more starts or the last page is reached.
        View v = getActivity().getLayoutInflater().inflate(R.layout.load_more_footer, null);
        footer = (LoadMoreFooter) v;
        footer.setNoMoreText(getNoMoreTextRes());
        footer.setVisibility(View.GONE);
        gridView.addFooterView(footer);
        gridView.setOnLoadMoreListener(this);
        gridView.setOnItemClickListener(itemClickListener);

        adapter = new ItemAdapter();
        gridView.setAdapter(adapter);

        stateView = ContentStateSwitcher.create(view);

        // The layout must contain tab_empty_try_again; otherwise findViewById returns null and
        // setting the listener throws.
        View repeatButton = view.findViewById(R.id.tab_empty_try_again);
        repeatButton.setOnClickListener(retryListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.i(TAG, "onActivityCreated.");
        stateView.showLoading();

        // Stored items are shown at once. A network reload follows only when isCacheExpired()
        // returns true.
        List<D> items = getStoredItems();
        if (items != null && items.size() > 0) {
            adapter.replaceItems(items);
            stateView.showContent();
            firstLoad = false;

            // The page count comes from the cache. Exactly 1 stored page marks the end and
            // disables load-more; any other count leaves nextPage at 2 for the next request.
            int totalPage = getPageCount();
            noMorePages = totalPage == 1;
            nextPage = 2;

            if (noMorePages) {
                footer.showNoMoreItems();
            } else {
                footer.setVisibility(View.GONE);
            }

            if (isCacheExpired()) {
                // Posting defers the reload to a later main-thread message, after the stored items
                // are already on screen, so the reload happens behind visible content instead of a
                // loading state.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        startFirstLoad();
                    }
                });
            }
        } else {
            startFirstLoad();
        }
    }

    @Override
    public void onRefresh() {
        // A swipe reload skips showLoading, so existing content stays visible under the spinner
        // until showItems stops it.
        startFirstLoad();
    }

    @Override
    public void onConnectivityChanged(boolean available) {
        // Reconnecting reloads only after items have been shown once. Before that, the empty
        // state's retry button is the way to reload.
        if (available && !firstLoad) {
            refresh();
        }
    }

    protected void refresh() {
        // Unlike onRefresh, this swaps the content for the loading state first. Both the retry
        // button and reconnects use it.
        stateView.showLoading();
        startFirstLoad();
    }

    private void startFirstLoad() {
        loading = true;
        requestFirstPage(firstPageCallback);
    }

    /**
     * parseResponse must run before showItems, because it updates noMorePages and pageOffset,
     * which showItems reads.
     */
    private ResponseListener<T> firstPageCallback = new ResponseListener<T>() {
        @Override
        public void onResponse(T response) {
            List<D> items = parseResponse(response);
            showItems(items);

            if (LogUtil.DEBUG) LogUtil.i(TAG, "Load items success: " + items);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failure is handled as an empty result, so showItems keeps the items already shown
            // or tries the fallback list.
            showItems(null);

            if (LogUtil.DEBUG) LogUtil.i(TAG, "Load items failed: " + error);
        }
    };

    private ResponseListener<T> moreCallback = new ResponseListener<T>() {
        @Override
        public void onResponse(T response) {
            // Appended pages are never passed to saveItems; only first-page results reach it,
            // through showItems.
            List<D> items = parseResponse(response);
            appendItems(items);

            // gridView.init() runs on both success and failure, before the footer is updated.
            gridView.init();
            if (noMorePages) {
                footer.showNoMoreItems();
            } else {
                footer.setVisibility(View.GONE);
            }

            if (LogUtil.DEBUG) LogUtil.i(TAG, "Load more success: " + items);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            gridView.init();
            footer.setVisibility(View.GONE);

            if (LogUtil.DEBUG) LogUtil.i(TAG, "Load more failed: " + error);
        }
    };

    protected abstract void requestFirstPage(ResponseListener<T> listener);

    protected abstract void requestNextPage(ResponseListener<T> listener);

    protected abstract List<D> parseResponse(T response);

    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refresh();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            D item = adapter.getItem(position);
            onItemClicked(view, position, item);
        }
    };

    @Override
    public void onLoadMore() {
        LogUtil.i(TAG, "onLoadMore.");
        // At the last page only the footer message is shown. Otherwise a request goes out unless a
        // first-page load is still in flight.
        if (noMorePages) {
            LogUtil.i(TAG, "onLoadMore. No more item.");
            gridView.init();
            footer.showNoMoreItems();
        } else if (!loading) {
            footer.showLoading();
            requestNextPage(moreCallback);
        }
    }

    protected void showItems(List<D> items) {
        // A response that arrives once the fragment has no activity is dropped.
        if (getActivity() == null) {
            return;
        }

        loading = false;
        // Cases: new items are saved and replace the grid. An empty or failed result with an empty
        // grid tries getFallbackItems; a non-empty fallback sets pageOffset 1 and noMorePages
        // true, so no further pages are requested. An empty result with items already shown keeps
        // them.
        if (items != null && items.size() > 0) {
            saveItems(items, pageOffset);
            firstLoad = false;
        } else if (adapter.getCount() == 0) {
            items = getFallbackItems();
            if (items != null && items.size() > 0) {
                pageOffset = 1;
                noMorePages = true;
            }
        }

        if (items != null && items.size() > 0) {
            adapter.replaceItems(items);
            stateView.showContent();
        }

        // The final state is chosen from the adapter, not from items, so earlier content survives
        // an empty result.
        if (adapter.getCount() > 0) {
            stateView.showContent();
        } else {
            stateView.showEmpty();
        }

        if (noMorePages) {
            footer.showNoMoreItems();
        } else {
            footer.setVisibility(View.GONE);
        }

        // The grid now starts again from the first page, so the next load-more asks for page 2.
        nextPage = 2;

        getRefreshLayout().setRefreshing(false);
    }

    protected void appendItems(List<D> items) {
        if (items != null && items.size() > 0) {
            adapter.addItems(items);
        }
    }

    protected abstract void saveItems(List<D> items, int offset);

    protected abstract List<D> getStoredItems();

    protected abstract List<D> getFallbackItems();

    protected abstract boolean isCacheExpired();

    protected abstract int getPageCount();

    protected abstract View getItemView(int position, D item, LayoutInflater inflater, View convertView,
                                        ViewGroup parent);

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(getActivity());
        monitor.removeListener(this);
    }

    protected abstract void onItemClicked(View view, int position, D item);

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Holds the grid's items in a lazily created list that is cleared and reused on replace.
     * Positions serve as item ids.
     */
    private class ItemAdapter extends BaseAdapter {

        private List<D> items;

        /**
         * Clearing first means the new list replaces what was shown rather than extending it.
         */
        public void replaceItems(List<D> itemList) {
            if (items != null) {
                items.clear();
            }
            addItems(itemList);
        }

        public void addItems(List<D> items) {
            if (this.items == null) {
                this.items = new ArrayList<D>();
            }

            // The whole batch is added before one notification, so the grid redraws once per call.
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public D getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            D item = getItem(position);

            // Row creation is delegated to the subclass, which receives the fragment's inflater.
            return getItemView(position, item, inflater, convertView, parent);
        }
    }
}
