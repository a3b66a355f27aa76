/*
 * Builds and resolves theme-based colors and ColorStateLists for views. createColorStateList and
 * getDisabledColor derive state colors from one base color. The resolve methods read a single
 * theme attribute through the shared singleAttr array and a TypedArray that is recycled after each
 * read. Disabled colors come either from a stateful list's disabled entry or from scaling a
 * color's alpha by the theme's android:disabledAlpha, which is read into a per-thread reusable
 * TypedValue.
 */
package com.velvavex.host.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

import com.velvavex.host.R;

public class ColorStateListUtils {
    /**
     * One-element attribute array reused by both resolve methods; each call overwrites its slot
     * before obtainStyledAttributes reads it.
     */
    private static final int[] singleAttr = new int[1];
    /**
     * A negative attribute id matches when the state is absent, so this entry matches views that
     * are not enabled.
     */
    private static final int[] STATE_DISABLED = new int[] { -android.R.attr.state_enabled };
    private static final int[] STATE_FOCUSED = new int[] { android.R.attr.state_focused };
    private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };
    private static final int[] EMPTY_STATE = new int[0];
    /**
     * Holds one TypedValue per thread so theme lookups don't allocate a new one on every call.
     */
    private static final ThreadLocal<TypedValue> TYPED_VALUE_CACHE = new ThreadLocal<>();

    public static ColorStateList createColorStateList(Context context, int baseColor) {
        int[][] states = new int[4][];
        int[] colors = new int[4];
        int colorControlHighlight = resolveColorAttr(context, R.attr.colorControlHighlight);
        // ColorStateList uses the first entry whose states match, so disabled must come before
        // pressed and focused, and the empty state must come last as the catch-all.
        states[0] = STATE_DISABLED;
        colors[0] = getDisabledColor(context, baseColor);
        states[1] = STATE_PRESSED;
        // Pressed and focused share the theme highlight drawn over the base color.
        colors[1] = ColorUtils.compositeColors(colorControlHighlight, baseColor);
        states[2] = STATE_FOCUSED;
        colors[2] = ColorUtils.compositeColors(colorControlHighlight, baseColor);
        states[3] = EMPTY_STATE;
        colors[3] = baseColor;
        return new ColorStateList(states, colors);
    }

    public static int getDisabledColor(Context context, int baseColor) {
        TypedValue value = obtainTypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        return withAlpha(baseColor, value.getFloat());
    }

    public static int withAlpha(int baseColor, float alphaFraction) {
        // Scales the existing alpha rather than replacing it: an opaque color (alpha 255) with
        // fraction 0.5 gives round(127.5) = 128.
        int alpha = Math.round(Color.alpha(baseColor) * alphaFraction);
        return ColorUtils.setAlphaComponent(baseColor, alpha);
    }

    private static TypedValue obtainTypedValue() {
        TypedValue value = TYPED_VALUE_CACHE.get();
        if (value == null) {
            value = new TypedValue();
            TYPED_VALUE_CACHE.set(value);
        }

        return value;
    }

    public static int resolveColorAttr(Context context, int colorAttr) {
        singleAttr[0] = colorAttr;
        TypedArray a = context.obtainStyledAttributes(null, singleAttr);

        try {
            // Falls back to 0, fully transparent, when the theme does not define the attribute.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int resolveColorWithAlpha(Context context, int resolveAttributeRes, float alpha) {
        int resolvedColor = resolveColorAttr(context, resolveAttributeRes);
        return ColorUtils.setAlphaComponent(resolvedColor, Math.round(Color.alpha(resolvedColor) * alpha));
    }

    public static ColorStateList resolveColorStateList(Context context, int resourceId) {
        singleAttr[0] = resourceId;
        TypedArray a = context.obtainStyledAttributes(null, singleAttr);
        try {
            return a.getColorStateList(0);
        } finally {
            a.recycle();
        }
    }

    public static int resolveDisabledColor(Context context, int resourceId) {
        ColorStateList colorStateList = resolveColorStateList(context, resourceId);
        // A stateful list already carries its own disabled color; otherwise the plain color is
        // faded by the theme's disabledAlpha.
        if ((colorStateList != null) && (colorStateList.isStateful())) {
            return colorStateList.getColorForState(STATE_DISABLED, colorStateList.getDefaultColor());
        }
        TypedValue tv = obtainTypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true);
        return resolveColorWithAlpha(context, resourceId, tv.getFloat());
    }

    public static ColorStateList createDisabledStateList(int iconColor, int defaultDisabledColor) {
        int[][] disabledState = new int[2][];
        int[] disabledColor = new int[2];
        disabledState[0] = STATE_DISABLED;
        disabledColor[0] = defaultDisabledColor;
        disabledState[1] = EMPTY_STATE;
        disabledColor[1] = iconColor;
        return new ColorStateList(disabledState, disabledColor);
    }
}
