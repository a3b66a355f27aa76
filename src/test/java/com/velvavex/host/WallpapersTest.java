/*
 * Robolectric tests for the wallpaper tabs and detail screen. They put empty picture files in the
 * store's folder and register fake live-wallpaper services with the shadow package manager. Then
 * they build the activities, click items, buttons and dialog buttons, and check the intents
 * started, the entries WallpaperStore saves and the view state. Background work is awaited in one
 * of three ways: by polling with await, by running a paused AsyncTask executor by hand, or by
 * moving the main looper's clock forward with idle.
 */
package com.velvavex.host;

import static com.velvavex.host.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.host.app.ResultActivity;
import com.velvavex.host.app.WallpaperDetailActivity;
import com.velvavex.host.app.WallpaperTabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

public class WallpapersTest extends AppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Moves the paused main looper's clock forward and runs every task due by then, so delayed posts
   * fire without real waiting.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * createNewFile gives false when the file already exists, which fails the assertion.
   */
  private File customWallpaper(String name) throws Exception {
    File file = new File(WallpaperStore.getInstance(app).getWallpaperDir(), name);
    assertTrue(file.createNewFile());
    return file;
  }

  /**
   * Answers the WallpaperService action, so a package-manager query for live wallpapers lists it.
   * The class name is the package plus ".Wallpaper", as the component check below expects.
   */
  private static void addLiveWallpaper(String packageName) {
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = packageName;
    info.serviceInfo.name = packageName + ".Wallpaper";
    info.serviceInfo.applicationInfo = new ApplicationInfo();
    info.serviceInfo.applicationInfo.packageName = packageName;
    info.nonLocalizedLabel = packageName;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(WallpaperService.SERVICE_INTERFACE), info);
  }

  /**
   * Uses the tag FragmentPagerAdapter gives each page, "android:switcher:<pager id>:<position>",
   * and gives null if that page was never created.
   */
  private static Fragment tab(WallpaperTabsActivity tabs, int position) {
    return tabs.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
  }

  @Test public void tabsListAppliedAndLiveWallpapersAndOpenTheirDetail() throws Exception {
    customWallpaper("a.png");
    customWallpaper("b.png");
    addLiveWallpaper("com.example.live.one");
    addLiveWallpaper("com.example.live.two");
    WallpaperTabsActivity tabs = Robolectric.buildActivity(WallpaperTabsActivity.class).setup().get();
    assertEquals(3, ((TabLayout) tabs.findViewById(R.id.tabs)).getTabCount());

    GridView applied = tab(tabs, 0).getView().findViewById(R.id.grid);
    // Theme default, system, and the two pictures.
    assertEquals(4, applied.getAdapter().getCount());
    // With a null view, performItemClick calls the grid's item-click listener for position 3, the
    // last of the four items.
    applied.performItemClick(null, 3, 3);
    Intent detail = shadowOf(tabs).getNextStartedActivity();
    assertEquals(WallpaperDetailActivity.class.getName(), detail.getComponent().getClassName());
    WallpaperStore.WallpaperEntry entry = detail.getParcelableExtra("wallpaper_info");
    assertEquals(3, entry.type);

    final GridView live = tab(tabs, 2).getView().findViewById(R.id.grid);
    // The live tab fills its list asynchronously (see the next test), so this waits until both
    // registered services are listed.
    await(() -> live.getAdapter().getCount() == 2);
    live.performItemClick(null, 0, 0);
    Intent liveDetail = shadowOf(tabs).getNextStartedActivity();
    assertEquals(2, liveDetail.<WallpaperStore.WallpaperEntry>getParcelableExtra("wallpaper_info").type);

    // Applying it stores the system wallpaper entry and asks the system to set the picked one.
    WallpaperDetailActivity apply = Robolectric.buildActivity(WallpaperDetailActivity.class, liveDetail)
        .setup().get();
    apply.findViewById(R.id.apply).performClick();
    assertTrue(WallpaperStore.getInstance(app).loadWallpapers()
        .contains(new WallpaperStore.WallpaperEntry(2, null)));
    // Other intents may come first, so they are drained until the live-wallpaper change request.
    // If none comes, getNextStartedActivity gives null and getAction throws.
    Intent change = shadowOf(apply).getNextStartedActivity();
    while (!WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER.equals(change.getAction())) {
      change = shadowOf(apply).getNextStartedActivity();
    }
    // The component that addLiveWallpaper registered for the first service, which is the item
    // clicked at position 0.
    assertEquals(new ComponentName("com.example.live.one", "com.example.live.one.Wallpaper"),
        change.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
  }

  /**
   * Queues every AsyncTask on a paused executor so the live tab's load can't finish. Back is
   * refused while the load is pending and finishes the activity once it is done.
   */
  @Test public void backWaitsWhileTheLiveTabLoads() {
    PausedExecutorService background = new PausedExecutorService();
    // Set before the activity is built, so the tasks it starts are queued here.
    ShadowPausedAsyncTask.overrideExecutor(background);
    WallpaperTabsActivity tabs = Robolectric.buildActivity(WallpaperTabsActivity.class).setup().get();
    ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(2);
    tabs.onBackPressed();
    assertFalse(tabs.isFinishing());
    background.runAll();
    // runAll runs only the background halves; their results are posted to the main looper, which
    // idle then delivers.
    idle(10);
    tabs.onBackPressed();
    assertTrue(tabs.isFinishing());
  }

  /**
   * The tabs activity is built without its lifecycle, only to read the intent that
   * WallpaperDetailActivity.start launches from it. The detail screen is then built from that
   * intent through setup.
   */
  private WallpaperDetailActivity detail(int type, String key) {
    WallpaperTabsActivity from = Robolectric.buildActivity(WallpaperTabsActivity.class).get();
    WallpaperDetailActivity.start(from, new WallpaperStore.WallpaperEntry(type, key), null, null);
    return Robolectric.buildActivity(WallpaperDetailActivity.class,
        shadowOf(from).getNextStartedActivity()).setup().get();
  }

  @Test public void applyingStoresTheWallpaperAndCancellingTheLastOneIsRefused() throws Exception {
    customWallpaper("a.png");
    WallpaperDetailActivity detail = detail(3, "a.png");
    detail.findViewById(R.id.apply).performClick();
    assertTrue(WallpaperStore.getInstance(app).loadWallpapers()
        .contains(new WallpaperStore.WallpaperEntry(3, "a.png")));
    assertTrue(AppSettings.isLockscreenEnabled(app));
    Intent result = shadowOf(detail).getNextStartedActivity();
    assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
    assertEquals(5, result.getIntExtra("adPlacement", -1));

    // A second apply on the same screen still leaves exactly one stored entry.
    detail.findViewById(R.id.apply).performClick();
    assertEquals(1, WallpaperStore.getInstance(app).loadWallpapers().size());

    // Apply on a type 1 entry then shows a dialog instead of adding to the store.
    WallpaperDetailActivity onlyOne = detail(1, null);
    onlyOne.findViewById(R.id.apply).performClick();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(1, WallpaperStore.getInstance(app).loadWallpapers().size());
  }

  @Test public void menuDeletesACustomWallpaper() throws Exception {
    File file = customWallpaper("b.png");
    WallpaperDetailActivity detail = detail(3, "b.png");
    MenuItem delete = new RoboMenuItem(R.id.menu_delete);
    detail.onOptionsItemSelected(delete);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    // Moves the looper a second on after confirming, so work the confirmation posts runs before
    // the file and finishing are checked.
    idle(1000);
    assertFalse(file.exists());
    assertTrue(detail.isFinishing());
  }

  @Test public void aPreviewKeepsItsPictureWhenTheScreenTurns() {
    WallpaperTabsActivity from = Robolectric.buildActivity(WallpaperTabsActivity.class).get();
    Drawable picture = new ColorDrawable(Color.BLUE);
    WallpaperDetailActivity.start(from, new WallpaperStore.WallpaperEntry(3, "a.png"), picture, null);
    ActivityController<WallpaperDetailActivity> detail = Robolectric.buildActivity(
        WallpaperDetailActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    // A leading + adds landscape to the current qualifiers instead of replacing them.
    RuntimeEnvironment.setQualifiers("+land");
    detail.configurationChange(app.getResources().getConfiguration());
    // The very Drawable passed to start, not a reloaded copy, must still be shown after the
    // change.
    assertSame(picture,
        ((ImageView) detail.get().findViewById(R.id.wallpaper_view)).getDrawable());
  }

  @Test public void controlsHideAfterThreeSeconds() {
    WallpaperDetailActivity detail = detail(1, null);
    View apply = detail.findViewById(R.id.apply);
    assertEquals(View.VISIBLE, apply.getVisibility());
    // 5000 ms of looper time passes the three-second delay the test name gives, so the delayed
    // hide has run.
    idle(5000);
    assertEquals(View.INVISIBLE, apply.getVisibility());
  }
}
