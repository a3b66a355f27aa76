/*
 * Drives the security-lock settings the way a user would, then checks that the lock screen takes
 * only the chosen secret. securitySettings walks from the main screen's drawer through Settings,
 * more and security, building each ToolbarFragmentActivity from the intent the previous one
 * started. answer plays the lock library's entry screen and hands its result back to that settings
 * screen, which decides whether to store a security type in AppSettings. unlocksWith then opens
 * the lock screen, types keys in its security view and reports whether the lock activity finished,
 * leaving the view's echo in shown, so a lock must be set before it is called.
 */
package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvishew.pincodelock.DefaultPincodeKeyboardActivity;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.widget.KeyguardSecurityView;
import com.velvavex.host.app.MainActivity;
import com.velvavex.host.app.ToolbarFragmentActivity;
import com.velvavex.host.app.lockscreen.LockscreenActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The security lock set in the settings, then asked for on the lock screen. The test runs as the
 * lock process, where the lock screen lives; the stand-in server's rule also starts the API client
 * that the main screen's process starts for itself.
 */
@Config(shadows = ShadowLockscreenProcess.class)
public class SecurityLockTest extends AppTest {
  /**
   * Before each test the rule starts the server and reinitialises ApiClient against it; after the
   * test it stops the server.
   */
  @Rule public StubServerRule stub = new StubServerRule();
  private final Application app = RuntimeEnvironment.getApplication();

  /** Opens Settings, More, Security lock from the drawer. */
  private ToolbarFragmentActivity securitySettings() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainScreenTest.clickDrawerItem(main, "Settings");
    Intent next = shadowOf(main).getNextStartedActivity();
    ToolbarFragmentActivity screen = null;
    // Builds three screens: for "more" and "security" it clicks that preference and takes the
    // intent the click started, and the null entry builds the last screen, the security settings,
    // without clicking anything.
    for (String key : new String[] {"more", "security", null}) {
      screen = Robolectric.buildActivity(ToolbarFragmentActivity.class, next).setup().get();
      if (key != null) {
        // findPreference gives null for an unknown key, so a renamed key fails here with a
        // NullPointerException.
        fragment(screen).findPreference(key).performClick();
        next = shadowOf(screen).getNextStartedActivity();
      }
    }
    return screen;
  }

  private static PreferenceFragmentCompat fragment(ToolbarFragmentActivity screen) {
    // The settings activity hosts its preference fragment in R.id.content; the cast fails if some
    // other fragment sits there.
    return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.content);
  }

  /** Runs the lock library's screen that the settings started, and hands its result back. */
  private void answer(ToolbarFragmentActivity settings, Class<? extends Activity> type, String... entries) {
    // The assert makes a wrong preference click fail here, naming the expected library class,
    // rather than somewhere later.
    ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
    assertEquals(type.getName(), request.intent.getComponent().getClassName());
    Activity library = Robolectric.buildActivity(type, request.intent).setup().get();
    ViewGroup keys = (ViewGroup) library.findViewById(android.R.id.content);
    for (String entry : entries) {
      // Each entry is split into single characters, so "2580" presses 2, 5, 8 and 0; on Java 8 and
      // later split("") yields no leading empty string.
      LockScreenTest.press(keys, entry.split(""));
      // The pattern screen confirms with "Continue" and the PIN keyboard with "OK"; two entries
      // mean enter, then confirm.
      LockScreenTest.clickText(keys, type == LockPatternActivity.class ? "Continue" : "OK");
    }
    // A screen that finished by itself keeps the result it set; one still open is ended with back,
    // so some result code always exists to hand back.
    if (!library.isFinishing()) {
      library.onBackPressed();
    }
    // receiveResult calls the settings' onActivityResult with the original request, which is where
    // the new lock is stored or refused.
    shadowOf(settings).receiveResult(request.intent, shadowOf(library).getResultCode(),
        shadowOf(library).getResultIntent());
    LockScreenTest.idle(100);
  }

  /** What the security view showed of the last entry. */
  private String shown;

  /** Swipes the lock screen away and enters the given keys in its security view. */
  private boolean unlocksWith(String... keys) {
    // A fresh lock activity is built on every call and torn down at the end, so each call starts
    // from a locked screen.
    ActivityController<LockscreenActivity> lock = LockScreenTest.lock();
    LockScreenTest.keyguard().authenticate(true, null);
    // Idling lets the security view appear before securityView looks it up.
    LockScreenTest.idle(100);
    KeyguardSecurityView security = LockScreenTest.securityView(null);
    LockScreenTest.press(security, keys);
    // Child 1 of the security view holds the echo of the typed keys: "****" for a PIN, and for a
    // pattern either its digits or "****" once show_pattern has been clicked.
    shown = ((TextView) security.getChildAt(1)).getText().toString();
    LockScreenTest.clickText(security, app.getString(android.R.string.ok));
    LockScreenTest.idle(100);
    // Success means the lock activity is finishing after OK; a wrong entry leaves it running.
    boolean unlocked = lock.get().isFinishing();
    lock.pause().stop().destroy();
    return unlocked;
  }

  /**
   * The PIN "2580" entered twice is stored as type 2 and closes the settings screen; then "1234"
   * is refused, "2580" unlocks, and the echo shows four stars.
   */
  @Test public void aPinSetInTheSettingsIsTheOneTheLockScreenTakes() {
    ToolbarFragmentActivity settings = securitySettings();
    fragment(settings).findPreference("security_pin").performClick();
    answer(settings, DefaultPincodeKeyboardActivity.class, "2580", "2580");
    assertEquals(2, AppSettings.getSecurityType(app));
    assertTrue(settings.isFinishing());

    assertFalse(unlocksWith("1", "2", "3", "4"));
    assertTrue(unlocksWith("2", "5", "8", "0"));
    assertEquals("****", shown);
  }

  /**
   * Pattern "1236" is stored as type 1. Reopening the settings first asks for the current pattern:
   * "1478" closes the screen and keeps type 1, while "1236" leaves it open for changes such as
   * show_pattern and security_none.
   */
  @Test public void aPatternIsAskedForBeforeTheLockCanBeChangedAgain() {
    ToolbarFragmentActivity settings = securitySettings();
    fragment(settings).findPreference("security_pattern").performClick();
    answer(settings, LockPatternActivity.class, "1236", "1236");
    assertEquals(1, AppSettings.getSecurityType(app));
    assertTrue(unlocksWith("1", "2", "3", "6"));
    assertEquals("1236", shown);

    settings = securitySettings();
    // No preference is clicked here: with a pattern already set, opening the security settings
    // starts the pattern check by itself.
    answer(settings, LockPatternActivity.class, "1478");
    assertTrue(settings.isFinishing());
    assertEquals(1, AppSettings.getSecurityType(app));

    settings = securitySettings();
    answer(settings, LockPatternActivity.class, "1236");
    assertFalse(settings.isFinishing());
    fragment(settings).findPreference("show_pattern").performClick();
    assertTrue(unlocksWith("1", "2", "3", "6"));
    // The first click on show_pattern turns the echo from the pattern's digits to stars.
    assertEquals("****", shown);
    fragment(settings).findPreference("security_none").performClick();
    // security_none clears the stored type to 0.
    assertEquals(0, AppSettings.getSecurityType(app));
  }
}
