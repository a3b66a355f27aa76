/*
 * Gives WallpaperManager fixed answers: both drawable calls return one shared ColorDrawable,
 * wallpaper is always supported, and the wallpaper info is whatever the static liveWallpaper
 * holds.
 */
package com.velvavex.host;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The system wallpaper for the tests, in place of Robolectric's own shadow: on SDK 35 that one
 * names a class of SDK 36 and fails to load. The wallpaper is a plain colour unless a test sets
 * a live wallpaper's info.
 */
@Implements(WallpaperManager.class)
public class ShadowSystemWallpaper {
  /**
   * The same instance is always returned, so tests can compare a drawable by identity.
   */
  public static final Drawable WALLPAPER = new ColorDrawable(0xFF3F51B5);
  /**
   * Static and shared by all tests; the resetter clears it between tests so a live wallpaper set
   * by one test doesn't leak into the next.
   */
  public static WallpaperInfo liveWallpaper;

  @Implementation protected Drawable getDrawable() {
    return WALLPAPER;
  }

  @Implementation protected Drawable peekDrawable() {
    return WALLPAPER;
  }

  @Implementation protected WallpaperInfo getWallpaperInfo() {
    return liveWallpaper;
  }

  @Implementation protected boolean isWallpaperSupported() {
    return true;
  }

  @Resetter public static void reset() {
    liveWallpaper = null;
  }
}
