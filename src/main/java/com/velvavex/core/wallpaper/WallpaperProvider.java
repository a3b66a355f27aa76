/*
 * Contract for supplying the wallpaper drawable shown behind a given lockscreen.
 */
package com.velvavex.core.wallpaper;

import android.graphics.drawable.Drawable;

import com.velvavex.core.sdk.Lockscreen;

public interface WallpaperProvider {
    Drawable getWallpaper(final Lockscreen lockscreen);
}
