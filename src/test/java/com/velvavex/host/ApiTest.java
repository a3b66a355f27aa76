/*
 * Checks the API client's two calls against the stub server rule, and checks that an unreachable
 * server ends in the error callback. Each test gives the client a listener that puts either the
 * response or the Volley error into one shared reference, then waits until that reference is
 * filled.
 */
package com.velvavex.host;

import static com.velvavex.host.StubServerRule.await;
import static org.junit.Assert.assertEquals;

import com.android.volley.VolleyError;
import com.velvavex.host.api.ApiClient;
import com.velvavex.host.api.ResponseListener;
import com.velvavex.host.api.request.ConfigResponse;
import com.velvavex.host.api.request.HotAppsResponse;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

public class ApiTest extends AppTest {
  @Rule public StubServerRule stub = new StubServerRule();

  /**
   * Both callbacks write the same slot, so the wait ends on success or failure alike. A failure in
   * the success tests then shows up as a ClassCastException at the cast.
   */
  private static <T> ResponseListener<T> into(final AtomicReference<Object> result) {
    return new ResponseListener<T>() {
      @Override public void onResponse(T response) {
        result.set(response);
      }

      @Override public void onErrorResponse(VolleyError error) {
        result.set(error);
      }
    };
  }

  @Test public void hotAppsFromTheServerAndBundled() throws Exception {
    final AtomicReference<Object> result = new AtomicReference<>();
    ApiClient.HotApps.getHotApps(ApiTest.<HotAppsResponse>into(result));
    await(() -> result.get() != null);
    HotAppsResponse response = (HotAppsResponse) result.get();
    assertEquals(3, response.hotApps.size());
    assertEquals("com.velvavex.app.hot1", response.hotApps.get(0).packageName);
    assertEquals(false, response.hotApps.get(0).disabled);
    // The client's cached list, read through the application, holds two entries, while the
    // response holds three.
    assertEquals(2, ApiClient.HotApps.getCachedHotApps(RuntimeEnvironment.getApplication()).size());
  }

  @Test public void configCarriesAdsAndSplash() throws Exception {
    final AtomicReference<Object> result = new AtomicReference<>();
    ApiClient.RequestApi.getConfig(ApiTest.<ConfigResponse>into(result));
    await(() -> result.get() != null);
    ConfigResponse config = (ConfigResponse) result.get();
    assertEquals("none", config.ads.splash);
    assertEquals(3, config.ads.splashDuration);
    assertEquals(100, config.splash.enableProbability);
  }

  @Test public void unreachableServerAnswersTheErrorCallback() throws Exception {
    // Points the client at a local port the test expects to refuse connections, so Volley reports
    // an error rather than a response.
    StubServerRule.pointAt("http://127.0.0.1:1/");
    final AtomicReference<Object> result = new AtomicReference<>();
    ApiClient.RequestApi.getConfig(ApiTest.<ConfigResponse>into(result));
    await(() -> result.get() != null);
    assertEquals(true, result.get() instanceof VolleyError);
  }
}
