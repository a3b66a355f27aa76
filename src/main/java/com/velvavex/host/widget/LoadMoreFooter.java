/*
 * A footer that switches between a loading indicator and a message saying there are no more items,
 * and makes itself visible whenever either state is shown. The child views are looked up in
 * onFinishInflate, so the footer must be inflated from a layout with the loading_items,
 * no_more_items and no_more_text ids before setNoMoreText or either show method is called.
 */
package com.velvavex.host.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvavex.host.R;

public class LoadMoreFooter extends FrameLayout {
    private View noMoreView;
    private TextView noMoreText;
    private View loadingView;

    public LoadMoreFooter(Context context) {
        super(context);
    }

    public LoadMoreFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public LoadMoreFooter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingView = findViewById(R.id.loading_items);
        noMoreView = findViewById(R.id.no_more_items);
        // The text view is searched for only inside the no_more_items subtree.
        noMoreText = (TextView) noMoreView.findViewById(R.id.no_more_text);
    }

    public void setNoMoreText(@StringRes int id) {
        noMoreText.setText(id);
    }

    public void showLoading() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        // After each show call exactly one child state is visible, and the other is GONE so it
        // takes no space.
        loadingView.setVisibility(View.VISIBLE);
        noMoreView.setVisibility(View.GONE);
    }

    public void showNoMoreItems() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.GONE);
        noMoreView.setVisibility(View.VISIBLE);
    }
}
