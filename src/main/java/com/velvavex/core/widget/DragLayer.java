/*
 * A FrameLayout with child clipping turned off, so children can draw beyond its bounds. It first
 * lays out every child the normal FrameLayout way. Then any child whose params are DragLayerParams
 * marked positioned is moved to its left and top, at the width and height from those params.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that places children with positioned DragLayerParams at their given coordinates.
 */
public class DragLayer extends FrameLayout {

    public DragLayer(Context context) {
        super(context);
        // Each constructor turns clipping off, so the setting holds however the layer is created.
        setClipChildren(false);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public DragLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Normal layout runs first, so the explicit placement below overrides it for positioned
        // children.
        super.onLayout(changed, l, t, r, b);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp instanceof DragLayerParams) {
                final DragLayerParams dlp = (DragLayerParams) lp;
                // Children that are not positioned keep the place the normal layout gave them.
                if (dlp.positioned)
                    child.layout(dlp.left, dlp.top, dlp.left + dlp.width,
                            dlp.top + dlp.height);
            }
        }
    }

    /**
     * Width and height are inherited and start at 0 through super(0, 0), so a child stays
     * zero-sized until they are set.
     */
    public static class DragLayerParams extends LayoutParams {

        public int left, top;

        public boolean positioned;

        protected DragLayerParams() {
            super(0, 0);
        }
    }
}
