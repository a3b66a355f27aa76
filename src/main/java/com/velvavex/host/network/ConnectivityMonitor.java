/*
 * Tracks whether the device has a connected active network and tells registered listeners when
 * that state flips. A single instance is built on the first getInstance call from the application
 * context. It reads the current state and registers a receiver for connectivity-change broadcasts.
 * The receiver recomputes the state and calls every listener only when it differs from the stored
 * flag. Listeners live in a plain list managed by addListener and removeListener.
 */
package com.velvavex.host.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvavex.core.sdk.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityMonitor {
    private static final String TAG = ConnectivityMonitor.class
            .getSimpleName();

    private boolean connected;
    private Context context;
    private static ConnectivityMonitor instance;

    private List<ConnectivityListener> listeners = new ArrayList<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receivedContext, Intent intent) {
            // Uses the stored application context, not the broadcast's context, to reach
            // ConnectivityManager.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean nowConnected;
            if (networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                nowConnected = true;
            } else {
                nowConnected = false;
            }
            // XOR is true only when the flag changes: stored true and now true gives no call,
            // while stored true and now false updates the flag and notifies with false.
            if (connected ^ nowConnected) {
                connected = nowConnected;
                notifyListeners(connected);
            }
        }
    };

    /**
     * The first caller's context decides the instance; later calls ignore their argument and
     * return the same object.
     */
    public static ConnectivityMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectivityMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private ConnectivityMonitor(Context context) {
        this.context = context;
        register();
    }

    private void register() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Seeding the flag before registering means the first broadcast notifies only if it
        // reports a state different from the one read here.
        connected = networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(receiver, filter);
    }

    /**
     * A listener already in the list is logged and skipped, so each listener is called at most
     * once per change.
     */
    public void addListener(ConnectivityListener listener) {
        if (listeners.contains(listener)) {
            LogUtil.w(TAG, "Observer " + listener + " is already registered.");
            return;
        } else {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectivityListener observer) {
        if (listeners.contains(observer)) {
            listeners.remove(observer);
        } else {
            LogUtil.w(TAG, "Observer " + observer + " is never registered.");
        }
    }

    /**
     * Listeners run in the order they were added, on the thread running onReceive, which is the
     * main thread for a receiver registered without a handler.
     */
    private void notifyListeners(boolean connected) {
        for (ConnectivityListener listener : listeners) {
            listener.onConnectivityChanged(connected);
        }
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean networkOn);
    }
}
