/*
 * Base contract for ad providers keyed by integer placement: load requests an ad, isReady reports
 * whether one is waiting, inflate hands out its view, and loadCards delivers cards asynchronously.
 * The defaults do nothing, report not ready and inflate null. getInstance builds one shared
 * manager lazily with double-checked locking on a volatile field.
 */
package com.velvavex.host.ads;

import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class AdManager {

  private static volatile AdManager instance;
  /**
   * The no-argument Handler binds to the looper of the thread that constructs the manager.
   */
  protected Handler handler = new Handler();

  public static AdManager getInstance() {
    if (instance == null) {
      synchronized (AdManager.class) {
        if (instance == null) {
          instance = AdManagerFactory.create();
        }
      }
    }
    return instance;
  }

  public void applyConfig(AdConfig config) {
  }

  public void load(int placement) {
  }

  public boolean isReady(int placement) {
    return false;
  }

  public View inflate(int placement, LayoutInflater inflater, ViewGroup container, @Nullable AdDismissListener dismissListener) {
    return null;
  }

  public abstract void loadCards(int placement, AdCallback<List<CardItem>> callback);

  public interface AdDismissListener {
    void onDismiss();
  }

  /**
   * Maps placement codes 0 to 5 to names for logging; any other value gives "unknown".
   */
  public static String placementName(int placement) {
    switch (placement) {
      case 0:
        return "Splash";
      case 1:
        return "Gift";
      case 2:
        return "Builtin";
      case 3:
        return "Launch";
      case 4:
        return "ApplyTheme";
      case 5:
        return "ApplyWallpaper";
    }
    return "unknown";
  }
}
