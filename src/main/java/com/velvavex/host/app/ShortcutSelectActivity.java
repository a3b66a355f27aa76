/*
 * Lists the launcher activities of installed apps and returns the package and class name of the
 * one the user taps. A background thread asks the PackageManager for every ACTION_MAIN /
 * CATEGORY_LAUNCHER activity, loads each label and icon, and posts each result as its own message
 * to the main-thread handler. The handler appends the item to the shared items list and refreshes
 * the adapter, which reads that same list. The first item hides the progress bar and reveals the
 * list. The result stays RESULT_CANCELED unless a row is tapped, which returns RESULT_OK with
 * "pkg_name" and "clz_name" extras and finishes.
 */
package com.velvavex.host.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvavex.host.R;

import java.util.ArrayList;
import java.util.List;

public final class ShortcutSelectActivity extends Activity implements AdapterView.OnItemClickListener {

  private PackageManager packageManager;

  private ListView listView;

  private ProgressBar progressBar;

  private AppAdapter adapter;

  private final ArrayList<AppItem> items = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.layout_app_select);
    listView = (ListView) findViewById(R.id.list_view);
    // The list stays hidden while the progress bar shows, until the handler receives the first
    // loaded item.
    listView.setVisibility(View.GONE);
    adapter = new AppAdapter();
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);

    progressBar = (ProgressBar) findViewById(R.id.progress_bar);

    packageManager = getPackageManager();

    // Labels and icons are loaded here, off the main thread, but items are never added from this
    // thread; they go through the handler so that items is only changed on the main thread where
    // the adapter reads it.
    new Thread() {
      @Override
      public void run() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : list) {
          AppItem item = new AppItem();
          item.activityInfo = resolveInfo.activityInfo;
          item.selected = false;
          item.label = resolveInfo.activityInfo.loadLabel(packageManager);
          item.icon = resolveInfo.activityInfo.loadIcon(packageManager);

          // One message per app makes rows appear as they load instead of after the whole scan.
          Message message = handler.obtainMessage(MSG_NEW_ITEM, item);
          handler.sendMessage(message);
        }
      }
    }.start();

    // This is the default result, so leaving with back and no tap reports cancellation to the
    // caller.
    setResult(RESULT_CANCELED);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // A position outside items, such as -1, returns without touching the result, which stays
    // RESULT_CANCELED.
    if (position < 0 || position >= items.size()) {
      return;
    }
    AppItem item = items.get(position);

    Intent intent = new Intent();
    // With no activityInfo the result is still RESULT_OK, just with no extras.
    if (item.activityInfo != null) {
      intent.putExtra("pkg_name", item.activityInfo.packageName);
      intent.putExtra("clz_name", item.activityInfo.name);
    }

    setResult(RESULT_OK, intent);
    finish();
  }

  private class AppAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return items.size();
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
      // A recycled row is reused and only a missing one is inflated; the icon and label are set on
      // both.
      if (convertView == null) {
        convertView = LayoutInflater.from(ShortcutSelectActivity.this).inflate(R.layout.app_select_item, null);
      }
      ImageView iconView = (ImageView) convertView.findViewById(R.id.file_icon);
      TextView nameView = (TextView) convertView.findViewById(R.id.file_name);

      AppItem item = items.get(position);
      // Falls back to the platform default app icon when loadIcon yielded null.
      iconView.setImageDrawable(item.icon != null ? item.icon : getResources().getDrawable(android.R.drawable.sym_def_app_icon));
      nameView.setText(item.label);

      return convertView;
    }
  }

  private static final int MSG_REFRESH_LIST = 1001;
  private static final int MSG_NEW_ITEM = 1002;
  /**
   * Created in a field initializer, so it is bound to the looper of the thread building the
   * activity, which is the main thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_REFRESH_LIST:
          adapter.notifyDataSetChanged();
          break;
        case MSG_NEW_ITEM:
          AppItem item = (AppItem) msg.obj;
          items.add(item);

          adapter.notifyDataSetChanged();
          // Both checks only change anything on the first item; later items leave the visibilities
          // as they are.
          if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
          }
          if (listView.getVisibility() == View.GONE) {
            listView.setVisibility(View.VISIBLE);
          }
          break;
      }
    }
  };

  private static class AppItem {

    boolean selected;

    ActivityInfo activityInfo;

    CharSequence label;

    Drawable icon;
  }

}
