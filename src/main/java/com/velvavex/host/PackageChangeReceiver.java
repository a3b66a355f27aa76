/*
 * Keeps one process-wide object that registers, once, a receiver for package added, removed,
 * replaced and changed broadcasts. Each notify method calls every registered listener in the order
 * they were added, on the caller's thread.
 */
package com.velvavex.host;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.velvavex.host.app.PackageBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public class PackageChangeReceiver {
  public interface PackageListener {
    public void onPackageAdded(String packageName);

    public void onPackageRemoved(String packageName);

    public void onPackageChanged(String packageName);
  }

  private Context context;

  private static volatile PackageChangeReceiver instance = null;
  private PackageBroadcastReceiver receiver = new PackageBroadcastReceiver();

  private List<PackageListener> listeners = new ArrayList<>();

  private PackageChangeReceiver(Context context) {
    // Only the application context is kept. The context given to later getInstance calls is
    // ignored once the instance exists.
    this.context = context.getApplicationContext();
    registerReceiver();
  }

  /**
   * The volatile field lets the unlocked first check see a fully built instance. The second check,
   * inside the lock, stops two threads from both constructing it and registering the receiver
   * twice.
   */
  public static PackageChangeReceiver getInstance(Context context) {
    if (instance == null) {
      synchronized (PackageChangeReceiver.class) {
        if (instance == null) {
          instance = new PackageChangeReceiver(context);
        }
      }
    }
    return instance;
  }

  private void registerReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    filter.addAction(Intent.ACTION_PACKAGE_CHANGED);

    // Package broadcasts carry a package: URI, so without this scheme the filter would match none
    // of them.
    filter.addDataScheme("package");

    context.getApplicationContext().registerReceiver(receiver, filter);
  }

  public void notifyAdded(String packageName) {
    for (PackageListener l : listeners) {
      l.onPackageAdded(packageName);
    }
  }

  public void notifyRemoved(String packageName) {
    for (PackageListener l : listeners) {
      l.onPackageRemoved(packageName);
    }
  }

  public void notifyChanged(String packageName) {
    for (PackageListener l: listeners) {
      l.onPackageChanged(packageName);
    }
  }

  public void addListener(PackageListener l) {
    // A listener added twice is kept once, so it is notified once per event.
    if (!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  public void removeListener(PackageListener l) {
    if (listeners.contains(l)) {
      listeners.remove(l);
    }
  }
}
