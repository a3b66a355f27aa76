/*
 * Shows installed themes in a grid, including an extra random entry whose theme is null, and keeps
 * the list in step with ThemeManager events. onCreate registers as a ThemeManager listener and
 * starts a background task that builds a ThemeItem for each theme with its package context and
 * title. onPostExecute swaps the finished list in on the main thread. With two or more themes
 * present, the list is ordered by ThemeComparator and headed by the random entry, and the add and
 * remove callbacks preserve that shape. A tap opens the random-theme screen or the theme's detail,
 * a long press launches the theme, and the check mark follows random mode or the current theme.
 */
package com.velvavex.host.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.velvavex.host.R;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;
import com.velvavex.host.util.IntentUtils;
import com.velvavex.host.util.LinkUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemeListFragment extends BugWorkaroundFragment implements ThemeManager.ThemeListener {

    private LayoutInflater inflater;
    private GridView gridView;

    private ThemeManager themeManager;
    private Context context;
    private ThemeLoadTask loadTask;

    private ThemeAdapter adapter;

    /**
     * The load task's result replaces this list wholesale. The listener callbacks edit whichever
     * list is current in place.
     */
    private List<ThemeItem> themes = new ArrayList<ThemeItem>();

    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = getActivity().getLayoutInflater();
        context = getActivity();
        themeManager = ThemeManager.getInstance(context);
        themeManager.addListener(this);

        // Loading starts before onCreateView creates the adapter, which is why onPostExecute
        // checks adapter for null.
        loadTask = new ThemeLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AdManager.getInstance().load(4);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check marks are recomputed on every resume, so changes to the current theme or to random
        // mode made while the fragment was paused show on return.
        refreshChecked();
        adapter.notifyDataSetChanged();
    }

    private void refreshChecked() {
        // In random mode only the random entry is checked. Otherwise the items whose theme equals
        // getCurrentTheme() are checked, and the random entry is not.
        if (themeManager.isRandomMode()) {
            for (ThemeItem item : themes) {
                item.checked = isRandomItem(item);
            }
        } else {
            ThemeInfo current = themeManager.getCurrentTheme();

            for (ThemeItem item : themes) {
                item.checked = item.theme != null && item.theme.equals(current);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the activity inflater saved in onCreate; the inflater parameter is not used.
        View root = this.inflater.inflate(R.layout.fragment_local_tab, container, false);
        gridView = (GridView) root.findViewById(R.id.grid);

        adapter = new ThemeAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThemeItem item = adapter.getThemeAt(position);
                // The random entry opens RandomThemeActivity; any other entry opens its theme
                // detail screen.
                if (isRandomItem(item)) {
                    Intent intent = new Intent(getActivity(), RandomThemeActivity.class);
                    startActivity(intent);
                } else {
                    IntentUtils.openThemeDetail(getActivity(), item.theme);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ThemeItem item = adapter.getThemeAt(position);
                // Returning true consumes the long press for every item, including the random
                // entry, for which nothing is launched.
                if (!isRandomItem(item)) {
                    IntentUtils.launchComponent(getActivity(), item.theme);
                }

                return true;
            }
        });

        return root;
    }

    /**
     * A null theme is what marks an item as the random entry.
     */
    private boolean isRandomItem(ThemeItem item) {
        return item.theme == null;
    }

    /**
     * System themes are those whose isDefault flag is set. They rank right after the random entry.
     */
    private boolean isSystemTheme(ThemeItem item) {
        return item.theme != null && item.theme.isDefault;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with addListener in onCreate.
        themeManager.removeListener(this);
    }

    @Override
    public void onThemeAdded(ThemeInfo theme) {
        ThemeItem item = new ThemeItem();
        item.theme = theme;
        try {
            // If the package cannot be found, packageContext and title stay null, but the item is
            // still inserted.
            item.packageContext = context.createPackageContext(theme.packageName, Context.CONTEXT_IGNORE_SECURITY);
            item.title = item.theme.getTitle(item.packageContext);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // binarySearch returns the index of an equal-ranked item or -(insertion point) - 1; for
        // example, -3 maps to insertion point 2. The random entry compares below every theme, so a
        // new theme lands after it.
        int index = Collections.binarySearch(themes, item, new ThemeComparator());
        if (index >= 0) {
            themes.add(index, item);
        } else {
            themes.add(-index - 1, item);
        }

        // The random entry heads the list once two themes are installed
        if (themes.size() == 2) {
            // The check runs after insertion, so it fires when the second theme arrives. Once the
            // random entry is present the size is 3 or more, and no second random entry is added.
            ThemeItem dummy = new ThemeItem();
            themes.add(0, dummy);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onThemeRemoved(ThemeInfo theme) {
        for (ThemeItem item : themes) {
            // The break right after the removal keeps the for-each iterator from advancing over
            // the modified list.
            if (!isRandomItem(item) && item.theme.equals(theme)) {
                themes.remove(item);
                break;
            }
        }

        // Only one theme left besides the random entry: drop the random entry
        if (themes.size() == 2) {
            // For example, [random, A, B] minus B becomes [random, A], and this loop reduces it to
            // [A]. Here too the break follows the removal immediately.
            for (ThemeItem item : themes) {
                if (isRandomItem(item)) {
                    themes.remove(item);
                    break;
                }
            }
        }

        // The removed theme may have been the checked one, so checks are recomputed.
        refreshChecked();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onThemeUpdated(ThemeInfo oldTheme, ThemeInfo newTheme) {
        for (ThemeItem item : themes) {
            if (!isRandomItem(item) && item.theme.equals(oldTheme)) {
                try {
                    // If the new package cannot be found, the previous packageContext is kept
                    // while theme and title move to the new info.
                    item.packageContext = context.createPackageContext(newTheme.packageName,
                            Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                item.theme = newTheme;

                String oldTitle = item.title;
                item.title = item.theme.getTitle(item.packageContext);

                // Only a changed title triggers removal and re-insertion at the position
                // binarySearch reports.
                if (!TextUtils.equals(oldTitle, item.title)) {
                    themes.remove(item);
                    int index = Collections.binarySearch(themes, item, new ThemeComparator());
                    if (index >= 0) {
                        themes.add(index, item);
                    } else {
                        themes.add(-index - 1, item);
                    }
                }

                // Only the first item whose theme equals oldTheme is updated.
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * One grid entry. A null theme marks the random entry, packageContext and title stay null when
     * the theme's package cannot be opened, and refreshChecked sets checked.
     */
    private class ThemeItem {
        Context packageContext;
        ThemeInfo theme;
        String title;
        boolean checked;
    }

    private class ThemeAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getThemeAt(position);
        }

        @Override
        public int getCount() {
            return themes.size();
        }

        /**
         * Typed accessor used by the click listeners; getItem returns the same item as an Object.
         */
        public ThemeItem getThemeAt(int position) {
            return themes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and the image, name and check mark are all rewritten for
            // the new position below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.local_theme_item, parent, false);
            }
            ThemeItem item = getThemeAt(position);

            ImageView image = (ImageView) convertView.findViewById(R.id.local_theme_image);

            TextView name = (TextView) convertView.findViewById(R.id.local_theme_name);

            if (!isRandomItem(item)) {
                // The preview URL is built from the theme's package context, and
                // buildDisplayOptions also hands that context to the image downloader as its
                // extra.
                String previewUrl = LinkUtils.buildThemeUrl(getActivity(), item.packageContext, item.theme);
                imageLoader.displayImage(previewUrl, new ImageViewAware(image, false), buildDisplayOptions(item.packageContext));

                name.setText(item.title);
            } else {
                image.setImageResource(R.drawable.random);
                name.setText(R.string.string_random);
            }

            convertView.findViewById(R.id.local_theme_checked).setVisibility(
                    item.checked ? View.VISIBLE : View.GONE);

            return convertView;
        }

        private DisplayImageOptions buildDisplayOptions(Context packageContext) {
            // One placeholder covers loading, an empty URL and failure. Images are cached in
            // memory and on disk and fade in over 500 ms.
            return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.grid_item_unloaded).
                    showImageForEmptyUri(R.drawable.grid_item_unloaded).
                    showImageOnFail(R.drawable.grid_item_unloaded).
                    cacheInMemory(true).
                    cacheOnDisk(true).
                    extraForDownloader(packageContext).
                    considerExifParams(true).
                    displayer(new FadeInBitmapDisplayer(500, true, true, false)).
                    build();
        }
    }

    /**
     * Runs on AsyncTask.THREAD_POOL_EXECUTOR. doInBackground builds only a local list, and
     * onPostExecute publishes it, so the themes field is assigned on the main thread.
     */
    class ThemeLoadTask extends AsyncTask<Void, Void, List<ThemeItem>> {

        @Override
        protected List<ThemeItem> doInBackground(Void... params) {
            List<ThemeInfo> themeInfos = themeManager.getThemes();

            List<ThemeItem> themes = new ArrayList<ThemeItem>();
            if (themeInfos != null) {
                for (ThemeInfo theme : themeInfos) {
                    ThemeItem item = new ThemeItem();
                    item.theme = theme;

                    try {
                        item.packageContext = context.createPackageContext(theme.packageName,
                                Context.CONTEXT_IGNORE_SECURITY);
                        item.title = item.theme.getTitle(item.packageContext);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    themes.add(item);
                }
            }

            // With zero or one theme, the list is returned unsorted and without a random entry.
            // With two or more, it is sorted and gets the random entry at index 0.
            if (themes.size() >= 2) {
                Collections.sort(themes, new ThemeComparator());

                ThemeItem dummy = new ThemeItem();
                themes.add(0, dummy);
            }

            return themes;
        }

        @Override
        protected void onPostExecute(List<ThemeItem> result) {
            super.onPostExecute(result);
            // The new list replaces whatever listener callbacks had added to the previous one
            // before the task finished.
            themes = result;

            refreshChecked();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Random entry first, then system themes, then by descending sort order
    class ThemeComparator implements java.util.Comparator {

        private Collator collator = Collator.getInstance();

        @Override
        public int compare(Object o1, Object o2) {
            // Raw Comparator, so both arguments are cast to ThemeItem; any other type throws
            // ClassCastException.
            return compareThemes((ThemeItem) o1, (ThemeItem) o2);
        }

        /**
         * The random item first, then system themes, then higher sort orders. Items of the same
         * rank compare equal.
         */
        public int compareThemes(ThemeItem lhs, ThemeItem rhs) {
            if (isRandomItem(lhs)) {
                return isRandomItem(rhs) ? 0 : -1;
            }
            if (isRandomItem(rhs)) {
                return 1;
            }
            if (isSystemTheme(lhs)) {
                return isSystemTheme(rhs) ? 0 : -1;
            }
            if (isSystemTheme(rhs)) {
                return 1;
            }
            // The arguments are swapped for descending order. With lhs priority 5 and rhs priority
            // 3, Integer.compare(3, 5) is -1, so the priority-5 item sorts first.
            return Integer.compare(rhs.theme.priority, lhs.theme.priority);
        }
    }
}
