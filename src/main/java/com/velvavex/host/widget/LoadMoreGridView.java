/*
 * Extends the multi-column list so that it asks a listener for more items once the user reaches
 * the end. This happens either when scrolling stops on the last adapter position or when a scroll
 * moves forward onto the last real item. After one request fires, the loading flag blocks further
 * ones, and the owner must call init() when loading finishes or onLoadMore is not called again.
 */
package com.velvavex.host.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

public class LoadMoreGridView extends MultiColumnListView {
    private OnLoadMoreListener loadMoreListener;
    private boolean loading = false;
    /**
     * Holds the real last-visible count from the previous onScroll, so reachEnd is true only when
     * the visible end moves forward.
     */
    private int lastPosition;

    public LoadMoreGridView(Context context) {
        super(context);
        installScrollListener();
    }

    public LoadMoreGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScrollListener();
    }

    public LoadMoreGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        installScrollListener();
    }

    private void installScrollListener() {
        setOnScrollListener(scrollListener);
    }

    /**
     * Field initializers run before each constructor body, so this is non-null when
     * installScrollListener() uses it.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() ==
                    getAdapter().getCount() - 1) {
                if (!loading && loadMoreListener != null) {
                    loading = true;
                    loadMoreListener.onLoadMore();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            int headerCount = getHeaderViewsCount();
            int footerCount = getFooterViewsCount();
            // Header and footer views are left out so that only adapter items count; if there are
            // only headers and footers, the method returns early.
            int realTotalItemCount = totalItemCount - headerCount - footerCount;

            if (realTotalItemCount == 0) {
                return;
            }

            // Example: 1 header, 1 footer and totalItemCount 22 give 20 real items. With
            // firstVisibleItem 15 and 7 items visible, this is 21, clamped to 20, and with
            // lastPosition 19 reachEnd is true.
            int realLastVisibleItem = firstVisibleItem + visibleItemCount - headerCount;
            if (realLastVisibleItem > realTotalItemCount) {
                realLastVisibleItem = realTotalItemCount;
            }
            boolean reachEnd = realLastVisibleItem > lastPosition && realLastVisibleItem == realTotalItemCount;
            lastPosition = realLastVisibleItem;
            if (reachEnd && !loading && loadMoreListener != null) {
                loading = true;
                loadMoreListener.onLoadMore();
            }
        }
    };

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    /**
     * Call this after each load completes to allow the next onLoadMore.
     */
    public void init() {
        loading = false;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
