package com.velvavex.host.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velvavex.host.AppResources;

/**
 * A {@link ImageView} whose height follows its width, either by the drawable's own ratio or by a
 * fixed height to width ratio.
 */
public class RatioImageView extends ImageView {

    /**
     * Height over width. A 900 px width gives a 1600 px height.
     */
    private float heightWidthRatio = 1.7777778f;

    private boolean respectImageRatio = true;

    private boolean centerCrop;

    public RatioImageView(Context context) {
        super(context);
        applyScaleType();
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Styleable indices: 0 is respectImageRatio, 1 is centerCrop, 2 is the ratio.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.RatioImageView, defStyle, 0);
        respectImageRatio = a.getBoolean(0, respectImageRatio);
        heightWidthRatio = a.getFloat(2, heightWidthRatio);
        centerCrop = a.getBoolean(1, false);
        a.recycle();
        applyScaleType();
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        applyScaleType();
    }

    /**
     * The scale type is fixed at construction; centerCrop has no setter.
     */
    private void applyScaleType() {
        if (centerCrop) {
            setScaleType(ScaleType.CENTER_CROP);
        } else {
            setScaleType(ScaleType.FIT_XY);
        }
    }

    /**
     * Whether to respect image's ratio. If this is set to true, the drawable's own ratio is used
     * instead of {@link #heightWidthRatio}.
     *
     * @param when true to use the drawable's ratio
     */
    public void setRespectImageRatio(boolean when) {
        // Neither setter requests a layout, so changes apply on the next measure.
        respectImageRatio = when;
    }

    /**
     * Set the height ratio.
     *
     * @param ratio height divided by width
     */
    public void setHeightWidthRatio(float ratio) {
        heightWidthRatio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable drawable = getDrawable();
            // With no drawable to take a ratio from, the view measures 0 by 0.
            if (drawable == null && respectImageRatio) {
                setMeasuredDimension(0, 0);
            } else {
                // The width is the spec size whatever its mode, and heightMeasureSpec is ignored.
                int width = MeasureSpec.getSize(widthMeasureSpec);
                float ratio = respectImageRatio ?
                        ((float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth()) :
                        heightWidthRatio;
                setMeasuredDimension(width, (int) (ratio * width));
            }
        } catch (Exception e) {
            // Any exception while measuring falls back to the default ImageView measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
