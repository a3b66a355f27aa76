package com.velvavex.theme.lollipop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.widget.BatteryMeterView;
import com.velvavex.host.R;
import com.velvavex.theme.lollipop.keyguard.ExpandablePanelView;

/**
 * The default theme's lock screen: a panel with the time, date and battery state that the user
 * swipes up to unlock.
 */
public class LollipopLockscreen extends Lockscreen {
    public LollipopLockscreen(Context context, Context themeContext) {
        super(context, themeContext);
    }

    @Override
    public void onActivityCreated() {
        super.onActivityCreated();
        View panel = LayoutInflater.from(getContext()).inflate(R.layout.lollipop_keyguard, null);
        ((ExpandablePanelView) panel.findViewById(R.id.lollipop_panel)).setLockscreen(this);
        ((BatteryMeterView) panel.findViewById(R.id.battery)).setPercentageView(
                (TextView) panel.findViewById(R.id.battery_percentage));
        setContentView(panel);
    }

    @Override
    public Drawable getDefaultWallpaper() {
        return getThemeContext().getResources().getDrawable(R.drawable.lollipop_wallpaper);
    }
}
