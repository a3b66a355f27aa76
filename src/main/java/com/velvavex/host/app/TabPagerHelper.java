/*
 * Connects a list of tab pages to a ViewPager and TabLayout. setup stores the arguments and builds
 * a FragmentPagerAdapter, which creates each page's fragment by reflection and titles it from a
 * string resource. The pager fades between pages, keeps neighbouring pages attached, and opens on
 * the middle page.
 */
package com.velvavex.host.app;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import com.velvavex.host.view.FadePageTransformer;

import java.util.List;

public class TabPagerHelper {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private List<TabPagerHelper.TabPage> pages;

    /**
     * The pages list is shared with the adapter, not copied, so later changes to it affect the
     * pager.
     */
    public void setup(FragmentManager fm, List<TabPage> pages, TabLayout tabLayout, ViewPager viewPager) {
        this.pages = pages;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        setupPager(fm);
    }

    private void setupPager(FragmentManager fm) {
        // Create an adapter that knows which fragment should be shown on each page
        TabPagerAdapter adapter = new TabPagerAdapter(fm, pages);

        // Keeps up to two pages on each side of the current one attached instead of destroying
        // them.
        viewPager.setOffscreenPageLimit(2);

        viewPager.setPageTransformer(true, new FadePageTransformer());
        viewPager.setAdapter(adapter);

        // Add a little space between pages
        int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                4, viewPager.getResources().getDisplayMetrics());
        // The margin is 4 dp converted to pixels, e.g. 8 px at density 2.0, truncated by the int
        // cast.
        viewPager.setPageMargin(pageMarginPx);

        tabLayout.setupWithViewPager(viewPager);

        // Integer division picks the middle tab: 3 pages open on index 1, 4 pages on index 2.
        viewPager.setCurrentItem(pages.size() / 2);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        private List<TabPagerHelper.TabPage> pages;

        public TabPagerAdapter(FragmentManager fm, List<TabPagerHelper.TabPage> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return viewPager.getResources().getString(pages.get(position).titleRes);
        }

        @Override
        public Fragment getItem(int position) {
            // The class needs an accessible no-argument constructor. If newInstance fails, the
            // stack trace is printed and null is returned to the pager.
            Class<? extends Fragment> fragmentClass = pages.get(position).fragmentClass;
            Fragment fragment = null;

            try {
                fragment = fragmentClass.newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            return fragment;
        }
    }

    /**
     * Pairs a tab title string resource with the fragment class to instantiate for that tab. Its
     * fields are package-private and are read by the adapter.
     */
    public static class TabPage {

        int titleRes;
        Class<? extends Fragment> fragmentClass;

        public TabPage(int titleRes, Class<? extends Fragment> fragmentClass) {
            this.titleRes = titleRes;
            this.fragmentClass = fragmentClass;
        }
    }
}
