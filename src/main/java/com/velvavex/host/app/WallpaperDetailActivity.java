/*
 * Full-screen preview of one wallpaper entry. The user can add it to or remove it from the
 * WallpaperStore, and can delete a type 3 entry's file. start passes the entry and URL as extras
 * and the preview image through a static field. onCreate checks whether the entry is already
 * stored and loads the image. Tapping the wallpaper slides the toolbar and fades the apply button
 * together. A shared counter of running animations ignores taps until both finish, then flips
 * controlsVisible. When the controls reappear, a Handler message hides them again after 3 seconds.
 * Applying launches ResultActivity with a circular reveal starting at the button.
 */
package com.velvavex.host.app;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.host.R;
import com.velvavex.host.WallpaperStore;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.theme.ThemeManager;
import com.velvavex.host.util.IntentUtils;

import java.io.File;

/**
 * 壁纸预览界面
 */
public class WallpaperDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static so start can hand a Drawable to the new activity without putting it in the Intent.
     * Every instance shares it, so the latest start call wins.
     */
    private static Drawable previewDrawable;

    private WallpaperStore.WallpaperEntry wallpaperInfo;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Counts animations still running. Each tap sets it to 2, one for the toolbar and one for the
     * button. Each listener decrements it on end, and only the decrement that reaches 0 toggles
     * the state. So both listeners see the same, not yet toggled, controlsVisible.
     */
    private class Counter {
        int count;

        void setCount(int count) {
            this.count = count;
        }

        int getCount() {
            return count;
        }

        int decrement() {
            return --count;
        }
    }

    private Counter counter = new Counter();
    private Animation.AnimationListener panelAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Uses controlsVisible as it was before the toggle: a hide run leaves the toolbar
            // INVISIBLE and a show run leaves it VISIBLE.
            getToolbar().setVisibility(controlsVisible ? View.VISIBLE : View.INVISIBLE);
            if (counter.decrement() == 0) {
                toggleControls();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    private Animation.AnimationListener buttonAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The button is made visible at the start of a show run so it can fade in. It is
            // hidden only at the end of a hide run, after the fade out.
            if (controlsVisible) {
                applyButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!controlsVisible) {
                applyButton.setVisibility(View.INVISIBLE);
            }
            if (counter.decrement() == 0) {
                toggleControls();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    private Animation.AnimationListener buttonHideAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            applyButton.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private FloatingActionButton applyButton;

    private AdManager session;
    /**
     * True while the entry is in the store. It sets the apply icon, the result text and whether
     * the apply button adds or removes the entry.
     */
    private boolean applied;

    /**
     * Pass a null drawable to have onCreate load the image from url instead.
     */
    public static void start(Context context, WallpaperStore.WallpaperEntry wallpaperInfo, Drawable drawable, String url) {
        previewDrawable = drawable;
        Intent intent = new Intent(context, WallpaperDetailActivity.class);
        intent.putExtra("wallpaper_info", wallpaperInfo);
        intent.putExtra("wallpaper_url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = AdManager.getInstance();

        wallpaperInfo = getIntent().getParcelableExtra("wallpaper_info");
        String wallpaperUrl = getIntent().getStringExtra("wallpaper_url");

        // 系统壁纸(类型2)不做处理
        boolean isSysWallpaper = (wallpaperInfo.type == 2) &&
                ThemeManager.getInstance(this).getCurrentTheme().supportsSystemWallpaper;
        if (isSysWallpaper) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        }

        setTitle(null);

        AnalyticsTracker.getInstance().sendEvent("Wallpaper", "Wallpaper_View", "Package", Integer.toString(wallpaperInfo.type));

        // 检查此壁纸是否已经被应用
        for (WallpaperStore.WallpaperEntry e : WallpaperStore.getInstance(this).loadWallpapers()) {
            if (e.equals(wallpaperInfo)) {
                applied = true;
                break;
            }
        }

        if (!applied) {
            // Passes the same value, 5, that onClick later gives to ResultActivity.putAdPlacement.
            session.load(5);
        }

        setContentView(R.layout.activity_wallpaper_detail);

        ImageView wallpaperView = (ImageView) findViewById(R.id.wallpaper_view);
        wallpaperView.setOnClickListener(wallpaperClickListener);

        // 不需要重新加载系统壁纸，系统会自动处理
        if (!isSysWallpaper) {
            loadWallpaper(wallpaperView, wallpaperUrl);
        }

        applyButton = (FloatingActionButton) findViewById(R.id.apply);
        applyButton.setOnClickListener(this);

        if (AppSettings.isLockscreenEnabled(this)) {
            startService(IntentUtils.getLockscreenServiceIntent(this));
        }
    }

    private void loadWallpaper(ImageView wallpaper, String wallpaperUrl) {
        // A preview drawable from start wins over the URL. If both are null the view is left
        // empty.
        if (previewDrawable != null) {
            wallpaper.setImageDrawable(previewDrawable);
        } else if (wallpaperUrl != null) {
            ImageViewAware viewAware = new ImageViewAware(wallpaper, false);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.color.transparent)
                    .showImageOnLoading(getResources().getDrawable(R.color.transparent))
                    .showImageOnFail(R.color.transparent)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(500, true, true, false))
                    .build();

            imageLoader.displayImage(wallpaperUrl, viewAware, options);
        }
    }

    /**
     * False while the toolbar and apply button are shown and true while they are hidden. The first
     * tap, with the initial false, runs the hide animations.
     */
    private boolean controlsVisible;
    private View.OnClickListener wallpaperClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps during a running pair of animations are dropped, so the counter never goes past
            // 2 or below 0.
            if (isBusy()) {
                return;
            }

            // Removes any pending auto-hide so it cannot start a second run while this one plays.
            cancelAutoHide();

            counter.setCount(2);
            if (controlsVisible) {
                getToolbar().startAnimation(createSlideIn(true, panelAnimListener));
                applyButton.startAnimation(createFade(true, buttonAnimListener));
            } else {
                getToolbar().startAnimation(createSlideOut(false, panelAnimListener));
                applyButton.startAnimation(createFade(false, buttonAnimListener));
            }
        }
    };

    /**
     * Message 0 is the only one used. It re-runs the tap handler only if the controls are shown
     * and no animation is running. For example, a tap 3 seconds after reappearing has already
     * cancelled it.
     */
    private Handler autoHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    if (!controlsVisible && !isBusy()) {
                        wallpaperClickListener.onClick(null);
                    }
                }
                break;
            }
        }
    };

    private void cancelAutoHide() {
        autoHideHandler.removeMessages(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When returning with the controls hidden, it plays the show animation. When they are
        // already shown, it only schedules the 3-second hide.
        if (controlsVisible && !isBusy()) {
            wallpaperClickListener.onClick(null);
        } else if (!controlsVisible && !isBusy()) {
            scheduleAutoHide();
        }

        updateApplyIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();

        cancelAutoHide();
    }

    private boolean isBusy() {
        return counter.getCount() != 0;
    }

    private void toggleControls() {
        controlsVisible = !controlsVisible;

        // Only the change to shown schedules a hide, so hidden controls stay hidden until the next
        // tap or onResume.
        if (!controlsVisible) {
            scheduleAutoHide();
        }
    }

    private void scheduleAutoHide() {
        autoHideHandler.sendEmptyMessageDelayed(0, 3000);
    }

    /**
     * topToBottom picks the top slide-in over the bottom one. The tap handler always passes true.
     */
    private Animation createSlideIn(boolean topToBottom, Animation.AnimationListener listener) {
        Animation animation;

        if (topToBottom) {
            animation = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_top);
        } else {
            animation = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
        }
        animation.setAnimationListener(listener);
        return animation;
    }

    /**
     * With topToBottom false, as the tap handler passes, the toolbar slides out through the top.
     */
    private Animation createSlideOut(boolean topToBottom, Animation.AnimationListener listener) {
        Animation animation;

        if (topToBottom) {
            animation = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
        } else {
            animation = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_top);
        }
        animation.setAnimationListener(listener);
        return animation;
    }

    private Animation createFade(boolean fadeIn, Animation.AnimationListener listener) {
        Animation animation;

        if (fadeIn) {
            animation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_in);
        } else {
            animation = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
        }

        animation.setAnimationListener(listener);
        return animation;
    }

    private void updateApplyIcon() {
        if (applied) {
            applyButton.setImageResource(R.drawable.ic_undo);
        } else {
            applyButton.setImageResource(R.drawable.ic_check_white_24dp);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wallpaper_detail, menu);

        // 只有类型3的壁纸可以删除
        if (wallpaperInfo.type != 3) {
            menu.findItem(R.id.menu_delete).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_delete:
                confirmDelete();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.string_warning)
                .setMessage(R.string.msg_delete_wallpaper)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WallpaperStore store = WallpaperStore.getInstance(WallpaperDetailActivity.this);
                        try {
                            // The file name is the entry's key inside the store's directory. The
                            // activity is asked to finish, but the rest of this handler still
                            // runs.
                            new File(store.getWallpaperDir(), wallpaperInfo.key).delete();
                            ActivityCompat.finishAfterTransition(WallpaperDetailActivity.this);
                        } catch (Exception ignored) {
                            // Ignored
                        }

                        // Runs whether or not the delete threw, so the store is re-checked against
                        // the files on disk either way.
                        store.removeMissingFiles();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.apply: {
                // Called on every press, before the checks below, including presses that end at
                // the last-wallpaper notice.
                session.load(5);

                if (applied) {
                    // Removing the only stored wallpaper is refused. The break skips the analytics
                    // event, the lockscreen switch and the result screen.
                    if (WallpaperStore.getInstance(this).loadWallpapers().size() == 1) {
                        // 不能取消唯一的壁纸
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.string_notice)
                                .setMessage(R.string.msg_cannot_cancel_last_wallpaper)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        break;
                    } else {
                        WallpaperStore.getInstance(this).removeWallpaper(wallpaperInfo);
                        applied = false;
                    }
                } else {
                    WallpaperStore.getInstance(this).addWallpaper(wallpaperInfo);
                    applied = true;
                }

                // 上报SDK
                AnalyticsTracker.getInstance().sendEvent("Wallpaper", "Wallpaper_Apply",
                        "Package", Integer.toString(wallpaperInfo.type));

                // Applying or cancelling any wallpaper turns the lockscreen setting on if it was
                // off.
                if (!AppSettings.isLockscreenEnabled(this)) {
                    // 自动启用锁屏
                    AppSettings.setLockscreenEnabled(this, true);
                }

                int centerX = (applyButton.getLeft() + applyButton.getRight()) / 2;
                int centerY = (applyButton.getTop() + applyButton.getBottom()) / 2;

                View fullscreenGroup = findViewById(android.R.id.content);
                // The radius reaches the farthest corner of the content view from the button
                // centre. For example, a 1080x1920 view with the centre at (960,1800) gives
                // hypot(960,1800) = 2040.
                float radius = (float) Math.hypot(
                        Math.max(centerX, (fullscreenGroup.getWidth() - centerX)),
                        Math.max(centerY, (fullscreenGroup.getHeight() - centerY)));

                // The reveal starts at half the button's width, so it begins as a circle covering
                // the button.
                Intent intent = ResultActivity.createIntent(this, centerX, centerY,
                        applyButton.getWidth() / 2, radius);
                ResultActivity.putHeader(intent, R.drawable.stars, getString(applied ?
                        R.string.wallpaper_applied : R.string.wallpaper_canceled));
                ResultActivity.putIgnoreProgress(intent, true);
                ResultActivity.putAdPlacement(intent, 5);
                ResultActivity.launch(this, intent);

                // A live wallpaper picked from the list becomes the system's wallpaper, which the
                // lock screen shows for entry type 2.
                if (applied && wallpaperInfo.type == 2 && wallpaperInfo.key != null) {
                    startActivity(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            ComponentName.unflattenFromString(wallpaperInfo.key)));
                }
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Kept while the screen is recreated, as on rotation, so the new one shows it too.
        if (!isChangingConfigurations()) {
            previewDrawable = null;
        }
    }
}
