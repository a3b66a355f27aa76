/*
 * Carries notifications from other apps through AppNotificationListenerService into the rows of
 * the lock screen's notification strip, then checks what those rows show. Each test starts with
 * lockAndListen. notify fakes an installed app and registers an active notification on the
 * listener's shadow, and post also hands that notification to onNotificationPosted. After each
 * step the main looper idles 300 ms so the lock process's views catch up, and rows and texts then
 * read the strip. The cases are removal, a post after a long clock jump, overflow into the more
 * row, swipe to dismiss, hidden content under a secure lock, and a monitor channel closed to
 * another app.
 */
package com.velvavex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.notification.NotificationData;
import com.velvavex.core.notification.app.AppNotificationListenerService;
import com.velvavex.core.notification.app.NotificationMonitor;
import com.velvavex.core.sdk.widget.KeyguardEventItemView;
import com.velvavex.core.widget.KeyguardNotificationMoreView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Other apps' notifications, from the listener service to the rows of the lock screen. */
@Config(shadows = ShadowLockscreenProcess.class)
public class NotificationsTest extends AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by lockAndListen, so every helper that uses it needs that call first.
   */
  private AppNotificationListenerService listener;

  /** Shows the lock screen and starts the listener, which finds the lock process's client. */
  private void lockAndListen() {
    // The setting is turned on before the lock screen is shown, and the listener is started only
    // after it.
    AppSettings.setShowAppNotification(app, true);
    LockScreenTest.lock();
    listener = Robolectric.setupService(AppNotificationListenerService.class);
    LockScreenTest.idle(300);
  }

  /**
   * The package must already be installed, which notify does first; a missing one fails the test
   * with the cause attached.
   */
  private Context packageContext(String packageName) {
    try {
      return app.createPackageContext(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** Another app posts a notification; the system hands it to the listener. */
  private StatusBarNotification post(String packageName, int id, CharSequence title, String text) {
    StatusBarNotification sbn = notify(packageName, id, title, text, Notification.PRIORITY_DEFAULT);
    listener.onNotificationPosted(sbn);
    LockScreenTest.idle(300);
    return sbn;
  }

  /** Another app posts a notification, which the system has yet to hand to the listener. */
  private StatusBarNotification notify(String packageName, int id, CharSequence title, String text,
      int priority) {
    // The made-up package reuses this app's own source directory, so that a package context can be
    // created for it.
    PackageInfo poster = new PackageInfo();
    poster.packageName = packageName;
    poster.applicationInfo = new ApplicationInfo();
    poster.applicationInfo.packageName = packageName;
    poster.applicationInfo.sourceDir = app.getApplicationInfo().sourceDir;
    poster.applicationInfo.scanSourceDir = app.getApplicationInfo().sourceDir;
    // Installed before packageContext is called on the next line, which would otherwise fail with
    // NameNotFoundException.
    shadowOf(app.getPackageManager()).installPackage(poster);
    Notification notification = new Notification.Builder(packageContext(packageName), "chat")
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle(title).setContentText(text).setPriority(priority).build();
    // The shadow returns the new notification's key, and the loop picks the matching entry out of
    // the active list; the result stays null if none matches.
    String key = shadowOf(listener).addActiveNotification(packageName, id, notification);
    StatusBarNotification posted = null;
    for (StatusBarNotification sbn : listener.getActiveNotifications()) {
      if (sbn.getKey().equals(key)) {
        posted = sbn;
      }
    }
    return posted;
  }

  /**
   * Only KeyguardEventItemView children count as rows; any other child of the strip is skipped.
   */
  private static List<KeyguardEventItemView> rows() {
    ViewGroup strip = (ViewGroup) LockScreenTest.keyguard().getLockscreen().rootView
        .findViewById(R.id.keyguard_notification_view);
    List<KeyguardEventItemView> rows = new ArrayList<>();
    for (int i = 0; i < strip.getChildCount(); i++) {
      if (strip.getChildAt(i) instanceof KeyguardEventItemView) {
        rows.add((KeyguardEventItemView) strip.getChildAt(i));
      }
    }
    return rows;
  }

  /**
   * Walks the tree depth first, adding the text of each visible TextView. Visibility is checked
   * only on TextViews, so the walk still descends into hidden groups. It returns the list it was
   * given, so a call can build and read in one expression.
   */
  private static List<String> texts(View view, List<String> into) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      into.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i), into);
      }
    }
    return into;
  }

  @Test public void postedNotificationsShowAsRowsUntilRemoved() {
    lockAndListen();
    StatusBarNotification chat = post("com.example.chat", 1, "Ann", "Lunch at one?");
    post("com.example.mail", 2, "Bob", "Invoice");
    assertEquals(2, rows().size());
    // Chat was posted first yet is found at index 1, so the newer mail row sorts above it.
    assertTrue(texts(rows().get(1), new ArrayList<String>()).contains("Lunch at one?"));

    listener.onNotificationRemoved(chat);
    LockScreenTest.idle(300);
    assertEquals(1, rows().size());
  }

  @Test public void aNotificationAfterWeeksWithoutOneShowsAtOnce() throws Exception {
    lockAndListen();
    post("com.example.chat", 1, "Ann", "Lunch at one?");
    // Jumps the clock 25 days between the two posts.
    ShadowSystemClock.advanceBy(Duration.ofDays(25));
    final StatusBarNotification mail = notify("com.example.mail", 2, "Bob", "Invoice",
        Notification.PRIORITY_DEFAULT);
    // Posting happens on its own thread and the test waits up to 5 s for it, so a call that blocks
    // fails the test instead of hanging it.
    Thread system = new Thread(() -> listener.onNotificationPosted(mail));
    system.start();
    system.join(5000);
    assertFalse(system.isAlive());
    LockScreenTest.idle(300);
    assertEquals(2, rows().size());
  }

  @Test public void pastTheConfiguredCountTheRestGoIntoTheMoreRow() {
    lockAndListen();
    // Four posts give three notification rows plus a fourth row holding the more view.
    for (int id = 1; id <= 4; id++) {
      post("com.example.chat", id, "Ann", "Message " + id);
    }
    List<KeyguardEventItemView> rows = rows();
    assertEquals(4, rows.size());
    assertTrue(rows.get(3).findViewById(R.id.event_item) instanceof ViewGroup);
    assertTrue(((ViewGroup) rows.get(3).findViewById(R.id.event_item)).getChildAt(0)
        instanceof KeyguardNotificationMoreView);

    // An update that sorts a shown row past the cut swaps it with the first of the rest.
    listener.onNotificationPosted(
        notify("com.example.chat", 3, "Ann", "Message 3", Notification.PRIORITY_MIN));
    LockScreenTest.idle(300);
    // After the swap, row 2 shows Message 1 and the more row counts one held-back notification as
    // "+1".
    assertTrue(texts(rows().get(2), new ArrayList<String>()).contains("Message 1"));
    assertEquals("+1", ((TextView) rows().get(3).findViewById(R.id.notification_more_count_text))
        .getText().toString());
  }

  @Test public void swipingARowAwayCancelsTheNotificationInItsApp() {
    lockAndListen();
    post("com.example.chat", 1, "Ann", "Lunch at one?");
    post("com.example.mail", 2, "Bob", "Invoice");
    KeyguardEventItemView row = rows().get(0);
    // A horizontal drag from x = 20 to 10 px short of the right edge swipes away row 0, the newest
    // row, which is the mail notification; only chat must stay active in the listener.
    LockPagesTest.drag(row, 20, 10, row.getWidth() - 10, 10);
    LockPagesTest.frames(1000);
    assertEquals(1, rows().size());
    assertEquals(1, listener.getActiveNotifications().length);
    assertEquals("com.example.chat", listener.getActiveNotifications()[0].getPackageName());
  }

  @Test public void withASecureLockTheContentIsHidden() {
    // Set before lockAndListen so the lock screen starts with the secure setting.
    AppSettings.setSecurityType(app, 2);
    lockAndListen();
    SpannableString styled = new SpannableString("Ann");
    // The bold span covers all three characters of the title, and the row must still show it as
    // the plain text "Ann".
    styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
    post("com.example.chat", 1, styled, "Lunch at one?");
    List<String> shown = texts(rows().get(0), new ArrayList<String>());
    assertTrue(shown.contains(app.getString(R.string.notification_content_hidden)));
    assertTrue(shown.contains("Ann"));
    assertFalse(shown.contains("Lunch at one?"));
  }

  /** Another app neither hears the channel between the listener and the lock process nor joins it. */
  @Test public void anotherAppHasNoPartInTheNotificationChannel() throws Exception {
    // A context the test treats as belonging to another app.
    Context other = otherApp();
    final List<Intent> heard = new ArrayList<>();
    // Registered before lockAndListen, so any monitor broadcast sent during setup would land in
    // heard.
    other.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        heard.add(intent);
      }
    }, new IntentFilter("com.velvavex.core.notification.ACTION_NOTIFICATION_MONITOR"));
    lockAndListen();
    assertTrue(heard.isEmpty());

    final List<String> fed = new ArrayList<>();
    // The other app offers its own monitor under the "binder" key. Had the lock process taken it,
    // posting would feed the key to fed. The channel must still deliver the real row.
    Bundle binder = new Bundle();
    binder.putBinder("binder", new NotificationMonitor.NotificationMonitorStub() {
      @Override public void setCallbackBinder(IBinder b) {}

      @Override public void onNotificationPosted(String key, NotificationData data) {
        fed.add(key);
      }

      @Override public void onNotificationRemoved(String key) {}
    });
    other.sendBroadcast(new Intent("com.velvavex.core.notification.ACTION_NOTIFICATION_MONITOR")
        .putExtras(binder));
    LockScreenTest.idle(100);
    post("com.example.chat", 1, "Ann", "Lunch at one?");
    assertTrue(fed.isEmpty());
    assertEquals(1, rows().size());
  }
}
