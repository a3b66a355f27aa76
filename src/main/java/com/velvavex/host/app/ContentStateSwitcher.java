/*
 * Toggles three child views of a parent so that one of content, empty and loading is visible at a
 * time. The views are looked up once by id at creation. Each show method then sets one view
 * VISIBLE and the other two GONE, so the parent must contain all three ids or the show calls
 * throw.
 */
package com.velvavex.host.app;

import android.view.View;

import com.velvavex.host.R;

public class ContentStateSwitcher {

    private View contentView;
    private View emptyView;
    private View loadingView;

    public static ContentStateSwitcher create(View parentView) {
        return new ContentStateSwitcher(parentView);
    }

    private ContentStateSwitcher(View parentView) {
        contentView = parentView.findViewById(R.id.content);
        emptyView = parentView.findViewById(R.id.empty);
        loadingView = parentView.findViewById(R.id.loading);
    }

    public void showContent() {
        contentView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    public void showEmpty() {
        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    public void showLoading() {
        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }
}
