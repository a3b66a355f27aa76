package com.velvavex.host;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/** Collection of ImageOptions. */
public class ImageOptions {
  /** General purpose options to use for grid items. */
  public static final DisplayImageOptions gridItemOptions = new DisplayImageOptions.Builder()
      .a(R.drawable.grid_item_unloaded)
      .b(R.drawable.grid_item_unloaded)
      .c(R.drawable.grid_item_unloaded)
      .a(true)
      .b(true)
      .c(true)
      .displayer(new FadeInBitmapDisplayer(500, true, true, false))
      .a();

  /** General purpose transparent options. */
  public static final DisplayImageOptions transparentOptions = new DisplayImageOptions.Builder()
      .a(R.drawable.transparent)
      .b(R.drawable.transparent)
      .c(R.drawable.transparent)
      .a(true)
      .c(true)
      .displayer(new FadeInBitmapDisplayer(500, true, true, false))
      .a();

  /** General purpose options to use for hot app items. */
  public static final DisplayImageOptions hotAppOptions = new DisplayImageOptions.Builder()
      .a(R.drawable.hot_app_unloaded)
      .b(R.drawable.hot_app_unloaded)
      .c(R.drawable.hot_app_unloaded)
      .a(true)
      .b(true)
      .c(true)
      .displayer(new FadeInBitmapDisplayer(500, true, true, false))
      .a();
}
