/*
 * Lists lock-screen wallpapers in a grid and keeps the list in step with the store's wallpaper
 * folder. onResume refills the shared entries list with two fixed entries (types 1 and 2, no key)
 * plus one type-3 entry per file, keyed by file name. The adapter and click handler index into
 * that list by position. previewOf and urlOf decide together how each entry is shown: a file URL
 * through ImageLoader for files, a Drawable otherwise.
 */
package com.velvavex.host.app.settings;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvavex.host.R;
import com.velvavex.host.WallpaperStore;
import com.velvavex.host.app.WallpaperDetailActivity;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The lock-screen wallpapers: the theme's default, the system's, and each picture in the app's
 * wallpaper folder. Applied ones carry a check mark; a tap opens the wallpaper's detail.
 */
public class SettingsTabFragment extends Fragment {
    /**
     * Owned by this fragment and read by both the adapter and the click listener, so grid
     * positions map directly to indexes here.
     */
    private final List<WallpaperStore.WallpaperEntry> entries = new ArrayList<>();
    private WallpaperStore store;
    private BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        store = WallpaperStore.getInstance(getActivity());
        View root = inflater.inflate(R.layout.fragment_wallpaper_grid, container, false);
        GridView grid = (GridView) root.findViewById(R.id.grid);
        adapter = new EntryAdapter(inflater);
        grid.setAdapter(adapter);
        // The detail screen gets both the preview drawable and the URL, one of which is null for
        // any given type.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WallpaperStore.WallpaperEntry entry = entries.get(position);
                WallpaperDetailActivity.start(getActivity(), entry, previewOf(entry), urlOf(entry));
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Files can be added or deleted while away, so the list is rebuilt on every return.
        entries.clear();
        // Type 1 is labelled as the default entry and type 2 as the system entry; neither has a
        // file behind it.
        entries.add(new WallpaperStore.WallpaperEntry(1, null));
        entries.add(new WallpaperStore.WallpaperEntry(2, null));
        // listFiles returns null when the folder is missing or unreadable; the grid then shows
        // only the two fixed entries.
        File[] files = store.getWallpaperDir().listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are skipped; only plain files become entries.
                if (file.isFile()) {
                    entries.add(new WallpaperStore.WallpaperEntry(3, file.getName()));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Type 1 loads the current theme's wallpaper through a context for the theme's package. Any
     * failure there yields null, which leaves the cell blank. Type 2 is the system wallpaper, and
     * files give null because they load by URL.
     */
    private Drawable previewOf(WallpaperStore.WallpaperEntry entry) {
        if (entry.type == 1) {
            ThemeInfo theme = ThemeManager.getInstance(getActivity()).getCurrentTheme();
            try {
                return theme.getWallpaper(getActivity().createPackageContext(theme.packageName, 0));
            } catch (Exception e) {
                return null;
            }
        } else if (entry.type == 2) {
            return WallpaperManager.getInstance(getActivity()).getDrawable();
        }
        return null;
    }

    /**
     * For a file entry keyed "a.jpg", this gives the file URI of a.jpg inside the wallpaper
     * folder; other types give null.
     */
    private String urlOf(WallpaperStore.WallpaperEntry entry) {
        return entry.type == 3 ? Uri.fromFile(new File(store.getWallpaperDir(), entry.key)).toString() : null;
    }

    private class EntryAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        EntryAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the list is rebuilt wholesale on every resume.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.online_wallpaper_item, parent, false);
            }
            WallpaperStore.WallpaperEntry entry = entries.get(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.online_wallpaper_image);
            String url = urlOf(entry);
            if (url != null) {
                ImageLoader.getInstance().displayImage(url, image);
            } else {
                // Setting the drawable here also replaces any image a recycled cell still shows
                // from an earlier file entry.
                image.setImageDrawable(previewOf(entry));
            }
            TextView name = (TextView) convertView.findViewById(R.id.online_wallpaper_name);
            name.setText(entry.type == 1 ? getString(R.string.lockscreen_wallpaper_entries_default)
                    : entry.type == 2 ? getString(R.string.lockscreen_wallpaper_entries_system)
                    : entry.key);
            // The check mark appears at the end of the name when the store's saved wallpapers
            // contain this entry. loadWallpapers is called again for every cell that is bound.
            name.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    store.loadWallpapers().contains(entry) ? R.drawable.ic_check_white_24dp : 0, 0);
            return convertView;
        }
    }
}
