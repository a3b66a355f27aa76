/*
 * Queries the package manager off the main thread for services handling
 * WallpaperService.SERVICE_INTERFACE, then on the main thread fills two lists kept in step, one
 * ResolveInfo and one WallpaperInfo per position. The adapter reads both by position: the label
 * comes from the service, and the thumbnail is loaded through ImageLoader from a live wallpaper
 * URI, with the WallpaperInfo passed to the downloader. The loading flag is up from the start of
 * the query until its result arrives.
 */
package com.velvavex.host.app;

import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.Fragment;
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
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.ImageOptions;
import com.velvavex.host.R;
import com.velvavex.host.WallpaperStore;
import com.velvavex.host.util.LinkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed live wallpapers, with their thumbnails; a tap opens the detail of the live
 * wallpaper entry, keyed by the wallpaper's component. Loading runs in the background, and back waits for it (Loadable).
 */
public class LiveWallpapersFragment extends Fragment implements Loadable {
    /**
     * services and infos share indices; every position in one has a matching slot in the other.
     */
    private final List<ResolveInfo> services = new ArrayList<>();
    private final List<WallpaperInfo> infos = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * True while the background query runs; reported through isLoadable.
     */
    private boolean loading;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wallpaper_grid, container, false);
        GridView grid = (GridView) root.findViewById(R.id.grid);
        adapter = new ServiceAdapter(inflater);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes services directly, since the adapter shows one item per service
                // in order.
                ResolveInfo service = services.get(position);
                // The entry is keyed by the flattened component name, so package p with class
                // p.Wave gives "p/p.Wave"; the service's icon goes along with it.
                WallpaperDetailActivity.start(getActivity(), new WallpaperStore.WallpaperEntry(2,
                        new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name).flattenToString()),
                        service.loadIcon(getActivity().getPackageManager()), null);
            }
        });
        // Set before the task starts, so isLoadable reports a load even before doInBackground
        // runs.
        loading = true;
        new AsyncTask<Void, Void, List<ResolveInfo>>() {
            @Override
            protected List<ResolveInfo> doInBackground(Void... params) {
                // GET_META_DATA is requested because WallpaperInfo reads the wallpaper's metadata
                // from the ResolveInfo.
                return getActivity().getPackageManager().queryIntentServices(
                        new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
            }

            @Override
            protected void onPostExecute(List<ResolveInfo> result) {
                // Cleared first, even when the fragment is gone, so the flag cannot stay on.
                loading = false;
                // The fragment may have been detached while the query ran; then the result is
                // dropped.
                if (getActivity() == null) {
                    return;
                }
                for (ResolveInfo service : result) {
                    services.add(service);
                    WallpaperInfo info = null;
                    try {
                        // A service whose metadata cannot be parsed still gets a row, with a null
                        // info, so the two lists stay aligned.
                        info = new WallpaperInfo(getActivity(), service);
                    } catch (Exception e) {
                        LogUtil.e("LiveWallpapers", "no wallpaper info for " + service.serviceInfo.name, e);
                    }
                    infos.add(info);
                }
                // Items are added in one pass and the grid is refreshed once at the end.
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return root;
    }

    @Override
    public boolean isLoadable() {
        return loading;
    }

    private class ServiceAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        ServiceAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled: a new row is inflated only when none is given.
                convertView = inflater.inflate(R.layout.online_wallpaper_item, parent, false);
            }
            ResolveInfo service = services.get(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.online_wallpaper_image);
            // Options are built per row because each carries that row's WallpaperInfo, possibly
            // null, as the downloader extra on top of the shared grid options.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cloneFrom(ImageOptions.gridItemOptions)
                    .extraForDownloader(infos.get(position))
                    .build();
            ImageLoader.getInstance().displayImage(LinkUtils.buildLiveWallpaperUri(
                    service.serviceInfo.packageName, service.serviceInfo.name), image, options);
            ((TextView) convertView.findViewById(R.id.online_wallpaper_name)).setText(
                    service.loadLabel(getActivity().getPackageManager()));
            return convertView;
        }
    }
}
