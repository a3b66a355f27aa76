/*
 * Hosts a lockscreen in a window added straight through the WindowManager, while the real activity
 * lives in another process reached through RemoteActivity and named by token. The onHolder methods
 * pass lifecycle events to a KeyguardController2, which gets this holder as its LockscreenHost and
 * calls back into createLockscreen, getWindow and the other host methods. onHolderCreate reads
 * whether the device lock is secure, creates the controller, and then adds the ContentWindow's
 * decor view under the activity token fetched from the remote side. ProxyActivity gives the
 * controller an Activity whose window is that same ContentWindow, so attribute changes reach the
 * WindowManager while attached. In preview mode, a destroy after finish broadcasts a completion
 * action and schedules this process to kill itself.
 */
package com.velvavex.host.app.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velvavex.core.app.AppSettings;
import com.velvavex.core.app.KeyguardController;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.app.LockscreenHost;
import com.velvavex.core.sdk.LockPatternUtils;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeLoader;
import com.velvavex.host.theme.ThemeManager;
import com.velvavex.host.util.WallpaperUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class KeyguardHolder implements LockscreenHost {

    private static final String TAG = "KeyguardHolder";
    /**
     * Every object built here uses this LockscreenTheme-wrapped context, not the raw context
     * passed in.
     */
    private final Context themedContext;
    private final RemoteActivity remoteActivity;
    /**
     * Names this holder's remote activity in every RemoteActivity call.
     */
    private final IBinder token;
    private final Intent intent;

    private final ProxyActivity windowActivity;
    private final KeyguardController2 keyguardCallbacks;
    private final WindowManager windowManager;
    private final LockPatternUtils lockPatternUtils;
    /**
     * Set only in onHolderCreate; isDismissAllowed reads it, so a call made before onHolderCreate
     * sees false.
     */
    private boolean secure;

    /**
     * Guards addView and removeView so the decor view is never added twice or removed when it was
     * never added.
     */
    private boolean attached = false;
    /**
     * Assigned in createLockscreen; until then it is null, so isRotationSupported returns true and
     * isDismissAllowed counts no live wallpaper.
     */
    private ThemeInfo theme;
    private boolean previewMode;
    private boolean disableSecure;
    /**
     * Set by finish() and read in onHolderDestroy to decide whether a preview run ends by killing
     * the process.
     */
    private boolean finished = false;

    public KeyguardHolder(Context context, RemoteActivity remoteActivity, IBinder token, Intent intent) {
        themedContext = new ContextThemeWrapper(context, R.style.LockscreenTheme);

        this.remoteActivity = remoteActivity;
        this.token = token;
        this.intent = intent;

        windowActivity = new ProxyActivity(themedContext);
        keyguardCallbacks = new KeyguardController2(themedContext, this);

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        lockPatternUtils = new LockPatternUtils(themedContext);
        previewMode = this.intent.getBooleanExtra("preview_mode", false);
        disableSecure = this.intent.getBooleanExtra("disable_secure", false);

        LogUtil.i(TAG, "constructor.");
        // handler and killSelfTask are static and shared by all holders in the process, so a new
        // holder cancels a kill still pending from an earlier preview holder.
        handler.removeCallbacks(killSelfTask);
    }

    public void onHolderCreate() {
        LogUtil.i(TAG, "onCreate");
        // Read before the controller's onCreate because a secure lock switches the controller to
        // its activity implementation, which must be set before it is created.
        secure = lockPatternUtils.isSecure();
        if(secure) {
            keyguardCallbacks.setForceActivityImpl(true);
        }

        keyguardCallbacks.onCreate((Bundle) null);
        // Attached only after the controller's onCreate; if no activity token comes back, nothing
        // is attached and later detach and layout updates do nothing.
        attachView();
    }

    public void onHolderStart() {
        LogUtil.i(TAG, "onStart");
        keyguardCallbacks.onStart();
    }

    public void onHolderResume() {
        LogUtil.i(TAG, "onResume");
        keyguardCallbacks.onResume();
    }

    public void onHolderPause() {
        LogUtil.i(TAG, "onPause");
        keyguardCallbacks.onPause();
    }

    public void onHolderStop() {
        LogUtil.i(TAG, "onStop");
        keyguardCallbacks.onStop();
    }

    public void onHolderDestroy() {
        LogUtil.i(TAG, "onDestroy");
        keyguardCallbacks.onDestroy();
        // The controller is destroyed first, then the view is removed and notifications stop.
        detachView();

        // The kill is scheduled only for a preview that went through finish(); during the 1800 ms
        // delay a new holder's constructor can still cancel it.
        if(previewMode && isFinished()) {
            themedContext.sendBroadcast(new Intent("com.velvavex.intent.action.THEME_PREVIEW_FINISHED"));
            LogUtil.i(TAG, "post pending kill.");
            handler.postDelayed(killSelfTask, 1800L);
        }
    }

    public void onHolderUserLeave() {
        LogUtil.i(TAG, "onUserLeave");
        keyguardCallbacks.onUserLeaveHint();
    }

    public void onHolderActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "onActivityResult, requestCode = " +requestCode +", resultCode = " +resultCode +", intent = " +data);
        keyguardCallbacks.onActivityResult(requestCode, resultCode, data);
    }

    public void onHolderFinish() {
        LogUtil.i(TAG, "onFinish");
        keyguardCallbacks.finishIfIdle();
    }

    private void attachView() {
        if(attached == false) {

            WindowManager.LayoutParams lp = getContentWindow().getAttributes();
            // The params belong to an application-type window, so they need the remote activity's
            // token; without it addView cannot attach the window.
            lp.token = fetchToken();
            if(lp.token == null) {
                LogUtil.i(TAG, "attachToActivity, token is null, return.");
                return;
            }

            View view = getContentWindow().getDecorView();
            windowManager.addView(view, lp);
            attached = true;
            LogUtil.i(TAG, "attachToActivity, view = " +view +", lp = " +lp);

            // Notifications start only after a successful add and stop in detachView, so the two
            // stay paired.
            keyguardCallbacks.initNotifications();
        }
    }

    private void detachView() {
        if(attached == true) {
            View view = getContentWindow().getDecorView();
            windowManager.removeView(view);
            attached = false;
            LogUtil.i(TAG, "detachFromActivity");

            keyguardCallbacks.stopNotifications();
        }
    }

    /**
     * Called from ContentWindow.setAttributes; before attach it does nothing, and attachView later
     * reads the same params object from getAttributes.
     */
    private void updateViewLayout() {
        if(attached) {
            WindowManager.LayoutParams lp = getContentWindow().getAttributes();
            View view = getContentWindow().getDecorView();
            windowManager.updateViewLayout(view, lp);
            LogUtil.i(TAG, "updateLayoutParams");
        }
    }

    /**
     * Returns null when there is no remote activity or the call fails; attachView treats null as a
     * reason to stop.
     */
    private IBinder fetchToken() {
        IBinder binder = null;
        if(remoteActivity != null) {
            try {
                binder = remoteActivity.getActivityToken(token);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "", e);
            }
        }
        return binder;
    }

    @Override
    public void onHostReady() {
        if(remoteActivity != null) {
            try {
                // The dismiss result goes out as the translucent argument of onKeyguardDrawn.
                remoteActivity.onKeyguardDrawn(token, isDismissAllowed());
            } catch (RemoteException e) {
                LogUtil.e(TAG, "", e);
            }
        }
    }

    /**
     * Example: lock not secure, security type 1 and enhance on make secureEnhanced true; with no
     * live wallpaper and disable_secure false the result is false, with disable_secure true it is
     * true. A secure lock always gives false.
     */
    private boolean isDismissAllowed() {
        boolean allowed;
        if(!secure) {
            boolean secureEnhanced = AppSettings.getSecurityType(themedContext) != 0;
            boolean strictMode = AppSettings.isSecurityEnhance(themedContext);
            secureEnhanced = secureEnhanced && strictMode;
            boolean liveWallpaper = theme != null? WallpaperUtils.canUseLiveWallpaper(themedContext, theme) : false;
            allowed = !liveWallpaper && (!secureEnhanced || (disableSecure));
        } else {
            allowed = false;
        }
        return allowed;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class.
     */
    private static Handler handler = new Handler();
    private static Runnable killSelfTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "kill my self.");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    /*** Lockscreen Host ***/

    @Override
    public Window getWindow() {
        return getContentWindow();
    }

    @Override
    public Intent getLaunchIntent() {
        return intent;
    }

    @Override
    public Activity getActivity() {
        return windowActivity;
    }

    @Override
    public int getHostTaskId() {
        // Falls back to -1 when there is no remote activity or the call fails.
        int taskId;
        if(remoteActivity != null) {
            try {
                taskId = remoteActivity.getTaskId(token);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "", e);
                taskId = -1;
            }
        } else {
            taskId = -1;
        }
        return taskId;
    }

    @Override
    public void setRequestedOrientation(int orientation) {
        if(remoteActivity != null) {
            try {
                remoteActivity.setRequestedOrientation(token, orientation);
            } catch (RemoteException e) {
                LogUtil.e(TAG,"", e);
            }
        }
    }

    public ContentWindow getContentWindow() {
        return windowActivity.getContentWindow();
    }

    @Override
    public void finish() {
        if(remoteActivity != null) {
            try {
                remoteActivity.finish(token);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "", e);
            }
        }
        // Set even when there is no remote activity or the remote finish fails.
        finished = true;
    }

    @Override
    public void showLockscreen() {
        // Each call wraps the shared controller in a new KeyguardController and refreshes it.
        new KeyguardController(keyguardCallbacks).refresh();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if(remoteActivity != null) {
            try {
                remoteActivity.startActivityForResult(token, intent, requestCode);
            } catch (RemoteException e) {
                LogUtil.e(TAG, "", e);
            }
        }
    }

    @Override
    public Lockscreen createLockscreen() {
        // Tries the theme from the launch intent, then the active theme, then the default theme
        // (which also becomes the active one), and at last a bare Lockscreen, so a lockscreen is
        // returned even when no theme loads.
        Lockscreen lockscreen;
        theme = intent.getParcelableExtra("theme");
        if(theme == null) {
            theme = ThemeManager.getActiveTheme(themedContext);
        }
        try {
            lockscreen = new ThemeLoader(themedContext, theme).load();
        } catch (Exception e) {
            lockscreen = null;
            Log.e("LockscreenActivity", "load theme failed.", e);
        }
        if(lockscreen == null) {
            ThemeInfo defaultTheme = ThemeManager.getDefaultTheme(themedContext);
            lockscreen = new ThemeLoader(themedContext, defaultTheme).load();
            theme = defaultTheme;
            ThemeManager.applyTheme(themedContext, defaultTheme);
        }
        if(lockscreen == null) {
            lockscreen = new Lockscreen(themedContext, themedContext);
        }
        return lockscreen;
    }

    @Override
    public boolean canShowWallpaper() {
        return WallpaperUtils.canUseLiveWallpaper(themedContext, theme);
    }

    @Override
    public boolean isRotationSupported() {
        // With no theme loaded yet, rotation counts as supported.
        return theme != null? theme.supportsRotation : true;
    }

    /**
     * A Window backed by the platform's PhoneWindow when reflection can create one, else by a
     * plain FrameLayout that holds the content view.
     */
    private class ContentWindow extends BaseWindow {

        private final Window phoneWindow;
        private ViewGroup contentFrame;

        public ContentWindow(Context context) {
            super(context);

            phoneWindow = createPhoneWindow();
            // Sharing the phone window's params object means attributes read here and on the phone
            // window are the same values.
            if(phoneWindow != null) {
                copyWindowAttributes(phoneWindow.getAttributes());
            }

            // Type and format are set after the shared params are taken over, so they apply to the
            // window that attachView adds.
            WindowManager.LayoutParams lp = getAttributes();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            lp.format = PixelFormat.TRANSPARENT;
            lp.setTitle("Content_window");
        }

        @Override
        public void setContentView(View view) {
            if(phoneWindow != null) {
                phoneWindow.setContentView(view);
            } else {
                // The frame is created lazily; getDecorView returns it, so in this branch it is
                // null until the first setContentView.
                if(contentFrame == null) {
                    contentFrame = new FrameLayout(getContext());
                }
                // Each call replaces the earlier content instead of stacking views.
                contentFrame.removeAllViews();
                contentFrame.addView(view);
            }
        }

        @Override
        public void setAttributes(WindowManager.LayoutParams a) {
            super.setAttributes(a);
            // Pushes the new attributes to the WindowManager at once when the view is attached.
            KeyguardHolder.this.updateViewLayout();
        }

        @Override
        public View getDecorView() {
            return phoneWindow != null? phoneWindow.getDecorView() : contentFrame;
        }

        @Override
        public void setBackgroundDrawable(Drawable background) {
            if(phoneWindow != null) {
                phoneWindow.setBackgroundDrawable(background);
            } else {
                contentFrame.setBackground(background);
            }
        }

        private Window createPhoneWindow() {
            Window result = null;
            try {
                String className;
                // The PhoneWindow class sits in a different package before Android M, chosen here
                // by the SDK level from AppSettings.
                if(AppSettings.getSdkVersion() < Build.VERSION_CODES.M) {
                    className = "com.android.internal.policy.impl.PhoneWindow";
                } else {
                    className = "com.android.internal.policy.PhoneWindow";
                }
                Class<?> phoneWindowClass = Class.forName(className);
                Constructor<?> constructor = phoneWindowClass.getConstructor(Context.class);
                // Any reflection failure is logged and gives null, which selects the FrameLayout
                // path.
                result = (Window) constructor.newInstance(getContext());
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
            return result;
        }

        // Makes this window share the phone window's layout params object
        private void copyWindowAttributes(WindowManager.LayoutParams attrs) {
            try {
                // The private Window field is set by reflection; on failure this window keeps its
                // own params.
                Field field = Window.class.getDeclaredField("mWindowAttributes");
                field.setAccessible(true);
                field.set(this, attrs);
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        }
    }

    /**
     * An Activity built directly instead of launched; attachBaseContext gives it the themed
     * context for resources and services.
     */
    private class ProxyActivity extends Activity {
        public ProxyActivity(Context context) {
            attachBaseContext(context);
        }

        private ContentWindow window;

        @Override
        public Window getWindow() {
            return getContentWindow();
        }

        public ContentWindow getContentWindow() {
            // Created once and then reused, so getWindow and KeyguardHolder.getContentWindow
            // always return the same window.
            if(window == null) {
                window = new ContentWindow(themedContext);
            }
            return window;
        }
    }
}
