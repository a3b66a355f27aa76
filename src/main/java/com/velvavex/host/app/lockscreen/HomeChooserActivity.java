/*
 * Lists the activities that answer the HOME intent, minus those whose package starts with one of a
 * fixed set of prefixes, and lets the user pick one. The pick is stored as the preferred launcher
 * in AppSettings and launched at once, then the chooser finishes. The adapter reads homeActivities
 * directly and is attached before that list is filled, all within onCreate.
 */
package com.velvavex.host.app.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.host.R;

import java.util.ArrayList;
import java.util.List;

public class HomeChooserActivity extends Activity implements AdapterView.OnItemClickListener {

    private ListView appList;
    private BaseAdapter adapter;
    private List<ResolveInfo> homeActivities = new ArrayList<ResolveInfo>();
    private PackageManager packageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_chooser_main);
        appList = (ListView) findViewById(R.id.list_view);
        adapter = new ChooserAdapter();
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(this);
        packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Flags 0 return every matching HOME activity, not only the default one; a null result
        // leaves the list empty.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if (activities != null) {
            for (ResolveInfo activity : activities) {
                if (!isExcludedLauncher(activity)) {
                    homeActivities.add(activity);
                }
            }
        }
    }

    /**
     * Returns true only for a non-null entry whose package name starts with a listed prefix. A
     * null info, null activityInfo or null package name gives false, so that entry stays in the
     * list.
     */
    private boolean isExcludedLauncher(ResolveInfo info) {
        boolean matched = false;
        if (info != null && info.activityInfo != null) {
            String packageName = info.activityInfo.packageName;
            if (packageName == null) {
                return false;
            }
            // Plain prefix match: "com.velvavex.host" is excluded. "com.xandev.lockscreen" has no
            // trailing dot, so it also matches "com.xandev.lockscreenpro".
            if (packageName.startsWith("com.lockscreen.")
                    || packageName.startsWith("com.andev888.lockscreen.")
                    || packageName.startsWith("com.xandev.lockscreen")
                    || packageName.startsWith("com.velvavex.")
                    || packageName.startsWith("com.galaxytheme.")
                    || packageName.startsWith("com.optimusdev.")
                    || packageName.startsWith("com.othlocks.")) {
                matched = true;
            }
        }
        return matched;
    }

    /**
     * getItem returns null and getItemId returns 0 for every row, so onItemClick indexes
     * homeActivities by position instead.
     */
    private class ChooserAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return homeActivities.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when given one; otherwise inflates with no parent root.
            if (view == null) {
                view = LayoutInflater.from(HomeChooserActivity.this).inflate(R.layout.home_item, null);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.file_icon);
            TextView textView = (TextView) view.findViewById(R.id.file_name);

            ResolveInfo info = homeActivities.get(i);
            // Icon and label are loaded from the PackageManager on every bind, recycled row or
            // not.
            imageView.setImageDrawable(info.loadIcon(packageManager));
            textView.setText(info.loadLabel(packageManager));

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The bounds check keeps an out-of-range position from throwing.
        if (i >= 0 && i < homeActivities.size()) {
            ResolveInfo info = homeActivities.get(i);
            // When activityInfo is null, both the package and the class are stored as null.
            AppSettings.setPreferredLauncher(this, info.activityInfo != null ? info.activityInfo.packageName : null,
                    info.activityInfo != null ? info.activityInfo.name : null);

            Intent home = new Intent();
            home.setAction(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // The component is read back from AppSettings, not built from info, so the launch uses
            // whatever the stored preference resolves to.
            home.setComponent(AppSettings.getPreferredLauncher(this));

            startActivity(home);
            finish();
        }
    }
}
