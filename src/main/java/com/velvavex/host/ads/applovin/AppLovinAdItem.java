/*
 * Wraps one AppLovin native ad as a discover card: createView inflates the card layout, tints its
 * rating stars, fills icon, title, description and rating from the ad, and makes a tap anywhere on
 * the card call ad.a with the tapped view's context.
 */
package com.velvavex.host.ads.applovin;

import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.velvavex.host.R;
import com.velvavex.host.ads.CardItem;

class AppLovinAdItem extends CardItem {
    /**
     * Shared by all items: images are cached in memory and on disk, EXIF orientation is honored,
     * and the 500 ms fade runs only for images from network or disk, not for images from the
     * memory cache.
     */
    private static final DisplayImageOptions DISPLAY_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(500, true, true, false))
            .build();

    private com.applovin.c.a_2 ad;

    AppLovinAdItem(com.applovin.c.a_2 ad) {
        this.ad = ad;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_discover_applovin, parent, false);
        ImageView cover = v.findViewById(R.id.icon);
        TextView title = v.findViewById(R.id.title);
        TextView description = v.findViewById(R.id.description);
        RatingBar rating = v.findViewById(R.id.rating);
        LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
        // Layer 2 is tinted yellow with SRC_ATOP, and the secondaryProgress layer is replaced by
        // layer 0 so that part draws like layer 0.
        stars.getDrawable(2).setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.yellow_a700), PorterDuff.Mode.SRC_ATOP);
        stars.setDrawableByLayerId(android.R.id.secondaryProgress, stars.getDrawable(0));

        ImageLoader.getInstance().displayImage(ad.f(), cover, DISPLAY_OPTIONS);
        title.setText(ad.d());
        description.setText(ad.e());
        rating.setRating(ad.g());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.a(v.getContext());
            }
        });

        return v;
    }
}
