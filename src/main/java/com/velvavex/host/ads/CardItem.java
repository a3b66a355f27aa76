/*
 * Base for card entries from loadCards, each inflating its own view into a container.
 */
package com.velvavex.host.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class CardItem {
  public abstract View createView(LayoutInflater inflater, ViewGroup container);
}
