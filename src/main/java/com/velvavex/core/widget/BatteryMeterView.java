/*
 * Draws a battery outline whose fill height follows the level from ACTION_BATTERY_CHANGED
 * broadcasts, and mirrors the level as "N%" in an attached TextView. The constructor loads the
 * threshold colors, smoothing insets and a normalized bolt outline from resources, and
 * onSizeChanged stores the view size. onAttachedToWindow registers the receiver and preloads it
 * from the sticky intent. Each broadcast updates the receiver's fields and calls postInvalidate.
 * draw then reads those fields and builds the terminal and body rects, the outline, the fill and
 * the bolt or low symbol. setPercentageView must be called before the first draw that has a known
 * level.
 */
package com.velvavex.core.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velvavex.core.app.LockscreenIntents;
import com.velvavex.core.R2;

public class BatteryMeterView extends View {
    private boolean testMode;
    private TextView percentageView;

    public static final String TAG = BatteryMeterView.class.getSimpleName();

    /**
     * Broadcast action that makes the receiver start a simulated sweep of levels.
     */
    private static final String ACTION_LEVEL_TEST = "com.android.systemui.BATTERY_LEVEL_TEST";

    /**
     * Levels at or above this value are drawn completely full, with the fill reaching up into the
     * terminal.
     */
    private static final int FULL = 96;

    boolean showPercentText = true;

    private int height;

    private int width;

    /**
     * At or below this level the body is drawn empty, and the low symbol appears when the device
     * is unplugged.
     */
    private final int criticalLevel;

    private String lowOverlaySymbol;

    /**
     * Share of the padded height given to the terminal on top of the body.
     */
    private float buttonHeightFraction;

    private float overlayTextAscent;

    private float symbolAscent;


    /**
     * Inset added to the left and top edges of both rects in draw.
     */
    private float subpixelLeft;

    private float subpixelRight;


    private final Paint framePaint;

    private final Paint fillPaint;

    private final Paint percentPaint;

    private final Paint symbolPaint;

    private final Paint boltPaint;

    private final int chargeColor;

    /**
     * Bolt outline as x,y pairs scaled into the range 0 to 1, then mapped onto boltRect.
     */
    private final float[] boltPoints;


    /**
     * These paths and rects are fields that draw resets and refills, so draw creates no new path
     * or rect objects.
     */
    private final Path outlinePath = new Path();

    private final RectF batteryRect = new RectF();

    private final RectF levelClipRect = new RectF();

    private final RectF boltRect = new RectF();

    private final Path scratchPath = new Path();

    private final Path boltPath = new Path();

    private final Path fillPath = new Path();

    private final Path extraPath = new Path();


    public BatteryMeterView(Context context) {
        this(context, null);
    }

    public BatteryMeterView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BatteryMeterView(Context context, AttributeSet attributeSet,
                            int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        final Resources res = context.getResources();
        TypedArray typedArray = context
                .obtainStyledAttributes(attributeSet, R2.Styleable.BatteryMeterView,
                        defaultStyle, 0);


        final int frameColor = typedArray.getColor(
                R2.Styleable.BatteryMeterView_frameColor,
                res.getColor(R2.Color.batterymeter_frame_color));

        TypedArray levels;
        TypedArray colors;

        levels = res.obtainTypedArray(R2.Array.batterymeter_color_levels);
        colors = res.obtainTypedArray(R2.Array.batterymeter_color_values);

        // Interleaves thresholds and colors into [t0, c0, t1, c1, ...]; the colors array must have
        // at least as many entries as the levels array, and a missing color reads as 0.
        int size = levels.length();
        colorLevels = new int[size * 2];
        for (int i = 0; i < size; i++) {
            colorLevels[i * 2] = levels.getInt(i, 0);
            colorLevels[i * 2 + 1] = colors.getColor(i, 0);
        }
        levels.recycle();
        colors.recycle();
        // All three TypedArrays are recycled only after their values have been copied out.
        typedArray.recycle();

        showPercentText = true;

        lowOverlaySymbol = context.getString(R2.String.battery_meter_very_low_overlay_symbol);

        criticalLevel = getContext().getResources().getInteger(R2.Integer.config_criticalBatteryWarningLevel);

        // getFraction with base and pbase of 1 returns the raw fraction for both "%" and "%p"
        // resources.
        buttonHeightFraction = context.getResources().getFraction(
                R2.Fraction.battery_button_height_fraction, 1, 1);

        subpixelLeft = context.getResources().getFraction(R2.Fraction.battery_subpixel_smoothing_left, 1, 1);

        subpixelRight = context.getResources().getFraction(R2.Fraction.battery_subpixel_smoothing_right, 1, 1);

        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(frameColor);
        framePaint.setDither(true);
        framePaint.setStrokeWidth(0);
        framePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setDither(true);
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        percentPaint.setTypeface(Typeface.create("sans-serif-condensed",
                Typeface.BOLD));
        percentPaint.setTextAlign(Paint.Align.CENTER);

        symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The symbol uses the color of the lowest threshold, so the levels array needs at least
        // one entry.
        symbolPaint.setColor(colorLevels[1]);
        symbolPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        symbolPaint.setTextAlign(Paint.Align.CENTER);

        chargeColor = getResources().getColor(R2.Color.batterymeter_charge_color);
        boltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        boltPaint.setColor(res.getColor(R2.Color.batterymeter_bolt_color));

        boltPoints = loadBoltPoints(res);
    }

    /**
     * Divides each x by the largest x and each y by the largest y, so (10,20),(40,80),(20,40)
     * becomes (0.25,0.25),(1,1),(0.5,0.5). The array must have an even length and a positive
     * maximum on each axis.
     */
    private static float[] loadBoltPoints(Resources res) {
        final int[] pts = res
                .getIntArray(R2.Array.batterymeter_bolt_points);
        int maxX = 0, maxY = 0;
        for (int i = 0; i < pts.length; i += 2) {
            maxX = Math.max(maxX, pts[i]);
            maxY = Math.max(maxY, pts[i + 1]);
        }
        final float[] ptsF = new float[pts.length];
        for (int i = 0; i < pts.length; i += 2) {
            ptsF[i] = (float) pts[i] / maxX;
            ptsF[i + 1] = (float) pts[i + 1] / maxY;
        }
        return ptsF;
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_oldWidth, int old_oldHeight) {
        height = h;
        width = w;

        // Symbol size is 75% of the full view height, padding included; the ascent is kept for
        // vertical placement in draw.
        symbolPaint.setTextSize(h * 0.75f);
        symbolAscent = -symbolPaint.getFontMetrics().ascent;
    }


    // pairs of (level threshold, color)
    private final int[] colorLevels;

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply alpha directly, without an offscreen layer.
        return false;
    }

    /**
     * Holds the latest battery state for draw; a level of -1 means nothing has been received yet.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        int level = -1;

        int plugged;

        boolean charging;

        int health;

        int status;

        String technology;

        int voltage;

        int temperature;

        /**
         * While true, real broadcasts are ignored unless they carry the "testmode" extra set to
         * true.
         */
        boolean testMode = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                if (testMode && !intent.getBooleanExtra("testmode", false)) return;

                // Multiplying by 100f first keeps the division in float, so level 45 at scale 50
                // gives 90. The cast then truncates, so 1 of 3 gives 33.
                level = (int) (100f
                        * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / intent
                        .getIntExtra(BatteryManager.EXTRA_SCALE, 100));

                plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // Any plug source counts as charging, whatever the status extra says.
                charging = plugged != 0;

                health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                        BatteryManager.BATTERY_HEALTH_UNKNOWN);
                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                technology = intent
                        .getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                temperature = intent.getIntExtra(
                        BatteryManager.EXTRA_TEMPERATURE, 0);

                postInvalidate();
            } else if (action.equals(ACTION_LEVEL_TEST)) {
                // Starts a sweep that rebroadcasts fake levels every 200 ms on this view's message
                // queue.
                testMode = true;
                post(new Runnable() {
                    int curLevel = 0;

                    int incr = 1;

                    // The real level and plug state are captured when the runnable is created, so
                    // the final broadcast can restore them.
                    int saveLevel = level;

                    int savePlugged = plugged;

                    // The fake intent has no scale extra, so the receiver divides by its default
                    // of 100 and curLevel becomes the shown percent directly.
                    Intent dummy = new Intent(Intent.ACTION_BATTERY_CHANGED);

                    @Override
                    public void run() {
                        // curLevel runs 0 to 100 with AC reported, because incr flips only after
                        // the step that reaches 100. It then runs 99 down to 0 unplugged. At -1 it
                        // sends the saved values with testmode false, which takes about 202 runs,
                        // or roughly 40 seconds.
                        if (curLevel < 0) {
                            testMode = false;
                            dummy.putExtra("level", saveLevel);
                            dummy.putExtra("plugged", savePlugged);
                            dummy.putExtra("testmode", false);
                        } else {
                            dummy.putExtra("level", curLevel);
                            dummy.putExtra("plugged", incr > 0 ? (BatteryManager.BATTERY_PLUGGED_AC)
                                    : 0);
                            dummy.putExtra("testmode", true);
                        }
                        getContext().sendBroadcast(dummy);

                        // Once the restore broadcast has been sent, the loop stops rescheduling
                        // itself.
                        if (!testMode) return;

                        curLevel += incr;
                        if (curLevel == 100) {
                            incr *= -1;
                        }
                        postDelayed(this, 200);
                    }
                });
            }
        }
    }

    BatteryReceiver batteryReceiver = new BatteryReceiver();

    /**
     * draw reads this receiver instead of batteryReceiver whenever the view's own testMode field
     * is true; only batteryReceiver is registered on attach.
     */
    private BatteryReceiver testReceiver = new BatteryReceiver();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ACTION_LEVEL_TEST);
        // Only senders holding LockscreenIntents.PERMISSION are delivered. The return value is the
        // current sticky battery intent, so a level is known before the next broadcast.
        final Intent sticky = getContext().registerReceiver(batteryReceiver, filter,
                LockscreenIntents.PERMISSION, null);
        if (sticky != null) {
            // preload the battery level
            batteryReceiver.onReceive(getContext(), sticky);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow.
        getContext().unregisterReceiver(batteryReceiver);
    }

    /**
     * Walks the pairs in order and returns the color of the first threshold at or above level.
     * With thresholds 4, 15, 100, level 10 gets the second color. A level above every threshold
     * gets the last color, and an empty table gives 0. Thresholds must ascend.
     */
    private int colorForLevel(int level) {
        int color = 0;
        for (int i = 0; i < colorLevels.length; i += 2) {
            final int thresh = colorLevels[i];
            color = colorLevels[i + 1];
            if (level <= thresh) {
                break;
            }
        }
        return color;
    }

    @Override
    public void draw(Canvas c) {
        BatteryReceiver br = testMode ? testReceiver : batteryReceiver;
        final int level = br.level;
        final boolean pluggedIn = br.charging;

        // Nothing is drawn until a level is known.
        if (level == -1)
            return;

        float drawFrac = (float) level / 100f;
        // These locals exclude padding and hide the fields; later text placement uses this.width
        // and this.height, the full view size.
        final int height = this.height - getPaddingTop() - getPaddingBottom();
        final int width = this.width - getPaddingLeft() - getPaddingRight();

        final int buttonHeight = (int) (height * buttonHeightFraction);

        // first, figure out the bounds for the inner rect
        float pt = (float) getPaddingTop();
        float pl = (float) getPaddingLeft();
        batteryRect.set(0, 0, width, height);
        batteryRect.offset(pl, pt);

        // The terminal spans the middle half of the width; for a width of 40 it runs from left+10
        // to right-10.
        levelClipRect.set(batteryRect.left + Math.round(width * 0.25f),
                batteryRect.top,
                batteryRect.right - Math.round(width * 0.25f),
                batteryRect.top + buttonHeight);

        levelClipRect.top   +=  subpixelLeft;
        levelClipRect.left  +=  subpixelLeft;
        levelClipRect.right -=  subpixelRight;

        // The body starts below the terminal and is then inset by the subpixel fractions.
        batteryRect.top += (float) buttonHeight;
        batteryRect.left += subpixelLeft;
        batteryRect.top += subpixelLeft;
        batteryRect.right -= subpixelRight;
        batteryRect.bottom -= subpixelRight;

        int levelColor = colorForLevel(level);
        fillPaint.setColor(br.charging ? chargeColor : levelColor);
        // percentageView is written on every draw that gets past the level check.
        percentageView.setTextColor(br.charging ? chargeColor : levelColor);
        percentageView.setText(level + "%");

        // For example, level 97 is drawn as 1, and any level at or below criticalLevel is drawn as
        // 0.
        if (level >= FULL) {
            drawFrac = 1f;
        } else if (level <= criticalLevel) {
            drawFrac = 0f;
        }
        float levelTop;

        // Only a full battery lets the fill start at the terminal top. Otherwise the fill top is
        // proportional inside the body: a body top of 10, height 40 and level 50 give levelTop 30.
        if (drawFrac == 1f) {
            levelTop = levelClipRect.top;
        } else {
            levelTop = batteryRect.top
                    + (batteryRect.height() * (1f - drawFrac));
        }

        // Traces the terminal and body as one closed outline, starting at the terminal's top-left
        // corner.
        outlinePath.reset();
        outlinePath.moveTo(levelClipRect.left, levelClipRect.top);
        outlinePath.lineTo(levelClipRect.right, levelClipRect.top);
        outlinePath.lineTo(levelClipRect.right, batteryRect.top);
        outlinePath.lineTo(batteryRect.right, batteryRect.top);
        outlinePath.lineTo(batteryRect.right, batteryRect.bottom);
        outlinePath.lineTo(batteryRect.left, batteryRect.bottom);
        outlinePath.lineTo(batteryRect.left, batteryRect.top);
        outlinePath.lineTo(levelClipRect.left, batteryRect.top);
        outlinePath.lineTo(levelClipRect.left, levelClipRect.top);

        if (pluggedIn) {
            // The bolt box is inset from the body by a ninth of... rather, by width/4.5 on the
            // left, width/7 on the right, height/6 on top and height/10 at the bottom.
            final float bl = batteryRect.left + batteryRect.width() / 4.5f;
            final float bt = batteryRect.top + batteryRect.height() / 6f;
            final float br2 = batteryRect.right - batteryRect.width() / 7f;
            final float bb = batteryRect.bottom - batteryRect.height() / 10f;
            // The bolt path is rebuilt only when the box moves; boltRect starts at all zeros, so
            // the first charging draw always builds it.
            if (boltRect.left != bl || boltRect.top != bt
                    || boltRect.right != br2 || boltRect.bottom != bb) {
                boltRect.set(bl, bt, br2, bb);
                boltPath.reset();
                boltPath.moveTo(
                        boltRect.left + boltPoints[0] * boltRect.width(),
                        boltRect.top + boltPoints[1] * boltRect.height());
                for (int i = 2; i < boltPoints.length; i += 2) {
                    boltPath.lineTo(
                            boltRect.left + boltPoints[i] * boltRect.width(),
                            boltRect.top + boltPoints[i + 1]
                                    * boltRect.height());
                }
                // Returns to the first point so the bolt outline is closed.
                boltPath.lineTo(
                        boltRect.left + boltPoints[0] * boltRect.width(),
                        boltRect.top + boltPoints[1] * boltRect.height());
            }
            final float boltPct = Math.min(Math.max((boltRect.bottom - levelTop)
                    / (boltRect.bottom - boltRect.top), 0f), 1f);
        }

        if (!br.charging && level > criticalLevel) {
            if (showPercentText && br.level != 100) {
                percentPaint.setColor(colorForLevel(level));
                percentPaint.setTextSize(height * (br.level == 100 ? 0.38f : 0.5f));
                overlayTextAscent = -percentPaint.getFontMetrics().ascent;
                final String str = String.valueOf(level);
                final float tx = this.width * 0.5f;
                final float ty = (this.height + overlayTextAscent) * 0.47f;
            }
        }

        // The frame is drawn first so the fill covers its inside.
        c.drawPath(outlinePath, framePaint);

        // batteryRect is raised to levelTop only long enough to build the fill rect, then
        // restored, because the body clip below needs its real top.
        float tmpTop = batteryRect.top;

        batteryRect.top = levelTop;
        fillPath.reset();
        fillPath.addRect(batteryRect, Path.Direction.CCW);
        batteryRect.top = tmpTop;
        c.save();
        // The fill rect is as wide as the body, so it is drawn twice. The terminal clip keeps the
        // area beside the terminal unfilled when the battery is full, and the body clip draws the
        // rest.
        c.clipRect(levelClipRect);
        c.drawPath(fillPath, fillPaint);
        c.restore();
        c.save();
        c.clipRect(batteryRect);

        c.drawPath(fillPath, fillPaint);

        c.restore();

        // The bolt is drawn last so it sits on top of the fill.
        if (pluggedIn) {
            c.drawPath(boltPath, boltPaint);
        }

        if (!pluggedIn && level <= criticalLevel) {
            final float x = this.width * 0.5f;
            // A full height of 40 with an ascent of 22 puts the baseline at (40+22)*0.48 = 29.76,
            // centered horizontally.
            final float y = (this.height + symbolAscent) * 0.48f;

            c.drawText(lowOverlaySymbol, x, y, symbolPaint);
        }
    }

    public void setPercentageView(TextView percentageView) {
        this.percentageView = percentageView;
    }
}
