/*
 * Static helpers for the comma-joined notification keys and for classifying NotificationData by
 * its content view and fields.
 */
package com.velvavex.core.notification;

import android.app.Notification;
import android.text.TextUtils;

public class NotificationUtils {

    /**
     * A null tag is concatenated as the text null, giving for example pkg,10001,null; parseKeyTag
     * maps that text back to null.
     */
    public static String buildKey(String packageName, int id, String tag) {
        return packageName + "," + id + "," + tag;
    }

    public static int parseKeyId(String key) {
        return Integer.parseInt(key.substring(key.indexOf(",") + 1, key.lastIndexOf(",")));
    }

    public static String parseKeyTag(String key) {
        String tag = key.substring(key.lastIndexOf(",") + 1);
        return "null".equals(tag) ? null : tag;
    }

    /**
     * No icon or no text makes it empty, unless its content view comes from an app layout.
     */
    public static boolean isEmptyNotification(NotificationData notification) {
        if (notification.iconRes == 0
                || (TextUtils.isEmpty(notification.title) && TextUtils.isEmpty(notification.summary) && TextUtils.isEmpty(notification.tickerText))) {
            return !isBigContentView(notification);
        } else {
            return false;
        }
    }

    public static boolean isOngoing(NotificationData notification) {
        return (notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0;
    }

    public static boolean isBigContentView(NotificationData notification) {
        return notification.contentView != null && isAppResourceId(notification.contentView.getLayoutId());
    }

    public static boolean hasContentView(NotificationData notification) {
        return notification.contentView != null;
    }
    /**
     * Tests the top byte for 0x7f: 0x7f030001 passes, 0x01090000 fails.
     */
    public static boolean isAppResourceId(int id) {
        return (id & 0x7f000000) == 0x7f000000;
    }
}
