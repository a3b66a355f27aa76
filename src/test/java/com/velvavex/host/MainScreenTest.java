/*
 * Exercises the host app's main screens under Robolectric: the splash with and without an ad, the
 * main window's tabs, drawer and back key, the remote config fetch, the debug menu, and the About
 * and Discover screens. Time moves only when a test idles the main looper for a set span. Launches
 * are checked by taking the next activity or service intent that the shadow recorded. The
 * StubServerRule is in place for every test, and await waits until a condition holds. Tests that
 * change global switches set them back in finally, so later tests see the defaults.
 */
package com.velvavex.host;

import static com.velvavex.host.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.j;
import com.velvavex.core.app.AppSettings;
import com.velvavex.host.ads.AdConfig;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.app.AboutActivity;
import com.velvavex.host.app.DiscoverActivity;
import com.velvavex.host.app.MainActivity;
import com.velvavex.host.app.SplashActivity;
import com.velvavex.host.app.ToolbarFragmentActivity;
import com.velvavex.host.app.WallpaperTabsActivity;
import com.velvavex.host.app.lockscreen.LockscreenService;
import com.velvavex.host.debug.DebugActivity;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainScreenTest extends AppTest {
  /**
   * Applied around each test, so each one gets its own rule instance.
   */
  @Rule public StubServerRule stub = new StubServerRule();

  /**
   * Moves the paused main looper's clock forward and runs every task that falls due within that
   * span.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Consumes the next recorded launch and returns its class name, or null when none was recorded,
   * so assertEquals reports a mismatch instead of throwing.
   */
  private static String started(Activity activity) {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    return intent == null ? null : intent.getComponent().getClassName();
  }

  @Test public void splashWithoutAnAdOpensTheMainWindow() {
    Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // Without an ad the ad frame stays gone.
    assertEquals(View.GONE, splash.findViewById(R.id.ad_frame).getVisibility());
    // A little over four seconds of idle time, after which the splash must already have launched
    // the main window.
    idle(4100);
    assertEquals(MainActivity.class.getName(), started(splash));
  }

  @Test public void splashAdCountsDownAndCanBeSkipped() {
    j.testFill(true);
    try {
      // The short idle gives the load's queued main-thread work time to run before the splash is
      // built, so the splash finds an ad.
      AdManager.getInstance().load(0);
      idle(10);
      // Frames come as the clock moves, so the countdown runs in real time.
      ShadowChoreographer.setPaused(true);
      // Only created, not resumed, so the countdown can be checked before the activity reaches the
      // foreground.
      ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
      Activity splash = controller.get();
      assertEquals(View.VISIBLE, splash.findViewById(R.id.ad_frame).getVisibility());
      assertEquals(View.GONE, splash.findViewById(R.id.splash_frame).getVisibility());
      TextView skip = splash.findViewById(R.id.skip_ad);
      // The expected label follows the configured duration rather than a fixed number.
      int seconds = AdConfig.load(splash).splashDuration;
      assertEquals("Skip " + seconds, skip.getText().toString());
      // The loop takes 94 steps of 16 ms (t = 0 to 1488), 1504 ms in all, one frame interval at a
      // time, so the paused choreographer delivers frames as the clock moves; just past 1.5 s the
      // label must drop by one.
      for (int t = 0; t < 1500; t += 16) {
        idle(16);
      }
      assertEquals("Skip " + (seconds - 1), skip.getText().toString());
      controller.start().resume();
      skip.performClick();
      assertEquals(MainActivity.class.getName(), started(splash));
    } finally {
      j.testFill(false);
    }
  }

  @Test public void mainWindowHasThreeTabsAndTheMenuKeyTogglesTheDrawer() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TabLayout tabs = main.findViewById(R.id.tabs);
    // Index 2 is the Featured tab, the same position OnlineListsTest opens as featured.
    assertEquals(3, tabs.getTabCount());
    assertEquals("Featured", tabs.getTabAt(2).getText().toString());
    DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
    pressMenu(main);
    settle(drawer);
    assertTrue(drawer.isDrawerOpen(Gravity.START));
    pressMenu(main);
    settle(drawer);
    assertFalse(drawer.isDrawerOpen(Gravity.START));
  }

  /** Presses and lets go of the MENU key through the activity's window. */
  private static void pressMenu(Activity activity) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
  }

  /** Runs the drawer's slide, which moves only as the view is drawn. */
  private static void settle(DrawerLayout drawer) {
    // 40 steps of 20 ms give the slide 800 ms, and computeScroll is called at each step in place
    // of a draw.
    for (int i = 0; i < 40; i++) {
      idle(20);
      drawer.computeScroll();
    }
  }

  /**
   * Matches the first drawer row whose title text equals the given title exactly. After the click
   * it idles 400 ms so the resulting launch or dialog is recorded. If no row matches, it throws
   * AssertionError, so a misspelled title fails the test at once.
   */
  static void clickDrawerItem(MainActivity main, String title) {
    ViewGroup items = main.findViewById(R.id.drawer_navigations);
    for (int i = 0; i < items.getChildCount(); i++) {
      TextView text = items.getChildAt(i).findViewById(R.id.title);
      if (text != null && title.contentEquals(text.getText())) {
        items.getChildAt(i).performClick();
        idle(400);
        return;
      }
    }
    throw new AssertionError("no drawer item " + title);
  }

  @Test public void drawerItemsOpenTheirScreens() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    clickDrawerItem(main, "Wallpapers");
    assertEquals(WallpaperTabsActivity.class.getName(), started(main));
    clickDrawerItem(main, "Settings");
    // Settings has no activity of its own; it opens through ToolbarFragmentActivity with the
    // fragment's class name in the "fragment" extra.
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals(ToolbarFragmentActivity.class.getName(), settings.getComponent().getClassName());
    assertEquals("com.velvavex.host.app.settings.MainSettings", settings.getStringExtra("fragment"));
    clickDrawerItem(main, "About");
    assertEquals(AboutActivity.class.getName(), started(main));
    clickDrawerItem(main, "Share");
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    clickDrawerItem(main, "Rate");
    // Rate shows a dialog rather than starting an activity.
    assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
  }

  @Test public void backTwiceLeaves() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // No time passes between the two presses, so the second falls inside the window the first one
    // opens.
    main.onBackPressed();
    assertFalse(main.isFinishing());
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.press_back_again_to_exit),
        ShadowToast.getTextOfLatestToast());
    main.onBackPressed();
    assertTrue(main.isFinishing());
  }

  @Test public void remoteConfigIsStoredAndTheLockServiceKeptAlive() throws Exception {
    AppSettings.setLockscreenEnabled(RuntimeEnvironment.getApplication(), true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The fetched config counts as stored once the saved splash value reads "none".
    await(() -> "none".equals(AdConfig.load(main).splash));
    Intent service;
    // Skips started services whose intents name no component, stopping at the first explicit one
    // or when the queue is empty.
    do {
      service = shadowOf(main).getNextStartedService();
    } while (service != null && service.getComponent() == null);
    assertEquals(LockscreenService.class.getName(), service.getComponent().getClassName());
  }

  @Test public void debugMenuFollowsTheDebugSwitch() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A fresh menu is built each time because the item's visibility is decided when the menu is
    // created.
    RoboMenu menu = new RoboMenu(main);
    main.onCreateOptionsMenu(menu);
    assertFalse(menu.findItem(R.id.action_debug).isVisible());
    // DEBUG is a static switch shared by all tests, hence the reset in finally.
    AppSettings.DEBUG = true;
    try {
      menu = new RoboMenu(main);
      main.onCreateOptionsMenu(menu);
      assertTrue(menu.findItem(R.id.action_debug).isVisible());
      main.onOptionsItemSelected(menu.findItem(R.id.action_debug));
      assertEquals(DebugActivity.class.getName(), started(main));
    } finally {
      AppSettings.DEBUG = false;
    }
  }

  @Test public void aboutShowsTheVersionAndDiscoverSaysWhenEmpty() {
    Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    Activity discover = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
    // Gives Discover 100 ms to load; with nothing to show, the empty view must be visible.
    idle(100);
    assertEquals(View.VISIBLE, discover.findViewById(R.id.empty).getVisibility());
    assertNotNull(discover.findViewById(R.id.cards));
  }
}
