/*
 * Builds the shared manager as a router bound to the application context.
 */
package com.velvavex.host.ads;

import com.velvavex.host.VelvaVexApplication;

public class AdManagerFactory {

  public static AdManager create() {
    return new RoutingAdManager(VelvaVexApplication.getAppContext());
  }

}
