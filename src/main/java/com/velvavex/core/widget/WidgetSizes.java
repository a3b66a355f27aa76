/*
 * Static helper with no state; spans are rounded up so a widget always fits in whole cells.
 */
package com.velvavex.core.widget;

import android.content.res.Resources;

import com.velvavex.core.R2;

/**
 * Converts a widget's size in pixels to lock-screen cells.
 */
public class WidgetSizes {

    /**
     * Returns {spanX, spanY}: the cells of keyguard_cell_width by keyguard_cell_height needed to
     * hold the given size, e.g. 250x110 px with 80 px cells gives {4, 2}.
     */
    public static int[] computeCellSpan(Resources res, int width, int height, int[] result) {
        int cellWidth = res.getDimensionPixelSize(R2.Dimen.keyguard_cell_width);
        int cellHeight = res.getDimensionPixelSize(R2.Dimen.keyguard_cell_height);
        // A caller may pass an array to be filled and reused; otherwise a new one is made.
        if (result == null) {
            result = new int[2];
        }
        // Adding cellWidth - 1 before integer division rounds up: 160 px with 80 px cells gives
        // (160 + 79) / 80 = 2, while 161 px gives 3.
        result[0] = (width + cellWidth - 1) / cellWidth;
        result[1] = (height + cellHeight - 1) / cellHeight;
        return result;
    }
}
