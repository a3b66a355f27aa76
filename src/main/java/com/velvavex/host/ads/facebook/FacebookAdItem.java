/*
 * Wraps one Facebook native ad as a discover card: createView fills the call-to-action, title and
 * body, and loads the icon and the optional media image with cached fade-in options. It then
 * passes the card's root view to ad.a.
 */
package com.velvavex.host.ads.facebook;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.j;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.velvavex.host.R;
import com.velvavex.host.ads.CardItem;
import com.velvavex.host.view.ScaledImageDrawable;

class FacebookAdItem extends CardItem {
    private static final DisplayImageOptions DISPLAY_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(500, true, true, false))
            .build();

    private j ad;

    FacebookAdItem(j ad) {
        this.ad = ad;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.item_discover_facebook, parent, false);

        ImageView cover = v.findViewById(R.id.native_ad_icon);
        TextView title = v.findViewById(R.id.native_ad_title);
        TextView summary = v.findViewById(R.id.native_ad_body);
        ImageView image = v.findViewById(R.id.native_ad_image);
        TextView action = v.findViewById(R.id.native_ad_call_to_action);

        action.setText(ad.g());
        title.setText(ad.e());
        summary.setText(ad.f());

        j.a_2 icon = ad.c();
        ImageLoader.getInstance().displayImage(icon.a(), cover, DISPLAY_OPTIONS);

        j.a_2 media = ad.d();
        // When ad.d() returns media, a ScaledImageDrawable built from media.b() and media.c()
        // fills the view until the loader shows the downloaded image; without media, the view
        // keeps its layout default.
        if (media != null) {
            image.setImageDrawable(new ScaledImageDrawable(media.b(), media.c()));
            ImageLoader.getInstance().displayImage(media.a(), image, DISPLAY_OPTIONS);
        }

        ad.a(v);

        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // equals and hashCode both key on the string from ad.c().a(), so items whose ads give the
        // same string are treated as duplicates; ad.c() must be non-null for any item that is
        // compared or hashed.
        return o instanceof FacebookAdItem ? ad.c().a().equals(((FacebookAdItem) o).ad.c().a()) : false;
    }

    @Override
    public int hashCode() {
        return ad.c().a().hashCode();
    }
}
