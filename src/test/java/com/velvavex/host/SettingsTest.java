/*
 * Exercises each settings screen by walking from the main screen's drawer through
 * ToolbarFragmentActivity instances, each built from the intent the previous one started. It then
 * checks what a click writes to AppSettings or GlobalSettings and which services, broadcasts,
 * dialogs or activities follow. open leaves the last screen and its controller in fields that
 * fragment, click, choose, toggleSwitch, pick and answer all read, so those helpers work only
 * after open. Single tests swap in ShadowHomeChoice so the home-app choice can be seen, or
 * ShadowLockscreenProcess so the lock screen can be built.
 */
package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.music.IMusicPlayer;
import com.velvavex.host.app.MainActivity;
import com.velvavex.host.app.ShortcutSelectActivity;
import com.velvavex.host.app.ToolbarFragmentActivity;
import com.velvavex.host.app.lockscreen.HomeLauncher;
import com.velvavex.host.app.lockscreen.LockscreenService;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screens, each reached from the main screen's drawer as a user would. */
public class SettingsTest extends AppTest {
  @Rule public StubServerRule stub = new StubServerRule();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * open replaces controller and screen on every call, and recreate or a nested screen opened by
   * hand must reset them too, or the helpers act on a stale activity.
   */
  private ActivityController<ToolbarFragmentActivity> controller;
  private ToolbarFragmentActivity screen;

  /** Opens a drawer item's screen, then the preferences named by keys, each on its own screen. */
  private PreferenceFragmentCompat open(String drawerItem, String... keys) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainScreenTest.clickDrawerItem(main, drawerItem);
    Intent next = shadowOf(main).getNextStartedActivity();
    // Runs keys.length + 1 times: the first pass builds the drawer item's screen, and each later
    // pass the screen the previous key's click started; open("Settings", "more", "sound") builds
    // three screens and returns the sound one.
    for (int i = 0; i <= keys.length; i++) {
      controller = Robolectric.buildActivity(ToolbarFragmentActivity.class, next).setup();
      screen = controller.get();
      if (i < keys.length) {
        fragment().findPreference(keys[i]).performClick();
        next = shadowOf(screen).getNextStartedActivity();
      }
    }
    return fragment();
  }

  private PreferenceFragmentCompat fragment() {
    return (PreferenceFragmentCompat) screen.getSupportFragmentManager()
        .findFragmentById(R.id.content);
  }

  /**
   * The idle lets work posted by the preference's listener run before the test asserts.
   */
  private void click(String key) {
    fragment().findPreference(key).performClick();
    LockScreenTest.idle(100);
  }

  /**
   * The on/off switch of the whole screen is the action bar's custom view, so a click flips the
   * setting the screen controls.
   */
  private void toggleSwitch() {
    ((SwitchCompat) screen.getSupportActionBar().getCustomView()).performClick();
  }

  private Intent nextStartedService() {
    return shadowOf(app).getNextStartedService();
  }

  @Test public void theLockScreenSwitchStartsAndStopsTheLockService() {
    open("Settings");
    click("enable_lockscreen");
    assertFalse(AppSettings.isLockscreenEnabled(app));
    assertEquals(LockscreenService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    click("enable_lockscreen");
    assertTrue(AppSettings.isLockscreenEnabled(app));
    Intent started = null;
    // Every started service is drained and only the last is kept, so a service started earlier in
    // the test doesn't hide the one that re-enabling started.
    for (Intent service = nextStartedService(); service != null; service = nextStartedService()) {
      started = service;
    }
    assertEquals(LockscreenService.class.getName(), started.getComponent().getClassName());
  }

  /** Answers a list preference the way its dialog does. */
  private void choose(String key, String value) {
    ListPreference list = (ListPreference) fragment().findPreference(key);
    // Like the real dialog, the value is stored only if the preference's change listener accepts
    // it.
    if (list.callChangeListener(value)) {
      list.setValue(value);
    }
    LockScreenTest.idle(100);
  }

  private AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test public void disablingTheSystemLockTellsTheLockServiceAndOffersTheSystemChooser() {
    open("Settings", "disable_system_locker");
    click("force_disable");
    assertFalse(AppSettings.isForceDisableSystemLocker(app));
    // The last broadcast is the one the force_disable click sent; its extra is false, matching the
    // setting that is now off.
    Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals("com.velvavex.intent.action.DISABLE_KEYGUARD", sent.getAction());
    assertFalse(sent.getBooleanExtra("com.velvavex.intent.extra.DISABLE_KEYGUARD", true));
    click("choose_system_locker");
    assertEquals("android.app.action.SET_NEW_PASSWORD",
        shadowOf(screen).getNextStartedActivity().getAction());
  }

  /**
   * With ShadowHomeChoice, getHomeActivities reports the preferred HOME activity, which is how the
   * screen can see that this app became home.
   */
  @Config(shadows = ShadowHomeChoice.class)
  @Test public void lockingTheHomeKeyMakesTheAppHomeAndItForwardsToThePickedLauncher() throws Exception {
    // A second home app is registered so the preferred-home list has another launcher to offer.
    ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
    IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
    home.addCategory(Intent.CATEGORY_HOME);
    home.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);

    open("Settings", "force_lock_home");
    click("force_lock_home");
    // Confirming the dialog starts an intent with the HOME category, the system's home chooser.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    LockScreenTest.idle(100);
    assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    // The user picks this app as the home app in the system's chooser.
    app.getPackageManager().addPreferredActivity(home, 0, null,
        new ComponentName(app, HomeLauncher.class));
    // Pausing and resuming makes the screen re-read the home choice; the checkbox shows checked
    // only once HomeLauncher is the preferred HOME activity.
    controller.pause().resume();
    assertTrue(((CheckBoxPreference) fragment().findPreference("force_lock_home")).isChecked());

    click("choose_preferred_home");
    // The list's first item is the registered launcher; once stored, a freshly built HomeLauncher
    // starts that launcher.
    dialog().getListView().performItemClick(null, 0, 0);
    assertEquals(launcher, AppSettings.getPreferredLauncher(app));
    HomeLauncher homeKey = Robolectric.buildActivity(HomeLauncher.class).setup().get();
    assertEquals(launcher, shadowOf(homeKey).getNextStartedActivity().getComponent());
  }

  /**
   * The EditText is reached through AlertDialog's internal fields mAlert and mView, so this
   * depends on those field names in the framework code Robolectric runs.
   */
  private void typeInDialog(String text) {
    AlertDialog dialog = dialog();
    ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mView"))
        .setText(text);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    LockScreenTest.idle(100);
  }

  /** Ends on the lock screen, which lives in the lock process. */
  @Config(shadows = ShadowLockscreenProcess.class)
  @Test public void theLockScreenFaceTakesAlarmCarrierOwnerInfoAndDateFormat() {
    open("Settings", "home_screen");
    // The alarm switch is checked against its starting value, so the test holds whatever the
    // default is.
    boolean alarm = GlobalSettings.isAlarmEnable(app);
    click("enable_alarm");
    assertEquals(!alarm, GlobalSettings.isAlarmEnable(app));

    // Choosing "2" opens a text dialog; the typed text is saved and the carrier text type becomes
    // 2.
    choose("carrier_text", "2");
    typeInDialog("Night owl");
    assertEquals(2, GlobalSettings.getCarrierTextType(app));
    assertEquals("Night owl", GlobalSettings.getSavedCarrierText(app));

    choose("owner_info", "2");
    typeInDialog("If found, call 555 0100");
    // A freshly inflated keyguard layout shows whether the owner setting reaches the view: its
    // text for type 2, GONE for type 0.
    TextView owner = (TextView) LayoutInflater.from(app).inflate(R.layout.lollipop_keyguard, null)
        .findViewById(R.id.lollipop_owner_text);
    assertEquals("If found, call 555 0100", owner.getText().toString());
    choose("owner_info", "0");
    owner = (TextView) LayoutInflater.from(app).inflate(R.layout.lollipop_keyguard, null)
        .findViewById(R.id.lollipop_owner_text);
    assertEquals(View.GONE, owner.getVisibility());

    choose("date_format", "3");
    assertEquals(3, GlobalSettings.getDateFormat(app));

    // The default theme's lock screen shows them.
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    // An alarm one hour ahead (3600000 ms) gives the alarm line something to show once the alarm
    // setting is on.
    alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3600000, null),
        PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
    ActivityController<?> lock = LockScreenTest.lock();
    View face = LockPagesTest.root();
    assertEquals("Night owl", ((TextView) face.findViewById(R.id.lollipop_carrier)).getText().toString());
    // The toggle above left the alarm setting off, so the line is GONE even with an alarm set;
    // toggling it back below makes it show "Alarm …".
    assertEquals(View.GONE, face.findViewById(R.id.lollipop_alarm).getVisibility());
    assertEquals("EEE, MMM d", ((TextClock) face.findViewById(R.id.lollipop_date)).getFormat12Hour());
    lock.pause().stop().destroy();
    click("enable_alarm");
    LockScreenTest.lock();
    TextView nextAlarm = (TextView) LockPagesTest.root().findViewById(R.id.lollipop_alarm);
    assertEquals(View.VISIBLE, nextAlarm.getVisibility());
    assertTrue(nextAlarm.getText().toString().startsWith("Alarm "));
  }

  @Test public void shortcutsAreAddedReplacedAndRemovedForTheLockScreen() throws Exception {
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
    ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
    ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
    // The loop variable app hides the field, so the application is reached as this.app inside the
    // loop.
    for (ComponentName app : new ComponentName[] {browser, notes, clock}) {
      shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
      shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, launcher);
    }
    open("Settings", "home_screen", "enable_shortcut");
    toggleSwitch();
    assertTrue(GlobalSettings.isShowShortcut(app));
    ViewGroup row = screen.findViewById(R.id.shortcut_container);
    // Two children at the start: the browser shortcut, removed at the end, and last the add slot
    // whose first child opens the picker.
    assertEquals(2, row.getChildCount());

    ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0).performClick();
    pick(notes);
    assertTrue(GlobalSettings.getShortcutAppList(app).contains("com.example.notes/com.example.notes.Main;"));
    assertEquals(3, row.getChildCount());

    // Clicking an existing shortcut opens the picker to replace that shortcut.
    row.getChildAt(1).performClick();
    // The screen turns while the picker is open.
    ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
    // recreate rebuilds the activity as after a rotation; the result then goes to the new screen,
    // and row is looked up again because the old views belong to the destroyed activity.
    screen = controller.recreate().get();
    row = screen.findViewById(R.id.shortcut_container);
    answer(picker, clock);
    String list = GlobalSettings.getShortcutAppList(app);
    assertTrue(list.contains("com.example.clock/com.example.clock.Main;"));
    assertFalse(list.contains("com.example.notes"));

    // A long click puts the row into a remove mode, after which a click on the same child removes
    // that shortcut rather than replacing it.
    row.getChildAt(0).performLongClick();
    row.getChildAt(0).performClick();
    assertFalse(GlobalSettings.getShortcutAppList(app).contains("com.android.browser"));
    assertEquals(2, row.getChildCount());
  }

  /** Picks an app in the shortcut picker that the settings started. */
  private void pick(ComponentName choice) {
    answer(shadowOf(screen).getNextStartedActivityForResult(), choice);
  }

  private void answer(ShadowActivity.IntentForResult picker, ComponentName choice) {
    assertEquals(ShortcutSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
    // The result carries pkg_name and clz_name, which the settings store as "package/class;" in
    // the shortcut list.
    shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
        .putExtra("pkg_name", choice.getPackageName()).putExtra("clz_name", choice.getClassName()));
    LockScreenTest.idle(100);
  }

  @Test public void moreSetsTimeoutAndDoubleTapThroughDeviceAdminAndKeepAlive() {
    open("Settings", "more");
    // Storing a timeout of 30 also starts a request to add a device admin; double_tap below does
    // the same.
    choose("screen_time_out", "30");
    Intent admin = shadowOf(screen).getNextStartedActivity();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
    assertEquals(30, AppSettings.getScreenTimeOut(app));
    click("double_tap");
    assertTrue(AppSettings.isDoubleTap(app));
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
        shadowOf(screen).getNextStartedActivity().getAction());

    click("keep_alive");
    assertFalse(AppSettings.isKeepAlive(app));
    // Turning keep_alive off sends exactly one KEEP_ALIVED_CHANGED broadcast.
    assertEquals(1, LockScreenTest.broadcasts("com.velvavex.intent.action.KEEP_ALIVED_CHANGED"));
  }

  @Test public void theMusicWidgetSettingsReachTheLockServicesPlayerControl() throws Exception {
    open("Settings", "more", "music_widget");
    boolean enabled = AppSettings.isMusicWidgetEnable(app);
    toggleSwitch();
    assertEquals(!enabled, AppSettings.isMusicWidgetEnable(app));
    choose("music_control_mode", "1");
    // The lock service's binder is used as IMusicPlayer; with control mode 1, next() goes out as
    // the music service's "next" command broadcast.
    IMusicPlayer player = IMusicPlayer.Stub.asInterface(
        Robolectric.buildService(LockscreenService.class).create().get().onBind(new Intent()));
    player.next();
    assertEquals(1, LockScreenTest.broadcasts("com.android.music.musicservicecommand.next"));
  }

  @Test public void notificationSettingsAskForAccessAndKeepTheChosenApps() throws Exception {
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, launcher);
    // A stored name that contains the chat package as a substring checks that adding and removing
    // match whole package names only.
    AppSettings.addNotificationPackage(app, "org.com.example.chat");

    open("Notifications");
    toggleSwitch();
    assertFalse(GlobalSettings.isShowNotification(app));
    toggleSwitch();
    click("app_notification");
    assertTrue(AppSettings.isShowAppNotification(app));
    // Turning app notifications on asks for notification-listener access; confirming opens the
    // system listener settings.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    LockScreenTest.idle(100);
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
        shadowOf(screen).getNextStartedActivity().getAction());

    fragment().findPreference("select_application").performClick();
    controller = Robolectric.buildActivity(ToolbarFragmentActivity.class,
        shadowOf(screen).getNextStartedActivity()).setup();
    screen = controller.get();
    screen.findViewById(R.id.select_all).performClick();
    assertFalse(AppSettings.isShowAllAppNotification(app));
    final ListView apps = screen.findViewById(R.id.list_view);
    // The app list fills in asynchronously, so the looper runs until the adapter has rows.
    StubServerRule.await(() -> apps.getAdapter().getCount() > 0);
    apps.performItemClick(null, 0, 0);
    assertTrue(AppSettings.containsPackage(AppSettings.getNotificationPackages(app), "com.example.chat"));
    AppSettings.addNotificationPackage(app, "com.example.mail");
    // The second click on the same row removes chat again, leaving the look-alike name and mail in
    // order.
    apps.performItemClick(null, 0, 0);
    assertTrue(AppSettings.getNotificationPackages(app).endsWith(",org.com.example.chat,com.example.mail"));
  }

  @Test public void soundSettingsSwitchSoundsAndSetTheVolume() {
    open("Settings", "more", "sound");
    toggleSwitch();
    assertFalse(GlobalSettings.isSoundEnabled(app));
    toggleSwitch();
    click("enable_lock_sound");
    assertFalse(GlobalSettings.isLockSoundEnabled(app));
    click("sound_volume");
    SeekBar volume = dialog().findViewById(R.id.seek_bar);
    volume.setProgress(35);
    // The value is saved only when the listener's stop-tracking callback runs, which setProgress
    // alone doesn't trigger; progress 35 is stored as 0.35.
    shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
    assertEquals(0.35f, GlobalSettings.getSoundVolume(app), 0.001f);
  }

  @Test public void swipePagesSettingsDecideWhichPagesTheLockScreenOffers() {
    open("Settings", "more", "swipe_pages");
    // The left_swipe checkbox turns left swipe off, while the screen's switch controls right
    // swipe.
    click("left_swipe");
    assertFalse(AppSettings.canSwipeLeft(app));
    assertTrue(AppSettings.canSwipeRight(app));
    toggleSwitch();
    assertFalse(AppSettings.canSwipeRight(app));
  }

  @Test public void systemUiSettingsHideTheStatusBarAndItsSwipe() {
    open("Settings", "more", "systemui");
    click("hide_status_bar");
    assertTrue(GlobalSettings.isHideStatusBar(app));
    LockScreenTest.idle(100);
    click("swipe_show_statusbar");
    assertFalse(AppSettings.isSwipeShowStatusbar(app));
  }
}
