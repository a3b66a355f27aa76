/*
 * Serves AdMob banner views for placements 2 to 5, keeping one slot per placement. load creates an
 * AdView sized for the placement and requests an ad, and the listener callbacks flip the slot's
 * loading and loaded flags. isReady reads loaded. inflate hands the loaded view out once and
 * clears the slot, so the next load builds a fresh view. slotFor creates slots and unit ids lazily
 * and throws for other placements. loadCards is a no-op.
 */
package com.velvavex.host.ads.admob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.DeviceInfo;
import com.velvavex.host.ads.AdCallback;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.ads.CardItem;

import java.util.List;

public class AdMobManager extends AdManager {

  private static final String TAG = AdMobManager.class.getSimpleName();

  private static AdMobManager instance;
  private Context context;

  /**
   * Per-placement state keyed by placement code; each entry is created once and then reused.
   */
  private SparseArray<AdSlot> slots = new SparseArray<>();

  /**
   * Private, so instanceOf is the only way in; it initializes the Mobile Ads SDK once with the app
   * id.
   */
  private AdMobManager(Context context) {
    this.context = context;
    MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");
  }

  public static AdMobManager instanceOf(Context context) {
    if (instance == null) {
      synchronized (AdMobManager.class) {
        if (instance == null) {
          instance = new AdMobManager(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  @Override
  public void load(int placement) {
    LogUtil.i(TAG, "loadNativeAd " + placement);
    final AdSlot slot = slotFor(placement);
    // Skips when a request is in flight or an ad is already waiting, so repeated calls never
    // discard a loaded view.
    if (!slot.loading && !slot.loaded) {
      slot.loading = true;
      slot.loaded = false;
      slot.adView = new AdView(context);
      AdSize adSize = adSize(placement);
      if (adSize != null) {
        slot.adView.setAdSize(adSize);
        slot.adView.setAdUnitId(slot.unitId);
        slot.adView.setAdListener(new AdListener() {
          @Override
          public void onAdLoaded() {
            LogUtil.i(TAG, "onAdLoaded");
            slot.loaded = true;
            slot.loading = false;
          }

          @Override
          public void onAdFailedToLoad(int errorCode) {
            LogUtil.i(TAG, "onAdFailed " + errorCode);
            // Leaves loaded false, so the next load call retries with a new AdView.
            slot.loading = false;
          }
        });
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        slot.adView.loadAd(requestBuilder.build());
      } else {
        slot.loading = false;
      }
    }
  }

  @Nullable
  private AdSize adSize(int placement) {
    // Ad width in dp for AdSize, from the DeviceInfo width divided by density; for example, 1080 /
    // 3.0 gives 360.
    int adWidthDp = (int) (DeviceInfo.screenWidth / DeviceInfo.density);
    AdSize adSize;
    switch (placement) {
      case 2:
        // Full-width banner, 110dp tall.
        adSize = new AdSize(adWidthDp, 110);
        break;
      case 4:
      case 5:
      case 3:
        // Square ad; screens narrower than 320dp are not supported.
        if (adWidthDp >= 360) {
          // Leaves a 40dp margin: a 360dp screen gives 320x320, and a 411dp screen gives 371x371.
          adSize = new AdSize(adWidthDp - 40, adWidthDp - 40);
        } else if (adWidthDp >= 320) {
          // Widths from 320 to 359dp get a fixed 320x320 square.
          adSize = new AdSize(320, 320);
        } else {
          throw new IllegalArgumentException("Invalid placement");
        }
        break;
      default:
        throw new IllegalArgumentException("Invalid placement");
    }
    return adSize;
  }

  @Override
  public boolean isReady(int placement) {
    AdSlot slot = slotFor(placement);
    return slot.loaded;
  }

  @Override
  public View inflate(int placement, LayoutInflater inflater, ViewGroup container, @Nullable final AdDismissListener dismissListener) {
    if (isReady(placement)) {
      final AdSlot slot = slotFor(placement);
      // Replaces the load listener, so later callbacks no longer touch the slot flags; the dismiss
      // listener fires when a click leaves the app.
      slot.adView.setAdListener(new AdListener() {

        @Override
        public void onAdImpression() {
          LogUtil.i(TAG, "onAdImpression");
        }

        @Override
        public void onAdClicked() {
          LogUtil.i(TAG, "onAdClicked");
        }

        @Override
        public void onAdLeftApplication() {
          LogUtil.i(TAG, "onAdLeftApplication");
          if (dismissListener != null) {
            dismissListener.onDismiss();
          }
        }
      });
      // Clearing loaded and dropping the view makes each loaded ad inflatable once; isReady turns
      // false, and the next load starts a new request.
      slot.loaded = false;
      AdView adView = slot.adView;
      slot.adView = null;
      return adView;
    }
    return null;
  }

  @Override
  public void loadCards(int placement, AdCallback<List<CardItem>> callback) {

  }

  @NonNull
  private AdSlot slotFor(int placement) {
    // Creates the slot on first use; other placements, including 0 (Splash) and 1 (Gift), throw
    // before anything is stored, so load and isReady throw for them too.
    AdSlot slot = slots.get(placement);
    if (slot == null) {
      slot = new AdSlot();
      String unitId;
      switch (placement) {
        case 4:
          unitId = "YOUR_ADMOB_APPLY_THEME_UNIT_ID";
          break;
        case 5:
          unitId = "YOUR_ADMOB_APPLY_WALLPAPER_UNIT_ID";
          break;
        case 3:
          unitId = "YOUR_ADMOB_LAUNCH_UNIT_ID";
          break;
        case 2:
          unitId = "YOUR_ADMOB_BUILTIN_UNIT_ID";
          break;
        default:
          throw new IllegalArgumentException("Invalid placement");
      }
      slot.unitId = unitId;
      slots.put(placement, slot);
    }
    return slot;
  }

  /**
   * loading marks a request in flight, and loaded marks a view ready to hand out; adView is
   * dropped after inflate, and unitId is fixed at creation.
   */
  private static class AdSlot {
    boolean loaded;
    AdView adView;
    String unitId;
    boolean loading;
  }

}
