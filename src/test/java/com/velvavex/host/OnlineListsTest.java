/*
 * Checks the server-backed theme and wallpaper lists. The tests open a pager tab, wait for the
 * grid to fill, and then cover paging, caching, reloading when the network returns, and the
 * fallback when the server can't be reached. tab builds a screen, idles the main looper and finds
 * the page by the tag a fragment pager adapter gives it. It keeps the built activity in a field
 * for later lookups. rows counts grid rows without footers; in the two-column grid, five rows
 * match the ten themes the cache holds.
 */
package com.velvavex.host;

import static com.velvavex.host.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvavex.host.app.FeaturedThemesFragment;
import com.velvavex.host.app.MainActivity;
import com.velvavex.host.app.ResolverActivity;
import com.velvavex.host.app.WallpaperTabsActivity;
import com.velvavex.host.cache.ServerDataCache;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class OnlineListsTest extends AppTest {
  @Rule public StubServerRule stub = new StubServerRule();

  /**
   * Replaced on every tab call, so it always refers to the latest screen built.
   */
  private FragmentActivity activity;

  /** The tab at the position of the pager in the given screen, as a user opens it. */
  private Fragment tab(Class<? extends FragmentActivity> screen, int position) {
    activity = Robolectric.buildActivity(screen).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // The tag has the form "android:switcher:<pager id>:<position>"; the lookup returns null if
    // that page was never created.
    return activity.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
  }

  private Fragment featured() {
    return tab(MainActivity.class, 2);
  }

  /** Rows of the two-column grid, footer left out. */
  private static int rows(Fragment fragment) {
    ListView grid = fragment.getView().findViewById(R.id.grid);
    // Footers are subtracted so a loading footer is not counted as a row of items.
    return grid.getAdapter().getCount() - grid.getFooterViewsCount();
  }

  private static boolean shown(Fragment fragment, int id) {
    return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test public void featuredThemesPageFromServerAndOpenTheStoreLink() throws Exception {
    final Fragment tab = featured();
    // Five rows of two columns hold the first page's ten themes.
    await(() -> rows(tab) == 5);
    assertTrue(shown(tab, R.id.content));
    assertEquals(10, ServerDataCache.getInstance(activity).loadThemes().size());

    ((FeaturedThemesFragment) tab).onLoadMore();
    await(() -> rows(tab) == 8);
    assertEquals(2, stub.server.requestCount("/themes"));

    // The grid's first child is a row, and its first child is that row's left item.
    ViewGroup firstRow = (ViewGroup) ((ListView) tab.getView().findViewById(R.id.grid)).getChildAt(0);
    firstRow.getChildAt(0).performClick();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(ResolverActivity.class.getName(), opened.getComponent().getClassName());
    assertTrue(opened.getStringExtra("url").contains("com.velvavex.theme.featured1"));
  }

  @Test public void hotThemesComeFromTheirOwnList() throws Exception {
    final Fragment tab = tab(MainActivity.class, 1);
    await(() -> rows(tab) == 5);
    assertEquals(1, stub.server.requestCount("/hot_themes"));
    assertEquals(10, ServerDataCache.getInstance(activity).loadHotThemes().size());
  }

  @Test public void cachedListShowsFirstWithoutAnotherRequest() throws Exception {
    final Fragment first = featured();
    await(() -> rows(first) == 5);
    // A second featured() builds a new main window; its grid has five rows at once, with no await,
    // and the request count stays at one.
    final Fragment second = featured();
    assertEquals(5, rows(second));
    assertEquals(1, stub.server.requestCount("/themes"));
  }

  @Test public void reloadsWhenTheNetworkComesBack() throws Exception {
    final Fragment tab = featured();
    await(() -> rows(tab) == 5);
    ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // Losing the network is broadcast and handled first, so the later connected broadcast reads as
    // the network coming back and triggers a second /themes request.
    shadowOf(cm).setActiveNetworkInfo(null);
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(cm).setActiveNetworkInfo(network);
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    await(() -> stub.server.requestCount("/themes") == 2);
  }

  @Test public void unreachableServerShowsRetryUntilTheServerAnswers() throws Exception {
    // The server's address is saved here because pointAt changes the base address for everything
    // that follows.
    String url = stub.server.url();
    // Points at port 1 on the loopback address, where the test expects no server to answer.
    StubServerRule.pointAt("http://127.0.0.1:1/");
    final Fragment tab = tab(WallpaperTabsActivity.class, 1);
    await(() -> shown(tab, R.id.empty));
    assertTrue(!shown(tab, R.id.content));

    StubServerRule.pointAt(url);
    // The retry button is pressed after the real address is restored, so the reload succeeds.
    tab.getView().findViewById(R.id.tab_empty_try_again).performClick();
    await(() -> rows(tab) == 5);
    assertTrue(shown(tab, R.id.content));
  }

  @Test public void unreachableServerFallsBackToTheBundledThemes() throws Exception {
    StubServerRule.pointAt("http://127.0.0.1:1/");
    final Fragment tab = featured();
    // The bundled themes fill a single grid row.
    await(() -> shown(tab, R.id.content) && rows(tab) == 1);
  }
}
