/*
 * Startup screen that either shows a ready splash ad with a skip countdown or plays an animated
 * logo, then opens MainActivity. onCreate picks the path: when the app's last update is over six
 * hours old and ad 0 is ready, the ad is shown; otherwise the logo plays and a 4-second delayed
 * finish is posted. finishSplash only launches MainActivity while the activity is resumed;
 * otherwise it sets pendingFinish and onResume calls it again. cancelPendingWork stops the tracked
 * countdown animators and the delayed finish, both after launching and on destroy.
 */
package com.velvavex.host.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.velvavex.core.analytics.AnalyticsTracker;
import com.velvavex.host.DeviceInfo;
import com.velvavex.host.R;
import com.velvavex.host.ads.AdConfig;
import com.velvavex.host.ads.AdManager;
import android.animation.AnimatorListenerAdapter;
import com.velvavex.host.widget.ParticleLogoView;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity {

  private ParticleLogoView logoView;

  private TextView appNameView;

  private ViewGroup splashFrame;

  private ViewGroup adFrame;

  private TextView skipAdButton;

  private AdManager adManager;

  private List<Animator> animators = new ArrayList<Animator>();

  private Handler handler = new Handler();

  private int countdownSeconds;

  private boolean resumed;

  /**
   * Set when a finish has to wait for the next onResume, including after the ad is dismissed.
   */
  private boolean pendingFinish;

  private Runnable finishRunnable = new Runnable() {
    @Override
    public void run() {
      finishSplash();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    splashFrame = (ViewGroup) findViewById(R.id.splash_frame);
    logoView = (ParticleLogoView) findViewById(R.id.splash_logo);
    appNameView = (TextView) splashFrame.findViewById(R.id.name);

    adFrame = (ViewGroup) findViewById(R.id.ad_frame);
    skipAdButton = (TextView) adFrame.findViewById(R.id.skip_ad);
    skipAdButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsTracker.getInstance().setUserProperty("Ads", "Ads_SplashSkip");
        finishSplash();
      }
    });

    // Ads are only used once the last update is more than six hours old
    boolean isInstalled;
    try {
      long installTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
      isInstalled = System.currentTimeMillis() - installTime > DateUtils.HOUR_IN_MILLIS * 6;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      isInstalled = false;
    }

    adManager = AdManager.getInstance();
    if (isInstalled && adManager.isReady(0)) {
      splashFrame.setVisibility(View.GONE);
      // The splash frame is already hidden, so the ad fades in after 500 ms without fading the
      // splash out.
      showAd(500, false);
      adManager.load(0);
    } else {
      if (isInstalled) {
        adManager.load(0);
      }
      // This finish fires after 4 s regardless of the animations; the app name animation ends at
      // 3000 ms (1500 delay plus 1500 duration).
      handler.postDelayed(finishRunnable, 4000);
      splashFrame.setVisibility(View.VISIBLE);
      adFrame.setVisibility(View.GONE);

      logoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          // Layout can report a zero size first; waiting for a real size and then removing the
          // listener starts the animations exactly once.
          if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
          }
          view.removeOnLayoutChangeListener(this);

          startLogoAnimations();
        }
      });
    }
  }

  private void startLogoAnimations() {
    playLogoParticles();
    animateAppName();
  }

  private void playLogoParticles() {
    // The splash_logo drawable must be a BitmapDrawable, or this cast throws.
    Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.splash_logo)).getBitmap();

    ParticleLogoView.Particles.Builder builder = new ParticleLogoView.Particles.Builder(bitmap);
    builder.setScale(0.5f, 0.45f)
        .setDelay(500, 2000)
        .setDuration(1500);

    ParticleLogoView.Particles particles = builder.build();
    logoView.start(particles);
  }

  private void animateAppName() {
    // The name starts 1.3 times larger, transparent and 40 dp lower, then eases back to rest.
    appNameView.setScaleX(1.3f);
    appNameView.setScaleY(1.3f);
    appNameView.setAlpha(0);
    appNameView.setAlpha(0);
    appNameView.setTranslationY(40 * DeviceInfo.density);
    appNameView.animate()
        .scaleX(1.0f)
        .scaleY(1.0f)
        .alpha(1.0f)
        .alpha(1.0f)
        .translationY(0)
        .setInterpolator(new DecelerateInterpolator())
        .setStartDelay(1500)
        .setDuration(1500)
        .start();
  }

  private void showAd(int showDelay, boolean animation) {
    AnalyticsTracker.getInstance().setUserProperty("Ads", "Ads_SplashShow");

    if (animation) {
      splashFrame
          .animate()
          .alpha(0)
          .setStartDelay(showDelay)
          .setDuration(800)
          .start();
    }

    adFrame.setVisibility(View.VISIBLE);
    adFrame.addView(adManager.inflate(0, getLayoutInflater(), adFrame, new AdManager.AdDismissListener() {
      @Override
      public void onDismiss() {
        AnalyticsTracker.getInstance().setUserProperty("Ads", "Ads_SplashClick");
        // Dismissal does not launch MainActivity directly; it marks a pending finish, which the
        // next onResume carries out.
        pendingFinish = true;
      }
    }), 0);
    // Made transparent after being made visible so it fades in over 800 ms once showDelay has
    // passed.
    adFrame.setAlpha(0);
    adFrame.animate()
        .alpha(1)
        .setStartDelay(showDelay)
        .setDuration(800)
        .start();

    startCountdown();
  }

  private void startCountdown() {
    AdConfig config = AdConfig.load(this);
    // splashDuration sets the countdown length in seconds, and the label shows it immediately.
    countdownSeconds = config.splashDuration;
    updateCountdownLabel(countdownSeconds);
    int countdownDuration = countdownSeconds * 1000;
    ValueAnimator animator = ValueAnimator.ofInt(countdownDuration, 0);
    animator.setInterpolator(new LinearInterpolator());
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Only a countdown that is still tracked finishes the splash
        if (animators.remove(animation)) {
          // cancelPendingWork clears animators before cancelling, so the end callback triggered by
          // cancel finds nothing to remove and cannot launch MainActivity a second time.
          finishSplash();
        }
      }
    });
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int ms = (Integer) animation.getAnimatedValue();
        // Rounds up to whole seconds, e.g. with 5 seconds 4200 ms gives (4200 + 999) / 1000 = 5
        // and is skipped as unchanged, while 3999 ms gives 4 and updates the label.
        int seconds = (ms + 1000 - 1) / 1000;
        if (seconds == countdownSeconds) {
          return;
        }
        countdownSeconds = seconds;
        updateCountdownLabel(countdownSeconds);
      }
    });
    animator.setDuration(countdownDuration);
    animator.start();

    // Tracking the animator lets its end callback tell a natural finish from a cancellation.
    animators.add(animator);
  }

  private void updateCountdownLabel(int countdownSeconds) {
    skipAdButton.setText(getString(R.string.skip_ad_countdown, countdownSeconds));
  }

  private void finishSplash() {
    // Starting an activity from a paused splash is deferred; resumed is only true between onResume
    // and onPause.
    if (resumed) {
      startActivity(new Intent(SplashActivity.this, MainActivity.class));
      overridePendingTransition(android.R.anim.fade_in, 0);
      ActivityCompat.finishAfterTransition(SplashActivity.this);
      // Stops the countdown and the 4-second runnable so neither can launch MainActivity again.
      cancelPendingWork();
    } else {
      pendingFinish = true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // Runs a finish that arrived while paused, such as the timer expiring in the background or the
    // user returning after the ad was dismissed.
    if (pendingFinish) {
      finishSplash();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    cancelPendingWork();
  }

  private void cancelPendingWork() {
    // Cancelling ends the animator synchronously, so iterate over a copy
    List<Animator> running = new ArrayList<Animator>(animators);
    animators.clear();
    for (Animator animator : running) {
      animator.cancel();
    }
    // Removes the 4-second fallback finish posted in onCreate, if it has not run yet.
    handler.removeCallbacks(finishRunnable);
  }
}
