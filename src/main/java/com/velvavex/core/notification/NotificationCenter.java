/*
 * Keeps the current notifications in posting order, indexed both by key and by notification
 * object, and relays each post, update and removal to every registered listener. postNotification
 * treats a key it already holds as an update and any other key as a new post. removeNotification
 * acts, and notifies, only when the key is held. A listener added later first receives
 * onNotificationPosted for each notification already held, so it starts with the full set. The
 * constructor fills the three shared static keys, which are null until an instance exists.
 */
package com.velvavex.core.notification;

import android.content.Context;

import com.velvavex.core.sdk.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {

    private static final String TAG = NotificationCenter.class.getSimpleName();


    /**
     * Shared by every instance and rewritten by each constructor; for example keySystem becomes
     * the package name followed by ",10001,null", the buildKey format with a null tag.
     */
    public static String keySystem;
    public static String keyUnreadMessages;
    public static String keyMissedCalls;

    public interface NotificationListener {
        void onNotificationPosted(String key, NotificationData notification);

        void onNotificationUpdated(String key, NotificationData notification);

        void onNotificationRemoved(String key);
    }

    private Context context;
    private ArrayList<NotificationListener> listeners = new ArrayList<NotificationListener>();
    private ArrayList<NotificationData> notifications = new ArrayList<NotificationData>();

    private HashMap<String, NotificationData> keyToNotification = new HashMap<String, NotificationData>();
    /**
     * Used only to recover a notification's key when replaying to a new listener. NotificationData
     * does not override equals or hashCode, so lookups match by object identity.
     */
    private HashMap<NotificationData, String> notificationToKey = new HashMap<NotificationData, String>();

    public NotificationCenter(Context context) {
        this.context = context;

        keySystem = NotificationUtils.buildKey(context.getPackageName(), 10001, null);
        keyUnreadMessages = NotificationUtils.buildKey(context.getPackageName(), 10002, null);
        keyMissedCalls = NotificationUtils.buildKey(context.getPackageName(), 10003, null);
    }

    public void postNotification(String key, NotificationData notification) {
        LogUtil.i(TAG, "notify, key = " + key + ", listeners count = " + listeners.size());
        NotificationData origNotification = keyToNotification.get(key);
        if (origNotification != null) {
            // An update removes the old object and appends the new one, so an updated notification
            // moves to the end of the replay order.
            notifications.remove(origNotification);
            notifications.add(notification);
            keyToNotification.put(key, notification);
            notificationToKey.remove(origNotification);
            notificationToKey.put(notification, key);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onNotificationUpdated(key, notification);
            }
        } else {
            notifications.add(notification);
            keyToNotification.put(key, notification);
            notificationToKey.put(notification, key);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onNotificationPosted(key, notification);
            }
        }
    }

    public void removeNotification(String key) {
        NotificationData origNotification = keyToNotification.get(key);
        if (origNotification != null) {
            notifications.remove(origNotification);
            keyToNotification.remove(key);
            notificationToKey.remove(origNotification);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onNotificationRemoved(key);
            }
        }
    }

    public void addNotificationListener(NotificationListener l) {
        LogUtil.i(TAG, "addNotificationListener, l = " + l);
        // The list accepts duplicates, so a listener added twice gets every callback twice, and
        // each remove call takes out one occurrence.
        listeners.add(l);
        for (int i = 0; i < notifications.size(); i++) {
            NotificationData notification = notifications.get(i);
            l.onNotificationPosted(notificationToKey.get(notification), notification);
        }
    }

    public void removeNotificationListener(NotificationListener l) {
        LogUtil.i(TAG, "removeNotificationListener, l = " + l);
        if (listeners.contains(l)) {
            listeners.remove(l);
        }
    }
}
