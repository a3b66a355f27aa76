/*
 * Captures notifications through accessibility events on platforms older than Android 4.3
 * (JELLY_BEAN_MR2), where NotificationListenerService is not available, and passes them on as
 * broadcasts that require a permission. onAccessibilityEvent copies each posted Notification into
 * a NotificationData, builds a key from the package and a layout id, broadcasts
 * ACTION_NOTIFICATION_POSTED and keeps the entry in pendingNotifications. commandReceiver lets a
 * client drop entries by key or ask for all kept entries to be sent again. packageReceiver
 * re-applies the service info when a package is installed or removed, so the watched package list
 * stays current. Every path checks the same SDK level, so on newer platforms the service only
 * starts the lockscreen service.
 */
package com.velvavex.core.notification.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.velvavex.core.app.LockscreenIntents;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.notification.NotificationData;
import com.velvavex.core.notification.NotificationUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppNotificationAccessibilityService extends AccessibilityService {

	/**
	 * Notifications seen since this instance was created, keyed by NotificationUtils.buildKey. A
	 * later event with the same key replaces the earlier entry, and entries leave only through
	 * ACTION_CANCEL_NOTIFICATION.
	 */
	private HashMap<String, NotificationData> pendingNotifications = new HashMap<String, NotificationData>();

	/**
	 * Registered in onCreate with LockscreenIntents.PERMISSION, so only senders that hold that
	 * permission reach these branches.
	 */
	private BroadcastReceiver commandReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.velvavex.core.notification.ACTION_CANCEL_NOTIFICATION".equals(intent.getAction()))
			{
				String key = intent.getStringExtra("key");
				if (key != null)
				{
					// This only forgets the cached entry. Nothing else is done with the key.
					pendingNotifications.remove(key);
				}
			}
			else if ("com.velvavex.core.notification.ACTION_MONITOR_NOTIFICATION".equals(intent.getAction()))
			{
				// Resends every cached notification so a client that registers late can build its
				// full list. The 100 ms sleep runs inside onReceive on the main thread, so n
				// entries block it for about n × 100 ms; for example, 20 entries take two seconds.
				for (String key : pendingNotifications.keySet())
				{
					NotificationData notification = pendingNotifications.get(key);
					sendPostedBroadcast(key, notification);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			{
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

        // Starts the lockscreen service whenever the setting is on, at any SDK level.
        if (AppSettings.isLockscreenEnabled(this))
        {
            startService(LockscreenIntents.createServiceIntent(this));
        }

		if (AppSettings.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.velvavex.core.notification.ACTION_CANCEL_NOTIFICATION");
			filter.addAction("com.velvavex.core.notification.ACTION_MONITOR_NOTIFICATION");
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(commandReceiver, filter, LockscreenIntents.PERMISSION, null);

			IntentFilter packageFilter = new IntentFilter();
			packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			// Package broadcasts carry a package: data URI, and a filter with no data scheme would
			// match none of them.
			packageFilter.addDataScheme("package");

			registerReceiver(packageReceiver, packageFilter);
			pendingNotifications.clear();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Must match the condition in onCreate, because unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		if (AppSettings.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			unregisterReceiver(commandReceiver);
			unregisterReceiver(packageReceiver);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onAccessibilityEvent(AccessibilityEvent event) {

		if (AppSettings.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			// Events whose parcelable data is not a Notification are ignored.
			if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED &&
					event.getParcelableData() instanceof Notification)
			{
				NotificationData notification = new NotificationData();
				notification.packageName = event.getPackageName().toString();
				notification.iconRes = getDefaultIconRes(notification.packageName);
				notification.postTime = event.getEventTime();
				notification.title = getDefaultTitle(notification.packageName);
				if (event.getText() != null)
				{
					notification.summary = event.getText().toString();
				}
				Notification n = (Notification)event.getParcelableData();
				notification.iconRes = n.icon;
				// FLAG_ONGOING_EVENT makes the notification ongoing. FLAG_NO_CLEAR makes it not
				// clearable.
				notification.onGoing = ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
				notification.clearable = !((n.flags & Notification.FLAG_NO_CLEAR) != 0);

				// Notification.priority exists only from API 16. Below that, priority keeps the
				// default from NotificationData.
				if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN)
				{
					notification.priority = n.priority;
				}

				notification.flags = n.flags;

				// A notification that is neither ongoing nor protected from clearing gets
				// FLAG_AUTO_CANCEL added to the copied flags. For example, flags 0 become 0x10,
				// while a notification with FLAG_ONGOING_EVENT (0x2) keeps 0x2. The original
				// Notification is not changed.
				if (!notification.onGoing && notification.clearable)
				{
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
				}

				notification.tickerText = n.tickerText;
				notification.when = n.when;
				notification.contentView = n.contentView;
				notification.contentIntent = n.contentIntent;
				notification.deleteIntent = n.deleteIntent;
				notification.useTwLayout = isQuickPanelEvent(n);

				// The large icon is copied only when there is no custom content view.
				if (notification.contentView == null)
				{
					notification.largeIcon = n.largeIcon;
				}

				// The key uses the package and a layout id with a null tag. Two notifications from
				// one package that share a layout therefore get the same key, and the later one
				// replaces the earlier in pendingNotifications.
				String key = NotificationUtils.buildKey(notification.packageName,
						findLayoutId(notification),
						null);
				// The broadcast is sent first, so clients that are already registered get the
				// event without asking for a replay.
				sendPostedBroadcast(key, notification);
				pendingNotifications.put(key, notification);
			}
		}
	}

	/**
	 * Returns the result of findNotificationId unless it is -1. In that case it returns the layout
	 * resource id of the content view, or 0 when there is no content view, so all notifications of
	 * a package that have no view share one key.
	 */
	private int findLayoutId(NotificationData notification)
	{
		int id = findNotificationId(notification.packageName);
		if (id == -1)
		{
			if (notification.contentView != null)
			{
				id = notification.contentView.getLayoutId();
			}
			else
			{
				id = 0;
			}
		}

		return id;
	}

	private int getDefaultIconRes(String packageName)
	{
		return 0;
	}

	private String getDefaultTitle(String packageName)
	{
		return "";
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();

		// Service info is set from code after the connection, and only on the older platforms.
		if (AppSettings.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			applyServiceInfo();
		}
	}

	/**
	 * Asks only for notification state changes from every installed package. A notificationTimeout
	 * of 100 ms makes the system hold back events of this type that come within that window.
	 * Calling this again replaces the whole info, and that is how the package list is refreshed.
	 */
	private void applyServiceInfo()
	{
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
		info.notificationTimeout = 100;
		info.packageNames = getInstalledPackageNames();
		setServiceInfo(info);
	}

	/**
	 * Collects the names of all installed packages. When there are none, it returns a zero-length
	 * array, not null.
	 */
	private String[] getInstalledPackageNames()
	{
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		ArrayList<String> nameList = new ArrayList<String>();
		for(PackageInfo pi : packages)
		{
			nameList.add(pi.packageName);
		}

		String[] names;
		if (nameList.size() > 0)
		{
			names = new String[nameList.size()];
			for (int i = 0; i < nameList.size(); i++)
			{
				names[i] = nameList.get(i);
			}
		}
		else
		{
			names = new String[0];
		}

		return names;
	}

	/**
	 * Only receivers holding LockscreenIntents.PERMISSION get this broadcast. NotificationData
	 * travels as a Parcelable extra under "notification", with its key under "key".
	 */
	private void sendPostedBroadcast(String key, NotificationData notification)
	{
		Intent intent = new Intent("com.velvavex.core.notification.ACTION_NOTIFICATION_POSTED");
		intent.putExtra("key", key);
		intent.putExtra("notification", notification);
		sendBroadcast(intent, LockscreenIntents.PERMISSION);
	}

	private int findNotificationId(String packageName)
	{
		if (packageName != null)
		{
			String content = dumpNotifications(packageName);
			if (content != null)
			{
				int i = content.indexOf("id=");
				if (i != -1)
				{
				}
			}
		}

		return -1;
	}

	/**
	 * Runs "dumpsys notification" and joins, with no separator, every output line that contains
	 * name. It returns null only when reading fails with IOException.
	 */
	private String dumpNotifications(String name)
	{
		String content = null;

		try {
			Process process = Runtime.getRuntime().exec(new String[] {"dumpsys", "notification"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuffer buffer = new StringBuffer();

			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.contains(name))
				{
					buffer.append(line);
				}
			}

			content = buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Registered in onCreate for package added and removed broadcasts. Any such change rebuilds
	 * the service info, so newly installed apps are watched too.
	 */
	private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyServiceInfo();
		}
	};

	/**
	 * Reads the hidden field twQuickPanelEvent by reflection. When Notification declares no such
	 * field, the exception is caught and false is returned. A positive value sets useTwLayout on
	 * the copied data.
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
}
