/*
 * Checks ResolverActivity, the sheet that lists the apps able to view a theme link. addBrowser
 * registers a made-up exported activity on the shadow package manager for a VIEW intent on URL.
 * open starts the sheet the way the app does, through ResolverActivity.start from a plain
 * FragmentActivity, and builds it from the recorded intent. Tests then read labels through the
 * list adapter and click or long-press entries, checking the intent the sheet starts.
 */
package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.velvavex.host.app.ResolverActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ResolverTest extends AppTest {
  private static final String URL = "https://example.com/theme";

  /**
   * The label given is the one the sheet shows, and the activity name is the package name plus
   * ".Browse".
   */
  private void addBrowser(String packageName, String label) {
    ResolveInfo info = new ResolveInfo();
    info.nonLocalizedLabel = label;
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = packageName + ".Browse";
    info.activityInfo.exported = true;
    info.activityInfo.applicationInfo = new ApplicationInfo();
    info.activityInfo.applicationInfo.packageName = packageName;
    // Registered only for a VIEW intent on exactly URL, so only that query finds it.
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), info);
  }

  /**
   * Each call builds a new sheet, so a choice remembered in one must carry over to the next.
   */
  private ResolverActivity open() {
    FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    ResolverActivity.start(caller, URL);
    Intent intent = shadowOf(caller).getNextStartedActivity();
    return Robolectric.buildActivity(ResolverActivity.class, intent).setup().get();
  }

  /**
   * Builds the row with no view to reuse and reads its android.R.id.text1 label.
   */
  private static String label(ListView list, int position) {
    return ((TextView) list.getAdapter().getView(position, null, list)
        .findViewById(android.R.id.text1)).getText().toString();
  }

  @Test public void listsViewersByLabelAndPutsTheLastChoiceFirst() {
    // Beta is added before Alpha, so Alpha coming first shows the list is sorted by label, not by
    // registration order.
    addBrowser("com.example.beta", "Beta Browser");
    addBrowser("com.example.alpha", "Alpha Browser");

    ResolverActivity sheet = open();
    ListView list = sheet.findViewById(R.id.resolver_list);
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Alpha Browser", label(list, 0));
    assertEquals("Beta Browser", label(list, 1));

    // Position 1 is Beta Browser, so the started intent must target its package and carry URL as
    // data.
    list.performItemClick(null, 1, 1);
    Intent started = shadowOf(sheet).getNextStartedActivity();
    assertEquals("com.example.beta", started.getComponent().getPackageName());
    assertEquals(URL, started.getDataString());

    ListView again = open().findViewById(R.id.resolver_list);
    // Beta now comes first even though Alpha sorts ahead of it by label.
    assertEquals("Beta Browser", label(again, 0));
  }

  @Test public void longPressOpensTheAppDetails() {
    addBrowser("com.example.alpha", "Alpha Browser");
    ResolverActivity sheet = open();
    ListView list = sheet.findViewById(R.id.resolver_list);
    // The listener is called directly with no view, for the entry at position 0.
    list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    Intent details = shadowOf(sheet).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:com.example.alpha", details.getDataString());
  }

  @Test public void noViewerShowsTheEmptyMessage() {
    // No browser is registered, so nothing resolves and the empty message shows.
    ResolverActivity sheet = open();
    assertEquals(android.view.View.VISIBLE, sheet.findViewById(R.id.empty).getVisibility());
  }
}
