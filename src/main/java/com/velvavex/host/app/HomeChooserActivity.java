/*
 * Lists every installed activity that answers the home intent, except those whose package starts
 * with one of a fixed set of prefixes, and lets the user pick one. onCreate attaches the adapter
 * first and fills homeActivities afterwards; the adapter reads that list and the shared
 * packageManager only when rows are laid out. A tap saves the chosen package and class in
 * AppSettings, starts that component as home and closes the chooser.
 */
package com.velvavex.host.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.host.R;

import java.util.ArrayList;
import java.util.List;

public class HomeChooserActivity extends Activity implements OnItemClickListener {
    private BaseAdapter adapter;
    private ListView listView;
    /**
     * Filled only in onCreate, in the order the package query returns. Positions in it match list
     * rows one to one.
     */
    private List<ResolveInfo> homeActivities = new ArrayList<ResolveInfo>();
    private PackageManager packageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.home_chooser_main);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new ActivityListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        packageManager = getPackageManager();
        
        // ACTION_MAIN plus CATEGORY_HOME is the intent the system uses to find home screens, so
        // the query returns every installed launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        // A null result leaves the list empty, so the chooser shows no rows.
        if (resolveInfos != null) {
            for (ResolveInfo info : resolveInfos) {
                if (!isExcludedLauncher(info)) {
                    homeActivities.add(info);
                }
            }
        }
    }

    /**
     * Returns true only when the package name begins with one of the listed prefixes. Entries with
     * a missing activityInfo or package name are never excluded.
     */
    private boolean isExcludedLauncher(ResolveInfo info) {
        if (info != null && info.activityInfo != null) {
            String packageName = info.activityInfo.packageName;
            if (packageName != null
                    && (packageName.startsWith("com.lockscreen.")
                            || packageName.startsWith("com.andev888.lockscreen.")
                            || packageName.startsWith("com.xandev.lockscreen")
                            || packageName.startsWith("com.velvavex.")
                            || packageName.startsWith("com.galaxytheme.")
                            || packageName.startsWith("com.optimusdev.")
                            || packageName.startsWith("com.othlocks."))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside the list is ignored, and the chooser stays open.
        if (position >= 0 && position < homeActivities.size()) {
            ResolveInfo info = homeActivities.get(position);
            // If activityInfo is null, both saved values are null; what AppSettings stores then is
            // decided there.
            AppSettings.setPreferredLauncher(this, 
                    info.activityInfo != null ? info.activityInfo.packageName : null, 
                    info.activityInfo != null ? info.activityInfo.name : null);
            
            Intent i = new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            // The component is read back from AppSettings rather than built from info, so the
            // launch uses exactly what was saved.
            i.setComponent(AppSettings.getPreferredLauncher(this));
            startActivity(i);
            finish();
        }
    }
    
    private class ActivityListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return homeActivities.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered. A recycled row is rebound
            // below with this position's icon and label.
            if (convertView == null) {
                convertView = LayoutInflater.from(HomeChooserActivity.this).inflate(
                        R.layout.home_item, null);
            }
            ImageView iconView = (ImageView) convertView.findViewById(R.id.file_icon);
            TextView nameView = (TextView) convertView.findViewById(R.id.file_name);
            
            ResolveInfo info = homeActivities.get(position);
            // Icon and label are loaded through the package manager on every bind, with no
            // caching.
            iconView.setImageDrawable(info.loadIcon(packageManager));
            nameView.setText(info.loadLabel(packageManager));
            return convertView;
        }
        
    }

}
