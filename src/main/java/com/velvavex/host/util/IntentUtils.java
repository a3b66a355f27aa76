package com.velvavex.host.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;

import com.velvavex.host.R;
import com.velvavex.host.app.ThemeDetailActivity;
import com.velvavex.host.app.lockscreen.LockscreenService;
import com.velvavex.host.theme.ThemeInfo;

import java.util.List;
import java.util.Locale;

public class IntentUtils {
    /**
     * Starts this package's own launch activity. Unlike the helpers below, this does not catch
     * ActivityNotFoundException.
     */
    public static void restartApp(Context context) {
        Intent openIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(openIntent);
    }

    /**
     * Tries to open the requested package in the Play Store application.
     *
     * @param context        The current context.
     * @param requestedUrl   The link to the requested item or search.
     * @return {@code true} if the Play Store application was found and an Intent was sent
     *         starting the Activity.
     */
    public static boolean openInPlayStore(Context context, String requestedUrl) {
        boolean started = false;
        // The launch intent only shows that the Play Store is installed. Its component is then
        // replaced with the store's URL handler so the link opens directly.
        Intent storeIntent = context.getPackageManager().
                getLaunchIntentForPackage("com.android.vending");
        if (storeIntent != null) {
            storeIntent.setComponent(new ComponentName("com.android.vending",
                    "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
            storeIntent.setData(Uri.parse(requestedUrl));
            started = startActivitySafely(context, storeIntent);
        }
        // False when the store is not installed or its URL handler activity cannot be started.
        return started;
    }

    /**
     * Opens the URL in a browser.
     *
     * @param context The current context.
     * @param url The URL to open.
     * @return true if the app was opened successfully or false.
     */
    public static boolean openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean launchComponent(Context context, ThemeInfo themeInfo) {
        // A theme without an activity name has nothing to launch, so this returns false and starts
        // nothing.
        if (TextUtils.isEmpty(themeInfo.settingsClass)) {
            return false;
        }

        Intent intent = new Intent();
        intent.setClassName(themeInfo.packageName, themeInfo.settingsClass);
        return startActivitySafely(context, intent);
    }

    public static boolean openThemeDetail(Context context, ThemeInfo themeInfo) {
        Intent intent = new Intent(context, ThemeDetailActivity.class);
        // The theme goes in under the key "extra_theme". ThemeInfo must be Parcelable or
        // Serializable for this putExtra to compile.
        intent.putExtra("extra_theme", themeInfo);
        return startActivitySafely(context, intent);
    }

    public static boolean uninstallPackage(Context context, String packageName) {
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        // The "package:" scheme names the app the system uninstaller should remove.
        uninstallIntent.setData(Uri.parse("package:" + packageName));
        return startActivitySafely(context, uninstallIntent);
    }

    /**
     * Only ActivityNotFoundException is turned into false. Any other exception, such as a
     * SecurityException, reaches the caller.
     */
    private static boolean startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks if an email app exists on the device to handle emails.
     *
     * @param context   The current context.
     * @return {@code true} if an email application exists or {@code false}.
     */
    public static boolean hasEmailApp(Context context) {
        // Build an email intent and see if there's an app available to handle it
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // A bare "mailto:" limits the query to apps that handle email addresses, not to every
        // share target.
        intent.setData(Uri.parse("mailto:"));
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (activities.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sends an email to the developer's email address with some preset text for a feedback.
     *
     * @param context The application context.
     * @return {@code true} if an activity has been started to send the email.
     */
    public static boolean sendFeedbackEmail(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("********\n");
        b.append(context.getString(R.string.feedback_header));
        b.append("\n********\n");
        b.append("Device manufacturer: ").append(Build.MANUFACTURER).append("\n");
        b.append("Device name: ").append(Build.MODEL).append("\n");
        b.append("Android version: ").append(Build.VERSION.RELEASE).append("\n");
        // The version is a fixed string, so it changes only when edited here.
        b.append("App version: ").append("2.5.1").append("\n");
        b.append("Locale: ").append(Locale.getDefault()).append("\n");
        b.append("********\n\n");

        // The subject is always "X Locker". The body carries the device details built above.
        return sendEmail(context, context.getString(R.string.developer_email_address), "X Locker",
                b.toString());
    }

    /**
     * Starts the email application and fills in the TO address, subject and text of the email.
     *
     * @param context   The current context.
     * @param to        The TO address for the email.
     * @param subject   The subject of the email, can be omitted.
     * @param text      The text of the email, can be omitted.
     * @return {@code true} if an activity to complete the request has been started
     * or {@code false}.
     */
    public static boolean sendEmail(Context context, String to, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + to));
        // An empty subject or text adds no extra, so the email app opens with that field blank.
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return startActivitySafely(context, intent);
    }

    /**
     * Intent to share the specified text via common sharing methods like email, bluetooth,
     * etc.
     *
     * @param activity The originating activity.
     * @param text The text to share.
     * @return The Intent ready to start.
     */
    public static Intent createShareIntent(Activity activity, String text) {

        Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setText(text)
                .getIntent();
        return shareIntent;
    }

    public static void share(Activity activity, String text, String title) {
        // A null or empty title falls back to the string_share resource. An
        // ActivityNotFoundException is not caught here.
        activity.startActivity(Intent.createChooser(
                createShareIntent(activity, text), TextUtils.isEmpty(title) ?
                        activity.getString(R.string.string_share) : title));
    }

    /**
     * 获取启动锁屏的Intent
     */
    public static Intent getLockscreenServiceIntent(Context context) {
        Intent intent = new Intent("com.velvavex.intent.action.LOCKSCREEN_SERVICE");
        // From API 21, services cannot be started or bound with implicit intents, so the component
        // is set explicitly. Older versions resolve the service by action alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setComponent(new ComponentName(context.getApplicationContext(), LockscreenService.class));
        }
        return intent;
    }
}
