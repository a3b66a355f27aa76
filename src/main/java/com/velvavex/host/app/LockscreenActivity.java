package com.velvavex.host.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.velvavex.core.app.BaseLockscreenActivity;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.host.LockscreenStateHelper;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeLoader;
import com.velvavex.host.theme.ThemeManager;

public class LockscreenActivity extends BaseLockscreenActivity {
    private boolean previewMode;
    private ThemeInfo theme;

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
        
        if (!LockscreenStateHelper.isSystemLockscreenSet(this)
                && theme != null && !getPackageName().equals(theme.packageName)) {
            LockscreenStateHelper.setSystemLockscreenSet(this, true);
        }
        
        if (previewMode) {
            final Intent intent = new Intent("com.velvavex.intent.action.THEME_PREVIEW_FINISHED");
            sendBroadcast(intent);
            
            Process.killProcess(Process.myPid());
        }
    }
    
    // Intentionally does nothing for the host activity.
    @Override
    protected void performDefaultSetup() {
        
    }

    @Override
    protected Lockscreen createLockscreen() {
        ThemeManager.prepareThemes(this);
        
        Intent intent = getIntent();
        theme = intent.getParcelableExtra("theme");
        if (theme == null) {
            theme = ThemeManager.getCurrentTheme(this);
        }
        Lockscreen lockscreen = new ThemeLoader(this, theme).load();
        if (lockscreen == null) {
            ThemeInfo defaultTheme = ThemeManager.getDefaultTheme(this);
            lockscreen = new ThemeLoader(this, defaultTheme).load();
            theme = defaultTheme;
            ThemeManager.saveCurrentTheme(this, theme);
        }
        
        if (lockscreen == null) {
            return super.createLockscreen();
        }
        return lockscreen;
    }

}
