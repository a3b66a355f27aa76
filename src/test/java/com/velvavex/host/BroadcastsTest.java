/*
 * Drives the lock service's announcement fetch against the stub server. A screen-off event starts
 * a delayed fetch of a global announcement and an app-specific one, and each arrival is reported
 * by a broadcast. A second trigger within the same period fetches nothing. The fetched
 * announcements are then read and marked displayed through the locker_broadcast system service.
 */
package com.velvavex.host;

import static com.velvavex.host.StubServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.velvavex.core.broadcast.BroadcastFetcher;
import com.velvavex.host.app.lockscreen.LockscreenService;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Announcements from the server, fetched by the running lock service. */
public class BroadcastsTest extends AppTest {
  @Rule public StubServerRule stub = new StubServerRule();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Action of the broadcast sent once for each announcement that arrives.
   */
  private final String arrived = app.getPackageName() + ".action.BROADCAST_ARRIVED";

  /**
   * The two language-list files, one for each announcement source, count the fetches actually
   * made.
   */
  private int languageListRequests() {
    return stub.server.requestCount("/release/lockscreen-global/broadcast_v1_languages.json")
        + stub.server.requestCount("/release/com-velvavex-host/broadcast_v1_languages.json");
  }

  @Test public void aScreenOffFetchesTheGlobalAndTheAppAnnouncementOncePerPeriod() throws Exception {
    Robolectric.buildService(LockscreenService.class).create();
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    // After 4 s no request has gone out, and by 5.1 s one per source has, so the fetch starts
    // between those two points.
    LockScreenTest.idle(4000);
    assertEquals(0, languageListRequests());
    LockScreenTest.idle(1100);
    await(() -> LockScreenTest.broadcasts(arrived) == 2);
    assertEquals(2, languageListRequests());

    BroadcastFetcher fetcher = (BroadcastFetcher) app.getSystemService("locker_broadcast");
    Bundle global = fetcher.getPendingGlobal();
    assertEquals("New themes are out this week.", global.getString("key_text"));
    // Marking a serial number displayed clears the pending announcement.
    fetcher.markGlobalDisplayed(global.getInt("key_serial_number"));
    assertNull(fetcher.getPendingGlobal());
    Bundle own = fetcher.getLastAppBroadcastForDisplay();
    assertEquals(7, own.getInt("key_serial_number"));
    fetcher.markAppDisplayed(7);
    assertNull(fetcher.getLastAppBroadcastForDisplay());

    // A connectivity change within the same period: the sleep lets background work run in real
    // time, and the idles deliver what it posts. Both counts stay at 2.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    LockScreenTest.idle(1000);
    Thread.sleep(500);
    LockScreenTest.idle(100);
    assertEquals(2, languageListRequests());
    assertEquals(2, LockScreenTest.broadcasts(arrived));
  }

  @Test public void aConnectivityChangeFetchesToo() throws Exception {
    Robolectric.buildService(LockscreenService.class).create();
    // With no screen-off first, the connectivity change alone starts the fetch.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    await(() -> LockScreenTest.broadcasts(arrived) == 2);
  }
}
