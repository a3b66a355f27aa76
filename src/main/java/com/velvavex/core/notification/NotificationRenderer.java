/*
 * render chooses between the posting app's RemoteViews and a simple row. When content must be
 * hidden, only layouts from app resources qualify; otherwise any content view does. Before
 * inflation the RemoteViews' launch actions are rewritten into click intents, and a package
 * context for the posting app is created once and cached, with its loaded package pointed at this
 * application through reflection. After inflation the text colours decide between white text and a
 * dim background, depending on the platform level. If inflation or the package context fails, the
 * simple row replaces whatever the container held.
 */
package com.velvavex.core.notification;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.velvavex.core.R;
import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.LogUtil;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Draws one notification into a container. It either inflates the notification's RemoteViews
 * inside the posting app's package context, or builds a simple icon, title, text and time row.
 * key is the notification's key in NotificationCenter.
 */
public class NotificationRenderer {

    private static final String TAG = NotificationRenderer.class.getSimpleName();
    /**
     * Compared with NotificationCenter.keySystem to exempt system notifications from hiding and to
     * let their message wrap.
     */
    public String key;
    public NotificationData notification;

    /**
     * Created on first need by ensurePackageContext and reused for the life of this renderer; it
     * stays null, and creation is retried, while the package cannot be found.
     */
    private Context packageContext;

    public void render(Context context, ViewGroup container) {
        boolean useBigStyle = false;
        // With content hidden, only a content view whose layout id is an app resource takes the
        // RemoteViews path. Framework templates fall back to the simple row, whose message then
        // shows the hidden placeholder.
        if (shouldHideContent(context)) {
            if (NotificationUtils.isBigContentView(notification)) {
                useBigStyle = true;
            }
        } else {
            if (NotificationUtils.hasContentView(notification)) {
                useBigStyle = true;
            }
        }
        if (useBigStyle) {
            // Runs before the package context check, so the notification's RemoteViews is modified
            // even when the simple row ends up shown.
            replaceClickIntents(context, notification.contentView);
            if (ensurePackageContext(context)) {
                View contentView = null;
                try {
                    // Inflation errors are swallowed. contentView then stays null, and the
                    // simple row is shown instead.
                    contentView = notification.contentView.apply(packageContext, null);
                } catch (Exception ignore) {
                }
                if (contentView != null) {
                    // Below Jelly Bean the inflated view's context is rewritten to report this
                    // app's package name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        setBasePackageName(contentView.getContext(), context.getPackageName());
                    }
                    // Before Lollipop, framework template layouts get white text and a transparent
                    // background, which needs the inflated root to be a ViewGroup. From Lollipop
                    // on, light text leads to the dim container background instead.
                    if (AppSettings.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
                        int layoutId = notification.contentView.getLayoutId();
                        if (!NotificationUtils.isAppResourceId(layoutId)) {
                            forceWhiteText(packageContext, (ViewGroup) contentView);
                        }
                    } else {
                        if (isLightBackground(contentView)) {
                            container.setBackgroundResource(R.drawable.notification_bg_dim);
                        }
                    }
                }

                // A container that already holds the app row from an earlier render is reused;
                // otherwise the row is inflated and replaces the container's contents.
                ViewGroup appNotificationContainer = (ViewGroup) container.findViewById(R.id.app_notification_container);
                if (appNotificationContainer == null) {
                    View view = notification.useTwLayout ? LayoutInflater.from(context).inflate(R.layout.tw_notification_row, null) :
                            LayoutInflater.from(context).inflate(R.layout.app_notification_row, null);
                    container.removeAllViews();
                    container.addView(view);
                    appNotificationContainer = (ViewGroup) view.findViewById(R.id.app_notification_container);
                }

                // The inner container's parent must give it FrameLayout.LayoutParams for this
                // cast. App layouts get the normal row height and framework templates the large
                // one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notification.useTwLayout) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) appNotificationContainer.getLayoutParams();
                    int layoutId = notification.contentView.getLayoutId();
                    if (NotificationUtils.isAppResourceId(layoutId)) {
                        params.height = context.getResources().getDimensionPixelSize(R.dimen.notification_row_height);
                    } else {
                        params.height = context.getResources().getDimensionPixelSize(R.dimen.notification_row_height_large);
                    }
                    appNotificationContainer.setLayoutParams(params);
                }
                // Cleared even when inflation failed; control then falls through to the simple
                // row, which replaces the whole container.
                appNotificationContainer.removeAllViews();
                if (contentView != null) {
                    appNotificationContainer.addView(contentView);
                    return;
                }
            }
        }
        // use simple notification style
        View view = LayoutInflater.from(context).inflate(R.layout.simple_notification_row, null);

        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        TextView messageView = (TextView) view.findViewById(R.id.message);
        TextView timeView = (TextView) view.findViewById(R.id.event_time);

        // largeIcon wins here, while getIconDrawable prefers iconRes; with neither, the icon keeps
        // its layout default.
        if (notification.largeIcon != null) {
            iconView.setImageBitmap(notification.largeIcon);
        } else if (notification.iconRes > 0 && ensurePackageContext(context)) {
            iconView.setImageDrawable(getIconDrawable(context));
        }
        nameView.setText(getTitle());
        messageView.setText(getContentText(context));
        timeView.setText(formatTime(context, notification.postTime));
        // Only the system key's message may wrap, to at most three lines.
        if (isSystemKey()) {
            messageView.setSingleLine(false);
            messageView.setMaxLines(3);
        }

        container.removeAllViews();
        container.addView(view);
    }

    /**
     * Prefers the resource icon from the posting package, and a failed lookup yields a white
     * ColorDrawable rather than null. Returns null only when there is no usable resource id or
     * package context and no large icon.
     */
    public Drawable getIconDrawable(Context context) {
        if (notification.iconRes > 0 && ensurePackageContext(context)) {
            try {
                return packageContext.getResources().getDrawable(notification.iconRes);
            } catch (Exception e) {
                return new ColorDrawable(Color.WHITE);
            }
        } else if (notification.largeIcon != null) {
            return new BitmapDrawable(notification.largeIcon);
        } else {
            return null;
        }
    }

    private boolean isSystemKey() {
        return NotificationCenter.keySystem.equals(key);
    }

    /**
     * The system key is never hidden. Other notifications are hidden only when a security type is
     * set and the notification setting equals 1.
     */
    private boolean shouldHideContent(Context context) {
        if (isSystemKey()) {
            return false;
        } else {
            if (AppSettings.getSecurityType(context) != 0) {
                return AppSettings.getSecurityNotificationType(context) == 1;
            } else {
                return false;
            }
        }
    }

    /**
     * Falls back from title to summary to ticker text, the reverse of the message order for the
     * first two, so a notification with only a summary shows it as both name and message.
     */
    private CharSequence getTitle() {
        return !TextUtils.isEmpty(notification.title) ? notification.title
                : !TextUtils.isEmpty(notification.summary) ? notification.summary
                : notification.tickerText;
    }

    /**
     * The hidden-content placeholder, when content must be hidden. Otherwise the order is summary,
     * then title, then ticker text.
     */
    private CharSequence getContentText(Context context) {
        return shouldHideContent(context) ? context.getString(R.string.notification_content_hidden) :
                !TextUtils.isEmpty(notification.summary) ? notification.summary
                        : !TextUtils.isEmpty(notification.title) ? notification.title
                        : notification.tickerText;
    }

    /**
     * Reads ContextImpl's private mPackageInfo by reflection; any failure, including a context of
     * another class, is logged and returns null.
     */
    private Object getPackageInfo(Context context) {
        Object packageInfo = null;
        try {
            Class<?> cls = Class.forName("android.app.ContextImpl");
            Field mPackageInfoField = cls.getDeclaredField("mPackageInfo");
            mPackageInfoField.setAccessible(true);
            packageInfo = mPackageInfoField.get(context);
        } catch (Exception e) {
            LogUtil.e("lockscreen", Log.getStackTraceString(e));
        }
        return packageInfo;
    }

    /**
     * Replaces LoadedApk's mApplication; a null packageInfo makes the set throw, which is caught
     * and logged.
     */
    private void setApplication(Object packageInfo, Application application) {
        try {
            Class<?> cls = Class.forName("android.app.LoadedApk");
            Field mApplicationField = cls.getDeclaredField("mApplication");
            mApplicationField.setAccessible(true);
            mApplicationField.set(packageInfo, application);
        } catch (Exception e) {
            LogUtil.e("lockscreen", Log.getStackTraceString(e));
        }
    }

    /**
     * Same reflective approach on ContextImpl's mBasePackageName; failures are only logged.
     */
    private void setBasePackageName(Context context, String packageName) {
        try {
            Class<?> cls = Class.forName("android.app.ContextImpl");
            Field mBasePackageNameField = cls.getDeclaredField("mBasePackageName");
            mBasePackageNameField.setAccessible(true);
            mBasePackageNameField.set(context, packageName);
        } catch (Exception e) {
            LogUtil.e("lockscreen", Log.getStackTraceString(e));
        }
    }

    /**
     * Returns true once a package context exists, even when the reflective steps after its
     * creation failed, since those only log. Only a missing package returns false, leaving
     * packageContext null.
     */
    private boolean ensurePackageContext(Context context) {
        if (packageContext != null) {
            return true;
        } else {
            boolean result = false;
            try {
                packageContext = context.createPackageContext(this.notification.packageName,
                        Context.CONTEXT_IGNORE_SECURITY);
                Object packageInfo = getPackageInfo(packageContext);
                // point the foreign package's LoadedApk at our own application
                setApplication(packageInfo, (Application) context.getApplicationContext());
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
            return result;
        }
    }

    /**
     * Formats in the default time zone as yyyy-MM-dd HH:mm, 16 characters. A timestamp on today's
     * calendar date keeps the text from index 11, the HH:mm part, and any other date keeps it from
     * index 5, the MM-dd HH:mm part. The same-day test compares year, month and day through the
     * Date getters, which also use the default zone.
     */
    private String formatTime(Context context, long timestamp) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", context.getResources().getConfiguration().locale);
        f.setTimeZone(TimeZone.getDefault());
        long currTime = System.currentTimeMillis();
        Date currTimeDate = new Date(currTime);
        Date targetTimeDate = new Date(timestamp);
        String tstamp = f.format(targetTimeDate);

        boolean sameDay = currTimeDate.getYear() == targetTimeDate.getYear()
                && currTimeDate.getMonth() == targetTimeDate.getMonth()
                && currTimeDate.getDate() == targetTimeDate.getDate();

        return sameDay ? tstamp.substring(11) : tstamp.substring(5);
    }

    private void replaceClickIntents(Context context, RemoteViews remoteViews) {
        replaceLaunchPendingIntents(remoteViews);
    }

    /**
     * Converts each SetLaunchPendingIntent action found by RemoteViewsReflector into
     * setOnClickPendingIntent on the same view id. The loop runs from the last index down, so
     * removing the current action never shifts an entry not yet visited. Its bound comes from the
     * size read before any change. Actions with a non-positive view id or no intent are left in
     * place.
     */
    private void replaceLaunchPendingIntents(RemoteViews remoteViews) {
        List actions = RemoteViewsReflector.getActions(remoteViews);
        if (actions != null) {
            int M = actions.size() - 1;

            for (int n = M; n >= 0; --n) {
                Object action = actions.get(n);
                if ("SetLaunchPendingIntent".equals(action.getClass().getSimpleName())) {
                    int viewId = RemoteViewsReflector.getViewId(action, "android.widget.RemoteViews$" + "SetLaunchPendingIntent");
                    PendingIntent clickIntent = RemoteViewsReflector.getPendingIntent(action, "android.widget.RemoteViews$" + "SetLaunchPendingIntent");
                    if (viewId > 0 && clickIntent != null) {
                        actions.remove(action);
                        remoteViews.setOnClickPendingIntent(viewId, clickIntent);
                        Log.i(TAG, "replace object: " + action + " with OnClickPendingIntent");
                    }
                }
            }
        }
    }

    /**
     * For app layouts, a posting app that targets below Lollipop counts as light outright;
     * otherwise its first TextView anywhere in the tree decides. Framework templates are judged by
     * android:id/title alone. packageContext is non-null here because render calls this only after
     * ensurePackageContext succeeded.
     */
    private boolean isLightBackground(View rootView) {
        if (NotificationUtils.isAppResourceId(notification.contentView.getLayoutId())) {
            ApplicationInfo ai = packageContext.getApplicationInfo();
            if (ai != null && ai.targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                return true;
            }
            return hasLightText(rootView, true);
        }
        return hasLightText(rootView, false);
    }

    /**
     * Searches depth-first in child order and returns the first TextView met; subclasses such as
     * Button count too.
     */
    private TextView findTextView(ViewGroup rootView) {
        int N = rootView.getChildCount();
        for (int i = 0; i < N; i++) {
            View child = rootView.getChildAt(i);
            LogUtil.i(TAG, "searching text view, child = " + child);
            if (child instanceof TextView) {
                return (TextView) child;
            } else if (child instanceof ViewGroup) {
                TextView childSearch = findTextView((ViewGroup) child);
                if (childSearch != null) {
                    return childSearch;
                }
            }

        }
        return null;
    }

    /**
     * @param findAll  whether need to find all TextView,
     *                 true: return first find TextView,
     *                 false: should find "android:id/title" TextView
     */
    private boolean hasLightText(View rootView, boolean findAll) {
        if (!(rootView instanceof ViewGroup)) {
            return false;
        }
        TextView titleView = null;
        ViewGroup rootGroup = (ViewGroup) rootView;
        if (findAll) {
            titleView = findTextView(rootGroup);
        } else {
            int id = packageContext.getResources().getIdentifier("title", "id", "android");
            if (id > 0) {
                View v = rootGroup.findViewById(id);
                if (v != null && v instanceof TextView) {
                    titleView = (TextView) v;
                }
            }
        }

        if (titleView != null) {
            // Only the default colour of the state list is tested; a missing title view counts as
            // not light.
            int color = titleView.getTextColors().getDefaultColor();
            LogUtil.i(TAG, "Found TextView: " + titleView + ", color = " + Integer.toHexString(color) + " in notification: " + key);
            return isLightColor(color);
        }
        return false;
    }

    /**
     * Alpha is ignored and each channel must exceed 128: 0xFFFFFFFF gives 255 per channel and is
     * light, while 0xFF808080 gives exactly 128 per channel and is not.
     */
    private boolean isLightColor(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        return red > 128 && green > 128 && blue > 128;
    }

    /**
     * Framework view ids are looked up by name in the android package through the given context's
     * resources. An id that is missing, absent from this row or not a TextView is skipped, so any
     * subset of the views may change.
     */
    private void forceWhiteText(Context context, ViewGroup notificationRow) {
        // background
        int id = context.getResources().getIdentifier(
                "status_bar_latest_event_content", "id", "android");
        if (id > 0 && notificationRow.findViewById(id) != null) {
            notificationRow.findViewById(id).setBackgroundColor(
                    Color.TRANSPARENT);
        }

        // usually title
        id = context.getResources().getIdentifier("title", "id", "android");
        if (id > 0 && notificationRow.findViewById(id) != null) {
            View v = notificationRow.findViewById(id);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(Color.WHITE);
            }
        }

        // usually summary
        id = context.getResources().getIdentifier("text", "id", "android");
        if (id > 0 && notificationRow.findViewById(id) != null) {
            View v = notificationRow.findViewById(id);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(Color.WHITE);
            }
        }

        id = context.getResources().getIdentifier("info", "id", "android");
        if (id > 0 && notificationRow.findViewById(id) != null) {
            View v = notificationRow.findViewById(id);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(Color.WHITE);
            }
        }

        id = context.getResources().getIdentifier("text2", "id", "android");
        if (id > 0 && notificationRow.findViewById(id) != null) {
            View v = notificationRow.findViewById(id);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(Color.WHITE);
            }
        }

        // expanded summary/ticker text
        id = context.getResources().getIdentifier("big_text", "id", "android");
        if (id > 0 && notificationRow.findViewById(id) != null) {
            View v = notificationRow.findViewById(id);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(Color.WHITE);
            }
        }

        // time
        id = context.getResources().getIdentifier("time", "id", "android");
        if (id > 0 && notificationRow.findViewById(id) != null) {
            View v = notificationRow.findViewById(id);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(Color.WHITE);
            }
        }

        // chronometer
        id = context.getResources().getIdentifier("chronometer", "id", "android");
        if (id > 0 && notificationRow.findViewById(id) != null) {
            View v = notificationRow.findViewById(id);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(Color.WHITE);
            }
        }
    }
}
