/*
 * Drives the lollipop lock-screen theme under Robolectric. Each test shows the lock screen with
 * LockScreenTest.lock() and lets frames run so the panel can lay out. It then feeds touches
 * through the LockPagesTest helpers. Afterwards it checks the ExpandablePanelView's expanded
 * fraction, the sound played, whether the lock activity finishes and how many unlock broadcasts
 * went out. Frame runs after each gesture give the panel's animations time to end before anything
 * is read.
 */
package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.host.app.lockscreen.LockscreenActivity;
import com.velvavex.theme.lollipop.keyguard.ExpandablePanelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The app's own default theme on the lock screen. */
@Config(shadows = ShadowLockscreenProcess.class)
public class LollipopThemeTest extends AppTest {
  /**
   * Used for reading string resources and changing AppSettings.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Looked up by id on every call rather than kept, so each assertion reads the panel in the
   * current lock root.
   */
  private static ExpandablePanelView panel() {
    return (ExpandablePanelView) LockPagesTest.root().findViewById(R.id.lollipop_panel);
  }

  @Test public void aSwipeUpUnlocksWithTheUnlockSound() {
    ActivityController<LockscreenActivity> lock = LockScreenTest.lock();
    LockPagesTest.frames(100);
    // Read through reflection before the drag so its shadow can be asked afterwards which
    // resources it played.
    SoundPool sounds = ReflectionHelpers.getField(panel(), "soundPool");
    // A 340 px upward drag (y 400 to 60), long enough to unlock; compare the 30 px drag in the
    // next test.
    LockPagesTest.drag(LockPagesTest.root(), 160, 400, 160, 60);
    LockPagesTest.frames(1000);
    assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.unlock));
    assertTrue(lock.get().isFinishing());
    // The broadcast is counted after pause, stop and destroy, so tearing the activity down must
    // not send a second one.
    lock.pause().stop().destroy();
    assertEquals(1, LockScreenTest.broadcasts("com.velvavex.intent.action.UNLOCKED"));
  }

  @Test public void aShortDragSettlesBackAndKeepsTheLock() {
    ActivityController<LockscreenActivity> lock = LockScreenTest.lock();
    LockPagesTest.frames(100);
    LockPagesTest.drag(LockPagesTest.root(), 160, 300, 160, 270);
    LockPagesTest.frames(1000);
    // A fraction of 1 is the panel's resting position, which the short drag must return to.
    assertEquals(1f, panel().getExpandedFraction(), 0.01f);
    assertFalse(lock.get().isFinishing());
    assertEquals(0, LockScreenTest.broadcasts("com.velvavex.intent.action.UNLOCKED"));
  }

  @Test public void aTapInTheCentreShowsTheUnlockHint() {
    LockScreenTest.lock();
    LockPagesTest.frames(100);
    // Both events share the down time t, and the up comes 50 ms later at the same point, so the
    // panel sees a tap and no movement.
    long t = SystemClock.uptimeMillis();
    LockPagesTest.root().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 250, 0));
    LockPagesTest.root().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 250, 0));
    TextView hint = (TextView) LockPagesTest.root().findViewById(R.id.lollipop_indication_text);
    assertEquals(app.getString(R.string.lollipop_unlock), hint.getText().toString());
    // Within 3000 ms of frames the hint must be cleared to empty text.
    LockPagesTest.frames(3000);
    assertEquals("", hint.getText().toString());
  }

  @Test public void aFailedUnlockBringsThePanelBack() {
    // With security type 2 the swipe opens a security view instead of finishing, so the panel
    // stays collapsed at 0.
    AppSettings.setSecurityType(app, 2);
    ActivityController<LockscreenActivity> lock = LockScreenTest.lock();
    LockPagesTest.frames(100);
    LockPagesTest.drag(LockPagesTest.root(), 160, 400, 160, 60);
    LockPagesTest.frames(1000);
    assertEquals(0f, panel().getExpandedFraction(), 0.01f);
    // Cancelling that view must bring the panel back to 1 within 500 ms of frames, with the lock
    // still in place.
    LockScreenTest.clickText(LockScreenTest.securityView(LockPagesTest.root()), app.getString(android.R.string.cancel));
    LockPagesTest.frames(500);
    assertEquals(1f, panel().getExpandedFraction(), 0.01f);
    assertFalse(lock.get().isFinishing());
  }
}
