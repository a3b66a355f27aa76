/*
 * Robolectric tests of LockscreenService and of the keyguard it shows in the lock process through
 * GuardDaemonActivity. startService first builds a KeyguardService and registers its binder as the
 * answer to any bind for that component. It then starts the lock service and builds the guard
 * activity from the intent the service itself started. Screen on and off broadcasts, app
 * broadcasts and binder calls drive the service. Several tests read private fields by reflection
 * (keyguardLock, lockscreen, lockSounds, pickingWidget), so renaming those fields breaks these
 * tests. Broadcasts sent through otherApp() check that only the app's own broadcasts take effect.
 */
package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.DevicePolicyReceiver;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.app.LockScreenService;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.music.IMusicPlayer;
import com.velvavex.core.sdk.music.IMusicStateCallback;
import com.velvavex.core.sdk.root.RootService;
import com.velvavex.host.app.KeepAliveWarningActivity;
import com.velvavex.host.app.lockscreen.GuardDaemonActivity;
import com.velvavex.host.app.lockscreen.HomeChooserActivity;
import com.velvavex.host.app.lockscreen.HomeLauncher;
import com.velvavex.host.app.lockscreen.KeyguardService;
import com.velvavex.host.app.lockscreen.LockscreenReceiver;
import com.velvavex.host.app.lockscreen.LockscreenService;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;
import com.velvavex.host.util.IntentUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The lock service, and the keyguard it hosts in the lock process through the guard activity. */
@Config(shadows = ShadowLockscreenProcess.class)
public class LockServiceTest extends AppTest {
  /**
   * Shared with LockScreenTest's static helpers through RuntimeEnvironment, so both see the same
   * broadcasts and started intents.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by every startService call and replaced by the next one. Tests that restart the service
   * destroy the old controller first.
   */
  private ServiceController<LockscreenService> service;
  private ActivityController<GuardDaemonActivity> guard;
  /**
   * Kept so the rotation test can deliver a configuration change straight to the bound service.
   */
  private KeyguardService keyguardService;

  private Intent nextStarted(Class<?> type) {
    // Pops the started-activity queue until a matching class is found. Intents for other classes
    // are consumed on the way, so a later lookup cannot find them. Returns null once the queue is
    // empty.
    for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null;
        intent = shadowOf(app).getNextStartedActivity()) {
      if (type.getName().equals(intent.getComponent().getClassName())) {
        return intent;
      }
    }
    return null;
  }

  /**
   * Starts the lock service with the app's intent, and the guard activity it asks for; the system
   * answers its bind with the keyguard service of the lock process.
   */
  private void startService(Intent intent) {
    // The binder is registered before the lock service is built, so it is already in place
    // whichever lifecycle step binds to it.
    keyguardService = Robolectric.setupService(KeyguardService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, KeyguardService.class), keyguardService.onBind(null));
    // Flags 0 and start id 1. The home test later sends a second command with start id 2.
    service = Robolectric.buildService(LockscreenService.class, intent).create().startCommand(0, 1);
    LockScreenTest.idle(100);
    // The guard is built from the intent the service really started, so it gets exactly the extras
    // the service chose.
    guard = Robolectric.buildActivity(GuardDaemonActivity.class, nextStarted(GuardDaemonActivity.class))
        .setup();
    LockScreenTest.idle(100);
  }

  /** The next service that the app starts; those the ad SDK starts from its own threads are skipped. */
  private Intent nextStartedService() {
    Intent intent = shadowOf(app).getNextStartedService();
    // Only that package is filtered out. Intents with any other package, or none, are returned.
    while (intent != null && "com.google.android.gms".equals(intent.getPackage())) {
      intent = shadowOf(app).getNextStartedService();
    }
    return intent;
  }

  private void startService() {
    startService(IntentUtils.getLockscreenServiceIntent(app));
  }

  private boolean lockShown() {
    // true only when the controller is registered and its root view is attached to a window.
    return LockScreenTest.keyguard() != null
        && LockScreenTest.keyguard().getLockscreen().rootView.isAttachedToWindow();
  }

  private void screen(boolean on) {
    app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    // The 500 ms idle lets receivers and the lock screen's posted work run before the caller
    // checks.
    LockScreenTest.idle(500);
  }

  @Test public void screenOffLocksThroughTheGuardAndUnlockingReleasesIt() {
    startService();
    assertFalse(lockShown());
    screen(false);
    // Screen-off alone, with no explicit lock command, is expected to show the lock and send one
    // LOCKED broadcast.
    assertTrue(lockShown());
    // screenLocked is a static field on LockScreenService, so it must be set here and cleared
    // again on unlock.
    assertTrue(LockScreenService.screenLocked);
    assertEquals(1, LockScreenTest.broadcasts("com.velvavex.intent.action.LOCKED"));

    View lockScreen = LockScreenTest.keyguard().getLockscreen().rootView;
    assertNotNull(lockScreen.findViewById(R.id.lollipop_panel));
    LockScreenTest.keyguard().authenticate(true, null);
    LockScreenTest.idle(500);
    // Unlocking must remove the same root view from its window, not just hide it.
    assertFalse(lockScreen.isAttachedToWindow());
    assertEquals(1, LockScreenTest.broadcasts("com.velvavex.intent.action.UNLOCKED"));
    assertFalse(LockScreenService.screenLocked);
  }

  @Test public void theScreenTurningOnAndOffReachesTheShownLockScreen() {
    startService();
    screen(false);
    screen(true);
    View pages = LockScreenTest.keyguard().getLockscreen().rootView.findViewById(R.id.keyguard_paged_view);
    // The offset after screen-on is taken as the theme's page. Scrolling to 0 and turning the
    // screen off again must bring it back, which shows that screen-off reaches the lock screen
    // already on display.
    int themePage = pages.getScrollX();
    pages.scrollTo(0, 0);
    screen(false);
    assertEquals(themePage, pages.getScrollX());
  }

  @Test public void bootStartsTheServiceWhichLocksWhenEnabled() {
    AppSettings.setLockscreenEnabled(app, false);
    new LockscreenReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // With the lock screen disabled, boot must start no service at all.
    assertNull(nextStartedService());

    AppSettings.setLockscreenEnabled(app, true);
    new LockscreenReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    Intent boot = nextStartedService();
    assertEquals(LockscreenService.class.getName(), boot.getComponent().getClassName());
    // The service is started with the exact intent the receiver produced at boot.
    startService(boot);
    // After startService's own 200 ms the lock is not yet shown. It appears within a further 2000
    // ms, so showing it at boot is delayed.
    assertFalse(lockShown());
    LockScreenTest.idle(2000);
    assertTrue(lockShown());
  }

  @Test public void theKeepAliveNotificationOpensAScreenThatTurnsItOff() throws Exception {
    startService();
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    // The notification's content intent is read from the shadow PendingIntent, and it must open
    // KeepAliveWarningActivity.
    Intent warning = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(KeepAliveWarningActivity.class.getName(), warning.getComponent().getClassName());
    KeepAliveWarningActivity screen = Robolectric.buildActivity(KeepAliveWarningActivity.class, warning)
        .setup().get();
    screen.findViewById(R.id.turn_off).performClick();
    LockScreenTest.idle(100);
    assertFalse(AppSettings.isKeepAlive(app));
    // Turning keep-alive off must clear the setting, leave foreground state and close the warning
    // screen.
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertTrue(screen.isFinishing());

    // A fresh service started after the setting is off must post no foreground notification.
    service.destroy();
    startService();
    assertNull(shadowOf(service.get()).getLastForegroundNotification());
  }

  @Test public void homeWhileLockedKeepsTheLockAndOtherwiseOpensTheChosenHome() {
    startService();
    screen(false);
    ActivityController<HomeLauncher> home = Robolectric.buildActivity(HomeLauncher.class).setup();
    // Opening HomeLauncher while locked is expected to start the service with do_lock set.
    // Services started earlier are skipped until that one is found.
    Intent relock = shadowOf(app).getNextStartedService();
    while (!relock.getBooleanExtra("do_lock", false)) {
      relock = shadowOf(app).getNextStartedService();
    }
    // The relock command is fed to the running service as a second start with start id 2.
    service.withIntent(relock).startCommand(0, 2);
    LockScreenTest.idle(100);
    assertTrue(lockShown());

    LockScreenTest.keyguard().authenticate(true, null);
    LockScreenTest.idle(500);
    // Once unlocked, a pause and resume of the launcher must open the chooser instead of
    // relocking.
    home.pause().resume();
    assertNotNull(nextStarted(HomeChooserActivity.class));
  }

  /**
   * Records the callbacks in the order they arrive, so the assertions below also check their
   * order.
   */
  private static class MusicState extends IMusicStateCallback.Stub {
    final List<String> tracks = new ArrayList<>();
    final List<Integer> states = new ArrayList<>();

    @Override public void updateMetaData(Bundle metaData) {
      tracks.add(metaData.getString("track"));
    }

    @Override public void updatePlayPauseState(int state) {
      states.add(state);
    }
  }

  @Test public void musicCommandsBecomeMediaBroadcastsAndThePlayerStateComesBack() throws Exception {
    startService();
    IMusicPlayer player = IMusicPlayer.Stub.asInterface(service.get().onBind(new Intent()));
    player.next();
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    // The last broadcast sent carries the media key. Only the key-up event of the press is
    // checked.
    KeyEvent key = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, key.getKeyCode());
    assertEquals(KeyEvent.ACTION_UP, key.getAction());

    // In music control mode 1 the same player command becomes a music-service command broadcast
    // instead.
    AppSettings.setMusicControlMode(app, 1);
    player.prev();
    assertEquals(1, LockScreenTest.broadcasts("com.android.music.musicservicecommand.previous"));

    MusicState state = new MusicState();
    player.registerStateCallback(state);
    app.sendBroadcast(new Intent("com.android.music.playstatechanged")
        .putExtra("playing", true).putExtra("track", "Blue").putExtra("artist", "Ann"));
    LockScreenTest.idle(100);
    // The one playstatechanged broadcast must produce two play-state updates in this order, and
    // one metadata update carrying the track extra.
    assertEquals("[1, 0]", state.states.toString());
    assertEquals("[Blue]", state.tracks.toString());
  }

  @Test public void lockNowLocksTheDeviceOnlyForTheDeviceAdmin() {
    startService();
    KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    app.sendBroadcast(new Intent("com.velvavex.intent.action.LOCK_NOW"));
    LockScreenTest.idle(100);
    // Without an active device admin, LOCK_NOW must leave the system keyguard unlocked.
    assertFalse(keyguardManager.isKeyguardLocked());

    DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    shadowOf(dpm).setActiveAdmin(new ComponentName(app, DevicePolicyReceiver.class));
    app.sendBroadcast(new Intent("com.velvavex.intent.action.LOCK_NOW"));
    LockScreenTest.idle(100);
    assertTrue(keyguardManager.isKeyguardLocked());
  }

  private KeyguardManager.KeyguardLock systemKeyguardLock() {
    // Reads the service's private keyguardLock field. It holds the disabled system lock while the
    // service runs and is null once the lock is given back.
    return ReflectionHelpers.getField(service.get(), "keyguardLock");
  }

  @Test public void theSystemKeyguardStaysOffWhileTheServiceRunsUntilAskedBack() throws Exception {
    startService();
    assertFalse(shadowOf(systemKeyguardLock()).isEnabled());
    KeyguardManager.KeyguardLock disabled = systemKeyguardLock();
    // The same request from another app must be ignored: the lock stays disabled and the field
    // keeps the same object.
    otherApp().sendBroadcast(new Intent("com.velvavex.intent.action.DISABLE_KEYGUARD")
        .putExtra("com.velvavex.intent.extra.DISABLE_KEYGUARD", false));
    LockScreenTest.idle(100);
    assertSame(disabled, systemKeyguardLock());
    app.sendBroadcast(new Intent("com.velvavex.intent.action.DISABLE_KEYGUARD")
        .putExtra("com.velvavex.intent.extra.DISABLE_KEYGUARD", false));
    LockScreenTest.idle(100);
    // The app's own request re-enables the lock it had disabled and drops its reference to it.
    assertTrue(shadowOf(disabled).isEnabled());
    assertNull(systemKeyguardLock());
  }

  @Test public void aThemeChangeEndsTheUnlockedLockProcess() throws Exception {
    // A fixed pid makes Process.myPid() a known value, so wasKilled can tell whether the process
    // killed itself.
    ShadowProcess.setPid(4321);
    startService();
    screen(false);
    LockScreenTest.keyguard().authenticate(true, null);
    LockScreenTest.idle(500);
    // A theme change from another app must not end the process, even after unlocking.
    otherApp().sendBroadcast(new Intent("com.velvavex.intent.action.THEME_CHANGED"));
    LockScreenTest.idle(100);
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    app.sendBroadcast(new Intent("com.velvavex.intent.action.THEME_CHANGED"));
    LockScreenTest.idle(100);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test public void aPreviewEndsWithItsBroadcastAndTheLockProcess() {
    Intent preview = IntentUtils.getLockscreenServiceIntent(app).putExtra("do_lock", true)
        .putExtra("preview_mode", true).putExtra("disable_secure", true);
    startService(preview);
    assertTrue(lockShown());
    LockScreenTest.keyguard().authenticate(true, null);
    LockScreenTest.idle(500);
    // The preview-finished broadcast is sent right after unlocking, while the process is still
    // alive. The process is killed within the next 2000 ms.
    assertEquals(1, LockScreenTest.broadcasts("com.velvavex.intent.action.THEME_PREVIEW_FINISHED"));
    assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    LockScreenTest.idle(2000);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test public void theKeyguardStartsActivitiesForResultsThroughTheGuardAndRebuildsOnRotation() {
    startService();
    screen(false);
    KeyguardController2 keyguard = LockScreenTest.keyguard();
    // The picker is started for a result through the guard activity, not by the keyguard itself.
    // pickingWidget stays true until that result is delivered.
    keyguard.startWidgetPicker();
    ShadowActivity.IntentForResult picker = shadowOf(guard.get()).getNextStartedActivityForResult();
    assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, picker.intent.getAction());
    assertTrue(ReflectionHelpers.<Boolean>getField(keyguard, "pickingWidget"));
    // A cancelled result delivered to the guard must reach the keyguard and clear pickingWidget.
    shadowOf(guard.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    LockScreenTest.idle(100);
    assertFalse(ReflectionHelpers.<Boolean>getField(keyguard, "pickingWidget"));

    View portrait = keyguard.getLockscreen().rootView;
    // After the qualifiers switch to landscape, the configuration change sent to the service must
    // take down the old root and show a newly built one.
    RuntimeEnvironment.setQualifiers("+land");
    keyguardService.onConfigurationChanged(app.getResources().getConfiguration());
    LockScreenTest.idle(100);
    assertFalse(portrait.isAttachedToWindow());
    assertNotSame(portrait, LockScreenTest.keyguard().getLockscreen().rootView);
    assertTrue(lockShown());
  }

  /** The test themes have no code to load, so the service falls back to the default theme. */
  @Test public void inRandomModeUnlockingMovesToAnotherTheme() {
    installTheme("com.example.theme.one");
    installTheme("com.example.theme.two");
    ThemeManager themes = ThemeManager.getInstance(app);
    List<ThemeInfo> random = new ArrayList<>();
    for (ThemeInfo theme : themes.getThemes()) {
      // Only the two test themes are put in the random set. Whatever themes the app already has
      // are left out.
      if (theme.packageName.startsWith("com.example.theme.")) {
        random.add(theme);
      }
    }
    themes.saveRandomThemes(random);
    themes.setRandomMode(true);
    startService();
    screen(false);
    // THEME_CHANGED broadcasts sent so far, including any sent while locking, form the baseline.
    int changes = LockScreenTest.broadcasts("com.velvavex.intent.action.THEME_CHANGED");
    LockScreenTest.keyguard().authenticate(true, null);
    LockScreenTest.idle(1000);
    // Nothing new within 1000 ms of unlocking; exactly one more within 2000 ms, so the move to
    // another theme is delayed.
    assertEquals(changes, LockScreenTest.broadcasts("com.velvavex.intent.action.THEME_CHANGED"));
    LockScreenTest.idle(1000);
    assertEquals(changes + 1, LockScreenTest.broadcasts("com.velvavex.intent.action.THEME_CHANGED"));
  }

  /** The default theme's lock sounds, played on the pool of the theme that the service holds. */
  private ShadowSoundPool lockSounds() {
    // Follows the service's private lockscreen field to that object's private lockSounds pool.
    // Both names must match the fields.
    Object theme = ReflectionHelpers.getField(service.get(), "lockscreen");
    return shadowOf(ReflectionHelpers.<SoundPool>getField(theme, "lockSounds"));
  }

  @Test public void lockingPlaysTheThemesLockSoundWhileTheSettingIsOn() {
    startService();
    screen(false);
    // Marks the sound as loaded in the shadow pool. The lock sound is only found played after this
    // load is reported.
    lockSounds().notifyResourceLoaded(R.raw.lock, true);
    assertTrue(lockSounds().wasResourcePlayed(R.raw.lock));

    LockScreenTest.keyguard().authenticate(true, null);
    LockScreenTest.idle(500);
    // The setting is turned off while unlocked, so the next lock must show without a second
    // playback.
    GlobalSettings.setEnableLockSound(app, false);
    ShadowSoundPool played = lockSounds();
    screen(true);
    screen(false);
    assertTrue(lockShown());
    // The service must keep the same pool across the relock. The count of 1 therefore covers both
    // locks.
    assertSame(played, lockSounds());
    assertEquals(1, played.getResourcePlaybacks(R.raw.lock).size());
  }

  @Test public void aLockScreenShownWithTheNavigationBarOffAsksForRoot() {
    AppSettings.DEBUG = true;
    AppSettings.setDisableNavBar(app, true);
    try {
      startService();
      // The static context is cleared first, so finding it set afterwards proves that this draw of
      // the lock screen set it.
      ReflectionHelpers.setStaticField(RootService.class, "context", null);
      LockScreenTest.lock();
      // Drawn as the hardware renderer draws it (not a plain Canvas), which tells it is shown.
      View root = LockPagesTest.root();
      root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)) {});
      LockScreenTest.idle(100);
      // The context handed to RootService must be the running lock service itself.
      assertSame(service.get(), ReflectionHelpers.getStaticField(RootService.class, "context"));
    } finally {
      // DEBUG is static, so it is reset even when an assertion fails.
      AppSettings.DEBUG = false;
    }
  }
}
