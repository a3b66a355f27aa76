/*
 * Lock screen activity that builds its Lockscreen from a theme: the "theme" extra, else the active
 * theme, then the default theme, then the base implementation. The chosen theme then decides
 * wallpaper use and rotation support. Once the host is ready, the window is made opaque when a
 * live wallpaper or enhanced security applies. In preview mode, finishing broadcasts that the
 * preview ended and kills this process.
 */
package com.velvavex.host.app.lockscreen;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeLoader;
import com.velvavex.host.theme.ThemeManager;
import com.velvavex.host.util.WallpaperUtils;

public class LockscreenActivity extends com.velvavex.core.app.LockscreenActivity {

    private ThemeInfo theme;
    private boolean previewMode;
    private boolean disableSecure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras default to false when absent.
        previewMode = getIntent().getBooleanExtra("preview_mode", false);
        disableSecure = getIntent().getBooleanExtra("disable_secure", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish in preview mode ends the process; a destroy for recreation does not.
        if (previewMode && isFinishing()) {
            sendBroadcast(new Intent("com.velvavex.intent.action.THEME_PREVIEW_FINISHED"));
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public Lockscreen createLockscreen() {
        // A theme passed in the intent overrides the active theme.
        theme = getIntent().getParcelableExtra("theme");
        if (theme == null) {
            theme = ThemeManager.getActiveTheme(this);
        }

        Lockscreen lockscreen = null;
        try {
            lockscreen = new ThemeLoader(this, theme).load();
        } catch (Exception e) {
            Log.e("LockscreenActivity", "load theme failed.", e);
        }
        // When loading fails, the default theme is loaded and applied persistently. If that also
        // fails, the base lock screen is used.
        if (lockscreen == null) {
            ThemeInfo defaultTheme = ThemeManager.getDefaultTheme(this);
            try {
                lockscreen = new ThemeLoader(this, defaultTheme).load();
            } catch (Exception e) {
                Log.e("LockscreenActivity", "load default theme failed.", e);
            }
            // theme becomes the default even if that load failed too, so wallpaper and rotation
            // checks then follow the default theme's settings.
            theme = defaultTheme;
            ThemeManager.applyTheme(this, defaultTheme);
        }

        return lockscreen != null ? lockscreen : super.createLockscreen();
    }

    @Override
    public boolean canShowWallpaper() {
        return WallpaperUtils.canUseLiveWallpaper(this, theme);
    }

    @Override
    public boolean isRotationSupported() {
        // A null theme allows rotation.
        return theme != null ? theme.supportsRotation : true;
    }

    @Override
    public void onHostReady() {
        sendBroadcast(new Intent("com.velvavex.intent.action.LOCKSCREEN_SHOWN"));
        updateWindowFormat();
    }

    private void updateWindowFormat() {
        // Requires both a non-zero security type and the security-enhance setting.
        final boolean keyguardEnabled = (AppSettings.getSecurityType(this) != 0) && AppSettings.isSecurityEnhance(this);
        boolean liveWallpaper = theme != null ? WallpaperUtils.canUseLiveWallpaper(this, theme) : false;
        // Example: security set and enhanced, "disable_secure" true, no live wallpaper; the
        // condition is false and the window format is left unchanged.
        if (liveWallpaper || (keyguardEnabled && !disableSecure)) {
            TranslucentActivityConvert.convertFromTranslucent(this);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.format = PixelFormat.RGBA_8888;
            getWindow().setAttributes(params);
        }
    }
}
