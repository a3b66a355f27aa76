/*
 * Process-wide receiving end that passes captured notifications into the NotificationCenter system
 * service. Below JELLY_BEAN_MR2 it listens for ACTION_NOTIFICATION_POSTED and
 * ACTION_NOTIFICATION_REMOVED broadcasts from the accessibility service. From JELLY_BEAN_MR2 on,
 * it broadcasts callbackBinder so the listener service can call it directly, and broadcasts it
 * again whenever that service announces a start. Both paths end in handlePosted and handleRemoved.
 * Binder calls are first moved onto handler, which uses the looper of the thread that created the
 * instance. Cancel requests go back either by broadcast or through listenerService, which the
 * listener hands over in setCallbackBinder.
 */
package com.velvavex.core.notification.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.LockscreenIntents;
import com.velvavex.core.notification.NotificationCenter;
import com.velvavex.core.notification.NotificationData;
import com.velvavex.core.sdk.LogUtil;

public class NotificationClient {

	private static final String TAG = NotificationClient.class.getSimpleName();

	/**
	 * Created on the first getInstance call using that call's context. Contexts passed to later
	 * calls are ignored.
	 */
	private static NotificationClient instance;

	private BroadcastReceiver postedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velvavex.core.notification.ACTION_NOTIFICATION_POSTED".equals(action))
			{
				String key = intent.getStringExtra("key");
				NotificationData notification = intent.getParcelableExtra("notification");
				LogUtil.i(TAG, "ACTION_POSTED: key = " + key + ", notification = " + notification);
				// A broadcast missing either extra is ignored.
				if (key != null && notification != null) {
					handlePosted(key, notification);
				}
			}
			else if ("com.velvavex.core.notification.ACTION_NOTIFICATION_REMOVED".equals(action))
			{
				String key = intent.getStringExtra("key");
				LogUtil.i(TAG, "ACTION_REMOVED: key = " + key);
				if (key != null)
				{
					handleRemoved(key);
				}
			}
		}
	};

	private BroadcastReceiver serviceStartReceiver = new BroadcastReceiver()
	{
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the listener service starts, hand it our callback binder again.
			if ("com.velvavex.core.notification.ACTION_NOTIFICATION_SERVICE_START".endsWith(intent.getAction())) {
				LogUtil.i(TAG, "service started");
				Intent monitorIntent = new Intent("com.velvavex.core.notification.ACTION_NOTIFICATION_MONITOR");
				Bundle bundle = new Bundle();
				bundle.putBinder("binder", callbackBinder);
				monitorIntent.putExtras(bundle);
				NotificationClient.this.context.sendBroadcast(monitorIntent, LockscreenIntents.PERMISSION);
			}
		}
	};

	/**
	 * Pairs a key with its data so both fit into a single Message.obj.
	 */
	private static class KeyedNotification {
		final String key;
		final NotificationData info;

		KeyedNotification(final String key, final NotificationData info) {
			this.key = key;
			this.info = info;
		}
	}

	/**
	 * Created with no looper argument, so it uses the looper of the constructing thread. Posts and
	 * removals therefore run on that thread in arrival order, whichever binder thread delivered
	 * them.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1001: {
					KeyedNotification kn = (KeyedNotification) msg.obj;
					handlePosted(kn.key, kn.info);
					break;
				}
				case 1002: {
					String key = (String) msg.obj;
					handleRemoved(key);
					break;
				}
			}
		}
	};

	private NotificationCenter notificationCenter;

	@SuppressLint("ServiceCast")
	public NotificationClient(Context context) {
		this.context = context;
		// Looks up the "keyguard_notification" system service on the application context. The cast
		// requires that service to be a NotificationCenter.
		this.notificationCenter = (NotificationCenter)this.context.getApplicationContext().getSystemService("keyguard_notification");
	}

	private Context context;
	private NotificationService listenerService = null;

	private Binder callbackBinder = new NotificationMonitor.NotificationMonitorStub() {

		@Override
		public void setCallbackBinder(IBinder binder) throws RemoteException {
			LogUtil.i(TAG, "setIService, service = " + binder);
			listenerService = NotificationService.NotificationServiceStub.asInterface(binder);
			// connect makes the listener queue a replay of all its active notifications.
			listenerService.connect();
		}

		// Shared by all post calls and used to space them out.
		private long lastPostTime = 0;

		@Override
		public void onNotificationPosted(String key, NotificationData info)
				throws RemoteException {
			// Keeps posts at least 50 ms apart by sleeping on the calling thread. For example, a
			// post 20 ms after the previous one waits 30 ms. The first post compares against 0 and
			// never waits.
			long interval = SystemClock.uptimeMillis() - lastPostTime;
			if (interval < 50)
			{
				try {
					Thread.sleep(50 - interval);
				} catch (Exception e) {
				}
			}
			lastPostTime = SystemClock.uptimeMillis();

			LogUtil.i(TAG, "onNotificationPosted, key = " + key + ", interval = " + interval);

			handler.sendMessage(handler.obtainMessage(1001,
					new KeyedNotification(key, info)));
		}

		@Override
		public void onNotificationRemoved(String key) throws RemoteException {
			LogUtil.i(TAG, "onNotificationRemoved, key = " + key);
			handler.sendMessage(handler.obtainMessage(1002, key));
		}
	};

	private void handlePosted(String key, NotificationData notification) {
		LogUtil.i(TAG, "handleNotificationPosted");
		notificationCenter.postNotification(key, notification);
	}

	private void handleRemoved(String key) {
		LogUtil.i(TAG, "handleNotificationRemoved");
		notificationCenter.removeNotification(key);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NotificationClient getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationClient(context);
		}

		return instance;
	}

	@SuppressLint("NewApi")
	public void register() {
		LogUtil.i(TAG, "register");
		// The legacy branch registers its receiver before asking the accessibility service to
		// replay its cache, so replayed broadcasts are not missed.
		if (AppSettings.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.velvavex.core.notification.ACTION_NOTIFICATION_POSTED");
			filter.addAction("com.velvavex.core.notification.ACTION_NOTIFICATION_REMOVED");
			context.registerReceiver(postedReceiver, filter, LockscreenIntents.PERMISSION, null);

			context.sendBroadcast(new Intent("com.velvavex.core.notification.ACTION_MONITOR_NOTIFICATION"));
		}
		else
		{
			// Sends the binder right away in case the listener is already running. The start
			// receiver then sends it again whenever the listener starts later.
			Intent intent = new Intent("com.velvavex.core.notification.ACTION_NOTIFICATION_MONITOR");
			Bundle bundle = new Bundle();
			bundle.putBinder("binder", callbackBinder);
			intent.putExtras(bundle);
			context.sendBroadcast(intent, LockscreenIntents.PERMISSION);

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.velvavex.core.notification.ACTION_NOTIFICATION_SERVICE_START");
			context.registerReceiver(serviceStartReceiver, filter);
		}
	}

	/**
	 * On the legacy path, the accessibility service only drops its cached entry for the key. On
	 * newer platforms the request is silently ignored until the listener has handed over
	 * listenerService, and remote failures are discarded.
	 */
	public void cancelNotification(String key, String packageName) {
		if (AppSettings.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			Intent intent = new Intent("com.velvavex.core.notification.ACTION_CANCEL_NOTIFICATION");
			intent.putExtra("key", key);
			intent.putExtra("package_name", packageName);
			context.sendBroadcast(intent);
		}
		else
		{
			if (listenerService != null)
			{
				try {
					listenerService.sendCommand(key, packageName);
				} catch (Exception e) {
				}
			}
		}
	}
}
