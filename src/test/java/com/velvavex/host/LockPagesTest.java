/*
 * Drives the lock screen shown by LockScreenTest.lock through touch events and simulated time. It
 * checks the page strip, picked app widgets, shortcuts, the status-bar pull, the battery meter,
 * the owner line and the missed-event panel. Helpers turn drags into timed MotionEvent sequences
 * and draw the root view every 16 ms while the clock runs, so animations advance as they would on
 * a device. PhoneProvider stands in for the call log and SMS providers, and settings are written
 * before lock() so the screen reads them when it is built.
 */
package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvavex.core.R2;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.widget.KeyguardShortcutView;
import com.velvavex.core.widget.KeyguardPagedView;
import com.velvavex.core.widget.PageIndicator;
import com.velvavex.core.widgethost.LockWidgetHostView;
import com.velvavex.host.app.lockscreen.LockscreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.util.ReflectionHelpers;

/** The pages of the shown lock screen and what they hold besides the theme. */
@Config(shadows = ShadowLockscreenProcess.class)
public class LockPagesTest extends AppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * The current lock screen's root view; valid only after LockScreenTest.lock has run.
   */
  static View root() {
    return LockScreenTest.keyguard().getLockscreen().rootView;
  }

  private static KeyguardPagedView pages() {
    return (KeyguardPagedView) root().findViewById(R2.Id.keyguard_paged_view);
  }

  /** Lets the clock run while the screen draws, as the display does once a frame. */
  static void frames(long millis) {
    View root = root();
    // Sized to the root, which must already be laid out, because createBitmap rejects a zero size.
    // frames(1000) draws 63 times, at 0, 16, up to 992 ms; frames(50) draws 4 times.
    Canvas canvas = new Canvas(
        Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
    for (long t = 0; t < millis; t += 16) {
      LockScreenTest.idle(16);
      root.draw(canvas);
    }
  }

  /** A finger moving in ten steps, then lifted; the clock runs while it moves. */
  static void drag(View view, float fromX, float fromY, float toX, float toY) {
    // All events share this down time, and each move takes the clock after 10 more ms, about 100
    // ms in all. Moving from x 2 to x 1002, step 5 lands at x 502.
    long t = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
    for (int step = 1; step <= 10; step++) {
      LockScreenTest.idle(10);
      view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
          MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10,
          fromY + (toY - fromY) * step / 10, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
        MotionEvent.ACTION_UP, toX, toY, 0));
  }

  /** Swipes across the pages from one screen edge to the other. */
  private static void swipe(boolean towardsTheRight) {
    View pages = pages();
    float y = pages.getHeight() / 2f;
    // 2 px in from each edge, so the touch lands inside the view.
    float left = 2;
    float right = pages.getWidth() - 2;
    drag(pages, towardsTheRight ? left : right, y, towardsTheRight ? right : left, y);
    // A second of frames lets the page settle before the next read.
    frames(1000);
  }

  private static int currentPage() {
    KeyguardPagedView pages = pages();
    // Integer division gives page 1 when scrollX equals one page width; a scroll part way between
    // pages rounds down.
    return pages.getScrollX() / pages.getWidth();
  }

  private static int activeMarker() {
    PageIndicator indicator = (PageIndicator) root().findViewById(R.id.page_indicator);
    for (int i = 0; i < indicator.getChildCount(); i++) {
      ImageView dot = (ImageView) indicator.getChildAt(i);
      // The active dot is the one drawn from the current-page resource; -1 means no dot is.
      if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R2.Drawable.ic_pageindicator_current) {
        return i;
      }
    }
    return -1;
  }

  @Test public void swipesReachTheAddPageAndTheCameraWhichOpens() {
    LockScreenTest.lock();
    KeyguardPagedView pages = pages();
    // Three pages, opening on the middle one; the first page holds the add-widget control.
    assertEquals(3, pages.getPageCount());
    assertEquals(1, currentPage());
    assertEquals("Add widget", ((TextView) ((ViewGroup) pages.getPageAt(0)).getChildAt(0)).getText().toString());
    PageIndicator indicator = (PageIndicator) root().findViewById(R.id.page_indicator);
    assertEquals(3, indicator.getChildCount());

    swipe(true);
    assertEquals(0, currentPage());
    assertEquals(0, activeMarker());

    swipe(false);
    swipe(false);
    assertEquals(2, currentPage());
    assertEquals(2, activeMarker());
    // The camera opens only after the strip has settled on the last page, so more frames run
    // before the check.
    frames(1000);
    Intent camera = shadowOf(app).getNextStartedActivity();
    assertEquals("android.media.action.STILL_IMAGE_CAMERA", camera.getAction());
  }

  @Test public void withSwipingOffOnlyTheThemePageStays() {
    AppSettings.setLeftSwipe(app, false);
    AppSettings.setRightSwipe(app, false);
    LockScreenTest.lock();
    // With both swipe settings off only one page is built, and swipes neither move it nor start
    // anything.
    assertEquals(1, pages().getPageCount());
    swipe(true);
    swipe(false);
    assertEquals(0, currentPage());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  private static AppWidgetProviderInfo provider(String name, boolean configure) {
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName("com.example.widgets", "com.example.widgets." + name);
    // A fixed-size provider of 100 by 100. A configure component makes adding this widget go
    // through a configure activity first.
    info.minWidth = 100;
    info.minHeight = 100;
    info.resizeMode = AppWidgetProviderInfo.RESIZE_NONE;
    if (configure) {
      info.configure = new ComponentName("com.example.widgets", "com.example.widgets.Configure");
    }
    shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(info);
    return info;
  }

  /** Taps "+", and answers the system's widget picker with the given widget. */
  private static IntentForResult pick(Activity lock, int appWidgetId, AppWidgetProviderInfo widget) {
    ShadowAppWidgetHost host = Shadow.extract(
        ReflectionHelpers.getField(LockScreenTest.keyguard(), "appWidgetHost"));
    // The host hands out this id on its next allocation, so the picker's extras and the bound
    // widget match.
    host.setAppWidgetIdToAllocate(appWidgetId);
    ((ViewGroup) pages().getPageAt(0)).getChildAt(0).performClick();
    IntentForResult picker = shadowOf(lock).getNextStartedActivityForResult();
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, picker.intent.getAction());
    assertEquals(appWidgetId, picker.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    // Binds the id as the picker would have, then returns RESULT_OK with that id.
    shadowOf(AppWidgetManager.getInstance(lock)).bindAppWidgetId(appWidgetId, widget.provider);
    shadowOf(lock).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
    LockScreenTest.idle(100);
    // null when the widget needs no configuring; otherwise the configure activity's request.
    return shadowOf(lock).getNextStartedActivityForResult();
  }

  private static int widgetPages() {
    int count = 0;
    KeyguardPagedView pages = pages();
    for (int i = 0; i < pages.getPageCount(); i++) {
      View page = pages.getPageAt(i);
      // A page counts as a widget page when its first child is a widget host view.
      if (page instanceof ViewGroup && ((ViewGroup) page).getChildAt(0) instanceof LockWidgetHostView) {
        count++;
      }
    }
    return count;
  }

  /** The widget on a page; its tag is its app widget id. */
  private static View widgetAt(int page) {
    return ((ViewGroup) pages().getPageAt(page)).getChildAt(0);
  }

  @Test public void widgetsPickedAndConfiguredShowAsPagesAndComeBackOnTheNextLock() {
    ActivityController<LockscreenActivity> lock = LockScreenTest.lock();
    // A widget without a configure step becomes a page at once, and the view stays on page 1.
    assertNull(pick(lock.get(), 7, provider("Clock", false)));
    assertEquals(1, widgetPages());
    assertEquals(1, currentPage());

    IntentForResult configure = pick(lock.get(), 8, provider("Notes", true));
    assertEquals("com.example.widgets.Configure", configure.intent.getComponent().getClassName());
    // The second widget is not on a page until its configure activity returns RESULT_OK.
    assertEquals(1, widgetPages());
    shadowOf(lock.get()).receiveResult(configure.intent, Activity.RESULT_OK,
        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
    assertEquals(2, widgetPages());
    // The newest widget is at page 1, before the earlier one.
    assertEquals(8, widgetAt(1).getTag());

    // Tearing down and locking again rebuilds the pages from the stored ids in the same order: 8,
    // then 7.
    lock.pause().stop().destroy();
    LockScreenTest.lock();
    frames(100);
    assertEquals(2, widgetPages());
    assertEquals(8, widgetAt(1).getTag());
    assertEquals(7, widgetAt(2).getTag());
  }

  @Test public void aWidgetHeldAndDraggedDownIsRemovedForGood() {
    ActivityController<LockscreenActivity> lock = LockScreenTest.lock();
    pick(lock.get(), 7, provider("Clock", false));
    pick(lock.get(), 9, provider("Weather", false));
    frames(500);
    View widget = widgetAt(1);
    assertEquals(9, widget.getTag());
    // Centre of the widget, in the pages view's coordinates.
    float x = widget.getLeft() + widget.getWidth() / 2f;
    float y = widget.getTop() + widget.getHeight() / 2f;
    View pages = pages();
    long t = SystemClock.uptimeMillis();
    pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    // A 600 ms hold before moving turns the touch into a long press. The finger then moves down
    // 300 px in steps of 30.
    LockScreenTest.idle(600);
    for (int step = 0; step <= 10; step++) {
      LockScreenTest.idle(10);
      pages.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
          MotionEvent.ACTION_MOVE, x, y + step * 30, 0));
    }
    pages.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(),
        MotionEvent.ACTION_UP, x, y + 300, 0));
    frames(1000);
    assertEquals(1, widgetPages());
    // The kept ids are stored as text, and only 7 remains after 9 is dropped.
    assertEquals("7",
        app.getSharedPreferences("lockscreen_widgets", 0).getString("appwidget_ids", null));
  }

  private void installApp(String packageName, String className) throws Exception {
    ComponentName component = new ComponentName(packageName, className);
    // Adds a launchable activity: a component plus a MAIN/LAUNCHER intent filter.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, launcher);
  }

  @Test public void shortcutsShowTheListedAppsAndATapOpensOne() throws Exception {
    GlobalSettings.setShowShortcut(app, true);
    installApp("com.android.mms", "com.android.mms.ui.BootActivity");
    installApp("com.android.browser", "com.android.browser.BrowserActivity");
    LockScreenTest.lock();
    KeyguardShortcutView shortcuts = (KeyguardShortcutView) root().findViewById(R.id.lollipop_shortcuts);
    // Visible because the setting was turned on before locking; both installed apps appear.
    assertEquals(View.VISIBLE, shortcuts.getVisibility());
    assertEquals(2, shortcuts.getItemCount());

    View messages = shortcuts.getChildAt(0);
    View browser = shortcuts.getChildAt(1);
    long t = SystemClock.uptimeMillis();
    messages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    // A cancelled touch starts nothing, though the pressed item keeps an animation.
    messages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, 10, 10, 0));
    browser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertNotNull(messages.getAnimation());
    assertNull(shadowOf(app).getNextStartedActivity());
    // Lifting the finger on the browser item starts its activity within 100 ms.
    browser.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    LockScreenTest.idle(100);
    assertEquals("com.android.browser.BrowserActivity",
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  private static boolean statusBarShown(Activity lock) {
    // The status bar counts as shown while the window carries FLAG_FORCE_NOT_FULLSCREEN.
    return (lock.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0;
  }

  @Test public void aPullFromTheTopShowsTheStatusBarForAWhileOrUntilTheNextTouch() {
    Activity lock = LockScreenTest.lock().get();
    View strip = root().findViewById(R.id.keyguard_show_statusbar_view);
    // Starts 2 px into the top strip and pulls down 198 px.
    drag(strip, 100, 2, 100, 200);
    assertTrue(statusBarShown(lock));
    long t = SystemClock.uptimeMillis();
    // Any touch on the host view hides the bar again at once.
    root().findViewById(R.id.keyguard_host_view).dispatchTouchEvent(
        MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
    assertFalse(statusBarShown(lock));

    drag(strip, 100, 2, 100, 200);
    assertTrue(statusBarShown(lock));
    // Left alone, the bar hides again within 2.6 s.
    LockScreenTest.idle(2600);
    assertFalse(statusBarShown(lock));

    // With the setting off, the same pull does nothing.
    AppSettings.setSwipeShowStatusbar(app, false);
    drag(strip, 100, 2, 100, 200);
    assertFalse(statusBarShown(lock));
  }

  @Test public void theBatteryMeterShowsTheLevelBesideIt() throws Exception {
    // Sticky, so a receiver registered later still gets it. Level 57 of scale 100 shows as 57%.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
    LockScreenTest.lock();
    frames(50);
    TextView percentage = (TextView) root().findViewById(R.id.battery_percentage);
    assertEquals("57%", percentage.getText().toString());
    // A test broadcast from another app leaves the meter's text unchanged.
    otherApp().sendBroadcast(new Intent("com.android.systemui.BATTERY_LEVEL_TEST"));
    frames(500);
    assertEquals("57%", percentage.getText().toString());
    int levelColor = percentage.getCurrentTextColor();

    // Plugged in at 58%, the text shows the new level in the charge colour, which differs from the
    // earlier colour.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 58).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    frames(50);
    assertEquals("58%", percentage.getText().toString());
    assertEquals(app.getResources().getColor(R2.Color.batterymeter_charge_color),
        percentage.getCurrentTextColor());
    assertNotEquals(levelColor, percentage.getCurrentTextColor());
  }

  @Test public void theOwnerLineFollowsTheOwnerInfoType() {
    // The system owner-info setting is shown by default and followed while the screen is up; 100
    // ms after a change, the new text is on screen.
    Settings.System.putString(app.getContentResolver(), "lock_screen_owner_info", "Ann's phone");
    ActivityController<LockscreenActivity> lock = LockScreenTest.lock();
    TextView owner = (TextView) root().findViewById(R.id.lollipop_owner_text);
    assertEquals(View.VISIBLE, owner.getVisibility());
    assertEquals("Ann's phone", owner.getText().toString());
    Settings.System.putString(app.getContentResolver(), "lock_screen_owner_info", "Bob's phone");
    LockScreenTest.idle(100);
    assertEquals("Bob's phone", owner.getText().toString());
    lock.pause().stop().destroy();

    // The custom type shows the app's own saved owner text instead.
    GlobalSettings.setOwnerInfoType(app, GlobalSettings.LOCKSCREEN_OWNER_INFO_TYPE_CUSTOM);
    GlobalSettings.setOwnerInfo(app, "If found, call 555 0100");
    lock = LockScreenTest.lock();
    owner = (TextView) root().findViewById(R.id.lollipop_owner_text);
    assertEquals("If found, call 555 0100", owner.getText().toString());
    lock.pause().stop().destroy();

    // The hide type removes the line.
    GlobalSettings.setOwnerInfoType(app, GlobalSettings.LOCKSCREEN_OWNER_INFO_TYPE_HIDE);
    LockScreenTest.lock();
    assertEquals(View.GONE, root().findViewById(R.id.lollipop_owner_text).getVisibility());
  }

  /** The phone's call log and messages: a table named after the last path segment. */
  public static class PhoneProvider extends ContentProvider {
    /**
     * In-memory database built for each provider instance in onCreate.
     */
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
      // create(null) opens a database held only in memory, so it starts empty each time.
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE calls (type INTEGER, new INTEGER)");
      db.execSQL("CREATE TABLE inbox (read INTEGER)");
      return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder) {
      // The table is the URI's last segment: the SMS inbox URI reads inbox, and the call log's
      // calls URI reads calls.
      return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null,
          sortOrder);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      db.insert(uri.getLastPathSegment(), null, values);
      // Notifying the URI lets observers of that URI, such as the lock screen's, see the change.
      getContext().getContentResolver().notifyChange(uri, null);
      return uri;
    }

    @Override public int update(Uri uri, ContentValues values, String selection,
        String[] selectionArgs) {
      int count = db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
      getContext().getContentResolver().notifyChange(uri, null);
      return count;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
      // Deletes change nothing and report 0 rows.
      return 0;
    }

    @Override public String getType(Uri uri) {
      return null;
    }
  }

  private static boolean showsText(View view, String text) {
    // Matches only a shown text view whose text is exactly this, searching the whole subtree.
    if (view instanceof TextView && view.isShown()
        && text.equals(((TextView) view).getText().toString())) {
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (showsText(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  @Test public void missedCallsAndUnreadMessagesShowInTheMissedEventPanel() {
    // Registers one provider for each authority, and each gets its own in-memory database.
    Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
    Robolectric.setupContentProvider(PhoneProvider.class, "sms");
    LockScreenTest.lock();
    View panel = root().findViewById(R.id.lollipop_missed_events);
    for (int i = 0; i < 2; i++) {
      ContentValues call = new ContentValues();
      call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
      call.put(CallLog.Calls.NEW, 1);
      app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }
    ContentValues message = new ContentValues();
    message.put("read", 0);
    app.getContentResolver().insert(Uri.parse("content://sms/inbox"), message);
    frames(500);
    // Two new missed calls and one unread message reach the panel through the change
    // notifications.
    assertTrue(showsText(panel, "2 missed calls"));
    assertTrue(showsText(panel, "1 unread messages"));
    ImageView icon = (ImageView) panel.findViewById(R.id.icon);
    assertNotNull(icon.getDrawable());

    ContentValues read = new ContentValues();
    read.put("read", 1);
    // Marking the message read removes the message line, while the call line stays.
    app.getContentResolver().update(Uri.parse("content://sms/inbox"), read, null, null);
    frames(500);
    assertTrue(showsText(panel, "2 missed calls"));
    assertFalse(showsText(panel, "1 unread messages"));
  }
}
