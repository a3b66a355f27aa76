/*
 * Callback for asynchronous ad loads: onResult delivers an ad, and onDone signals completion.
 */
package com.velvavex.host.ads;

public interface AdCallback<Ad> {
  void onResult(Ad ad);
  void onDone();
}
