/*
 * Plays a staged completion screen: an optional circular reveal of the applied frame, a
 * three-second Lottie progress loop, an animated check mark, then a ResultView with a header and
 * an ad. Callers build the intent with createIntent and the put helpers and open it through
 * launch. onCreate reads those extras and throws if no ad placement was given. Each stage starts
 * the next from its end callback, in the order reveal, startProgressAnimation, showMark,
 * fadeOutMark, showResultView. Back is ignored until ResultView reports that it has finished.
 */
package com.velvavex.host.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.velvavex.host.R;
import com.velvavex.host.widget.CompleteShowMarkView;
import com.velvavex.host.widget.ResultView;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

public class ResultActivity extends BaseActivity {

    /**
     * Null unless the intent asked for a circular reveal; when null, onCreate starts the progress
     * stage without any reveal.
     */
    private RevealBase animation;
    private LottieAnimationView applyingView;
    private CompleteShowMarkView markView;
    private FrameLayout resultWrapper;
    private View appliedFrame;
    /**
     * Set only by the ResultView callback; onBackPressed ignores Back while it is false.
     */
    private boolean animationDone;

    private int headerIconResId;
    private String headerText;
    private boolean ignoreProgress;
    /**
     * Required; -1 means the extra was absent and makes onCreate throw.
     */
    private int adPlacement;

    private static class RevealBase {
        void reveal(View view, Runnable onDone) {
            // do nothing
        }
    }

    /**
     * Center and radii come from the extras written by putRevealExtras; any missing extra reads as
     * 0.
     */
    private static class CircularReveal extends RevealBase {
        int centerX, centerY;
        float startRadius, endRadius;

        static void putRevealExtras(Intent intent, int centerX, int centerY, float startRadius, float endRadius) {
            intent.putExtra("centerX", centerX);
            intent.putExtra("centerY", centerY);
            intent.putExtra("startRadius", startRadius);
            intent.putExtra("endRadius", endRadius);
        }

        CircularReveal(Intent i) {
            centerX = i.getIntExtra("centerX", 0);
            centerY = i.getIntExtra("centerY", 0);
            startRadius = i.getFloatExtra("startRadius", 0);
            endRadius = i.getFloatExtra("endRadius", 0);
        }

        @Override
        void reveal(final View view, final Runnable onDone) {
            // The view becomes visible only when the animator starts. onDone runs when it ends,
            // 500 ms later, after ease-in-out timing.
            Animator anim = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    onDone.run();
                }
            });
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(500);
            anim.start();
        }
    }

    /**
     * Sets animType 2, the only value onCreate maps to a reveal, plus the reveal geometry. Callers
     * must also call putAdPlacement, since onCreate rejects an intent without one.
     */
    public static Intent createIntent(Context context, int centerX, int centerY, float startRadius, float endRadius) {
        Intent intent = new Intent(context, ResultActivity.class);
        intent.putExtra("animType", 2);
        CircularReveal.putRevealExtras(intent, centerX, centerY, startRadius, endRadius);
        return intent;
    }

    public static void putHeader(Intent intent, int headerIconResId, String headerText) {
        intent.putExtra("headerIconResId", headerIconResId);
        intent.putExtra("headerText", headerText);
    }

    public static void putIgnoreProgress(Intent intent, boolean ignore) {
        intent.putExtra("ignoreProgress", ignore);
    }

    public static void putAdPlacement(Intent intent, int placement) {
        intent.putExtra("adPlacement", placement);
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // With zero transitions, the reveal is the only entrance effect.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        RevealFrameLayout root = (RevealFrameLayout) findViewById(R.id.reveal_layout);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        appliedFrame = root.findViewById(R.id.applied_frame);
        applyingView = (LottieAnimationView) root.findViewById(R.id.applying);
        markView = (CompleteShowMarkView) root.findViewById(R.id.mark);
        resultWrapper = (FrameLayout) root.findViewById(R.id.result_layout_wrapper);

        Intent intent = getIntent();
        // Any animType other than 2, including the default 0, leaves animation null.
        switch (intent.getIntExtra("animType", 0)) {
            case 2: {
                animation = new CircularReveal(intent);
                break;
            }
        }

        headerIconResId = intent.getIntExtra("headerIconResId", 0);
        headerText = intent.getStringExtra("headerText");
        ignoreProgress = intent.getBooleanExtra("ignoreProgress", false);
        // -1 is the sentinel for a missing placement.
        adPlacement = intent.getIntExtra("adPlacement" ,-1);
        if (adPlacement == -1)
            throw new IllegalArgumentException("No AD placement specified");

        if (animation != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the reveal waits for the frame's first layout change so it
                // runs against laid-out bounds. The listener removes itself, so the reveal starts
                // only once.
                appliedFrame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    @TargetApi(21)
                    public void onLayoutChange(View v,
                                               int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        animation.reveal(appliedFrame, new Runnable() {
                            @Override
                            public void run() {
                                startProgressAnimation();
                            }
                         });
                    }
                });
            } else {
                // Earlier versions start the reveal immediately.
                animation.reveal(appliedFrame, new Runnable() {
                    @Override
                    public void run() {
                        startProgressAnimation();
                    }
                });
            }
        } else {
            startProgressAnimation();
        }
    }

    private void startProgressAnimation() {
        // Ignoring progress skips the three-second stage and goes straight to the mark.
        if (ignoreProgress) {
            applyingView.setVisibility(View.INVISIBLE);
            showMark();
            return;
        }
        // Alpha starts at 0 so the view is not drawn at full opacity before the first update.
        applyingView.setAlpha(0.0f);
        // Over 3000 ms, v drives the Lottie progress twice. v 0.25 gives 0.5 and v 0.75 also gives
        // 0.5, so the clip plays through two times.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(3000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                if (v < 0.5f) {
                    applyingView.setProgress(v * 2);
                } else {
                    applyingView.setProgress((v - 0.5f) * 2);
                }
                // Alpha rises over the first 12.5% (375 ms) and falls over the last 12.5%. v
                // 0.0625 gives alpha 0.5, as does v 0.9375.
                if (v < 0.125f) {
                    applyingView.setAlpha(v * 8.0f);
                } else if (v > 0.875f) {
                    applyingView.setAlpha((1.0f - v) * 8.0f);
                } else {
                    applyingView.setAlpha(1.0f);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                applyingView.setVisibility(View.INVISIBLE);
                showMark();
            }
        });
        animator.start();
    }

    /**
     * The mark's own finish callback chains to the fade-out stage.
     */
    private void showMark() {
        markView.setVisibility(View.VISIBLE);
        markView.setAnimationListener(new CompleteShowMarkView.AnimationListener() {
            @Override
            public void onFinished() {
                fadeOutMark();
            }
        });
        markView.startAnimation();
    }

    private void fadeOutMark() {
        Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        // The fade begins 800 ms after it is started, so the finished mark stays on screen first.
        fadeout.setStartOffset(800);
        fadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The mark is hidden before the result view is added to the wrapper.
                markView.setVisibility(View.INVISIBLE);

                showResultView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        markView.startAnimation(fadeout);
    }

    private void showResultView() {
        // A new ResultView fills the wrapper; its show callback is what finally lets Back close
        // the screen.
        ResultView resultViewLayout = new ResultView(this, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        resultWrapper.addView(resultViewLayout, params);

        resultViewLayout.show(headerIconResId, headerText, adPlacement, new Runnable() {
            @Override
            public void run() {
                animationDone = true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // return only after animation done.
        if (animationDone) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Finishing fades this screen out with the platform fade and uses no entry animation for
        // the activity beneath.
        overridePendingTransition(0, android.R.anim.fade_out);
    }
}
