/*
 * Singleton ad source on the StartApp SDK with two paths. For scene 2, load prefetches one ad with
 * its bitmap into a field; isReady reports it, and inflate builds the view from it and clears the
 * field, so each ad is shown once and the next load can fetch another. loadCards instead fetches
 * up to a given number of ads and hands them back as StartAppAdItem cards. Both paths drop ads
 * whose package is already installed on the device, and both pick the image size from the screen
 * density.
 */
package com.velvavex.host.ads.startapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.SDKAdPreferences;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.DeviceInfo;
import com.velvavex.host.R;
import com.velvavex.host.ads.AdCallback;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.ads.CardItem;

import java.util.ArrayList;
import java.util.List;

public class StartAppNativeProvider extends AdManager {

	private static final String TAG = StartAppNativeProvider.class.getSimpleName();

	private static StartAppNativeProvider instance;

	/**
	 * Double-checked lazy creation; the application context is stored so the singleton does not
	 * hold on to the caller's context.
	 */
	public static StartAppNativeProvider getInstance(Context context) {
		if (instance == null) {
			synchronized (StartAppNativeProvider.class) {
				if (instance == null) {
					instance = new StartAppNativeProvider(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	private Context context;
	/**
	 * True while a scene-2 request is in flight, so repeated load calls do not start a second
	 * request.
	 */
	private boolean loading;
	/**
	 * The prefetched scene-2 ad; non-null means ready, and inflate sets it back to null.
	 */
	private NativeAdDetails nativeAd;

	private StartAppNativeProvider(Context context) {
		this.context = context;
		// Runs once, because the constructor runs only when the singleton is first created.
		StartAppSDK.init(context, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", false);
	}

	@Override
	public void load(int scene) {
		// Only scene 2 is served; any other scene, a running request or an ad already held makes
		// this a no-op.
		if (scene == 2 && !loading && nativeAd == null) {
			loading = true;

			// Bitmaps are downloaded by the SDK here so inflate can set the icon directly from
			// getImageBitmap.
			NativeAdPreferences preferences = new NativeAdPreferences()
					.setAdsNumber(1)
					.setAutoBitmapDownload(true)
					.setImageSize(toBitmapSize(DeviceInfo.densityDpi));
			// targeting parameters
			preferences.setAge(20);
			preferences.setGender(SDKAdPreferences.Gender.MALE);

			final StartAppNativeAd startAppAd = new StartAppNativeAd(context);
			startAppAd.loadAd(preferences, new AdEventListener() {
				@Override
				public void onFailedToReceiveAd(Ad ad) {
					LogUtil.w(TAG, "error:" + ad.getErrorMessage());
					// Clearing the flag lets a later load call retry.
					loading = false;
				}

				@Override
				public void onReceiveAd(Ad ad) {
					loading = false;

					ArrayList<NativeAdDetails> nativeAds = startAppAd.getNativeAds();
					LogUtil.w(TAG, "onReceiveAd " + nativeAds.size());
					// Only the first ad is considered; if its package is installed the field stays
					// null, and the next load call requests again.
					if (nativeAds.size() >= 1) {
						List<String> list = getInstalledPackageNames();
						NativeAdDetails firstAd = nativeAds.get(0);
						if (!list.contains(firstAd.getPackacgeName())) {
							nativeAd = firstAd;
						}
					}
				}
			});
		}
	}

	@Override
	public boolean isReady(int scene) {
		return scene == 2 && nativeAd != null;
	}

    @Override
	public View inflate(int scene, LayoutInflater inflater, final ViewGroup parent, @Nullable final AdDismissListener dismissListener) {
		View adView = null;
		// Returns null when isReady is false, so callers must handle a null view.
		if (isReady(scene)) {
			if (scene == 2) {
				// Local copy so the click listener still holds the ad after the field is cleared
				// below.
				final NativeAdDetails ad = nativeAd;

				adView = inflater.inflate(R.layout.layout_builtin_startapp, parent, false);

				TextView titleView = (TextView) adView.findViewById(R.id.title);
				TextView descriptionView = (TextView) adView.findViewById(R.id.description);
				ImageView iconView = (ImageView) adView.findViewById(R.id.icon);
				TextView installsView = (TextView) adView.findViewById(R.id.installs);
				AppCompatRatingBar ratingView = (AppCompatRatingBar) adView.findViewById(R.id.rating);
				LayerDrawable stars = (LayerDrawable) ratingView.getProgressDrawable();
				stars.getDrawable(2).setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.yellow_a700), PorterDuff.Mode.SRC_ATOP);
				stars.setDrawableByLayerId(android.R.id.secondaryProgress, stars.getDrawable(0));

				bindText(titleView, ad.getTitle());
				bindText(descriptionView, ad.getDescription());
				bindText(installsView, ad.getInstalls());
				ratingView.setRating(ad.getRating());
				iconView.setImageBitmap(ad.getImageBitmap());

				// Sent on each inflate, which is once per ad because the field is cleared right
				// after.
				ad.sendImpression(parent.getContext());
				adView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ad.sendClick(parent.getContext());
					}
				});

				// Consumes the ad: isReady stays false until a later load succeeds.
				nativeAd = null;
			}
		}
		return adView;
	}

    private void bindText(TextView view, String text) {
		if (text != null && text.length() > 0) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void loadCards(int limit, final AdCallback<List<CardItem>> callback) {
		// Bitmaps are not downloaded here; each StartAppAdItem loads its icon by URL when its view
		// is created.
		NativeAdPreferences preferences = new NativeAdPreferences()
				.setAdsNumber(limit)
				.setAutoBitmapDownload(false)
				.setImageSize(toBitmapSize(DeviceInfo.densityDpi));
		// targeting parameters
		preferences.setAge(20);
		preferences.setGender(SDKAdPreferences.Gender.MALE);

		final StartAppNativeAd startAppAd = new StartAppNativeAd(context);
		startAppAd.loadAd(preferences, new AdEventListener() {
			@Override
			public void onFailedToReceiveAd(Ad ad) {
				LogUtil.w(TAG, "error:" + ad.getErrorMessage());
				// On failure only onDone is called, with no result list.
				callback.onDone();
			}

			@Override
			public void onReceiveAd(Ad ad) {
				ArrayList<NativeAdDetails> nativeAds = startAppAd.getNativeAds();
				LogUtil.w(TAG, "onReceiveAd " + nativeAds.size());

				// The installed list is read fresh on every success, so apps installed since the
				// last call are filtered too.
				List<String> list = getInstalledPackageNames();
				List<CardItem> cardItems = new ArrayList<>(nativeAds.size());
				for (NativeAdDetails nativeAd: nativeAds) {
					if (!list.contains(nativeAd.getPackacgeName())) {
						cardItems.add(new StartAppAdItem(nativeAd));
					}
				}
				// May deliver an empty list when every returned ad's package is already installed.
				callback.onResult(cardItems);
			}
		});
	}

	/**
	 * Thresholds are inclusive: 240 dpi gives 100x100, 320 or 480 gives 150x150, and 640 gives
	 * 340x340.
	 */
	private NativeAdPreferences.NativeAdBitmapSize toBitmapSize(int densityDpi) {
		if (densityDpi <= 240) {
			return NativeAdPreferences.NativeAdBitmapSize.SIZE100X100;
		} else if (densityDpi <= 480) {
			return NativeAdPreferences.NativeAdBitmapSize.SIZE150X150;
		} else {
			return NativeAdPreferences.NativeAdBitmapSize.SIZE340X340;
		}
	}

	private List<String> getInstalledPackageNames() {
		// Flags 0 asks for basic package info only; just the package names are kept.
		List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
		List<String> packages = new ArrayList<>(packageInfoList.size());
		for (PackageInfo packageInfo : packageInfoList) {
			packages.add(packageInfo.packageName);
		}
		return packages;
	}
}
