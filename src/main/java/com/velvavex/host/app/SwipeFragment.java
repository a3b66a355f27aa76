/*
 * Base fragment that wires a subclass-provided SwipeRefreshLayout once the view exists. It applies
 * the app's colour array and makes the fragment the refresh listener, leaving onRefresh to the
 * subclass.
 */
package com.velvavex.host.app;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.velvavex.host.R;

public abstract class SwipeFragment extends BugWorkaroundFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findRefreshLayout must not return null, because the layout is used immediately.
        this.refreshLayout = findRefreshLayout(view);
        this.refreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipe_refresh_colors));
        this.refreshLayout.setOnRefreshListener(this);
    }

    protected abstract SwipeRefreshLayout findRefreshLayout(View view);

    public SwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }
}
