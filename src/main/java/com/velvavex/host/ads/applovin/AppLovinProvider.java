/*
 * Supplies AppLovin native ads through the AdManager interface, with single built-in ads only for
 * placement 2 and card lists for any placement. The process-wide instance holds at most one cached
 * ad: load fetches it, isReady reports it, and inflate builds a view from it, reports an
 * impression and drops it. Each ad is therefore shown once, and another load must run before the
 * next inflate.
 */
package com.velvavex.host.ads.applovin;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.applovin.d.o;
import com.applovin.d.q;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;
import com.velvavex.host.VelvaVexApplication;
import com.velvavex.host.ads.AdCallback;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.ads.CardItem;

import java.util.ArrayList;
import java.util.List;

public class AppLovinProvider extends AdManager {
    private static final String TAG = AppLovinProvider.class.getSimpleName();

    private Context context;
    private q sdk;
    private com.applovin.c.a_2 nativeAd;
    /**
     * Set while a single-ad request is pending so repeated load calls do not start another; both
     * callbacks clear it.
     */
    private boolean loading;

    private static AppLovinProvider instance;
    /**
     * Double-checked locking creates the instance once from the application context, so no
     * activity context is retained; later calls ignore their argument.
     */
    public static AppLovinProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (AppLovinProvider.class) {
                if (instance == null) {
                    instance = new AppLovinProvider(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AppLovinProvider(Context context) {
        this.context = context;
        q.b(context);
        sdk = q.c(this.context);
    }

    @Override
    public void load(int where) {
        // Any other placement, a pending request or an already cached ad makes load a no-op.
        if (where == 2 && !loading && nativeAd == null) {
            loading = true;
            sdk.s().a(1, new com.applovin.c.b() {
                @Override
                public void a(List list) {
                    // Only a list of exactly one item is kept; a null, empty or longer list leaves
                    // nativeAd null, yet loading is cleared either way so load can retry.
                    if (list != null && list.size() == 1) {
                        nativeAd  = (com.applovin.c.a_2) list.get(0);
                    }
                    loading = false;
                }

                @Override
                public void b(int errorCode) {
                    LogUtil.i(TAG, "onNativeAdsFailedToLoad " + errorCode);
                    loading = false;
                }
            });
        }
    }

    @Override
    public boolean isReady(int where) {
        if (where != 2 || nativeAd == null)
            return  false;

        return true;
    }

    @Override
    public View inflate(int where, LayoutInflater layoutInflater, ViewGroup parent, @Nullable AdDismissListener listener) {
        // isReady checks both the placement and the cached ad, so the branch below always has an
        // ad to read.
        if (!isReady(where))
            return null;

        if (where == 2) {
            View v = layoutInflater.inflate(R.layout.layout_builtin_applovin, parent, false);

            ImageView icon = v.findViewById(R.id.icon);
            TextView title = v.findViewById(R.id.title);
            TextView description = v.findViewById(R.id.description);
            RatingBar rating = v.findViewById(R.id.rating);
            LayerDrawable stars = (LayerDrawable) rating.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.yellow_a700), PorterDuff.Mode.SRC_ATOP);
            stars.setDrawableByLayerId(android.R.id.secondaryProgress, stars.getDrawable(0));

            ImageLoader.getInstance().displayImage(nativeAd.f(), icon);
            title.setText(nativeAd.d());
            description.setText(nativeAd.e());
            rating.setRating(nativeAd.g());

            // the field is cleared below, so the click handler keeps its own reference
            final com.applovin.c.a_2 ad = nativeAd;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.a(v.getContext());
                }
            });

            if (LogUtil.DEBUG)
                LogUtil.d(TAG, nativeAd.toString());
            // After the impression report the field is cleared, so isReady returns false until
            // load brings another ad.
            trackImpression(nativeAd);
            nativeAd = null;
            return v;
        }

        return null;
    }

    @Override
    public void loadCards(int where, final AdCallback<List<CardItem>> callback) {
        // This path passes where as the first argument and touches neither loading nor nativeAd,
        // so it can run alongside the single-ad flow.
        q.c(context).s().a(where, new com.applovin.c.b() {
            @Override
            public void a(List list) {
                final List<CardItem> items = new ArrayList<>();
                // A null list still yields an empty result through onResult rather than a call to
                // onDone.
                if (list != null) {
                    for (Object o: list) {
                        items.add(new AppLovinAdItem((com.applovin.c.a_2) o));
                    }
                }
                // Both outcomes are posted to the main handler, so onResult and onDone run on the
                // main thread whichever thread the SDK calls back on.
                VelvaVexApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(items);
                    }
                });
            }

            @Override
            public void b(int i) {
                LogUtil.i(TAG, "onNativeAdsFailedToLoad " + i);
                VelvaVexApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDone();
                    }
                });
            }
        });
    }

    private void trackImpression(com.applovin.c.a_2 ad) {
        String adId = ad.i();
        // the outcome of the report is ignored
        sdk.B().a(adId, new o() {
            @Override
            public void a(String url) {

            }

            @Override
            public void a(String url, int errorCode) {

            }
        });
    }
}
