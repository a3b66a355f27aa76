/*
 * Checks the theme screens: the installed-themes grid in the main screen's first tab, theme
 * details and apply, random mode and the result screen. Themes come from installed packages, and
 * ThemeManager's singleton holds the current theme and random mode, which the tests read after
 * each click. The grid loads asynchronously, so tests wait on await, and idle advances the main
 * looper's clock to run delayed work.
 */
package com.velvavex.host;

import static com.velvavex.host.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.host.app.MainActivity;
import com.velvavex.host.app.RandomThemeActivity;
import com.velvavex.host.app.ResultActivity;
import com.velvavex.host.app.ThemeDetailActivity;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;
import com.velvavex.theme.lollipop.LollipopSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;

public class ThemesTest extends AppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * idleFor advances the looper's clock and runs every message due within that time.
   */
  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private GridView installedThemesGrid(MainActivity main) {
    // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>", so
    // position 0 finds the first tab.
    Fragment tab = main.getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    return tab.getView().findViewById(R.id.grid);
  }

  /**
   * Fails with the package name as message when no theme of that package is known.
   */
  private static ThemeInfo theme(String packageName) {
    for (ThemeInfo theme : ThemeManager.getInstance(RuntimeEnvironment.getApplication()).getThemes()) {
      if (theme.packageName.equals(packageName)) {
        return theme;
      }
    }
    throw new AssertionError(packageName);
  }

  @Test public void installedThemesGridFollowsPackagesAndOpensThemes() throws Exception {
    installTheme("com.example.theme.one");
    installTheme("com.example.theme.two");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    final GridView grid = installedThemesGrid(main);
    // The random tile, the default theme and the two installed ones.
    await(() -> grid.getAdapter().getCount() == 4);
    // Position 0 is the random tile and position 1 the default theme, shown as "Lollipop" with its
    // check mark.
    View defaultTile = grid.getAdapter().getView(1, null, grid);
    assertEquals("Lollipop", ((TextView) defaultTile.findViewById(R.id.local_theme_name)).getText().toString());
    assertEquals(View.VISIBLE, defaultTile.findViewById(R.id.local_theme_checked).getVisibility());

    grid.performItemClick(null, 1, 1);
    Intent detail = shadowOf(main).getNextStartedActivity();
    assertEquals(ThemeDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals(app.getPackageName(), ((ThemeInfo) detail.getParcelableExtra("extra_theme")).packageName);

    // A long click opens the theme's own settings screen rather than its details.
    grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals(LollipopSettings.class.getName(), settings.getComponent().getClassName());
    LollipopSettings face = Robolectric.buildActivity(LollipopSettings.class, settings).setup().get();
    assertEquals("Lollipop", face.getTitle().toString());
    assertNotNull(((PreferenceFragmentCompat) face.getSupportFragmentManager()
        .findFragmentById(R.id.content)).findPreference("carrier_text"));

    // An update of the active theme's package keeps it installed and active.
    ThemeManager.getInstance(app).applyTheme(theme("com.example.theme.two"));
    // Removed, added and replaced with EXTRA_REPLACING true, in that order; the grid must keep 4
    // tiles and the current theme must stay two.
    for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED,
        Intent.ACTION_PACKAGE_REPLACED}) {
      app.sendBroadcast(new Intent(action, Uri.parse("package:com.example.theme.two"))
          .putExtra(Intent.EXTRA_REPLACING, true));
    }
    idle(10);
    assertEquals(4, grid.getAdapter().getCount());
    assertEquals("com.example.theme.two", ThemeManager.getInstance(app).getCurrentTheme().packageName);

    removeTheme("com.example.theme.two");
    // A real removal leaves 3 tiles: random, default and theme one.
    assertEquals(3, grid.getAdapter().getCount());
  }

  @Test public void previewsLoadFromTheThemePackage() throws Exception {
    ThemeInfo theme = ThemeManager.getActiveTheme(app);
    ThemeImageDownloader downloader = new ThemeImageDownloader(app);
    // Builds the preview address of the active theme; the downloader must open a stream that has
    // at least one byte.
    String uri = com.velvavex.host.util.LinkUtils.buildThemeUrl(app, app, theme);
    try (InputStream preview = downloader.getStream(uri, app)) {
      assertNotNull(preview);
      assertTrue(preview.read() >= 0);
    }
  }

  @Test public void applyingAThemeBroadcastsAndShowsTheResult() {
    installTheme("com.example.theme.one");
    Intent open = new Intent(app, ThemeDetailActivity.class)
        .putExtra("extra_theme", theme("com.example.theme.one"));
    Activity detail = Robolectric.buildActivity(ThemeDetailActivity.class, open).setup().get();
    detail.findViewById(R.id.apply).performClick();

    assertEquals("com.example.theme.one", ThemeManager.getInstance(app).getCurrentTheme().packageName);
    assertTrue(AppSettings.isLockscreenEnabled(app));
    boolean changed = false;
    for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
      // Passes if any broadcast seen is THEME_CHANGED, wherever it falls in the list.
      changed |= "com.velvavex.intent.action.THEME_CHANGED".equals(broadcast.getAction());
    }
    assertTrue(changed);
    Intent result = shadowOf(detail).getNextStartedActivity();
    assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
    assertEquals(4, result.getIntExtra("adPlacement", -1));
  }

  @Test public void randomModeNeedsTwoThemesAndStartsAPreview() {
    installTheme("com.example.theme.one");
    installTheme("com.example.theme.two");
    RandomThemeActivity random = Robolectric.buildActivity(RandomThemeActivity.class).setup().get();
    GridView grid = random.findViewById(R.id.grid);
    // Three entries: the default theme and the two installed ones.
    assertEquals(3, grid.getAdapter().getCount());
    grid.performItemClick(null, 1, 1);
    random.findViewById(R.id.apply).performClick();
    // With only one theme selected, apply shows the warning toast and random mode stays off.
    assertEquals(app.getString(R.string.random_themes_select_warning_text), ShadowToast.getTextOfLatestToast());
    assertFalse(ThemeManager.getInstance(app).isRandomMode());

    grid.performItemClick(null, 2, 2);
    random.findViewById(R.id.apply).performClick();
    assertTrue(ThemeManager.getInstance(app).isRandomMode());
    assertTrue(AppSettings.isLockscreenEnabled(app));
    Intent preview = null;
    // Among the started services, the one with do_lock is the preview, which must also carry
    // preview_mode and disable_secure.
    for (Intent service = shadowOf(random).getNextStartedService(); service != null;
        service = shadowOf(random).getNextStartedService()) {
      if (service.getBooleanExtra("do_lock", false)) {
        preview = service;
      }
    }
    assertNotNull(preview);
    assertTrue(preview.getBooleanExtra("preview_mode", false));
    assertTrue(preview.getBooleanExtra("disable_secure", false));

    // Both themes uninstalled while the app was not running: its next start falls back.
    shadowOf(app.getPackageManager()).deletePackage("com.example.theme.one");
    shadowOf(app.getPackageManager()).deletePackage("com.example.theme.two");
    // Clearing the singleton makes getInstance build a new ThemeManager, as on the app's next
    // start, which finds no themes and drops random mode.
    ReflectionHelpers.setStaticField(ThemeManager.class, "instance", null);
    assertFalse(ThemeManager.getInstance(app).isRandomMode());
  }

  @Test public void randomModeRefusesWithOneTheme() {
    RandomThemeActivity random = Robolectric.buildActivity(RandomThemeActivity.class).setup().get();
    // With no themes installed beyond the default, the random screen finishes at once.
    assertTrue(random.isFinishing());
  }

  @Test public void resultScreenShowsTheMarkThenTheResultAndOnlyThenLetsBackLeave() {
    Intent intent = ResultActivity.createIntent(app, 10, 10, 10, 400);
    ResultActivity.putHeader(intent, R.drawable.stars, "Done");
    ResultActivity.putAdPlacement(intent, 4);
    ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    // Back is ignored while the mark is still showing.
    result.onBackPressed();
    assertFalse(result.isFinishing());
    // Advancing 8000 ms runs the delayed switch to the result, after which back finishes the
    // screen.
    idle(8000);
    TextView header = result.findViewById(R.id.result_header_text);
    assertEquals("Done", header.getText().toString());
    result.onBackPressed();
    assertTrue(result.isFinishing());
  }
}
