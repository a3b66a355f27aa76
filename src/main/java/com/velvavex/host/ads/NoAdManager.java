/*
 * Serves no ads; a card request gets onDone posted on the handler, so it runs later and never
 * synchronously.
 */
package com.velvavex.host.ads;

import java.util.List;

public class NoAdManager extends AdManager {
  @Override
  public void loadCards(int placement, final AdCallback<List<CardItem>> callback) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        callback.onDone();
      }
    });
  }
}
