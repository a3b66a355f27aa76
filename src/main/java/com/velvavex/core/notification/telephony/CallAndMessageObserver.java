/*
 * Keeps two lock-screen rows in step with the device's call log and SMS inbox. One ContentObserver
 * is registered on both providers, and every change from either re-runs refresh. refresh counts
 * new missed calls and unread messages, then posts or removes each row through the
 * NotificationCenter service. refresh also runs once at registration, so the rows match the
 * current state straight away.
 */
package com.velvavex.core.notification.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;

import com.velvavex.core.R2;
import com.velvavex.core.notification.NotificationCenter;
import com.velvavex.core.notification.NotificationData;
import com.velvavex.core.sdk.LogUtil;

/**
 * Watches the call log and the SMS inbox, and keeps one lock-screen row for the missed calls
 * (NotificationCenter.keyMissedCalls) and one for the unread messages (keyUnreadMessages) while
 * there are any.
 */
public class CallAndMessageObserver {
    private static final String TAG = "CallAndMessageObserver";
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    private final Context context;
    private final ContentObserver observer;

    public CallAndMessageObserver(Context context) {
        this.context = context.getApplicationContext();
        // new Handler() binds to the looper of the constructing thread, so the constructor must
        // run on a looper thread, and onChange is delivered there.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refresh();
            }
        };
    }

    public void register() {
        try {
            // notifyForDescendants is true, so a change to a single row under either URI also
            // triggers refresh.
            context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer);
            context.getContentResolver().registerContentObserver(SMS_INBOX, true, observer);
        } catch (SecurityException e) {
            LogUtil.e(TAG, "no access to calls or messages", e);
        }
        refresh();
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    void refresh() {
        NotificationCenter center = (NotificationCenter) context.getSystemService("keyguard_notification");
        if (center == null) {
            return;
        }
        // A missed call counts only while NEW is 1, so the row goes away once the calls have been
        // seen.
        update(center, NotificationCenter.keyMissedCalls, count(CallLog.Calls.CONTENT_URI,
                CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=?",
                new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"}),
                R2.String.missed_call_count, R2.Drawable.missed_call,
                new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI), "com.android.phone");
        update(center, NotificationCenter.keyUnreadMessages, count(SMS_INBOX, "read=?", new String[]{"0"}),
                R2.String.unread_mms_count, R2.Drawable.missed_mms,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING),
                "com.android.mms");
    }

    private int count(Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, args, null);
            // The count comes from a full query and the cursor's row count; a null cursor or a
            // failed query, such as one denied permission, gives 0, which removes the row.
            return cursor != null ? cursor.getCount() : 0;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "query " + uri + " failed", e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void update(NotificationCenter center, String key, int count, int textRes, int iconRes,
            Intent intent, String packageName) {
        if (count <= 0) {
            center.removeNotification(key);
            return;
        }
        NotificationData data = new NotificationData();
        data.packageName = packageName;
        data.iconRes = iconRes;
        // The icon is this app's own, not a resource of the named package, so the row is given
        // its bitmap.
        data.largeIcon = BitmapFactory.decodeResource(context.getResources(), iconRes);
        // The count is the string's format argument, so 3 unread messages put 3 into the title.
        data.title = context.getString(textRes, count);
        data.when = data.postTime = System.currentTimeMillis();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both rows use request code 0, but their intents differ in action, so each gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one instead of making another.
        data.contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        center.postNotification(key, data);
    }
}
