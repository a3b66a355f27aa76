/*
 * A view pager that drives a sibling page-indicator widget, with one marker per adapter page and
 * the selected page's marker made active. Its own page listener stays installed on the base pager;
 * it forwards each callback to the listener set by callers and updates the indicator when a page
 * is selected. The indicator is found by resource ID in the parent on each attach and dropped on
 * detach. An observer registered on the adapter rebuilds the markers when the page data changes.
 */
package com.velvavex.host.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.velvavex.core.widget.PageIndicator;
import com.velvavex.host.AppResources;

import java.util.ArrayList;

public class ViewPagerWithIndicator extends ViewPager {
	private PageIndicator indicator;
	/**
	 * Resource ID of the indicator view. When it is -1 the lookup is skipped.
	 */
	private int indicatorId;
	private boolean animateIndicator;
	private boolean indicatorVisible;
	private OnPageChangeListener userPageListener;
	private OnPageChangeListener internalPageListener = new OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (indicator != null)
				indicator.setActiveMarker(position);
			if (userPageListener != null)
				userPageListener.onPageSelected(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (userPageListener != null)
				userPageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (userPageListener != null)
				userPageListener.onPageScrollStateChanged(state);
		}
	};
	private DataSetObserver adapterObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			refreshIndicator();
		}

		@Override
		public void onInvalidated() {
			refreshIndicator();
		}
	};

	public static abstract class IndicatorPagerAdapter extends BasePagerAdapter {

	}

	public ViewPagerWithIndicator(Context context) {
		super(context);
		// This constructor reads no attributes, so indicatorId stays 0 and no indicator is looked
		// up.
		super.setOnPageChangeListener(internalPageListener);
	}

	public ViewPagerWithIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	/**
	 * Extracts data from the attrs that was passed to the constructor.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.ViewPagerWithIndicator);
		// Index 0 holds the indicator ID, 1 the animation flag and 2 the visibility flag, with
		// defaults -1, true and true.
		indicatorId = a.getResourceId(0, -1);
		animateIndicator = a.getBoolean(1, true);
		indicatorVisible = a.getBoolean(2, true);
		a.recycle();
		// Installed on the base class directly, because setOnPageChangeListener here only stores
		// the caller's listener.
		super.setOnPageChangeListener(internalPageListener);
	}

	@Override
	public void setAdapter(final PagerAdapter adapter) {
		// Unsubscribe old adapter
		IndicatorPagerAdapter oldIndicatorAdapter = (IndicatorPagerAdapter)getAdapter();
		if (oldIndicatorAdapter != null) {
			oldIndicatorAdapter.unregisterIndicatorObserver(adapterObserver);
		}

		// Validate adapter
		if (!(adapter instanceof IndicatorPagerAdapter)) {
			throw new IllegalArgumentException("Adapter should extends ViewPagerWithIndicator.PagerAdapter.");
		}

		((IndicatorPagerAdapter)adapter).registerIndicatorObserver(adapterObserver);

		// Pass adapter on
		super.setAdapter(adapter);
	}

	private void refreshIndicator() {
		if (indicator != null) {
			// active indicator animation
			indicator.setAnimateMarkers(animateIndicator);
			// set markers
			ArrayList<PageIndicator.IndicatorMarker> markers = new ArrayList<PageIndicator.IndicatorMarker>();
			// Example: an adapter with 4 pages yields 4 new markers, and the marker at the current
			// item is made active.
			int c = getAdapter() == null ? 0 : getAdapter().getCount();
			for (int i = 0; i < c; i++) {
				markers.add(new PageIndicator.IndicatorMarker());
			}
			indicator.setMarkers(markers, animateIndicator);
			if (getAdapter().getCount() > 0) {
				indicator.setActiveMarker(getCurrentItem());
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		ViewGroup parent = (ViewGroup)getParent();
		if (indicatorId > 0) {
			// Looked up again on every attach, with its markers and the current page's marker.
			indicator = (PageIndicator)parent.findViewById(indicatorId);
			if (indicator != null) {
				// active indicator animation
				indicator.setAnimateMarkers(animateIndicator);
				// set markers
				ArrayList<PageIndicator.IndicatorMarker> markers = new ArrayList<PageIndicator.IndicatorMarker>();
				int c = getAdapter() == null ? 0 : getAdapter().getCount();
				for (int i = 0; i < c; i++) {
					markers.add(new PageIndicator.IndicatorMarker());
				}
				indicator.setMarkers(markers, animateIndicator);
				if (c > 0) {
					indicator.setActiveMarker(getCurrentItem());
				}
				indicator.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// With the reference cleared, adapter changes leave the indicator alone until the next
		// attach finds it again.
		indicator = null;
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		// The caller's listener is only stored here. internalPageListener forwards to it, and null
		// stops the forwarding.
		userPageListener = listener;
	}

	public void setAllowPageIndicatorAnimation(boolean animate) {
		animateIndicator = animate;
	}

	public void setIndicatorVisible(boolean visible) {
		indicatorVisible = visible;
		if (indicator != null) {
			indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
