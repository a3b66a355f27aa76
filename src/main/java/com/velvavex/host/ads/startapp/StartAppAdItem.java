/*
 * Wraps one native ad from the StartApp SDK as a card item that inflates its own view. It fills
 * the title, description, install count, rating and icon, reports the impression once per item and
 * reports a click on each tap. equals and hashCode both key on the ad's getPackacgeName value, so
 * two items for the same package count as equal.
 */
package com.velvavex.host.ads.startapp;

import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.velvavex.host.ImageOptions;
import com.velvavex.host.R;
import com.velvavex.host.ads.CardItem;

class StartAppAdItem extends CardItem{

	private NativeAdDetails nativeAd;
	/**
	 * Set after the first createView so that later createView calls on the same item do not report
	 * another impression.
	 */
	private boolean impressionSent;

	StartAppAdItem(NativeAdDetails nativeAd) {
		this.nativeAd = nativeAd;
	}

	@Override
	public View createView(LayoutInflater inflater, final ViewGroup parent) {
		View adView = inflater.inflate(R.layout.item_discover_startapp, parent, false);

		TextView titleView = (TextView) adView.findViewById(R.id.title);
		TextView descriptionView = (TextView) adView.findViewById(R.id.description);
		ImageView iconView = (ImageView) adView.findViewById(R.id.icon);
		TextView installsView = (TextView) adView.findViewById(R.id.installs);
		AppCompatRatingBar ratingView = (AppCompatRatingBar) adView.findViewById(R.id.rating);
		// The rating drawable is cast to LayerDrawable; layer index 2 gets a yellow tint and the
		// secondaryProgress layer is replaced by the drawable at index 0.
		LayerDrawable stars = (LayerDrawable) ratingView.getProgressDrawable();
		stars.getDrawable(2).setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.yellow_a700), PorterDuff.Mode.SRC_ATOP);
		stars.setDrawableByLayerId(android.R.id.secondaryProgress, stars.getDrawable(0));

		bindText(titleView, nativeAd.getTitle());
		bindText(descriptionView, nativeAd.getDescription());
		bindText(installsView, nativeAd.getInstalls());
		ratingView.setRating(nativeAd.getRating());
		// Items come from loadCards, which turns off automatic bitmap download, so the icon is
		// fetched here by URL through the image loader rather than taken as a bitmap.
		ImageLoader.getInstance().displayImage(nativeAd.getImageUrl(), new ImageViewAware(iconView, false), ImageOptions.transparentOptions);
		if (!impressionSent) {
			nativeAd.sendImpression(parent.getContext());
			impressionSent = true;
		}

		// Every tap reports a click, unlike the impression, using the context of the parent passed
		// to createView.
		adView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nativeAd.sendClick(parent.getContext());
			}
		});

		return adView;
	}


	/**
	 * Null or empty text hides the view with GONE so it takes no space in the layout; otherwise
	 * the text is set and the view made visible again.
	 */
	private void bindText(TextView view, String text) {
		if (text != null && text.length() > 0) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof StartAppAdItem){
			// Two items are equal when their ads report the same package name; hashCode uses the
			// same key so equal items hash alike.
			return nativeAd.getPackacgeName().equals(((StartAppAdItem) obj).nativeAd.getPackacgeName());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return nativeAd.getPackacgeName().hashCode();
	}
}
