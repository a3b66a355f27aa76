/*
 * Robolectric tests of the lock screen activity and of the KeyguardController2 that the app
 * exposes as the system service "velvavex_keyguard". Each test writes its AppSettings first, then
 * starts the activity with lock(). It advances the main looper with idle() and checks views,
 * requested orientation, key handling and the app broadcasts that broadcasts() counts.
 * securityView, press and clickText reach the separate security window and click its buttons by
 * their text. AppSettings.DEBUG is a static field shared by all tests, so the test that sets it
 * resets it in a finally block.
 */
package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvavex.core.R2;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.DevicePolicyReceiver;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.widget.KeyguardSecurityView;
import com.velvavex.host.app.lockscreen.LockscreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@Config(shadows = ShadowLockscreenProcess.class)
public class LockScreenTest extends AppTest {
  /**
   * The same Application object that the static helpers get from RuntimeEnvironment, so settings
   * written here are the ones the activity reads.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Runs the main-looper tasks that fall due within millis of simulated time and moves the clock
   * forward by that much. Delayed work posted by the code under test only runs through this call.
   * The screen-timeout test depends on it: nothing is sent after 4000 ms, and one broadcast has
   * been sent by 5500 ms.
   */
  static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Starts the lock screen by its action, as the lock service does. */
  static ActivityController<LockscreenActivity> lock() {
    Intent intent = new Intent("com.velvavex.intent.action.LOCK_SCREEN")
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // setup() drives create, start, post-create, resume and visible in that order. The 100 ms idle
    // after it lets posted work finish before callers assert.
    ActivityController<LockscreenActivity> lock =
        Robolectric.buildActivity(LockscreenActivity.class, intent).setup();
    idle(100);
    return lock;
  }

  static KeyguardController2 keyguard() {
    // The cast fails if some other object is registered under that name. The call can also return
    // null while nothing is registered, which is why LockServiceTest.lockShown checks for null
    // first.
    return (KeyguardController2) RuntimeEnvironment.getApplication().getSystemService("velvavex_keyguard");
  }

  /** How many times the app has sent the action. */
  static int broadcasts(String action) {
    // Counts every broadcast recorded since the test began, so a second lock() in the same test
    // adds to the total. An intent with no action never matches, because equals(null) is false.
    int count = 0;
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) {
        count++;
      }
    }
    return count;
  }

  @Test public void lockScreenShowsTheDefaultThemeAndSaysLocked() {
    lock();
    View root = keyguard().getLockscreen().rootView;
    assertTrue(root.isAttachedToWindow());
    assertNotNull(root.findViewById(R.id.lollipop_panel));
    // The paged view id comes from the core module's R2.Id, while the panel id above comes from
    // this module's R.
    assertEquals(View.VISIBLE, root.findViewById(R2.Id.keyguard_paged_view).getVisibility());
    // Exactly one LOCKED broadcast per lock(); a second one sent on resume would fail this.
    assertEquals(1, broadcasts("com.velvavex.intent.action.LOCKED"));
  }

  @Test public void unlockWithoutSecurityFinishesAndSaysUnlocked() {
    ActivityController<LockscreenActivity> lock = lock();
    // No security type has been set in this test, so a successful authenticate is expected to
    // finish the activity directly.
    keyguard().authenticate(true, null);
    idle(100);
    assertTrue(lock.get().isFinishing());
    // The activity is driven all the way to destroy before counting, so an UNLOCKED broadcast sent
    // in pause, stop or destroy is counted as well. Exactly one is expected across all of them.
    lock.pause().stop().destroy();
    assertEquals(1, broadcasts("com.velvavex.intent.action.UNLOCKED"));
  }

  @Test public void withAPinTheSecurityViewAsksAndAWrongOneKeepsTheLock() {
    // Set before lock() so the activity is created with it. Here authenticate(true, null) is
    // expected to bring up the security window rather than finish.
    AppSettings.setSecurityType(app, 2);
    ActivityController<LockscreenActivity> lock = lock();
    keyguard().authenticate(true, null);
    idle(100);
    KeyguardSecurityView security = securityView(keyguard().getLockscreen().rootView);
    assertNotNull(security);
    assertEquals(View.VISIBLE, security.getVisibility());
    // press ignores clickText's result, so a label with no matching button is skipped without
    // failing. The final assertions are the only check that the input had an effect.
    press(security, "1", "2", "3", "4");
    clickText(security, app.getString(android.R.string.ok));
    idle(100);
    // The wrong entry must leave the activity running and send no UNLOCKED broadcast.
    assertFalse(lock.get().isFinishing());
    assertEquals(0, broadcasts("com.velvavex.intent.action.UNLOCKED"));
  }

  /** The security view is its own window: found among the windows the window manager holds. */
  static KeyguardSecurityView securityView(View anyLockView) {
    // The shadow window manager records every view added as a window. Scanning those views finds
    // the security window even though it is not a child of the lock screen root. The first
    // KeyguardSecurityView wins, and null means none was added.
    ShadowWindowManagerImpl windows = Shadow.extract(
        RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
    for (View window : windows.getViews()) {
      if (window instanceof KeyguardSecurityView) {
        return (KeyguardSecurityView) window;
      }
    }
    return null;
  }

  static void press(ViewGroup keys, String... labels) {
    for (String label : labels) {
      clickText(keys, label);
    }
  }

  static boolean clickText(View view, String text) {
    // contentEquals compares the string with the button's CharSequence text, so styled text still
    // matches its plain characters.
    if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
      view.performClick();
      return true;
    }
    // Depth-first, pre-order search that stops at the first match. Only one button is ever
    // clicked, even if several share the text. Visibility and enabled state are not checked.
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (clickText(group.getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  private void makeDeviceAdmin() {
    DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // Makes DevicePolicyReceiver the active admin in the shadow DevicePolicyManager.
    // LockServiceTest shows that LOCK_NOW only locks the device once this admin is active.
    shadowOf(dpm).setActiveAdmin(new ComponentName(app, DevicePolicyReceiver.class));
  }

  @Test public void screenTimeoutSendsLockNow() {
    makeDeviceAdmin();
    AppSettings.setScreenTimeOut(app, 5);
    ActivityController<LockscreenActivity> lock = lock();
    // Focus is signalled directly before the clock moves, so the timing is measured from this
    // point.
    lock.get().onWindowFocusChanged(true);
    // 4000 ms in, no LOCK_NOW yet; another 1500 ms brings the total to 5500 ms, and exactly one is
    // expected.
    idle(4000);
    assertEquals(0, broadcasts("com.velvavex.intent.action.LOCK_NOW"));
    idle(1500);
    assertEquals(1, broadcasts("com.velvavex.intent.action.LOCK_NOW"));
  }

  @Test public void doubleTapSendsLockNow() {
    AppSettings.setDoubleTap(app, true);
    lock();
    View root = keyguard().getLockscreen().rootView;
    long now = SystemClock.uptimeMillis();
    for (int tap = 0; tap < 2; tap++) {
      // Both taps reuse the same times (down at now, up at now+10). The second tap therefore
      // starts zero milliseconds after the first, well inside any double-tap window.
      root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
      root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 200, 0));
    }
    // The 200 ms idle lets any delayed confirmation of the second tap run before counting.
    idle(200);
    assertEquals(1, broadcasts("com.velvavex.intent.action.LOCK_NOW"));
  }

  @Test public void volumeKeysPassOnlyWhileMusicPlays() {
    lock();
    KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
    // true means the keyguard consumes the key. The same key-down event must pass through (false)
    // once the audio shadow reports music as active.
    assertTrue(keyguard().handleKey(KeyEvent.KEYCODE_VOLUME_UP, volume));
    shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
    assertFalse(keyguard().handleKey(KeyEvent.KEYCODE_VOLUME_UP, volume));
  }

  @Test public void rotationFollowsTheAllowRotationSetting() {
    // The default is expected to be NOSENSOR.
    LockscreenActivity fixed = lock().get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, fixed.getRequestedOrientation());
    // The first activity is finished so the second lock() builds a fresh one that reads DEBUG
    // while it is created.
    fixed.finish();
    AppSettings.DEBUG = true;
    try {
      // With the static DEBUG flag set, the new activity is expected to request USER orientation.
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, lock().get().getRequestedOrientation());
    } finally {
      AppSettings.DEBUG = false;
    }
  }
}
