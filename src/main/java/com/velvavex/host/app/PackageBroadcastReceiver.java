/*
 * Turns one package broadcast into one call on the shared PackageChangeReceiver. The package name
 * is the scheme-specific part of the intent's data URI. The action, together with EXTRA_REPLACING,
 * chooses between notifyAdded, notifyRemoved and notifyChanged.
 */
package com.velvavex.host.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velvavex.host.PackageChangeReceiver;

/**
 * Hands package broadcasts to PackageChangeReceiver's listeners. A replaced package counts as a
 * change only: the removal and addition that come with an update are not passed on.
 */
public class PackageBroadcastReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    Uri data = intent.getData();
    // Without a data URI there is no package name to report, so the broadcast is dropped.
    if (data == null) {
      return;
    }
    String packageName = data.getSchemeSpecificPart();
    PackageChangeReceiver packages = PackageChangeReceiver.getInstance(context);
    String action = intent.getAction();
    // A missing extra reads as false, so a plain install or uninstall still reaches the listeners.
    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
      packages.notifyAdded(packageName);
    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
      packages.notifyRemoved(packageName);
    } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
        || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
      packages.notifyChanged(packageName);
    }
  }
}
