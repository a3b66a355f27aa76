package com.velvavex.host.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DensityUtils {
    /**
     * Converts DP to PX according to the specified context
     *
     * @param context The context
     * @param dpValue The DP value to convert
     * @return The value in PX
     */
    public static int dipToPx(Context context, int dpValue) {
        final float scale = getDensity(context);
        // Adding 0.5 before the int cast rounds to nearest for non-negative results, e.g. 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px. Negative results truncate toward zero
        // instead.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns the density for the specified Context
     *
     * @param context The context
     * @return The density
     */
    public static float getDensity(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The application context is used, so the metrics come from the default display.
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }
}
