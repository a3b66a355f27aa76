/*
 * Serves Facebook native ads for placements 0 to 5, each through an AdSlot made on first use that
 * holds one ad, whether it is loading and when it loaded. load starts a request unless one is
 * pending or a fresh ad is ready, and isReady accepts an ad until it is too old. inflate binds the
 * ad into a placement-specific layout, registers its clickable views and empties the slot, so each
 * shown ad needs a new load. loadCards is independent of the slots and answers its callback
 * straight from a multi-ad loader's listener.
 */
package com.velvavex.host.ads.facebook;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.c;
import com.facebook.ads.d;
import com.facebook.ads.j;
import com.facebook.ads.m;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;
import com.velvavex.host.ads.AdCallback;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.ads.CardItem;
import com.velvavex.host.view.ScaledImageDrawable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FacebookProvider extends AdManager {
    private static final String TAG = FacebookProvider.class.getSimpleName();

    private Context context;

    /**
     * Keyed by placement number; getSlot fills it lazily, so only placements that were used have
     * an entry.
     */
    private SparseArray<AdSlot> slots = new SparseArray<>();

    private static FacebookProvider instance;
    public static FacebookProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (FacebookProvider.class) {
                if (instance == null) {
                    instance = new FacebookProvider(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private FacebookProvider(Context context) {
        this.context = context;
    }

    @Override
    public void load(int where) {
        LogUtil.i(TAG, "loadNativeAd " + where);

        final AdSlot adSlot = getSlot(where);
        // A pending request or a ready ad makes load return early; a stale or consumed slot falls
        // through and gets a new ad.
        if (adSlot.loading || isReady(where))
            return;

        adSlot.loading = true;
        // Each load creates a new ad object for the slot, replacing what it held, and attaches the
        // listener before the request call that ends the method.
        adSlot.ad = new j(context, adSlot.placementId);
        adSlot.ad.a(new d() {
            @Override
            public void a(com.facebook.ads.a_2 ad, c error) {
                LogUtil.e(TAG, "onError " + error.b());
                adSlot.loading = false;
            }

            @Override
            public void a(com.facebook.ads.a_2 ad) {
                LogUtil.i(TAG, "onAdLoaded");
                adSlot.loadedAt = SystemClock.elapsedRealtime();
                adSlot.loading = false;
            }

            @Override
            public void b(com.facebook.ads.a_2 ad) {
                LogUtil.i(TAG, "onAdClicked");
            }

            @Override
            public void c(com.facebook.ads.a_2 ad) {
                LogUtil.i(TAG, "onLoggingImpression");
            }
        });
        j.b adType = toAdType(where);
        adSlot.ad.a(EnumSet.of(adType));
    }

    /**
     * Placement 2 asks for ICON, and placements 0, 1, 3, 4 and 5 ask for IMAGE; load has already
     * passed getSlot, which throws for any other number.
     */
    private j.b toAdType(int where) {
        j.b adType;
        switch (where) {
            case 0:adType = j.b.IMAGE;break;
            case 1:adType = j.b.IMAGE;break;
            case 2:adType = j.b.ICON;break;
            case 3:adType = j.b.IMAGE;break;
            case 4:
            case 5:adType = j.b.IMAGE;break;
            default:throw new IllegalArgumentException("Illegal placement " + where);
        }
        return adType;
    }

    @Override
    public boolean isReady(int where) {
        // For example, an ad loaded at elapsedRealtime 10,000 ms stays ready until the clock
        // reaches 3,610,000 ms; ad.b() must also be true, and a slot emptied by inflate fails the
        // null check.
        AdSlot adSlot = getSlot(where);
        // a loaded ad is only used within one hour
        return adSlot.ad != null && adSlot.ad.b() && SystemClock.elapsedRealtime() < adSlot.loadedAt + 3600000L;
    }

    @Override
    public View inflate(int where, LayoutInflater layoutInflater, ViewGroup parent, @Nullable final AdDismissListener listener) {
        if (!isReady(where))
            return null;

        int layoutId;
        // Placements 1 and 3 share a layout, as do placements 4 and 5.
        switch (where) {
            case 0:layoutId = R.layout.layout_splash_facebook;break;
            case 1:layoutId = R.layout.layout_apply_facebook;break;
            case 2:layoutId = R.layout.item_builtin_facebook;break;
            case 3:layoutId = R.layout.layout_apply_facebook;break;
            case 4:
            case 5:layoutId = R.layout.layout_result_facebook;break;
            default:return null;
        }

        final ViewGroup v = (ViewGroup) layoutInflater.inflate(layoutId, parent, false);

        ImageView icon = v.findViewById(R.id.native_ad_icon);
        TextView title = v.findViewById(R.id.native_ad_title);
        TextView body = v.findViewById(R.id.native_ad_body);
        TextView social = v.findViewById(R.id.native_ad_social);
        ImageView media = v.findViewById(R.id.native_ad_image);
        TextView cta = v.findViewById(R.id.native_ad_call_to_action);

        final AdSlot adSlot = getSlot(where);
        List<View> clickableViews = new ArrayList<>();

        // Title and call-to-action are used without null checks, so every layout above must have
        // them; the other views are optional.
        title.setText(adSlot.ad.e());
        clickableViews.add(title);

        // Empty body or social text hides its view and keeps it out of the clickable list.
        if (body != null) {
            if (TextUtils.isEmpty(adSlot.ad.f())) {
                body.setVisibility(View.GONE);
            }
            else {
                body.setVisibility(View.VISIBLE);
                body.setText(adSlot.ad.f());
                clickableViews.add(body);
            }
        }
        if (social != null) {
            if (TextUtils.isEmpty(adSlot.ad.h())) {
                social.setVisibility(View.GONE);
            }
            else {
                social.setVisibility(View.VISIBLE);
                social.setText(adSlot.ad.h());
                clickableViews.add(social);
            }
        }

        if (icon != null) {
            j.a_2 iconImage = adSlot.ad.c();
            j.a(iconImage, icon);
            clickableViews.add(icon);
        }

        // Media counts only when both the view and ad.d() exist; the ScaledImageDrawable from
        // image.b() and image.c() is set before j.a binds the image.
        if (media != null) {
            j.a_2 image = adSlot.ad.d();
            if (image != null) {
                media.setImageDrawable(new ScaledImageDrawable(image.b(), image.c()));

                j.a(image, media);
                clickableViews.add(media);
            }
        }

        cta.setText(adSlot.ad.g());
        clickableViews.add(cta);

        ViewGroup container = v.findViewById(R.id.ad_choices_container);
        if (container != null) {
            com.facebook.ads.b adChoicesView = new com.facebook.ads.b(v.getContext(), adSlot.ad, true);
            container.addView(adChoicesView);
        }

        // This listener replaces the one set in load; its b callback, the one load logs as a
        // click, here calls onDismiss when a listener was passed.
        adSlot.ad.a(new d() {
            @Override
            public void a(com.facebook.ads.a_2 ad, c error) {
            }

            @Override
            public void a(com.facebook.ads.a_2 ad) {
            }

            @Override
            public void b(com.facebook.ads.a_2 ad) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }

            @Override
            public void c(com.facebook.ads.a_2 ad) {
            }
        });
        adSlot.ad.a(v, clickableViews);

        // Clearing the slot consumes the ad: isReady now returns false, and the next load builds a
        // fresh one.
        adSlot.ad = null;
        return v;
    }

    @NonNull
    private AdSlot getSlot(int adSlot) {
        // Any number outside 0 to 5 throws IllegalArgumentException, so load, isReady and inflate
        // all reject it.
        AdSlot slot = slots.get(adSlot);
        if (slot == null) {
            slot = new AdSlot();
            String placementId;
            switch (adSlot) {
                case 0:placementId = "YOUR_FB_PLACEMENT_ID_0";break;
                case 1:placementId = "YOUR_FB_PLACEMENT_ID_1";break;
                case 2:placementId = "YOUR_FB_PLACEMENT_ID_2";break;
                case 3:placementId = "YOUR_FB_PLACEMENT_ID_3";break;
                case 4:placementId = "YOUR_FB_PLACEMENT_ID_4";break;
                case 5:placementId = "YOUR_FB_PLACEMENT_ID_5";break;
                default:throw new IllegalArgumentException("Invalid placement");
            }
            slot.placementId = placementId;
            slots.put(adSlot, slot);
        }
        return slot;
    }

    @Override
    public void loadCards(int where, final AdCallback<List<CardItem>> callback) {
        final m loader = new m(context, "YOUR_FB_PLACEMENT_ID_CARDS", where);
        loader.a(new m.a_2() {
            @Override
            public void a() {
                int n = loader.a();
                final List<CardItem> items = new ArrayList<>();
                // i only counts n rounds; ads come from successive loader.b() calls and the loop
                // stops at the first null, so with n of 3 and a null on the second call, one item
                // is returned.
                if (n > 0) {
                    for (int i = n - 1; i >= 0; --i) {
                        j ad = loader.b();
                        if (ad == null)
                            break;
                        items.add(new FacebookAdItem(ad));
                    }
                }
                // No handler post happens here, so onResult and onDone run on whichever thread
                // calls this listener.
                callback.onResult(items);
                LogUtil.i(TAG, "onAdsLoaded: " + items.size());
            }

            @Override
            public void a(c error) {
                LogUtil.i(TAG, "onAdsError: code=" + error.a() + ", msg=" + error.b());
                callback.onDone();
            }
        });
        loader.c();
        loader.a(EnumSet.of(j.b.NONE));
    }

    /**
     * ad is the current ad, or null once consumed; loading blocks overlapping requests; and
     * loadedAt is the elapsedRealtime of the last successful load.
     */
    private static class AdSlot {
        j ad;
        boolean loading;
        String placementId;
        long loadedAt;
    }
}
