/*
 * Wallpaper management screen with three tabs (settings, online wallpapers and live wallpapers) in
 * a ViewPager linked to a TabLayout through TabPagerHelper. The visible tab can consume the back
 * key.
 */
package com.velvavex.host.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.velvavex.host.R;
import com.velvavex.host.app.settings.SettingsTabFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 壁纸管理界面
 */
public class WallpaperTabsActivity extends BaseActivity {
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper_tabs);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);

        pager = (ViewPager) findViewById(R.id.pager);
        List<TabPagerHelper.TabPage> pages = new ArrayList<>(3);
        pages.add(new TabPagerHelper.TabPage(R.string.tab_name_setting, SettingsTabFragment.class));
        pages.add(new TabPagerHelper.TabPage(R.string.tab_name_online, OnlineWallpaperFragment.class));
        pages.add(new TabPagerHelper.TabPage(R.string.tab_name_live_wallpaper, LiveWallpapersFragment.class));
        new TabPagerHelper().setup(getSupportFragmentManager(), pages, tabs, pager);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        // Back closes the screen unless the current page is a Loadable whose isLoadable() returns
        // true. In that case the press does nothing here. A page not yet created returns null and
        // gets the default behaviour.
        if (!(fragment != null && fragment instanceof Loadable && ((Loadable) fragment).isLoadable())) {
            super.onBackPressed();
        }
    }

    private Fragment getCurrentFragment() {
        // Builds the tag FragmentPagerAdapter gives its pages: "android:switcher:", the pager id,
        // ":" and the position. A page added under any other tag gives null, so back then always
        // closes the screen.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
    }
}
