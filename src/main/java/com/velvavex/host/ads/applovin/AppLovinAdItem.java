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

import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.velvavex.host.R;
import com.velvavex.host.ads.CardItem;

/**
 * One card per item from loadCards. Unlike AppLovinProvider.inflate, createView may run many times
 * for the same ad and reports no impression.
 */
class AppLovinAdItem extends CardItem {
    /**
     * Built once and shared by every AppLovin card.
     */
    private static final c_2 DISPLAY_OPTIONS = new c_2.a_2()
            .a(true)
            .b(true)
            .c(true)
            .a(new com.c.a.b.c.b(500, true, true, false))
            .a();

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
        // Same star styling as the provider: layer 2 is tinted and secondaryProgress takes layer
        // 0, so the drawable needs three layers.
        LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.yellow_a700), PorterDuff.Mode.SRC_ATOP);
        stars.setDrawableByLayerId(android.R.id.secondaryProgress, stars.getDrawable(0));

        d_2.a().a(ad.f(), cover, DISPLAY_OPTIONS);
        title.setText(ad.d());
        description.setText(ad.e());
        rating.setRating(ad.g());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the ad field held by this card, with the clicked view's context.
                ad.a(v.getContext());
            }
        });

        return v;
    }
}
