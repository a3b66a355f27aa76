/*
 * Relay home activity: on every create and resume it checks the static
 * LockScreenService.screenLocked flag. When the screen is unlocked it forwards to the launcher
 * saved in AppSettings, or opens HomeChooserActivity when that launcher is no longer found. When
 * the screen is locked it starts the lock screen action and sends its own task to the back.
 */
package com.velvavex.host.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.LockScreenService;

import java.util.List;

public class HomeLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // onResume repeats this branch, so returning to this activity re-checks the lock state
        // each time.
        if (!LockScreenService.screenLocked) {
            launchDefaultHome();
        } else {
            startLockScreen();
            // With false, moveTaskToBack acts only when this activity is the root of its task;
            // otherwise it does nothing.
            moveTaskToBack(false);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if (!LockScreenService.screenLocked) {
            launchDefaultHome();
        } else {
            startLockScreen();
            moveTaskToBack(false);
        }
    }
    
    private void startLockScreen() {
        Intent intent = new Intent("com.velvavex.intent.action.LOCK_SCREEN");
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void launchDefaultHome() {
        ComponentName cn = AppSettings.getPreferredLauncher(this);
        final PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        if (resolveInfos != null && resolveInfos.size() != 0) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                ActivityInfo ai = resolveInfo.activityInfo;
                // The saved launcher is used only if a fresh home query still lists an activity
                // with the same class and package.
                if (ai != null && ai.name != null && ai.name.equals(cn.getClassName())
                        && ai.packageName != null && ai.packageName.equals(cn.getPackageName())) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setComponent(cn);
                    startActivity(i);
                    return;
                }
            }

            // Reached when no listed home activity matches the saved one; NEW_TASK starts the
            // chooser in its own task. An empty query runs neither branch, so nothing starts.
            Intent i = new Intent(this, HomeChooserActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

}
