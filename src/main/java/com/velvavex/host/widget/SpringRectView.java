/*
 * Draws a white filled rectangle whose top edge is a quadratic curve from the top-left to the
 * top-right corner. The control point sits at mid-width and at height controlY, and
 * setCurrentControlY redraws with a new value.
 */
package com.velvavex.host.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled rectangle whose top edge bends like a rope: setCurrentControlY moves the middle of the
 * edge, up for negative values.
 */
public class SpringRectView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int controlY;

    public SpringRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    public void setCurrentControlY(int controlY) {
        this.controlY = controlY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // One Path is reused and rebuilt on each draw, so the shape always follows the current
        // size and controlY.
        path.reset();
        path.moveTo(0, 0);
        // A quadratic curve reaches only half its control offset: controlY = -80 puts the middle
        // of the edge at -40.
        path.quadTo(width / 2f, controlY, width, 0);
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}
