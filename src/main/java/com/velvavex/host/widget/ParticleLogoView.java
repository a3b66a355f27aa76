/*
 * Animates a logo bitmap cut into a grid of cells, each flying in from the left or right edge of
 * the view to its slot in the logo while fading in. A Builder fills Particles with settings,
 * replacing unset ones with defaults. start hands the Particles to the view, and startAnimation
 * then computes targets, random origins and random delays from the view size and runs one
 * ValueAnimator. Each update moves the cells whose delay has passed and invalidates the view,
 * while onDraw copies each bitmap cell to its current position. When the animator ends, the view
 * keeps drawing the final frame and the AnimationEndListener, if any, is told.
 */
package com.velvavex.host.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velvavex.host.DeviceInfo;

import java.util.Random;

public class ParticleLogoView extends View {
    Paint paint = new Paint();
    Rect srcRect = new Rect();
    RectF dstRect = new RectF();
    /**
     * running is true while the animator runs; ended stays true afterwards so onDraw keeps
     * painting the finished logo.
     */
    boolean running;
    boolean ended;
    private Particles particles;

    public ParticleLogoView(Context context) {
        this(context, null);
    }

    public ParticleLogoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ParticleLogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint.setFilterBitmap(true);
    }

    public void start(Particles particles) {
        // A second start while running is ignored; after the animation ends, start can run again
        // with new particles.
        if (running) {
            return;
        }
        this.particles = particles;
        // startAnimation reads getWidth and getHeight, so the view must already be laid out.
        this.particles.startAnimation(this);
        running = true;
    }

    void onEnd() {
        running = false;
        ended = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before the first start, when particles is still null.
        if (!running && !ended) {
            return;
        }

        // Source cells come from the bitmap size, while destination cells use the logo size. An 18
        // px cell gives a source column from 0 to 18, the right and bottom edges exclusive.
        float cellWidth = particles.bitmap.getWidth() * 1f / particles.columns;
        float cellHeight = particles.bitmap.getHeight() * 1f / particles.rows;
        int staticLeft = 0;
        int staticTop = 0;

        for (int i = 0; i < particles.columns; i++) {
            // Both edges are rounded from the same float grid, so neighbouring cells share an
            // edge. With cellWidth 14.4, cell 2 spans 29 to 43 and cell 3 starts at 43.
            int left = (int) (staticLeft + i * cellWidth + 0.5f);
            int right = (int) (staticLeft + (i + 1) * cellWidth + 0.5f);

            for (int j = 0; j < particles.rows; j++) {
                int top = (int) (staticTop + j * cellHeight + 0.5f);
                int bottom = (int) (staticTop + (j + 1) * cellHeight + 0.5f);
                srcRect.set(left, top, right, bottom);

                PointF point = particles.positions[i][j];
                float x = point.x;
                float y = point.y;

                // Positions start at (0, 0) from new PointF() and move only after a cell's delay
                // has passed, so cells that are still waiting are skipped.
                if (x == 0 && y == 0) {
                    continue;
                }

                // The destination uses the logo cell size, so each bitmap cell is scaled to it.
                dstRect.set(x, y, x + particles.cellWidth, y + particles.cellHeight);
                // Alpha follows the interpolated progress, so each cell fades in while it travels.
                paint.setAlpha((int) (particles.alphas[i][j] * 255));
                canvas.drawBitmap(particles.bitmap, srcRect, dstRect, paint);
            }
        }
    }

    public interface AnimationEndListener {
        void onFinished();
    }

    public static class Particles {
        // particle scale related to view
        final float scaleX;
        final float scaleY;
        /**
         * Both the bitmap and the logo are split into columns by rows cells.
         */
        final int columns;
        final int rows;
        final int minDelay;
        final int maxDelay;
        /**
         * Travel time of one cell; the whole animator runs for maxDelay + duration.
         */
        final int duration;
        final Interpolator interpolator;
        final AnimationEndListener listener;
        final float logoWidth;
        final float logoHeight;
        final Bitmap bitmap;

        /**
         * Per-cell arrays indexed [column][row] and filled by startAnimation. targets are the
         * logo-cell corners, origins the edge start points, and positions and alphas the current
         * frame.
         */
        PointF[][] targets;
        Point[][] origins;
        PointF[][] positions;
        float[][] alphas;
        int[][] delays;
        float[][] scales;

        float cellWidth;
        float cellHeight;
        Random random = new Random();

        private Particles(Builder builder) {
            bitmap = builder.bitmap;
            logoWidth = builder.logoWidth;
            logoHeight = builder.logoHeight;
            scaleX = builder.scaleX;
            scaleY = builder.scaleY;
            columns = builder.columns;
            rows = builder.rows;
            minDelay = builder.minDelay;
            maxDelay = builder.maxDelay;
            duration = builder.duration;
            interpolator = builder.interpolator;
            listener = builder.listener;
        }

        private void startAnimation(final ParticleLogoView view) {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();

            // Centre of the logo as a fraction of the view. A 1080 by 1920 view with the default
            // scales 0.5 and 0.4 gives (540, 768).
            int moveToX = (int) (viewWidth * scaleX);
            int moveToY = (int) (viewHeight * scaleY);

            cellWidth = logoWidth / columns;
            cellHeight = logoHeight / rows;

            targets = new PointF[columns][rows];

            // Top-left corner of the logo; a 216 px logo centred at (540, 768) starts at (432,
            // 660).
            int logoMoveToX = (int) (moveToX - logoWidth * 0.5f + 0.5f);
            int logoMoveToY = (int) (moveToY - logoHeight * 0.5f + 0.5f);

            // These lines set the vertical band particles start from: a span of half the view
            // height around moveToY, clipped to the view and shortened by one cell. In the
            // example, viewFrom is 960 and particlesFrom is 288. With a cell height of 27,
            // particlesHeight is min(1248, 1920) - 27 - 288 = 933, so start y lies in [288, 1221).
            int viewFrom = (int) (viewHeight * 0.5f);
            int particlesFrom = (int) (moveToY - viewFrom * 0.5f);
            particlesFrom = Math.max(0, particlesFrom);
            int particlesTo = (int) (cellHeight + 0.5f);
            int particlesHeight = Math.min(viewFrom + particlesFrom, viewHeight);
            particlesHeight = particlesHeight - particlesTo - particlesFrom;

            origins = new Point[columns][rows];
            // Start x for the right edge, chosen so a particle starting there fits inside the
            // view: 1080 - 27 = 1053.
            int viewWidthWithoutParticleWidth = viewWidth - (int) (cellWidth + 0.5f);
            positions = new PointF[columns][rows];
            alphas = new float[columns][rows];
            delays = new int[columns][rows];
            scales = new float[columns][rows];

            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    targets[i][j] = new PointF(logoMoveToX + i * cellWidth, logoMoveToY + j * cellHeight);

                    // origin point
                    boolean left = random.nextBoolean();
                    int fromX = left ? 0 : viewWidthWithoutParticleWidth;
                    // random.nextInt needs a positive bound, so particlesHeight must be above
                    // zero.
                    int fromY = particlesFrom + random.nextInt(particlesHeight);
                    origins[i][j] = new Point(fromX, fromY);

                    positions[i][j] = new PointF();
                    // Delays fall in [minDelay, maxDelay); maxDelay must exceed minDelay or
                    // nextInt throws.
                    delays[i][j] = minDelay + random.nextInt(maxDelay - minDelay);
                }
            }

            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view is marked ended before the outside listener runs.
                    view.onEnd();
                    if (Particles.this.listener != null) {
                        Particles.this.listener.onFinished();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };

            // Adding maxDelay leaves room for the latest cell to finish. With the defaults, the
            // animator lasts 2000 ms and its value runs from 0 to 2000.
            int duration = maxDelay + this.duration;

            ValueAnimator animator = ValueAnimator.ofInt(0, duration);
            animator.setDuration(duration);
            animator.addListener(listener);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animatedTime = (int) animation.getAnimatedValue();

                    for (int i = 0; i < columns; i++) {
                        for (int j = 0; j < rows; j++) {
                            int delay = delays[i][j];

                            // Before its window a cell keeps its start; past it, the fraction
                            // stays 1, so a frame that jumps the window's end still lands it.
                            if (animatedTime <= delay) {
                                continue;
                            }

                            // Example: delay 400, animated value 900 and duration 1000 give a
                            // fraction of 0.5. DecelerateInterpolator(1.5) maps this to 1 - 0.5^3
                            // = 0.875, which puts the cell 87.5% of the way along and sets its
                            // alpha to about 223.
                            float fraction = Math.min(1f, (animatedTime - delay) * 1f / Particles.this.duration);
                            float value = interpolator.getInterpolation(fraction);
                            positions[i][j].set(
                                    origins[i][j].x + (targets[i][j].x - origins[i][j].x) * value,
                                    origins[i][j].y + (targets[i][j].y - origins[i][j].y) * value);
                            alphas[i][j] = value;
                            // Each moved cell requests a redraw; onDraw then reads positions and
                            // alphas.
                            view.invalidate();
                        }
                    }
                }
            });
            animator.start();
        }

        public static class Builder {
            float logoWidth;
            float logoHeight;
            float scaleX;
            float scaleY;
            int columns;
            int rows;
            int minDelay;
            int maxDelay;
            int duration;
            Interpolator interpolator;
            AnimationEndListener listener;
            Bitmap bitmap;

            public Builder(Bitmap bitmap) {
                this.bitmap = bitmap;
            }

            public Builder setScale(float scaleX, float scaleY) {
                this.scaleX = scaleX;
                this.scaleY = scaleY;
                return this;
            }

            public Builder setDelay(int minDelay, int maxDelay) {
                this.minDelay = minDelay;
                this.maxDelay = maxDelay;
                return this;
            }

            public Builder setDuration(int duration) {
                this.duration = duration;
                return this;
            }

            /**
             * applyDefaults writes into the builder itself, so the defaults stay if build is
             * called again.
             */
            public Particles build() {
                applyDefaults();
                return new Particles(this);
            }

            private void applyDefaults() {
                // Zero means unset, so a zero that is passed in becomes the default. The logo size
                // defaults to 72 times DeviceInfo.density.
                if (logoWidth == 0f) {
                    logoWidth = 72 * DeviceInfo.density;
                }
                if (logoHeight == 0f) {
                    logoHeight = 72 * DeviceInfo.density;
                }
                if (scaleX == 0f) {
                    scaleX = 0.5f;
                }
                if (scaleY == 0f) {
                    scaleY = 0.4f;
                }
                if (columns == 0) {
                    columns = 8;
                }
                if (rows == 0) {
                    rows = 8;
                }
                // minDelay has no default and stays 0 unless set, so with the defaults the delays
                // range from 0 to 999.
                if (maxDelay == 0) {
                    maxDelay = 1000;
                }
                if (duration == 0) {
                    duration = 1000;
                }
                if (interpolator == null) {
                    interpolator = new DecelerateInterpolator(1.5f);
                }
            }
        }
    }
}
