/*
 * A JUnit rule that starts the StubServer before each test and stops it after, pointing the app's
 * server preferences and ApiClient at the server's address. The static helpers also serve tests
 * without the rule: pointAt switches the address, and await runs the main looper until a condition
 * holds.
 */
package com.velvavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.velvavex.host.api.ApiClient;
import com.velvavex.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Runs the stand-in API server on 127.0.0.1 and points the app's server setting at it.
 */
public class StubServerRule extends ExternalResource {
  public StubServer server;

  @Override protected void before() throws Throwable {
    // Port 0 is passed, and the address is then taken from server.url() rather than built by hand.
    server = StubServer.start(0);
    pointAt(server.url());
  }

  @Override protected void after() {
    server.stop();
  }

  /**
   * Sets the app's server URL and announcement host, as a user of the settings would, and
   * restarts the API client.
   */
  public static void pointAt(String url) {
    Context app = RuntimeEnvironment.getApplication();
    // commit writes synchronously, so ApiClient.init below reads the new URL.
    app.getSharedPreferences("server", Context.MODE_PRIVATE).edit().putString("url", url)
        .putString("broadcast_url", url).commit();
    ApiClient.init(app);
  }

  /** Runs the main looper until the condition holds, for at most 10 s. */
  public static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    // The condition is checked first, so a condition that already holds returns at once; each
    // failed round idles the main looper to run posted callbacks and sleeps 10 ms so background
    // threads can progress.
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }
}
