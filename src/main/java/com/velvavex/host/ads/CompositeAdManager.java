/*
 * Chains several managers in priority order, so the first ready member answers isReady and
 * inflate. Config is forwarded to every member. loadCards does nothing here, so its callback is
 * never invoked.
 */
package com.velvavex.host.ads;

import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

class CompositeAdManager extends AdManager {

  private AdManager[] managers;

  CompositeAdManager(AdManager... managers) {
    this.managers = managers;
  }

  @Override
  public void applyConfig(AdConfig config) {
    for (AdManager manager : managers) {
      manager.applyConfig(config);
    }
  }

  @Override
  public void load(int placement) {
    // Loads members in order until one already holds an ad; with [fb, am], if fb is ready nothing
    // loads, otherwise fb loads and am is checked next, so both may load at once.
    for (AdManager manager : managers) {
      if (manager.isReady(placement)) {
        break;
      }
      manager.load(placement);
    }
  }

  @Override
  public boolean isReady(int placement) {
    boolean result = false;
    for (AdManager manager : managers) {
      if (manager.isReady(placement)) {
        result = true;
        break;
      }
    }
    return result;
  }

  @Override
  public View inflate(int placement, LayoutInflater inflater, ViewGroup container, @Nullable AdDismissListener dismissListener) {
    // Uses the same order and test as isReady, so the view comes from the member isReady reported;
    // null when none is ready.
    for (AdManager manager : managers) {
      if (manager.isReady(placement)) {
        return manager.inflate(placement, inflater, container, dismissListener);
      }
    }
    return null;
  }

  @Override
  public void loadCards(int placement, AdCallback<List<CardItem>> callback) {

  }
}
