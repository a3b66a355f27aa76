package com.velvavex.theme.lollipop;

import android.content.Context;

import com.velvavex.core.sdk.Lockscreen;

/**
 * The default theme's lock screen.
 */
public class LollipopLockscreen extends Lockscreen {
    public LollipopLockscreen(Context context, Context themeContext) {
        super(context, themeContext);
    }
}
