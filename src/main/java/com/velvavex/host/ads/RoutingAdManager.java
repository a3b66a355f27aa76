/*
 * Picks a provider for each placement from the current AdConfig and delegates load, isReady and
 * inflate to it. Source strings are codes like "fb" or comma-separated lists like "fb,am". A list
 * becomes a CompositeAdManager in the listed order. Resolved managers are cached per source
 * string, so repeated calls reuse one instance, and unknown or null sources fall back to Facebook.
 * Card requests route by the discover source instead of by placement.
 */
package com.velvavex.host.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvavex.host.ads.admob.AdMobManager;
import com.velvavex.host.ads.applovin.AppLovinProvider;
import com.velvavex.host.ads.facebook.FacebookProvider;
import com.velvavex.host.ads.startapp.StartAppNativeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RoutingAdManager extends AdManager {
  private Context context;
  private AdConfig config;
  /**
   * Cache keyed by source string; HashMap accepts a null key, which maps to the Facebook fallback.
   */
  private Map<String, AdManager> managers;

  RoutingAdManager(Context context) {
    this.context = context.getApplicationContext();
    config = AdConfig.load(this.context);
    managers = new HashMap<>();
  }

  /**
   * Mutates the passed object, so the caller's config sees the forced values too; the cache is
   * kept, so sources already resolved keep their managers.
   */
  @Override
  public void applyConfig(AdConfig config) {
    this.config = config;
    this.config.launch = "fb,am";
    this.config.apply = "fb,am";
    this.config.builtIn = "fb,am";
  }

  /**
   * Placements 4 and 5 share the apply source; 1 (Gift) and any other code throw, so routing
   * covers only 0, 2, 3, 4 and 5.
   */
  private String sourceFor(int placement) {
    String source;
    switch (placement) {
      case 4:
      case 5:
        source = config.apply;
        break;
      case 0:
        source = config.splash;
        break;
      case 3:
        source = config.launch;
        break;
      case 2:
        source = config.builtIn;
        break;
      default:
        throw new IllegalArgumentException("Invalid placement");
    }
    return source;
  }

  @NonNull
  private AdManager managerFor(@Nullable String source) {
    AdManager manager = managers.get(source);
    if (manager == null) {
      if (source != null) {
        if (source.contains(",")) {
          manager = compositeFor(source);
        } else {
          manager = singleFor(source);
        }
      }
      if (manager == null) {
        manager = FacebookProvider.getInstance(context);
      }
      // Caching here also means "none" yields a single NoAdManager per source string rather than a
      // new one per call.
      managers.put(source, manager);
    }
    return manager;
  }

  /**
   * Splits on commas and keeps known codes in order; "fb,am" gives a composite of Facebook then
   * AdMob, "fb,bad" gives Facebook alone, and "bad,bad" gives null, so managerFor falls back.
   */
  private AdManager compositeFor(@NonNull String source) {
    AdManager result = null;
    String[] sources = source.split(",");
    if (sources.length > 0) {
      List<AdManager> managerList = new ArrayList<>(sources.length);
      for (String src : sources) {
        AdManager manager;
        switch (src) {
          case "fb":
            manager = FacebookProvider.getInstance(context);
            break;
          case "am":
            manager = AdMobManager.instanceOf(context);
            break;
          case "sa":
            manager = StartAppNativeProvider.getInstance(context);
            break;
          case "al":
            manager = AppLovinProvider.getInstance(context);
            break;
          case "none":
            manager = new NoAdManager();
            break;
          default:
            manager = null;
            break;
        }
        if (manager != null) {
          managerList.add(manager);
        }
      }
      // A single surviving code is returned directly, which avoids wrapping one manager in a
      // composite.
      if (managerList.size() > 1) {
        AdManager[] managerArray = new AdManager[managerList.size()];
        managerList.toArray(managerArray);
        result = new CompositeAdManager(managerArray);
      } else if (managerList.size() == 1) {
        result = managerList.get(0);
      }
    }
    return result;
  }

  @Nullable
  private AdManager singleFor(String source) {
    AdManager result = null;
    switch (source) {
      case "fb":
        result = FacebookProvider.getInstance(context);
        break;
      case "am":
        result = AdMobManager.instanceOf(context);
        break;
      case "sa":
        result = StartAppNativeProvider.getInstance(context);
        break;
      case "al":
        result = AppLovinProvider.getInstance(context);
        break;
      case "none":
        result = new NoAdManager();
        break;
    }
    return result;
  }

  @Override
  public void load(int placement) {
    managerFor(sourceFor(placement)).load(placement);
  }

  @Override
  public boolean isReady(int placement) {
    return managerFor(sourceFor(placement)).isReady(placement);
  }

  @Override
  public View inflate(int placement, LayoutInflater inflater, ViewGroup container, @Nullable AdDismissListener dismissListener) {
    return managerFor(sourceFor(placement)).inflate(placement, inflater, container, dismissListener);
  }

  @Override
  public void loadCards(final int placement, final AdCallback<List<CardItem>> callback) {
    // Uses config.discover regardless of placement, so the placement check in sourceFor does not
    // apply; a null discover routes to Facebook.
    managerFor(config.discover).loadCards(placement, callback);
  }
}
