/*
 * Single-method contract: given a Lockscreen, return the Drawable to display for it.
 */
package com.velvavex.core.render;

import android.graphics.drawable.Drawable;

import com.velvavex.core.sdk.Lockscreen;

/**
 * Makes a picture of a theme's lock screen, shown in the starting window while it comes up.
 */
public interface LockscreenRenderer {
    Drawable createDrawable(Lockscreen lockscreen);
}
