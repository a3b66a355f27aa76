/*
 * A button that takes its background tint from a styled color attribute. Before Lollipop it uses a
 * shape background and paints a shadow drawable in onDraw. setTextColor(int) turns a plain color
 * into a state list with a separate disabled color, so the disabled state gets its own text color.
 */
package com.velvavex.host.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.velvavex.host.AppResources;
import com.velvavex.host.R;
import com.velvavex.host.util.ColorStateListUtils;

public class MaterialButton extends AppCompatButton {
    /**
     * Read once per process; it decides both the background resource and whether the shadow is
     * drawn.
     */
    private static final boolean preLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    private Drawable shadowDrawable;
    private boolean hasButtonColor;

    public MaterialButton(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (preLollipop) {
            setBackgroundResource(R.drawable.btn_material_pre_lollipop_bg_shape);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.MaterialButton);

        // Index 0 of the MaterialButton styleable is read as the button color; if it has no value,
        // no tint list is set here.
        if (a.hasValue(0)) {
            setButtonColor(a.getColor(0, 0));
        }

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (preLollipop) {
            if (shadowDrawable == null) {
                // Loaded on the first draw and reused. Its bounds are reset on every draw so it
                // follows size changes.
                shadowDrawable = getResources().getDrawable(R.drawable.btn_material_pre_lollipop_bg_shadow);
            }
            shadowDrawable.setBounds(0, 0, getWidth(), getHeight());
            // Drawn after super.onDraw, so the shadow lies over the background and the text.
            shadowDrawable.draw(canvas);
        }
    }

    public void setButtonColor(@ColorInt int color) {
        // Replaces the background tint with a state list that ColorStateListUtils builds from this
        // one color.
        setSupportBackgroundTintList(ColorStateListUtils.createColorStateList(getContext(), color));
        hasButtonColor = true;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        ColorStateList colors = getTextColors();
        // A stateful list already has colors per state and is left as is.
        if (colors == null || colors.isStateful()) {
            return;
        }

        int disabledColor = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                ColorStateListUtils.resolveDisabledColor(getContext(), android.R.attr.textColorSecondary) :
                ColorStateListUtils.resolveColorAttr(getContext(), android.R.attr.textColorSecondary);
        // The default color becomes the enabled color and disabledColor the disabled one. The list
        // goes through the setTextColor(ColorStateList) overload, so this method is not entered
        // again.
        ColorStateList list = ColorStateListUtils.createDisabledStateList(colors.getDefaultColor(),
                disabledColor);
        setTextColor(list);
    }
}
