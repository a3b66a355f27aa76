/*
 * Lists every launcher activity and lets the user choose which app packages are saved as
 * notification packages in AppSettings. A select-all switch makes notifications show for all apps,
 * and while it is on, the per-app rows are disabled. onCreateView starts a worker thread that
 * builds and sorts the entries and posts them with message 0x01. It then posts each icon with
 * 0x02, so rows fill in bit by bit. The handler applies both kinds of message on the looper it was
 * bound to when the fragment was built, and each row tap writes its change to AppSettings straight
 * away.
 */
package com.velvavex.host.app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.host.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SelectApplicationSettings extends PreferenceFragmentCompat implements AdapterView.OnItemClickListener {
    /**
     * Null until message 0x01 arrives, and the adapter counts null as empty; it is replaced as a
     * whole, only inside the handler.
     */
    private List<AppEntry> apps;
    private AppListAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private PackageManager packageManager;
    private Context context;
    private View selectAllView;
    private SwitchCompat selectAllSwitch;
    /**
     * Copy of AppSettings.isShowAllAppNotification; while true, rows are greyed out and taps are
     * ignored.
     */
    private boolean selectAll;

    /**
     * One launcher activity; icon stays null until its 0x02 message, and selected says whether its
     * package was a notification package when loaded.
     */
    private static class AppEntry {
        ActivityInfo activityInfo;
        String label;
        Drawable icon;
        boolean selected;
    }

    /**
     * Carries a loaded icon from the worker thread so the write to AppEntry.icon happens in the
     * handler, not on the worker.
     */
    private static class AppIconEntry {
        AppEntry app;
        Drawable icon;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x01:
                    // Replaces the whole list at once, then swaps the progress bar for the list.
                    apps = (List<AppEntry>) msg.obj;
                    adapter.notifyDataSetChanged();

                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (listView.getVisibility() == View.GONE) {
                        listView.setVisibility(View.VISIBLE);
                    }
                    break;

                case 0x02:
                    AppIconEntry icon = (AppIconEntry) msg.obj;
                    // Each icon triggers a full adapter refresh, so N apps cause N redraws.
                    icon.app.icon = icon.icon;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The loader thread started in onCreateView reads both fields, so they must be set before
        // the view is created.
        context = getActivity();
        packageManager = context.getPackageManager();
    }

    private List<AppEntry> loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Matches by activity, so an app with two launcher activities gives two entries with the
        // same package name.
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(
                mainIntent, 0);

        List<AppEntry> names = new ArrayList<AppEntry>(apps.size());
        for (ResolveInfo app : apps) {
            AppEntry item = new AppEntry();
            item.activityInfo = app.activityInfo;
            item.selected = AppSettings.isNotificationPackage(context, item.activityInfo.packageName);
            item.label = app.activityInfo.loadLabel(packageManager).toString();
            names.add(item);
        }

        final Collator collator = Collator.getInstance();
        // Selected entries come first and the rest follow by locale collation; for example, a
        // selected "Zeta" comes before an unselected "alpha", and among unselected entries "alpha"
        // comes before "Beta".
        Collections.sort(names, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareApps((AppEntry) lhs, (AppEntry) rhs);
            }

            public int compareApps(AppEntry lhs, AppEntry rhs) {
                // put selected apps at first
                if (lhs.selected && !rhs.selected) {
                    return -1;

                } else if (!lhs.selected && rhs.selected) {
                    return 1;
                }

                return collator.compare(lhs.label, rhs.label);
            }
        });

        return names;
    }

    @Override
    public void onResume() {
        // Uses selectAllSwitch and adapter, which are only set in onCreateView, and rereads the
        // stored flag so a change made elsewhere shows.
        refreshSelectAllState();

        super.onResume();
    }

    private void refreshSelectAllState() {
        selectAll = AppSettings.isShowAllAppNotification(context);
        selectAllSwitch.setChecked(selectAll);

        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_app_select_notification, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);
        // Hidden until the first list arrives; the progress bar shows in the meantime.
        listView.setVisibility(View.GONE);
        adapter = new AppListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        selectAllView = view.findViewById(R.id.select_all);
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored value rather than the local field, then reads it back so the
                // switch and rows agree with storage.
                AppSettings.setShowAllAppNotification(context, !AppSettings.isShowAllAppNotification(context));
                refreshSelectAllState();
            }
        });

        selectAllSwitch = (SwitchCompat) view.findViewById(R.id.select_all_switch);

        // Loading labels and icons runs off the UI thread; the list is posted before any icon so
        // names appear first.
        new Thread() {
            @Override
            public void run() {
                List<AppEntry> apps = loadApps();
                handler.obtainMessage(0x01, apps).sendToTarget();

                for (AppEntry app : apps) {
                    AppIconEntry icon = new AppIconEntry();
                    icon.app = app;
                    icon.icon = app.activityInfo.loadIcon(packageManager);
                    handler.obtainMessage(0x02, icon).sendToTarget();
                }
            }
        }.start();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While select-all is on, per-app choices are frozen.
        if (position < 0 || position >= apps.size()
        || selectAll) {
            return;
        }

        AppEntry app = apps.get(position);
        // Updates memory first, then stores the change, so the row redraws at once.
        app.selected = !app.selected;
        adapter.notifyDataSetChanged();

        if (app.selected) {
            AppSettings.addNotificationPackage(context, app.activityInfo.packageName);

        } else {
            AppSettings.removeNotificationPackage(context, app.activityInfo.packageName);
        }
    }

    /**
     * Reads the outer apps field on each call, so notifyDataSetChanged after apps is replaced is
     * enough.
     */
    private class AppListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps == null ? 0 : apps.size();
        }

        public AppEntry getApp(int i) {
            return apps.get(i);
        }

        @Override
        public Object getItem(int i) {
            return getApp(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given; every field is set again below, so old
            // values never show.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.app_select_item_multiple, viewGroup, false);
            }

            ImageView iconView = (ImageView) view.findViewById(R.id.file_icon);
            TextView nameView = (TextView) view.findViewById(R.id.file_name);
            SwitchCompat selectedView = (SwitchCompat) view.findViewById(R.id.selected);

            AppEntry app = getApp(i);
            // Until the icon's 0x02 message arrives, the system default app icon is shown.
            Drawable icon = app.icon != null ? app.icon
                    : getResources().getDrawable(android.R.drawable.sym_def_app_icon);

            iconView.setImageDrawable(icon);
            nameView.setText(app.label);
            selectedView.setChecked(app.selected);
            // Rows stay visible but can't be changed while select-all is on, matching the guard in
            // onItemClick.
            selectedView.setEnabled(!selectAll);
            nameView.setEnabled(!selectAll);

            return view;
        }
    }
}
