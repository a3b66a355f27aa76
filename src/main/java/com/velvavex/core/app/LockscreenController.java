/*
 * Builds and drives the lockscreen view tree inside the host window. initialize inflates the
 * layout, sets window flags, finds the views and hands the root to the Lockscreen. The lifecycle
 * and screen methods then forward each event to that Lockscreen. initialize must run first,
 * because hostView, pagedView and wallpaperView are set only there. Wallpaper drawables flow from
 * the provider, or the system wallpaper, into wallpaperView and Lockscreen.onWallpaperUpdated. A
 * Handler timeout hides a touch-revealed status bar after 2.5 seconds.
 * RootService.disableStatusBar disables the bars on start and restores them on finish.
 */
package com.velvavex.core.app;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velvavex.core.R2;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.Lockscreen;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.core.sdk.root.RootService;
import com.velvavex.core.wallpaper.WallpaperGetter;
import com.velvavex.core.wallpaper.WallpaperProvider;
import com.velvavex.core.widget.DragLayer;
import com.velvavex.core.widget.KeyguardHostView;
import com.velvavex.core.widget.KeyguardPagedView;
import com.velvavex.core.widget.KeyguardRootView;
import com.velvavex.core.widget.KeyguardShowStatusBarView;
import com.velvavex.core.widget.UnlockLayer;

public class LockscreenController implements KeyguardHostView.OnOutsideTouchListener,
    KeyguardShowStatusBarView.StatusBarCallback {

  public KeyguardHostView hostView;
  public FrameLayout foregroundLayer;
  public ImageView wallpaperView;
  public UnlockLayer unlockLayer;
  public KeyguardPagedView pagedView;
  public KeyguardRootView rootView;
  KeyguardShowStatusBarView statusBarView;

  /**
   * True once RootService.disableStatusBar has reported success in disabling, and cleared again
   * only when a restore call succeeds.
   */
  private boolean statusBarDisabled = false;
  /**
   * Set by onActivityFinish so that onActivityStop also retries the restore.
   */
  private boolean finished;
  private WallpaperProvider wallpaperProvider;
  DragLayer dragLayer;
  private WallpaperManager wallpaperManager;
  private Context context;
  private KeyguardController2 host;
  private Lockscreen lockscreen;
  /**
   * wallpaperVisible and wallpaperBackground together decide, in updateWallpaper, whether
   * wallpaperView is cleared or filled.
   */
  private boolean wallpaperVisible;
  private boolean wallpaperBackground;
  private View statusBar;
  private boolean statusBarShown;

  public LockscreenController(Context context, KeyguardController2 host, Lockscreen lockscreen) {
    this.context = context;
    this.host = host;
    this.lockscreen = lockscreen;
  }

  @SuppressLint("ServiceCast")
  public void initialize(final Bundle savedInstanceState) {
    wallpaperManager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
    wallpaperProvider = WallpaperGetter.getInstance(context);
    rootView = (KeyguardRootView) LayoutInflater.from(context)
        .inflate(R2.Layout.lockscreen, null);
    rootView.setDrawnCallback(new KeyguardRootView.DrawnCallback() {
      @Override
      public void onDrawn() {
        host.onContentDrawn();
      }
    });

    // The same attributes object is passed to findViews, which may add fullscreen flags to it.
    WindowManager.LayoutParams params = host.getWindow().getAttributes();
    params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED; // show above the keyguard

    boolean hideStatusBarFlag = GlobalSettings.isHideStatusBar(context);
    if (hideStatusBarFlag) {
      params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
      params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    }

    // findViews runs after the content is installed and before setupSystemUI, the wallpaper update
    // and showViewPage, since those steps read the views it looks up.
    lockscreen.installContentView(rootView);
    findViews(params);
    lockscreen.setupSystemUI();
    // statusBar exists only when findViews inflated the stub, that is, below KitKat with the
    // status bar not hidden and the transparent setting on. Touching it reveals the real status
    // bar.
    if (statusBar != null) {
      statusBar.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          setStatusBarShown(true);
          return true;
        }
      });
    }

    // When the host can show the wallpaper, the system wallpaper shows through the window. Otherwise
    // wallpaperView draws it.
    wallpaperBackground = host.canShowWallpaper();
    if (wallpaperBackground) {
      params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
      host.getWindow().setBackgroundDrawable(
          new ColorDrawable(Color.TRANSPARENT));
    } else {
      params.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
    }

    // updateWallpaper runs after wallpaperBackground is known, because that flag decides whether
    // wallpaperView is cleared.
    lockscreen.onActivityCreated();
    updateWallpaper();
    pagedView.showViewPage();
  }

  public void onActivityStart() {
    // Once a disable has succeeded, later starts skip the call.
    if (!statusBarDisabled) {
      if (AppSettings.isDisableNavBar(context)) {
        // disable the home, back and recent buttons
        statusBarDisabled = RootService.disableStatusBar(context, 23068672);
      }
    }
    lockscreen.onActivityStarted();
  }

  public void onActivityStop() {
    // The restore happens only after finish; a plain stop leaves the bars disabled. If the restore
    // call returns false, the process exits.
    if (finished && statusBarDisabled) {
      if (!RootService.disableStatusBar(context, 0)) {
        System.exit(0);
      } else {
        statusBarDisabled = false;
      }
    }
    lockscreen.onActivityStopped();
  }

  public void onActivityPause() {
    lockscreen.onActivityPaused();
  }

  public void onActivityResume() {
    lockscreen.onActivityResumed();
  }

  public void onActivityDestroy() {
    // Pending timeout messages are dropped so the handler does not call setStatusBarShown after
    // destruction.
    handler.removeMessages(MSG_STATUS_BAR_TIMEOUT);
    lockscreen.onActivityDestroyed();
  }

  public void onActivityFinish() {
    // A failed restore ends the process. Setting finished afterwards makes a later onActivityStop
    // retry the restore if the bars are still disabled.
    if (statusBarDisabled) {
      if (!RootService.disableStatusBar(context, 0)) {
        System.exit(0);
      } else {
        statusBarDisabled = false;
      }
    }
    finished = true;
    lockscreen.onActivityFinished();

    WindowManager.LayoutParams params = host.getWindow().getAttributes();
    params.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED; // rollback setting before finished
    host.getWindow().setAttributes(params);
  }

  public void onScreenOn() {
    lockscreen.onScreenTurnedOn();
  }

  public void onScreenOff() {
    lockscreen.onScreenTurnedOff();
  }

  public void setWallpaperVisible(boolean wallpaperVisible) {
    // Only an actual change triggers a wallpaper reload.
    if (this.wallpaperVisible != wallpaperVisible) {
      this.wallpaperVisible = wallpaperVisible;
      updateWallpaper();
    }
  }

  public void onFocusChanged(boolean hasFocus) {
    // Regaining focus while the bar is shown sends the timeout at once, hiding the bar. Losing
    // focus cancels any pending timeout, so the bar stays shown until focus returns.
    if (hasFocus) {
      if (statusBarShown) {
        handler.sendEmptyMessage(MSG_STATUS_BAR_TIMEOUT);
      }
    } else {
      handler.removeMessages(MSG_STATUS_BAR_TIMEOUT);
    }
  }

  static final int MSG_STATUS_BAR_TIMEOUT = 1001;

  /**
   * A Handler built with no Looper argument binds to the thread that constructs the controller, so
   * that thread needs a Looper.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_STATUS_BAR_TIMEOUT:
          setStatusBarShown(false);
          break;
      }
    }
  };

  public void refresh() {
    updateWallpaper();
  }

  @Override
  public void setStatusBarShown(boolean shown) {
    Window window = host.getWindow();
    if (shown) {
      window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      hostView.setInsets(true, null);
      statusBarShown = true;
      handler.removeMessages(MSG_STATUS_BAR_TIMEOUT);
      handler.sendEmptyMessageDelayed(MSG_STATUS_BAR_TIMEOUT, 2500);
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      hostView.setInsets(false, null);
      statusBarShown = false;
    }
  }

  private boolean isLiveWallpaper() {
    WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
    // The wallpaper counts as live only when WallpaperManager reports a WallpaperInfo with a
    // component; a static wallpaper gives null info.
    if (wallpaperInfo != null && wallpaperInfo.getComponent() != null) {
      return true;
    }
    return false;
  }

  private void applyWallpaper(Drawable drawable, boolean isLiveWallpaper) {
    lockscreen.onWallpaperUpdated(drawable, isLiveWallpaper);
  }

  @Override
  public final void onOutsideTouch() {
    setStatusBarShown(false);
  }

  private void findViews(WindowManager.LayoutParams params) {
    hostView = (KeyguardHostView) rootView.findViewById(R2.Id.keyguard_host_view);
    // hostView and wallpaperView are required and throw a RuntimeException when missing; the other
    // views may be null.
    if (hostView == null) {
      throw new RuntimeException("You must specific a KeyguardHostView with id: "
          + "keyguard_host_view");
    }

    hostView.setOnOutsideTouchListener(this);
    unlockLayer = (UnlockLayer) rootView.findViewById(R2.Id.unlock_layer);
    foregroundLayer = (FrameLayout) rootView.findViewById(R2.Id.foreground_layer);
    dragLayer = (DragLayer) rootView.findViewById(R2.Id.drag_layer);
    pagedView = (KeyguardPagedView) rootView.findViewById(R2.Id.keyguard_paged_view);
    statusBarView = (KeyguardShowStatusBarView) rootView.findViewById(R2.Id
        .keyguard_show_statusbar_view);
    if (statusBarView != null) {
      statusBarView.setCallback(this);
    }

    boolean hideStatusBarFlag = GlobalSettings.isHideStatusBar(context);
    // The stub path applies only below KitKat, with the status bar not hidden and the
    // transparent-status-bar setting on. The window then goes fullscreen, and hostView is padded
    // by the bar height so content starts below the drawn bar.
    if ((AppSettings.getSdkVersion() < Build.VERSION_CODES.KITKAT) && !hideStatusBarFlag) {
      boolean transparentStatusBarFlag = AppSettings.isUseTransparentStatusBar(context);
      if (transparentStatusBarFlag) {
        ViewStub stub = (ViewStub) rootView.findViewById(R2.Id.keyguard_status_bar_stub);
        stub.inflate();
        statusBar = rootView.findViewById(R2.Id.keyguard_status_bar);
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        int statusBarHeight = context.getResources().getDimensionPixelSize(R2.Dimen
            .keyguard_status_bar_height);
        hostView.setPadding(0, statusBarHeight, 0, 0);
      }
    }

    wallpaperView = (ImageView) rootView.findViewById(R2.Id.wallpaper);
    if (wallpaperView == null) {
      throw new RuntimeException("You must specific a ImageView with id: "
          + "wallpaper");
    }
  }


  public void handleTouch(MotionEvent event) {
    // A touch down gives the host window focus and lets pages scroll from anywhere. Up or cancel
    // releases focus and limits scrolling to the edges.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        host.requestWindowFocus(true);
        pagedView.setOnlyScrollFromEdge(false);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        host.requestWindowFocus(false);
        pagedView.setOnlyScrollFromEdge(true);
        break;
    }
  }

  public Drawable getWallpaper() {
    return wallpaperProvider.getWallpaper(lockscreen);
  }

  private void updateWallpaper() {
    Drawable wallpaper = null;
    // When the system wallpaper shows behind the window and is not marked visible, the view is
    // cleared and a null drawable is passed on. Otherwise the provider's drawable is used, falling
    // back to the system one.
    if (wallpaperBackground && !wallpaperVisible) {
      wallpaperView.setImageDrawable(null);
    } else {
      wallpaper = getWallpaper();
      if (wallpaper == null) {
        LogUtil.e("Lockscreen", "updateLockscreenWallpaper(): Wallpaper should not be null.");
        wallpaper = wallpaperManager.getDrawable();
      }
      wallpaperView.setImageDrawable(wallpaper);
    }

    // Only a setting value of 2 passes the live-wallpaper check through; any other value reports
    // not live.
    int wallpaperType = AppSettings.getLockscreenWallpaper(context);
    if (wallpaperType == 2) {
      applyWallpaper(wallpaper, isLiveWallpaper());
    } else {
      applyWallpaper(wallpaper, false);
    }
  }


  /**
   * On KitKat and later, with a navigation bar present and the hide setting on, the view hides the
   * navigation bar in sticky immersive mode. In every other case its flags are left alone.
   */
  public static void applySystemUiFlags(View view) {
    if (AppSettings.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
      Context context = view.getContext();
      if (AppSettings.hasNavigationBar() && AppSettings.isHideNavBar(context)) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      }
    }
  }
}
