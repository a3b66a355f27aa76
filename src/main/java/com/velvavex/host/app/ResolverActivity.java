/*
 * Presents a bottom-sheet chooser listing the activities that can open the URL passed in the "url"
 * extra, optionally with a built-in ad above the list. onCreate builds the ACTION_VIEW intent
 * before creating TargetAdapter, because the adapter queries the package manager with it in its
 * constructor. The adapter then filters, trims, sorts and groups the matches into rows, and each
 * row loads its icon lazily through IconLoadTask. A tap launches an explicit copy of the intent
 * and saves the chosen component in PrefStore; the next build reads it and moves that entry to the
 * top. A long press opens the app's system details page.
 */
package com.velvavex.host.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.host.R;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.prefs.PrefStore;
import com.velvavex.host.widget.ResolverDrawerLayout;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ResolverActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String LOG_TAG = ResolverActivity.class.getSimpleName();

    /**
     * Launcher large-icon density, read once in onCreate and used for every icon lookup in
     * loadDensityIcon.
     */
    private int iconDensity;
    private PackageManager packageManager;

    /**
     * Implicit ACTION_VIEW intent for the URL. It is both the query that finds targets and the
     * template that makeTargetIntent copies for targets without their own base intent.
     */
    private Intent targetIntent;
    private TargetAdapter adapter;
    private ListView listView;
    /**
     * Set by buildTargets to true once any group of two or more same-label entries exists; every
     * row then shows a subtitle line.
     */
    private boolean showSubtitle;

    /**
     * Ad view inflated for slot 2, kept in a field so the dismiss callback can detach it from its
     * container.
     */
    private View adView;

    /**
     * Callers must pass a non-empty URL; otherwise createBaseIntent throws
     * IllegalArgumentException during the new activity's onCreate.
     */
    public static void start(Activity activity, String url) {
        Intent intent = new Intent(activity, ResolverActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        // The sheet slides up from the bottom while the caller fades out; onPause plays the
        // reverse pair.
        activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.fadeout);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageManager = getPackageManager();
        iconDensity = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity();

        setContentView(R.layout.activity_resolver);

        ResolverDrawerLayout rdl = (ResolverDrawerLayout) findViewById(R.id.contentPanel);
        if (rdl != null) {
            // Swiping the drawer away closes the chooser without launching anything.
            rdl.setOnDismissedListener(new ResolverDrawerLayout.DismissListener() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
        }

        final AdManager adManager = AdManager.getInstance();
        // The ad is shown only if slot 2 already has content; load(2) below runs either way, so a
        // later opening may find it ready.
        if (adManager.isReady(2)) {
            final ViewGroup adContainer = (ViewGroup) findViewById(R.id.built_in_ad_container);
            // When the user dismisses the ad, the event is recorded and the container collapses to
            // GONE, so the list reclaims its space.
            adView = adManager.inflate(2, getLayoutInflater(), adContainer, new AdManager.AdDismissListener() {
                @Override
                public void onDismiss() {
                    AnalyticsTracker.getInstance().setUserProperty("Ads", "Ads_BuiltinClick");

                    adContainer.removeView(adView);
                    adContainer.setVisibility(View.GONE);
                }
            });
            if (adView != null) {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(adView, 0);
                // The collapsed sheet grows by exactly the ad's height, keeping room for the list
                // it showed before the ad was added.
                rdl.setMaxCollapsedHeight(rdl.getMaxCollapsedHeight()
                        + getResources().getDimensionPixelSize(R.dimen.built_in_ad_height));

                AnalyticsTracker.getInstance().setUserProperty("Ads", "Ads_BuiltinShow");
            }
        }
        adManager.load(2);

        // read from intent
        targetIntent = createBaseIntent();

        // The adapter builds its rows in its constructor from targetIntent and packageManager, so
        // both must be set before this line.
        adapter = new TargetAdapter(this);
        // If no exported handlers remain after filtering, the empty message replaces the list and
        // no click listeners are attached.
        if (adapter.targets.size() > 0) {
            listView = (ListView) findViewById(R.id.resolver_list);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(new ItemLongClickListener());
        } else {
            TextView emptyView = (TextView) findViewById(R.id.empty);
            emptyView.setVisibility(View.VISIBLE);
            listView = (ListView) findViewById(R.id.resolver_list);
            listView.setVisibility(View.GONE);
        }

        // Clearing these flags makes the window lay out within the system decorations instead of
        // over the entire screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.push_bottom_out);
    }

    /**
     * Throws IllegalArgumentException for a missing or empty url, which aborts onCreate before any
     * adapter is built.
     */
    private Intent createBaseIntent() {
        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("Please specify an URL.");
        }

        Intent origIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        int flags = origIntent.getFlags();
        // The exclude-from-recents bit is masked off, so the launched target keeps its entry in
        // recent tasks.
        flags &= ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        origIntent.setFlags(flags);
        return origIntent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions include header rows. Subtracting the header count maps a position to
        // an index in targets; negative results are header taps.
        final int targetIndex = position - listView.getHeaderViewsCount();
        // A tap that arrives while the activity is already finishing is ignored, so the target is
        // not launched twice.
        if (targetIndex < 0 || isFinishing()) return;

        Intent intent = adapter.getIntentAt(targetIndex);
        if (intent != null) {
            if (intent.getComponent() != null) {
                ComponentName name = intent.getComponent();
                // Stored as a short flattened component so that buildTargets can unflatten it and
                // move the same activity to the top next time.
                PrefStore.getInstance(this, "category_miscellane")
                        .putString("last_chosen_view_component", name.flattenToShortString());
            }
            startActivity(intent);
        }
        // The chooser closes after any handled tap, whether or not an intent was produced.
        finish();
    }

    /**
     * Returns null instead of throwing when the resource is missing, letting loadTargetIcon fall
     * through to its next source.
     */
    Drawable loadDensityIcon(Resources res, int iconId) {
        Drawable d = null;
        try {
            d = ResourcesCompat.getDrawableForDensity(res, iconId, iconDensity, null);
        } catch (Resources.NotFoundException ignored) {
        }
        return d;
    }

    /**
     * Tries three sources in order: the icon from the resolve-specific package, then the
     * ResolveInfo's icon resource from the activity's package, then the package manager's
     * loadIcon. A missing package is logged and also ends in loadIcon, so that call decides the
     * result whenever the first two yield nothing.
     */
    Drawable loadTargetIcon(ResolveInfo info) {
        Drawable dr;

        try {
            if (info.resolvePackageName != null && info.icon != 0) {
                Resources res = packageManager.getResourcesForApplication(info.resolvePackageName);
                dr = loadDensityIcon(res, info.icon);
                if (dr != null) return dr;
            }

            final int iconRes = info.getIconResource();
            if (iconRes != 0) {
                Resources res = packageManager.getResourcesForApplication(info.activityInfo.packageName);
                dr = loadDensityIcon(res, iconRes);
                if (dr != null) return dr;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Couldn't find resources for package", e);
        }

        dr = info.loadIcon(packageManager);
        return dr;
    }

    /**
     * Loads one target's icon off the main thread, then refreshes the whole list on the main
     * thread so the bound row picks up the new drawable.
     */
    class IconLoadTask extends AsyncTask<TargetInfo, Void, TargetInfo> {
        @Override
        protected TargetInfo doInBackground(TargetInfo... params) {
            return loadTarget(params);
        }

        @Override
        protected void onPostExecute(TargetInfo targetInfo) {
            notifyAdapter(targetInfo);
        }

        protected TargetInfo loadTarget(TargetInfo... params) {
            TargetInfo target = params[0];

            // A target whose icon was filled in after this task was queued is not loaded again.
            if (target.icon == null) {
                target.icon = loadTargetIcon(target.resolveInfo);
            }
            return target;
        }

        protected void notifyAdapter(TargetInfo target) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false for header rows so the event is not consumed; any other row consumes it and
     * opens details for its package.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final int targetIndex = position - listView.getHeaderViewsCount();
            if (targetIndex < 0) return false;

            ResolveInfo resolveInfo = adapter.getResolveInfo(targetIndex, true);
            showAppDetails(resolveInfo);
            return true;
        }
    }

    /**
     * Opens the Settings application details page addressed by a package: URI.
     * FLAG_ACTIVITY_NEW_DOCUMENT lets that page open as its own document in recents.
     */
    void showAppDetails(ResolveInfo ri) {
        Intent in = new Intent()
                .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", ri.activityInfo.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(in);
    }

    /**
     * Returns an explicit copy of the target's base intent, or of targetIntent when the target has
     * none, so the shared template itself is never changed. Every TargetInfo built in this class
     * passes a null baseIntent, so rows copy targetIntent.
     */
    Intent makeTargetIntent(TargetInfo info) {

        Intent intent = info.baseIntent != null ?
                new Intent(info.baseIntent) :
                new Intent(targetIntent);

        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        ActivityInfo ai = info.resolveInfo.activityInfo;
        // The component pairs the application's package name with the activity class. onItemClick
        // records this same component as the last choice.
        intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
        return intent;
    }

    /**
     * True when the match level in the category bits is host, port or path, meaning the filter
     * named this URL's host; scheme-only or type-only matches return false.
     */
    static boolean isWithinMaskRange(int match) {
        int masked = match & IntentFilter.MATCH_CATEGORY_MASK;
        return masked >= IntentFilter.MATCH_CATEGORY_HOST
                && masked <= IntentFilter.MATCH_CATEGORY_PATH;
    }

    /**
     * Caches the row's label, subtitle and icon views in the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        public TextView label;
        public TextView subtitle;
        public ImageView icon;

        public ViewHolder(View view) {
            label = (TextView) view.findViewById(android.R.id.text1);
            subtitle = (TextView) view.findViewById(android.R.id.text2);
            icon = (ImageView) view.findViewById(R.id.icon);
        }
    }

    /**
     * One list row: the matched activity, its shown label, an optional subtitle, a lazily loaded
     * icon and an optional intent that overrides targetIntent.
     */
    private final class TargetInfo {
        ResolveInfo resolveInfo;
        CharSequence displayLabel;
        CharSequence extendedInfo;
        Drawable icon;
        Intent baseIntent;

        TargetInfo(ResolveInfo ri, CharSequence label, CharSequence info, Intent intent) {
            resolveInfo = ri;
            displayLabel = label;
            extendedInfo = info;
            baseIntent = intent;
        }
    }

    /**
     * Orders matches in three steps. For web URLs, specific matches come first; then longer
     * foreground time over the usage window; then labels by the current locale's collation.
     */
    class TargetComparator implements Comparator {
        private final Collator collator;
        private final boolean isWebIntent;

        private UsageStatsManager usageStatsManager;
        private Map<String, UsageStats> usageStatsMap;

        public TargetComparator(Context context, Intent intent) {
            collator = Collator.getInstance(context.getResources().getConfiguration().locale);

            String scheme = intent.getScheme();
            isWebIntent = "http".equals(scheme) || "https".equals(scheme);

            // The window is 14 days: 1000 × 60 × 60 × 24 × 14 = 1,209,600,000 ms before now.
            long onWeek = 1000L * 60 * 60 * 24 * 14;
            long startTime = System.currentTimeMillis() - onWeek;
            // Usage stats exist only from Lollipop on. On older versions usageStatsMap stays null
            // and compareTargets skips the usage step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                usageStatsMap = usageStatsManager.queryAndAggregateUsageStats(startTime, System.currentTimeMillis());
            }
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTargets((ResolveInfo) lhs, (ResolveInfo) rhs);
        }

        public int compareTargets(ResolveInfo lhs, ResolveInfo rhs) {
            // Only for http and https does a host-, port- or path-specific match beat a generic
            // one; for example, an app registered for this site precedes a plain browser.
            if (isWebIntent) {
                boolean lhsSpecific = isWithinMaskRange(lhs.match);
                boolean rhsSpecific = isWithinMaskRange(rhs.match);
                if (lhsSpecific != rhsSpecific) {
                    return lhsSpecific ? -1 : 1;
                }
            }

            if (usageStatsMap != null) {
                // diff is rhs minus lhs, so the app used longer sorts first. With lhs at 10 s and
                // rhs at 60 s, diff is 50,000 ms, the method returns 1, and rhs goes ahead.
                final long diff = getForegroundTime(rhs.activityInfo.packageName) -
                        getForegroundTime(lhs.activityInfo.packageName);
                if (diff != 0) {
                    return diff <= 0 ? -1 : 1;
                }
            }

            // Remaining ties fall back to labels, using the activity class name when no label
            // loads.
            CharSequence sa = lhs.loadLabel(packageManager);
            if (sa == null) sa = lhs.activityInfo.name;
            CharSequence sb = rhs.loadLabel(packageManager);
            if (sb == null) sb = rhs.activityInfo.name;

            return collator.compare(sa.toString(), sb.toString());
        }

        @TargetApi(21)
        private long getForegroundTime(String packageName) {
            if (usageStatsMap != null) {
                UsageStats usageStats = usageStatsMap.get(packageName);
                if (usageStats != null) {
                    return usageStats.getTotalTimeInForeground();
                }
            }
            return 0;
        }
    }

    /**
     * アプリ一覧用のアダプタです。
     */
    private final class TargetAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * Rows in display order; getCount, getView and both click handlers index into this list.
         */
        List<TargetInfo> targets;
        /**
         * Exported query results before priority trimming. It aliases the query list until
         * trimming first removes an entry; it is then copied, so the removed entries survive here.
         */
        List<ResolveInfo> resolveInfos;
        /**
         * Component from the last tap, or null if none was saved or the saved string could not be
         * unflattened.
         */
        private ComponentName lastChosen;

        /**
         * Rows are built immediately, so the enclosing activity's targetIntent must already be
         * set.
         */
        public TargetAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            targets = new ArrayList<TargetInfo>();
            buildTargets();
        }

        /**
         * アプリ一覧を作成します。
         */
        private void buildTargets() {
            // ユーザが前回開いたviewを取得して開くアプリを上位にするため
            final String lastChosenStr = PrefStore.getInstance(ResolverActivity.this,
                    "category_miscellane").getString("last_chosen_view_component", null);
            if (lastChosenStr != null) {
                lastChosen = ComponentName.unflattenFromString(lastChosenStr);
            }

            // Clearing first means a rebuild does not append to rows from an earlier build.
            targets.clear();
            // アプリ一覧取得
            List<ResolveInfo> list = packageManager.queryIntentActivities(targetIntent, PackageManager.MATCH_DEFAULT_ONLY);
            resolveInfos = list;

            // 除外するアプリを除外
            if (list != null) {
                // Non-exported activities cannot be started by another app, so they are removed in
                // place. After each removal i and size step back, so the element that shifted into
                // slot i is also checked.
                int size = list.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        ResolveInfo resolveInfo = list.get(i);
                        if (!resolveInfo.activityInfo.exported) {
                            list.remove(i);
                            size--;
                            i--;
                        }
                    }
                }
            }

            if (list != null) {
                int size = list.size();
                if (size > 0) {
                    // Keeps only the leading run whose priority equals the first entry's, dropping
                    // every entry from the first differing index on. Priorities 5, 5, 0, 0 stop at
                    // i = 2, remove index 2 twice and leave size at 2.
                    ResolveInfo ri0 = list.get(0);
                    for (int i = 1; i < size; i++) {
                        final ResolveInfo ri = list.get(i);
                        if (ri0.priority != ri.priority) {
                            for (; i < size; size--) {
                                if (resolveInfos == list) {
                                    resolveInfos = new ArrayList<ResolveInfo>(resolveInfos);
                                }
                                list.remove(i);
                            }
                            break;
                        }
                    }
                    // Sorting happens after trimming; size now holds the trimmed length that the
                    // grouping loop uses.
                    Collections.sort(list, new TargetComparator(ResolverActivity.this, targetIntent));

                    // Adjacent entries with equal labels form one group, and each label change
                    // closes the run before it. Labels A, A, B give addGroup over 0..1 for A and,
                    // after the loop, over 2..2 for B. A missing label falls back to the package
                    // name.
                    ri0 = list.get(0);
                    CharSequence introLabel = ri0.loadLabel(packageManager);
                    showSubtitle = false;
                    int start = 0;
                    for (int i = 1; i < size; i++) {
                        if (introLabel == null) {
                            introLabel = ri0.activityInfo.packageName;
                        }

                        ResolveInfo ri = list.get(i);
                        CharSequence label = ri.loadLabel(packageManager);
                        if (label == null) {
                            label = ri.activityInfo.packageName;
                        }

                        if (!label.equals(introLabel)) {
                            addGroup(list, start, i - 1, ri0, introLabel);
                            introLabel = label;
                            ri0 = ri;
                            start = i;
                        }
                    }

                    // The last run is never closed inside the loop, so it is added here. With a
                    // single entry the loop body never runs, so the package-name fallback for
                    // introLabel is not applied.
                    addGroup(list, start, size - 1, ri0, introLabel);
                }
            }
        }

        /**
         * Adds rows list[start..end], all sharing introLabel. A single entry gets no subtitle
         * text. A larger group turns on subtitles for the whole list and tells its members apart
         * by application label, or by package name when any label in the group is missing or
         * repeated.
         */
        private void addGroup(List<ResolveInfo> list, int start, int end, ResolveInfo ri0,
                              CharSequence introLabel) {
            final int num = end - start + 1;
            if (num == 1) {
                // Only one target, so we're done
                addTarget(new TargetInfo(ri0, introLabel, null, null));
                // Called right after each add, so the new row is the last one and can be moved to
                // index 0.
                moveLastChosenToTop(ri0);
            } else {
                showSubtitle = true;
                boolean usePkgName = false;
                final CharSequence startApp
                        = ri0.activityInfo.applicationInfo.loadLabel(packageManager);
                if (startApp == null) {
                    usePkgName = true;
                }
                if (!usePkgName) {
                    // If any application label in the group is missing or duplicated,
                    // package names are used instead
                    final HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
                    duplicates.add(startApp);
                    for (int j = start + 1; j <= end; j++) {
                        ResolveInfo rji = list.get(j);
                        final CharSequence jApp
                                = rji.activityInfo.applicationInfo.loadLabel(packageManager);
                        if (jApp == null || duplicates.contains(jApp)) {
                            usePkgName = true;
                            break;
                        } else {
                            duplicates.add(jApp);
                        }
                    }
                    duplicates.clear();
                }

                for (; start <= end; start++) {
                    ResolveInfo ri = list.get(start);
                    if (usePkgName) {
                        addTarget(new TargetInfo(ri, introLabel, ri.activityInfo.packageName, null));
                    } else {
                        addTarget(new TargetInfo(ri,
                                introLabel,
                                ri.activityInfo.applicationInfo.loadLabel(packageManager),
                                null));
                    }
                    moveLastChosenToTop(ri);
                }
            }
        }

        /**
         * 前回選択されたアプリを上位にします。
         */
        private void moveLastChosenToTop(ResolveInfo ri) {
            // Matches on package and class name; a match moves the just-added last row to index 0.
            // Every row passes through here once, so the last-chosen target ends up first however
            // late it was added.
            if (lastChosen == null) return;
            if (lastChosen.getPackageName().equals(ri.activityInfo.packageName)
                    && lastChosen.getClassName().equals(ri.activityInfo.name)) {

                TargetInfo info = targets.remove(targets.size() - 1);
                targets.add(0, info);
            }
        }

        private void addTarget(TargetInfo target) {
            targets.add(target);
        }

        public ResolveInfo getResolveInfo(int index, boolean fromTarget) {
            if (fromTarget) {
                return getTargetAt(index).resolveInfo;
            }
            return targets.get(index).resolveInfo;
        }

        /**
         * Always returns a new explicit intent built by makeTargetIntent; an index outside targets
         * throws.
         */
        public Intent getIntentAt(int index) {
            TargetInfo target = targets.get(index);
            return makeTargetIntent(target);
        }

        @Override
        public int getCount() {
            return targets.size();
        }

        public TargetInfo getTargetAt(int index) {
            return targets.get(index);
        }

        @Override
        public Object getItem(int position) {
            return getTargetAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when there is no recycled view and attaches a ViewHolder as its tag;
         * bindView relies on that tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.resolve_list_item, parent, false);

                ViewHolder holder = new ViewHolder(view);
                view.setTag(holder);
            }

            final TargetInfo target = getTargetAt(position);
            bindView(view, target);
            return view;
        }

        private void bindView(View convertView, TargetInfo target) {
            ViewHolder holder = (ViewHolder) convertView.getTag();

            holder.label.setText(target.displayLabel);

            // showSubtitle applies to the whole adapter. Once any group has several entries, rows
            // from single-entry groups also show a subtitle line, with null text.
            if (showSubtitle) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(target.extendedInfo);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }

            // A missing icon starts a load on the shared thread pool. The row shows no icon until
            // the task's notifyDataSetChanged binds it again.
            if (target.icon == null) {
                new IconLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target);
            }
            holder.icon.setImageDrawable(target.icon);
        }
    }
}
