/*
 * Keeps one ImageView per page as its children, and an activeMarker index that follows insertions
 * and removals so the highlighted page stays the same page. Only setActiveMarker changes which dot
 * shows the current drawable.
 */
package com.velvavex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvavex.core.R2;

import java.util.ArrayList;

/**
 * A row of dots, one per page; the dot of the active page is highlighted. Indices outside the
 * row are ignored.
 */
public class PageIndicator extends LinearLayout {

    /** One page's dot. */
    public static class IndicatorMarker {
    }

    /**
     * -1 means no page is active.
     */
    private int activeMarker = -1;
    private boolean animateMarkers;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setAnimateMarkers(boolean animate) {
        animateMarkers = animate;
    }

    public void addMarker(int index, IndicatorMarker marker, boolean animate) {
        // The index is clamped into 0..child count, so with 3 dots an index of 7 appends at 3 and
        // -2 inserts at 0.
        index = Math.max(0, Math.min(index, getChildCount()));
        ImageView dot = new ImageView(getContext());
        dot.setImageResource(R2.Drawable.ic_pageindicator_default);
        addView(dot, index);
        // An insert at or before the active dot shifts it right: with active 2, inserting at 1
        // makes it 3.
        if (activeMarker >= index) {
            activeMarker++;
        }
    }

    public void addMarkers(ArrayList<IndicatorMarker> markers, boolean animate) {
        for (IndicatorMarker marker : markers) {
            addMarker(getChildCount(), marker, animate);
        }
    }

    public void setMarkers(ArrayList<IndicatorMarker> markers, boolean animate) {
        removeAllMarkers(animate);
        addMarkers(markers, animate);
    }

    public void removeMarker(int index, boolean animate) {
        if (index >= 0 && index < getChildCount()) {
            removeViewAt(index);
            // Removing the active dot leaves none active; removing one before it shifts it left by
            // one.
            if (activeMarker == index) {
                activeMarker = -1;
            } else if (activeMarker > index) {
                activeMarker--;
            }
        }
    }

    public void removeAllMarkers(boolean animate) {
        removeAllViews();
        activeMarker = -1;
    }

    public void setActiveMarker(int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        // Every dot is reset on each call, so after it exactly one dot shows the current drawable.
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == index
                    ? R2.Drawable.ic_pageindicator_current
                    : R2.Drawable.ic_pageindicator_default);
        }
        activeMarker = index;
    }
}
