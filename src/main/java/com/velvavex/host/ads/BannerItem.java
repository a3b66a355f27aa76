/*
 * Base for banner entries that build their own view inside a given container.
 */
package com.velvavex.host.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BannerItem {
  public abstract View createView(LayoutInflater inflater, ViewGroup container);
}
