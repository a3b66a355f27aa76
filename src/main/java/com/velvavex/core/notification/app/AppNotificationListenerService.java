/*
 * Captures notifications on Android 4.3 and later through NotificationListenerService and sends
 * them over binder to a monitor supplied by NotificationClient. The handshake runs over
 * broadcasts: onCreate announces ACTION_NOTIFICATION_SERVICE_START, and the client answers with
 * ACTION_NOTIFICATION_MONITOR carrying its binder. The service stores that binder as monitor and
 * hands back its own callback binder. Posted and removed events are dropped while monitor is null.
 * Because of that, message 1001 on a background HandlerThread replays all active notifications
 * after startup, on listener connection and when the client calls connect. Posts, removals and
 * cancel commands share one key scheme: the platform key from Lollipop on, otherwise
 * NotificationUtils.buildKey of package, id and tag.
 */
package com.velvavex.core.notification.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.velvavex.core.app.LockscreenIntents;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.notification.NotificationData;
import com.velvavex.core.notification.NotificationUtils;
import com.velvavex.core.sdk.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class AppNotificationListenerService extends NotificationListenerService {

	private static final String TAG = AppNotificationListenerService.class.getSimpleName();
    /**
     * Static, so the single thread named "notification" is kept across service instances in the
     * process.
     */
    private static HandlerThread workerThread = null;

	/**
	 * Registered with LockscreenIntents.PERMISSION, so only a sender holding it can install a
	 * monitor.
	 */
	private BroadcastReceiver monitorReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.i(TAG, "onReceive, intent = " + intent);
			if ("com.velvavex.core.notification.ACTION_NOTIFICATION_MONITOR".equals(action))
			{
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					IBinder binder = extras.getBinder("binder");
					if (binder != null)
					{
						// Replaces any earlier monitor. The death link clears it if the client
						// process dies, so later events are dropped instead of being sent to a
						// dead binder.
						monitor = NotificationMonitor.NotificationMonitorStub.asInterface(binder);
						try {
							monitor.asBinder().linkToDeath(new IBinder.DeathRecipient() {
								@Override
								public void binderDied() {
									monitor = null;
								}
							}, 0);

							// Handing over callback lets the client call connect and sendCommand.
							// The client's setCallbackBinder calls connect at once, which queues a
							// replay of active notifications.
							monitor.setCallbackBinder(callback);
						} catch (Exception e) {
							LogUtil.e(TAG, "Not able to set IService.");
						}
					}
				}
				else
				{
					LogUtil.i(TAG, "onReceive, bundle is null!!!");
				}
			}
		}
	};

	private NotificationHandler handler = null;
	private NotificationMonitor monitor = null;
	/**
	 * Binder interface exposed to the client. connect only posts 1001, so the replay runs on
	 * workerThread and not on the calling thread.
	 */
	private Binder callback = new NotificationService.NotificationServiceStub() {

		@Override
		public void disconnect() throws RemoteException {
			monitor = null;
		}

		@Override
		public void connect() throws RemoteException {
			handler.sendEmptyMessage(1001);
		}

		@Override
		public void sendCommand(String key, String packageName) throws RemoteException {
			// From Lollipop on, this cancels by the platform key string. Earlier versions parse
			// the tag and id back out of the buildKey form and cancel by package, tag and id, so
			// the key must come from the matching branch of onNotificationPosted.
			if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
			{
				cancelNotificationCompat(key);
			}
			else
			{
				String tag = NotificationUtils.parseKeyTag(key);
				int id = NotificationUtils.parseKeyId(key);
				LogUtil.i(TAG, "cancelNotification, pkgName = " + packageName + ", tag = " + tag + ", id = " + id);
				cancelNotification(packageName, tag, id);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

        // Only the first instance in the process creates and starts the thread. Later instances
        // reuse its looper.
        if (workerThread == null) {
            workerThread = new HandlerThread("notification");
            workerThread.start();
        }

        handler = new NotificationHandler(workerThread.getLooper());
		// Queues a replay after 200 ms. If monitor is still null when it runs, every replayed post
		// is dropped.
		handler.sendEmptyMessageDelayed(1001, 200);

        IntentFilter filter = new IntentFilter("com.velvavex.core.notification.ACTION_NOTIFICATION_MONITOR");
		registerReceiver(monitorReceiver, filter, LockscreenIntents.PERMISSION, null);

		// Sent without a permission. It tells a registered NotificationClient to send its monitor
		// binder again.
		sendBroadcast(new Intent("com.velvavex.core.notification.ACTION_NOTIFICATION_SERVICE_START"));

        if (AppSettings.isLockscreenEnabled(this))
        {
            startService(LockscreenIntents.createServiceIntent(this));
        }

		LogUtil.i(TAG, "onCreate");
	}

	/**
	 * Active notifications can be fetched only once the listener is connected, so a replay is
	 * queued here as well.
	 */
	@Override public void onListenerConnected() {
		handler.sendEmptyMessage(1001);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removes a pending replay so it does not run against a destroyed service. The shared
		// worker thread keeps running.
		handler.removeMessages(1001);
		unregisterReceiver(monitorReceiver);

		LogUtil.i(TAG, "onDestroy");
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbNotification) {
		// Nothing is built or sent until a monitor is attached. Notifications posted before that
		// reach the client only through a later 1001 replay.
		if (monitor != null)
		{
			// Must run before contentView is read, because on Android N and later it may fill that
			// field in.
			populateRemoteViews(sbNotification);
			NotificationData notification = new NotificationData();
			notification.packageName = sbNotification.getPackageName();
			notification.iconRes = sbNotification.getNotification().icon;
			notification.postTime = sbNotification.getPostTime();

			notification.onGoing = sbNotification.isOngoing();
			notification.clearable = sbNotification.isClearable();
			notification.priority = sbNotification.getNotification().priority;
			notification.flags = sbNotification.getNotification().flags;

			notification.tickerText = sbNotification.getNotification().tickerText;
			notification.when = sbNotification.getNotification().when;
			notification.contentView = sbNotification.getNotification().contentView;
			notification.contentIntent = sbNotification.getNotification().contentIntent;
			notification.deleteIntent = sbNotification.getNotification().deleteIntent;
			notification.useTwLayout = isQuickPanelEvent(sbNotification.getNotification());

			if (notification.contentView == null)
			{
				notification.largeIcon = sbNotification.getNotification().largeIcon;
			}

			// From Lollipop on, the key comes from getNotificationKey and is null if that
			// reflective call fails.
			String key = "";
			if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
			{
				key = getNotificationKey(sbNotification);
			}
			else
			{
				key = NotificationUtils.buildKey(notification.packageName, sbNotification.getId(), sbNotification.getTag());
			}
			LogUtil.i(TAG, "when = " + sbNotification.getNotification().when + ", postTime = " + sbNotification.getPostTime());
            // Title and summary come from EXTRA_TITLE and EXTRA_TEXT. EXTRA_LARGE_ICON is used
            // only when neither a content view nor Notification.largeIcon gave an image.
            // EXTRA_LARGE_ICON_BIG is always copied when present.
            Bundle extras = sbNotification.getNotification().extras;
            if (extras != null)
            {
                notification.title = extras.getCharSequence(Notification.EXTRA_TITLE);
                notification.summary = extras.getCharSequence(Notification.EXTRA_TEXT);
				if (notification.contentView == null && notification.largeIcon == null)
				{
					if (extras.containsKey(Notification.EXTRA_LARGE_ICON))
					{
						notification.largeIcon = (Bitmap)extras.getParcelable(Notification.EXTRA_LARGE_ICON);
					}
				}

				if (extras.containsKey(Notification.EXTRA_LARGE_ICON_BIG))
				{
					notification.largeIconBig = (Bitmap)extras.getParcelable(Notification.EXTRA_LARGE_ICON_BIG);
				}
            }

			// Exceptions from the remote call are discarded. The notification reaches the client
			// again only through a later replay.
			try {
				monitor.onNotificationPosted(key, notification);
				LogUtil.i(TAG, "onPost, item = " + notification + "\n");
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbNotification) {
		// Removals before a monitor is attached are dropped, just like posts.
		if (monitor != null)
		{
			String key = "";
			if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
			{
				key = getNotificationKey(sbNotification);
			}
			else
			{
				key = NotificationUtils.buildKey(sbNotification.getPackageName(),
						sbNotification.getId(), sbNotification.getTag());
			}

			try {
				monitor.onNotificationRemoved(key);
				LogUtil.i(TAG, "onRemoved, key = " + key);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs on workerThread. Message 1001 sends every active notification through
	 * onNotificationPosted, which repeats keys the client may already hold.
	 */
	private class NotificationHandler extends Handler {
		public NotificationHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1001:
				{
					// Any failure ends this replay silently, including an active list that cannot
					// be fetched or is null before the listener is connected.
					try {
						StatusBarNotification[] activeNotifications = AppNotificationListenerService.this.getActiveNotifications();
						for (StatusBarNotification sbn : activeNotifications)
						{
							onNotificationPosted(sbn);
						}
					} catch (Exception e) {
					}
				}
				break;
			}
		}
	}

	/**
	 * Same reflective twQuickPanelEvent check as in the accessibility service. It returns false
	 * when the field is absent.
	 */
	private boolean isQuickPanelEvent(Notification notification)
	{
		boolean result = false;
		if (notification != null)
		{
			try {
                Field field = Notification.class.getDeclaredField("twQuickPanelEvent");
                field.setAccessible(true);
                Integer event = (Integer) field.get(notification);
                if (event > 0)
                {
                	result = true;
                }
            } catch (IllegalAccessException e) {
            	e.printStackTrace();
            } catch (IllegalArgumentException e) {
            	e.printStackTrace();
            } catch (NoSuchFieldException e) {
            	e.printStackTrace();
            }
		}

		return result;
	}

	/**
	 * From Android N, posted notifications may arrive without a contentView. The method lowers
	 * this app's targetSdkVersion to M, then calls the hidden maybePopulateRemoteViews by
	 * reflection so the legacy views are built for this listener. Because the exception is caught
	 * before the restore line, the original target is put back even when the call fails.
	 */
	private void populateRemoteViews(StatusBarNotification sbn)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			if (sbn.getNotification().contentView == null)
			{
				int oldSdk = getApplicationInfo().targetSdkVersion;
				getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.M;

				try {
					Method method = NotificationListenerService.class.getDeclaredMethod("maybePopulateRemoteViews", Notification.class);
					method.setAccessible(true);
					method.invoke(this, sbn.getNotification());
				} catch (Exception e) {
					e.printStackTrace();
				}

				getApplicationInfo().targetSdkVersion = oldSdk;

				if (LogUtil.DEBUG)
				{
					LogUtil.d(TAG, "populateContentViewSinceN for " + sbn.getPackageName() + (sbn.getNotification().contentView == null ? " failed" : " success"));
				}
			}
		}
	}

	/**
	 * Calls StatusBarNotification.getKey by reflection. Any failure is printed and null is
	 * returned.
	 */
	private String getNotificationKey(StatusBarNotification sbn)
	{
		String key = null;
		try {
			Method method = sbn.getClass().getDeclaredMethod("getKey");
			method.setAccessible(true);
			key = (String)method.invoke(sbn);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return key;
	}

	/**
	 * Calls the cancelNotification(String key) overload by reflection. Failures are only printed,
	 * and the notification then stays posted.
	 */
	private void cancelNotificationCompat(String key)
	{
		try {
			Method method = NotificationListenerService.class.getDeclaredMethod("cancelNotification", String.class);
			method.setAccessible(true);
			method.invoke(this, key);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
