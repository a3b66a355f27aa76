/*
 * Default renderer: asks the shared WallpaperGetter for the wallpaper belonging to the given lock
 * screen and returns that drawable as its picture, without drawing any of the theme's views.
 */
package com.velvavex.core.render;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.wallpaper.WallpaperGetter;

/**
 * Pictures a lock screen by the wallpaper it shows behind the theme, as the user's wallpaper
 * setting chooses it.
 */
public class DefaultLockscreenRenderer implements LockscreenRenderer {
    private final Context context;

    public DefaultLockscreenRenderer(Context context) {
        this.context = context;
    }

    @Override
    public Drawable createDrawable(Lockscreen lockscreen) {
        return WallpaperGetter.getInstance(context).getWallpaper(lockscreen);
    }
}
