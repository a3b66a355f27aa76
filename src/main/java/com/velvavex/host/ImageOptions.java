package com.velvavex.host;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/** Collection of ImageOptions. */
public class ImageOptions {
  /** General purpose options to use for grid items. */
  public static final DisplayImageOptions gridItemOptions = new DisplayImageOptions.Builder()
      .showImageOnLoading(R.drawable.grid_item_unloaded)
      .showImageForEmptyUri(R.drawable.grid_item_unloaded)
      .showImageOnFail(R.drawable.grid_item_unloaded)
      .cacheInMemory(true)
      .cacheOnDisk(true)
      .considerExifParams(true)
      .displayer(new FadeInBitmapDisplayer(500, true, true, false))
      .build();

  /** General purpose transparent options. */
  public static final DisplayImageOptions transparentOptions = new DisplayImageOptions.Builder()
      .showImageOnLoading(R.drawable.transparent)
      .showImageForEmptyUri(R.drawable.transparent)
      .showImageOnFail(R.drawable.transparent)
      .cacheInMemory(true)
      .considerExifParams(true)
      .displayer(new FadeInBitmapDisplayer(500, true, true, false))
      .build();

  /** General purpose options to use for hot app items. */
  public static final DisplayImageOptions hotAppOptions = new DisplayImageOptions.Builder()
      .showImageOnLoading(R.drawable.hot_app_unloaded)
      .showImageForEmptyUri(R.drawable.hot_app_unloaded)
      .showImageOnFail(R.drawable.hot_app_unloaded)
      .cacheInMemory(true)
      .cacheOnDisk(true)
      .considerExifParams(true)
      .displayer(new FadeInBitmapDisplayer(500, true, true, false))
      .build();
}
