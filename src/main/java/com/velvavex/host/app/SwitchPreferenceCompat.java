/*
 * CheckBoxPreference that keeps checkbox behavior and persistence but draws its widget area from
 * the preference_switch_layout resource. Every constructor calls initWidgetLayout after super, so
 * the layout is set however the preference is created.
 */
package com.velvavex.host.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.velvavex.host.R;

public class SwitchPreferenceCompat extends CheckBoxPreference {

    public SwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWidgetLayout();
    }

    /**
     * The four-argument superclass constructor exists only from API 21, so callers must check the
     * version before using this form.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwitchPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWidgetLayout();
    }

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidgetLayout();
    }

    public SwitchPreferenceCompat(Context context) {
        super(context);
        initWidgetLayout();
    }

    private void initWidgetLayout() {
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }

}
