/*
 * Draws a result mark bitmap at a spot set by updateBounds and reveals it from left to right over
 * 600 ms. startAnimation sets animating and starts a ValueAnimator whose updates only move
 * revealWidth. onDraw keeps itself going with postInvalidate while animating is set, and on each
 * pass rebuilds a copy of the mark with everything right of revealWidth faded almost to nothing.
 * When the animator ends, animating is cleared and the AnimationListener, if one is set, is told.
 */
package com.velvavex.host.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.velvavex.host.R;

public class CompleteShowMarkView extends View {
    private Bitmap markBitmap;
    private ValueAnimator animator;
    private AnimationListener listener;
    private Paint bitmapPaint;
    private Paint fillPaint;
    /**
     * Destination rectangle in view coordinates; it stays empty until updateBounds gets a non-zero
     * size, so nothing visible is drawn before the first layout.
     */
    Rect bounds = new Rect();
    /**
     * Number of columns of the mark, counted from its left edge, that are drawn at full strength.
     * It is 0 until startAnimation, so the whole mark is faint, and it stays at markWidth once the
     * animation ends.
     */
    private int revealWidth = 0;
    private int markWidth = 0;
    private int markHeight = 0;
    private DrawFilter drawFilter;
    private boolean animating = false;

    @SuppressWarnings("unused")
    public CompleteShowMarkView(Context context) {
        super(context);
        init(context);
    }

    public CompleteShowMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("unused")
    public CompleteShowMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        markBitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_result_mark))
                .getBitmap();

        markWidth = markBitmap.getWidth();
        markHeight = markBitmap.getHeight();

        // Installed on the view canvas at the start of onDraw, so every paint drawn there also
        // gets anti-aliasing.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only the width changes here; the redraw comes from the loop in
                // invalidateIfAnimating. With a 100 px mark and an animated value of 0.5, 50
                // columns are revealed.
                revealWidth = (int) (((float) animation.getAnimatedValue()) * markWidth);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before the listener runs, which ends the postInvalidate chain started in
                // startAnimation.
                animating = false;
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFilterBitmap(true);
        fillPaint.setColor(Color.WHITE);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds(w, h);
    }

    private void updateBounds(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }

        // Both branches give the height, so the horizontal centre sits at height / 2. For a 300 by
        // 120 view and an 80 by 60 mark, the centre is (60, 60) and bounds become (20, 30, 100,
        // 90).
        int edge = width != height ? height : width;
        Point center = new Point(edge / 2, height / 2);

        // The halves are truncated, so an odd-sized mark gets a rect one pixel smaller, and
        // drawBitmap scales the bitmap to fit it.
        bounds.set(
                center.x - markWidth / 2,
                center.y - markHeight / 2,
                center.x + markWidth / 2,
                center.y + markHeight / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        super.onDraw(canvas);
        drawMark(canvas);
        // Posting another redraw from inside onDraw gives one frame per draw pass for as long as
        // animating is true.
        invalidateIfAnimating();
    }

    private void invalidateIfAnimating() {
        if (animating) {
            postInvalidate();
        }
    }

    private void drawMark(Canvas canvas) {
        Bitmap bitmap = createRevealBitmap();
        canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
    }

    // Draws the mark and covers the part right of revealWidth with a nearly transparent fill.
    private Bitmap createRevealBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(markWidth, markHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // With SRC_IN the white fill is kept only where the mark already has alpha, scaled by that
        // alpha. The covered columns therefore become a faint white mark at alpha 2 of 255 rather
        // than a white box.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        fillPaint.setAlpha(2);
        canvas.drawBitmap(markBitmap, 0, 0, null);
        canvas.drawRect(revealWidth, 0, markWidth, markHeight, fillPaint);
        return bitmap;
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void startAnimation() {
        // Set before the redraw is posted, so the first onDraw already continues the chain.
        animating = true;
        postInvalidate();
        animator.start();
    }

    public interface AnimationListener {
        void onFinished();
    }
}
