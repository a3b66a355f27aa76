/*
 * Shows the lockscreen content in a separate TYPE_PHONE overlay window added through
 * WindowManager. The activity window gets only an empty DrawCallbackLayout, marked not touchable
 * and not focusable. setContentView builds both and passes them to a TargetSwapController, whose
 * listener records whether the activity layout is the current target. Resume, pause and screen-off
 * drive that controller along with the overlay's animation and wallpaper flags. Each pause paints
 * a bitmap snapshot of the lockscreen into the activity layout's background. onFinish and
 * onDestroy remove the overlay.
 */
package com.velvavex.core.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velvavex.core.R2;
import com.velvavex.core.app.TargetSwapController.DrawCallbackLayout;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WindowLockscreenDelegate extends BaseLockscreenDelegate {
    private static final String TAG = WindowLockscreenDelegate.class.getSimpleName();

    /**
     * windowView is null until setContentView adds the overlay, and null again after it is
     * removed.
     */
    private DrawCallbackLayout windowView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private boolean contentDrawn = false;
    /**
     * paused starts true and is false only between onResume and onPause; onScreenOff acts only
     * while it is true.
     */
    private boolean paused = true;
    private boolean activityShowing = false;
    private boolean finishing;

    private static final Canvas drawCanvas = new Canvas();
    /**
     * The snapshot bitmap, its canvas and cached size are static, so all instances share them. The
     * bitmap is recreated only when hostView's size changes, for example from 1080x1920 to
     * 1920x1080.
     */
    private static Bitmap snapshotBitmap;
    private static int cachedWidth;
    private static int cachedHeight;
    private DrawCallbackLayout contentView;
    private ImageView wallpaperView;
    private TargetSwapController lockscreenAnimator;
    private TargetSwapController.SwapListener showingListener = new TargetSwapController
            .SwapListener() {

        @Override
        public void onSwapped(DrawCallbackLayout target) {
            activityShowing = target == contentView;
            LogUtil.i(TAG, "mShowingActivity = " + activityShowing);
        }
    };

    /**
     * Display.getRealSize is called by reflection. Any exception is swallowed, and outSize then
     * keeps whatever it held before.
     */
    private static void getRealDisplaySize(Display display, Point outSize) {
        try {
            Class<?> displayCls = Class.forName("android.view.Display");
            Method getRealSize = displayCls.getMethod("getRealSize", Point.class);
            getRealSize.invoke(display, outSize);
        } catch (Exception e) {
        }
    }

    private static void getDisplaySize(Display display, Point outSize) {
        display.getSize(outSize);
    }

    public WindowLockscreenDelegate(Context context, KeyguardController2 host) {
        super(context, host);
        this.context = context;
        windowManager = (WindowManager) this.context.getApplicationContext().getSystemService(Context
                .WINDOW_SERVICE);
    }

    private boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * This does work only while no overlay exists; a second call with windowView set adds nothing.
     * The content goes into a new LockscreenWindowView. It is added with the given flags plus
     * wallpaper and hardware-acceleration flags and, from KitKat, translucent and no-limits layout
     * flags.
     */
    private void addLockscreenWindow(View lockscreenContent, int flags) {
        if (windowView == null) {
            windowView = new LockscreenWindowView(context);
            windowView.addView(lockscreenContent);
            // The overlay's wallpaper flag follows canShowWallpaper, like the activity window's.
            if (host.canShowWallpaper()) {
                flags |= WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
            } else {
                flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
            }
            flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

            if (isKitKatOrLater()) {
                flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            }

            // TYPE_PHONE with a translucent pixel format lets the overlay sit above normal app
            // windows and be partly see-through.
            windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    flags, PixelFormat.TRANSLUCENT);
            windowParams.setTitle("Lockscreen_window");
            windowParams.windowAnimations = R2.Style.LockscreenWindowAnimationStyle;

            // From KitKat the window is sized to the real display size, which includes the system
            // bars, and anchored at the top. Below KitKat it stays MATCH_PARENT.
            if (isKitKatOrLater()) {
                Point size = new Point();
                getRealDisplaySize(windowManager.getDefaultDisplay(), size);
                windowParams.width = size.x;
                windowParams.height = size.y;
                windowParams.x = 0;
                windowParams.y = 0;
                windowParams.gravity = Gravity.TOP;
            }
            windowManager.addView(windowView, windowParams);

            // The first time the overlay is shown, this callback takes the first snapshot. The
            // null check skips it if the overlay was already removed.
            windowView.addCallback(new DrawCallbackLayout.ShownCallback() {
                @Override
                public void onShown() {
                    LogUtil.i(TAG, "LockscreenWindowView first drawn... =======================");
                    if (windowView != null) {
                        refreshContentView();
                    }
                }
            });
        }
    }

    private void removeLockscreenWindow() {
        if (windowView != null) {
            // The wallpaper flag is cleared before removal. Setting windowView to null makes later
            // touch and flag updates do nothing.
            setShowWallpaperFlag(false);
            windowManager.removeView(windowView);
            windowView.removeAllViews();
            windowView = null;
        }
    }

    private void setShowWallpaperFlag(boolean add) {
        if (windowView != null) {
            // The flag is touched only when the host can show the wallpaper, since only then was it set.
            if (host.canShowWallpaper()) {
                if (add) {
                    windowParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
                } else {
                    windowParams.flags &= ~WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
                }
                windowManager.updateViewLayout(windowView, windowParams);
            }
        }
    }

    private void setLockscreenActive(boolean active) {
        // This is a no-op before setContentView creates the swap controller. Passing false calls
        // show, turns on the overlay's window animation and sets its wallpaper flag. Passing true
        // calls hide and turns both off.
        if (lockscreenAnimator != null) {
            if (!active) {
                lockscreenAnimator.show();
            } else {
                lockscreenAnimator.hide();
            }
            setWindowAnimationEnabled(!active);
            setShowWallpaperFlag(!active);
        }
    }

    private void setWindowAnimationEnabled(boolean enabled) {
        if (windowView != null) {
            LogUtil.i(TAG, "enableLockscreenWindow. enable = " + enabled);
            if (enabled) {
                windowParams.windowAnimations = R2.Style.LockscreenWindowAnimationStyle;
            } else {
                windowParams.windowAnimations = 0;
            }
            windowManager.updateViewLayout(windowView, windowParams);
        }
    }

    private void refreshContentView() {
        // hostView must already be laid out; with zero width or height, nothing is drawn and
        // contentDrawn keeps its old value.
        if (host.lockscreen.hostView != null && contentView != null) {
            View hostView = host.lockscreen.hostView;
            int width = hostView.getWidth();
            int height = hostView.getHeight();
            if (width <= 0 || height <= 0) return;

            if (cachedWidth != width || cachedHeight != height) {
                // The old bitmap is recycled before its replacement is created and bound to the
                // shared canvas.
                if (snapshotBitmap != null) {
                    snapshotBitmap.recycle();
                }
                snapshotBitmap = Bitmap.createBitmap(width, height, Bitmap.Config
                        .ARGB_8888);
                drawCanvas.setBitmap(snapshotBitmap);
                cachedWidth = width;
                cachedHeight = height;
            }
            // The reused bitmap is cleared to transparent before each draw, so nothing from the
            // previous snapshot remains.
            drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // When the wallpaper does not show through the window, it is drawn first so the
            // snapshot includes it under the content.
            if (!host.canShowWallpaper()) {
                drawWallpaperLayer();
            }

            hostView.draw(drawCanvas);
            // The snapshot becomes the background of the activity's otherwise empty layout.
            contentView.setBackgroundDrawable(new BitmapDrawable(snapshotBitmap));
            contentDrawn = true;
            LogUtil.i(TAG, "content view refreshed...");
        }
    }

    private void drawWallpaperLayer() {
        // A private ImageView is created once, then measured and laid out exactly like the
        // lockscreen's wallpaperView so the drawn wallpaper lines up. A null wallpaper is not
        // drawn.
        if (wallpaperView == null) {
            wallpaperView = new ImageView(context);
            wallpaperView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        Drawable drawable = host.lockscreen.getWallpaper();
        if (drawable != null) {
            wallpaperView.setImageDrawable(drawable);
            wallpaperView.measure(
                    View.MeasureSpec.makeMeasureSpec(host.lockscreen.wallpaperView.getWidth(),
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(host.lockscreen.wallpaperView.getHeight(),
                            View.MeasureSpec.EXACTLY));
            wallpaperView.layout(host.lockscreen.wallpaperView.getLeft(),
                    host.lockscreen.wallpaperView.getTop(),
                    host.lockscreen.wallpaperView.getRight(),
                    host.lockscreen.wallpaperView.getBottom());
            wallpaperView.draw(drawCanvas);
        }
    }

    @Override
    public void setContentView(View contentView) {
        // The passed view goes into the overlay; the activity window gets a fresh empty layout
        // instead.
        this.contentView = new DrawCallbackLayout(context);
        host.getWindow().setContentView(this.contentView);
        activityShowing = false;
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        if (GlobalSettings.isHideStatusBar(this.context.getApplicationContext())) {
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        // Flags are OR-ed straight into the activity window's attributes. The overlay receives the
        // same show-when-locked and fullscreen flags, but only the activity window is made not
        // touchable and not focusable.
        host.getWindow().getAttributes().flags |= flags
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (isKitKatOrLater()) {
            this.contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        // The overlay must exist before the swap controller is built, since windowView is one of
        // its two targets.
        addLockscreenWindow(contentView, flags);
        lockscreenAnimator = new TargetSwapController(this.contentView, windowView);
        lockscreenAnimator.setListener(showingListener);
        lockscreenAnimator.show();
    }

    @Override
    public void applySystemUi() {
        // Pads hostView at the top by the status bar height, or zero when the bar is hidden. It
        // pads the right and bottom by the gap between real and usable display size: real
        // 1080x1920 with usable 1080x1794 gives 126 px of bottom padding.
        if (isKitKatOrLater()) {
            int statusBarHeight = !GlobalSettings.isHideStatusBar(context.getApplicationContext()) ?
                    KeyguardController2.getStatusBarHeight(context) : 0;
            Point usableSize = new Point();
            getDisplaySize(windowManager.getDefaultDisplay(), usableSize);
            Point realSize = new Point();
            getRealDisplaySize(windowManager.getDefaultDisplay(), realSize);
            int right = realSize.x - usableSize.x;
            int bottom = realSize.y - usableSize.y;
            host.lockscreen.hostView.setPadding(0, statusBarHeight, right, bottom);
        }
    }

    @Override
    public void setTouchable(boolean value) {
        // Touch is toggled on the overlay's params rather than on the activity window as in the
        // base class. Before the overlay exists, the call does nothing.
        if (windowView != null) {
            if (value) {
                windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            windowManager.updateViewLayout(windowView, windowParams);
        }
    }

    @Override
    public void onResume() {
        LogUtil.i(TAG, "onResume");
        setLockscreenActive(false);
        paused = false;
    }

    @Override
    public void onPause() {
        LogUtil.i(TAG, "onPause, mIsFinishing = " + finishing);
        // Once onFinish has run, a pause no longer swaps, although the snapshot is still
        // refreshed.
        if (!finishing) {
            setLockscreenActive(true);
        }
        paused = true;
        refreshContentView();
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // The snapshot background is released and the overlay removed only if the overlay still
        // exists; after onFinish this does nothing.
        if (windowView != null) {
            contentView.setBackgroundDrawable(null);
            removeLockscreenWindow();
        }
    }

    @Override
    public void onFinish() {
        // Removal sets windowView to null, so later touch updates, flag updates and onDestroy
        // leave the overlay alone.
        removeLockscreenWindow();
        finishing = true;
    }

    @Override
    public void onScreenOff() {
        if (paused) {
            // Screen off while paused swaps through hide only when the listener has not already
            // marked the activity layout as current.
            if (!activityShowing) {
                setLockscreenActive(true);
            }
        }
    }

    /**
     * Overlay root that, when attached, finds every SurfaceView nested under it and gives each the
     * lockscreen window animation.
     */
    private class LockscreenWindowView extends DrawCallbackLayout {
        private ArrayList<SurfaceView> surfaceViews = new ArrayList<SurfaceView>();

        private boolean firstDraw = true;

        public LockscreenWindowView(Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            collectSurfaceViews(this);
            for (SurfaceView surfaceView : surfaceViews) {
                applyWindowAnimation(surfaceView);
            }
        }

        /**
         * Depth-first walk: SurfaceViews are collected without looking inside them, and every
         * other ViewGroup is searched recursively.
         */
        private void collectSurfaceViews(ViewGroup viewGroup) {
            if (viewGroup.getChildCount() > 0) {
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View childView = viewGroup.getChildAt(i);
                    if (childView instanceof SurfaceView) {
                        surfaceViews.add((SurfaceView) childView);
                        LogUtil.i(TAG, "got surface view: " + childView);
                    } else if (childView instanceof ViewGroup) {
                        collectSurfaceViews((ViewGroup) childView);
                    }
                }
            }
        }

        private void applyWindowAnimation(SurfaceView surfaceView) {
            try {
                // SurfaceView's private mLayout field holds the window params of its own surface.
                // The lockscreen animation style and this package's name are written into it. Any
                // reflection failure is logged, and the view keeps its defaults.
                Field field = SurfaceView.class.getDeclaredField("mLayout");
                field.setAccessible(true);
                WindowManager.LayoutParams surfaceLayout = (WindowManager.LayoutParams) field.get
                        (surfaceView);
                surfaceLayout.windowAnimations = R2.Style.LockscreenWindowAnimationStyle;
                surfaceLayout.packageName = getContext().getPackageName();
                LogUtil.i(TAG, "apply window animation for surface view: " + surfaceView);
            } catch (Exception e) {
                LogUtil.e(TAG, "", e);
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (firstDraw) {
                firstDraw = false;
            }
        }
    }
}
