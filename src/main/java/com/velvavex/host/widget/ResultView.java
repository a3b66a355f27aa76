/*
 * Shows a result screen: an animated header with an icon and text, followed either by an ad for
 * the given placement or, when none is ready, by a layout that closes on tap. The caller's
 * completion callback runs when the ad's spring animation ends, or is posted at once when there is
 * no ad. In both cases the placement is asked to load again afterwards.
 */
package com.velvavex.host.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.host.R;
import com.velvavex.host.ads.AdManager;

public class ResultView extends FrameLayout {

    private View header;

    private ImageView headerIcon;

    private TextView headerText;

    private ViewGroup adLayout;

    private SpringRectView springRopeView;

    private Runnable onFinished;

    /**
     * Inflates the layout into this frame and caches its parts; show uses each of them, so every
     * lookup must find its view.
     */
    public ResultView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.result_layout, this);
        header = findViewById(R.id.result_header);
        headerIcon = (ImageView) findViewById(R.id.result_header_icon);
        headerText = (TextView) findViewById(R.id.result_header_text);
        adLayout = (ViewGroup) findViewById(R.id.ad_layout);
        springRopeView = (SpringRectView) findViewById(R.id.spring_rope_view);
    }

    /**
     * onFinished must not be null when an ad is shown, because animateSpring runs the stored
     * callback.
     */
    public void show(int iconId, String text, int adPlacement,
                     final Runnable onFinished) {

        this.onFinished = onFinished;

        final Context context = getContext();

        header.setVisibility(VISIBLE);
        headerIcon.setImageResource(iconId);
        headerText.setText(text);

        final Animation iconInAnim = AnimationUtils.loadAnimation(context,
                R.anim.result_header_icon_in);

        final Animation textInAnim = AnimationUtils.loadAnimation(context,
                R.anim.result_header_text_in);

        headerIcon.startAnimation(iconInAnim);
        headerText.startAnimation(textInAnim);

        if (AdManager.getInstance().isReady(adPlacement)) {
            adLayout.setVisibility(View.VISIBLE);
            View ad = AdManager.getInstance().inflate(
                    adPlacement, LayoutInflater.from(getContext()), adLayout, null);
            adLayout.addView(ad);
            Animation adIn = AnimationUtils.loadAnimation(getContext(), R.anim.result_ad_in);
            adLayout.startAnimation(adIn);

            animateSpring();
        } else {
            // A missing ad is reported to analytics under the placement's name before the fallback
            // layout is used.
            AnalyticsTracker.getInstance().sendEvent("Ads",
                    "Ads_NotLoaded",
                    "Placement",
                    AdManager.placementName(adPlacement));

            adLayout.setVisibility(View.GONE);

            // Without the ad, the spring view's bottom margin is set to zero.
            resetBottomMargin();

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's context must be an Activity, or the cast throws on tap.
                    ActivityCompat.finishAfterTransition((Activity) context);
                }
            });

            post(onFinished);
        }

        // Requests a new ad whether or not one was just shown.
        AdManager.getInstance().load(adPlacement);
    }

    private void animateSpring() {
        // Pivot at the top, so the top edge stays fixed while the scale falls from 3 to 1.
        springRopeView.setPivotY(0f);

        ObjectAnimator springAnim = ObjectAnimator.ofFloat(
                springRopeView, "scaleY", 3f, 1f);
        springAnim.setDuration(800);
        springAnim.setInterpolator(new OvershootInterpolator(2f));
        springAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The overshoot interpolator pushes the fraction past 1. Values below 1.1 are
                // raised to 1.1 and give y = 0, so the control point moves only during strong
                // overshoot; e.g. 1.15 gives about 0.05 * 4800 = 240, applied as -240.
                float fraction = animation.getAnimatedFraction();
                fraction = fraction < 1.1f ? 1.1f : fraction;
                int y = (int) ((fraction - 1.1f) * 48f * 100f);
                springRopeView.setCurrentControlY(-1 * y);
            }
        });
        springAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Completion for the ad case runs only after the spring settles.
                onFinished.run();
            }
        });
        springAnim.start();
    }

    private void resetBottomMargin() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) springRopeView.getLayoutParams();
        layoutParams.bottomMargin = 0;
        springRopeView.setLayoutParams(layoutParams);
    }
}
