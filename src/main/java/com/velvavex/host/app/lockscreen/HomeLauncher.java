/*
 * Acts as a HOME activity. While LockScreenService reports the screen locked, it asks the lock
 * service to lock and sends itself to the back; otherwise it forwards to the user's preferred
 * launcher. The check runs in both onCreate and onResume, so every return to this activity
 * re-evaluates it. If the preferred launcher is not among the installed HOME activities,
 * HomeChooserActivity opens in a new task.
 */
package com.velvavex.host.app.lockscreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.LockScreenService;
import com.velvavex.host.util.IntentUtils;

import java.util.List;

public class HomeLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LockScreenService.screenLocked) {
            openHomeLauncher();
        } else {
            startLockService();
            // With false, the task moves back only if this activity is its root.
            moveTaskToBack(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!LockScreenService.screenLocked) {
            openHomeLauncher();
        } else {
            startLockService();
            moveTaskToBack(false);
        }
    }

    private void startLockService() {
        Intent service = IntentUtils.getLockscreenServiceIntent(this);
        // The service receives the "do_lock" extra set to true.
        service.putExtra("do_lock", true);
        startService(service);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void openHomeLauncher() {
        // The result must be non-null here, since getClassName is called on it for each candidate.
        ComponentName preferredLauncher = AppSettings.getPreferredLauncher(this);
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        // With no HOME activities at all, nothing is started and this activity stays shown.
        if (activities == null || activities.size() == 0) {
            return;
        }
        // A candidate matches only when both class name and package name equal the stored
        // preference. The first match is launched and the method returns.
        for (ResolveInfo activity : activities) {
            if (activity.activityInfo != null &&
                    activity.activityInfo.name != null &&
                    activity.activityInfo.name.equals(preferredLauncher.getClassName()) &&
                    activity.activityInfo.packageName != null &&
                    activity.activityInfo.packageName.equals(preferredLauncher.getPackageName())) {
                Intent home = new Intent();
                home.setAction(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setComponent(preferredLauncher);
                startActivity(home);
                return;
            }
        }
        // Reached when no candidate matches, for example after the preferred launcher was
        // uninstalled. NEW_TASK puts the chooser in its own task.
        Intent chooser = new Intent(this, HomeChooserActivity.class);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }
}
