/*
 * Builds the detail screen from the ThemeInfo in the launching intent. Title, description and
 * preview images are read through a context for the theme's own package, falling back to this
 * activity's context. The apply button applies the theme through ThemeManager and logs the event.
 * It makes sure the lockscreen setting is on, starts the lockscreen service, and then opens
 * ResultActivity with a circular reveal centred on the button. The ad placement loaded in onCreate
 * is the same one handed to the result screen.
 */
package com.velvavex.host.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.core.app.AppSettings;
import com.velvavex.host.ImageOptions;
import com.velvavex.host.R;
import com.velvavex.host.ads.AdManager;
import com.velvavex.host.theme.ThemeInfo;
import com.velvavex.host.theme.ThemeManager;
import com.velvavex.host.util.IntentUtils;
import com.velvavex.host.util.LinkUtils;

/**
 * One theme, passed as "extra_theme": its title, description and previews, and a button that
 * applies it and opens the result screen.
 */
public class ThemeDetailActivity extends BaseActivity implements View.OnClickListener {

    private ThemeInfo theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = getIntent().getParcelableExtra("extra_theme");
        AdManager.getInstance().load(4);
        setContentView(R.layout.activity_theme_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stays as this activity when the theme package cannot be found, so the title, description
        // and previews are then resolved against the host's own resources.
        Context themeContext = this;
        try {
            themeContext = createPackageContext(theme.packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setTitle(theme.getTitle(themeContext));
        ((TextView) findViewById(R.id.description)).setText(theme.getDescription(themeContext));

        ViewGroup previews = (ViewGroup) findViewById(R.id.previews);
        // Each preview starts from the grid item options; the theme context goes along as the
        // downloader extra for every URL below.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cloneFrom(ImageOptions.gridItemOptions)
                .extraForDownloader(themeContext)
                .build();
        for (String url : LinkUtils.buildThemeUrls(this, themeContext, theme)) {
            // Inflated with the container for layout params but not attached (false), then added
            // explicitly, so each URL gets exactly one preview view.
            ImageView preview = (ImageView) getLayoutInflater().inflate(R.layout.theme_preview_item,
                    previews, false);
            previews.addView(preview);
            ImageLoader.getInstance().displayImage(url, preview, options);
        }

        FloatingActionButton apply = (FloatingActionButton) findViewById(R.id.apply);
        apply.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ThemeManager.getInstance(this).applyTheme(theme);
        AnalyticsTracker.getInstance().sendEvent("Themes", "Themes_Apply", "Package", theme.packageName);

        // Applying a theme turns the lockscreen on if it was off.
        if (!AppSettings.isLockscreenEnabled(this)) {
            AppSettings.setLockscreenEnabled(this, true);
        }
        // Started on every apply, even when the lockscreen was already enabled.
        startService(IntentUtils.getLockscreenServiceIntent(this));

        // Centre of the tapped button in its parent's coordinates, used as the origin of the
        // reveal.
        int centerX = (view.getLeft() + view.getRight()) / 2;
        int centerY = (view.getTop() + view.getBottom()) / 2;
        View content = findViewById(android.R.id.content);
        // Distance from that centre to the farthest corner of the content view, so the reveal
        // circle ends up covering all of it. For example, with 1080x1920 content and a centre at
        // (900, 1700): max(900, 180) = 900, max(1700, 220) = 1700, and hypot gives about 1923.5.
        float radius = (float) Math.hypot(Math.max(centerX, content.getWidth() - centerX),
                Math.max(centerY, content.getHeight() - centerY));
        // The reveal starts at half the button's width, the size of the button itself.
        Intent intent = ResultActivity.createIntent(this, centerX, centerY,
                view.getWidth() / 2, radius);
        ResultActivity.putHeader(intent, R.drawable.stars, getString(R.string.theme_applied));
        ResultActivity.putAdPlacement(intent, 4);
        ResultActivity.launch(this, intent);
    }
}
