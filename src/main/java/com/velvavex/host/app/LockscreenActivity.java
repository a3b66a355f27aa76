/*
 * Host lock screen activity that chooses the themed Lockscreen the base activity shows.
 * createLockscreen takes the theme from the launching intent and falls back to the active theme.
 * If that fails it uses the default theme and makes it active, and as a last resort the base
 * class's own lockscreen. onDestroy then records a first unlock for a theme from another package,
 * and in preview mode it broadcasts that the preview ended and kills the process.
 */
package com.velvavex.host.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.host.PrivateSettings;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeLoader;
import com.velvavex.host.theme.ThemeManager;

public class LockscreenActivity extends com.velvavex.core.app.LockscreenActivity {
    private boolean previewMode;
    private ThemeInfo theme;

    /**
     * Subclass with no changes; it gives black lock mode a separate component for
     * LockscreenService to launch.
     */
    public static class BlackLockscreenActivity extends LockscreenActivity {
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        previewMode = getIntent().getBooleanExtra("preview_mode", false);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // theme stays null until createLockscreen runs, so without it no first unlock is recorded.
        if (!PrivateSettings.hasFirstUnlock(this)
                && theme != null && !getPackageName().equals(theme.packageName)) {
            PrivateSettings.markFirstUnlock(this);
        }
        
        if (previewMode) {
            final Intent intent = new Intent("com.velvavex.intent.action.THEME_PREVIEW_FINISHED");
            sendBroadcast(intent);
            
            // Runs after the broadcast is sent and ends the whole process, not just this activity.
            Process.killProcess(Process.myPid());
        }
    }
    
    // Intentionally does nothing for the host activity.
    protected void performDefaultSetup() {
        
    }

    @Override
    public Lockscreen createLockscreen() {
        // Called only for its side effect; the returned instance is not kept.
        ThemeManager.getInstance(this);
        
        Intent intent = getIntent();
        theme = intent.getParcelableExtra("theme");
        if (theme == null) {
            theme = ThemeManager.getActiveTheme(this);
        }
        Lockscreen lockscreen = new ThemeLoader(this, theme).load();
        if (lockscreen == null) {
            ThemeInfo defaultTheme = ThemeManager.getDefaultTheme(this);
            lockscreen = new ThemeLoader(this, defaultTheme).load();
            theme = defaultTheme;
            // Saving the default as active means later lookups no longer return the theme that
            // failed to load.
            ThemeManager.applyTheme(this, theme);
        }
        
        if (lockscreen == null) {
            return super.createLockscreen();
        }
        return lockscreen;
    }

}
