/*
 * Shows a horizontal strip of app shortcuts read from a ';'-separated list of "package/class"
 * entries in GlobalSettings. While fewer than five shortcuts load, an add button follows them.
 * onFinishInflate must run first: it fills the package manager, the shared canvas and the static
 * paints, sizes and drawables that ShortcutItem, normalizeIcon and ShortcutImageView read, and
 * then calls reload. Each entry becomes a ShortcutItem whose launcher activity icon is loaded,
 * redrawn onto a fixed-size bitmap and shown in a ShortcutImageView, which paints a badge, a touch
 * glow and, in edit mode, a remove mark. Taps and long taps on items and on the add button arrive
 * at this container, which turns them into numeric actions for the OnShortcutActionListener.
 */
package com.velvavex.host.app.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.LogUtil;
import com.velvavex.host.R;

import java.util.Iterator;

public class ShortcutContainer extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * One shortcut cell whose click and long-click go to the enclosing container. It reads the
     * container's packageManager and target size, so it can only be built after onFinishInflate
     * has set them.
     */
    public class ShortcutItem extends LinearLayout {
        private ShortcutImageView	icon;
        private Intent				launchIntent;
        private String				pkgName;
        private String				className;
        private int					itemPadding;
        private boolean					 editable;
        private Point touchPoint = new Point();

        public ShortcutItem(Context context, ComponentName componentName, boolean readonly) {
            super(context);
            this.editable = !readonly;
            LayoutInflater.from(context).inflate(R.layout.shortcut_item, this, true);

            LinearLayout view = (LinearLayout) findViewById(R.id.shortcut_item_root);
            icon = (ShortcutImageView) findViewById(R.id.icon);

            itemPadding = view.getPaddingLeft();

            // Writes the container's shared target size, which normalizeIcon reads next; both
            // sides take the icon height, so icons are normalized to a square.
            targetWidth = targetHeight = (int) context.getResources().getDimension(R.dimen.shortcut_icon_height);

            // createLaunchIntent returns null only for a null component, and pkgName and className
            // then stay null.
            launchIntent = createLaunchIntent(componentName);
            if (launchIntent != null) {
                pkgName = componentName.getPackageName();
                className = componentName.getClassName();

                ResolveInfo info = packageManager.resolveActivity(launchIntent, 0);
                // A component with no resolvable activity has its launchIntent cleared and gets no
                // listeners, and addShortcutView then leaves the item out of the strip.
                if (info == null)
                    launchIntent = null;
                else {
                    Drawable drawable = loadActivityIcon(info);
                    drawable = normalizeIcon(drawable, context);
                    icon.setImageDrawable(drawable);
                    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    try {
                        packageManager.getActivityInfo(componentName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    setFocusableInTouchMode(true);
                    setOnLongClickListener(ShortcutContainer.this);
                    setOnClickListener(ShortcutContainer.this);
                }
            }
        }

        public String getClassName() {
            return className;
        }

        public int getItemPadding() {
            return itemPadding;
        }

        public String getPkgName() {
            return pkgName;
        }

        public void setHighlighted(boolean highlighted) {
            icon.setHighlighted(highlighted);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtil.e("Shortcut", "action down");
                setHighlighted(true);
                break;
            case MotionEvent.ACTION_UP:
                
                setHighlighted(false);
                break;
            default:
                break;
            }
            super.onTouchEvent(event);
            
            return true;
        }
        
        /**
         * Only stores the count; the badge appears on the icon's next redraw.
         */
        public void setBadgeCount(int count) {
            icon.setBadgeCount(count);
        }
        
        public void setOpacity(double opacity) {
            icon.setOpacity(opacity);
        }

    }

    /**
     * The container sends action 1 from the add button with null names, 2 from an item while in
     * edit mode, and 3 from an item otherwise.
     */
    public static interface OnShortcutActionListener {
        public void onShortcutAction(int action, String pkgName, String className);
    }

    private LinearLayout		addContainer;
    private ImageView			addButton;
    private int					screenWidth;
    private PackageManager		packageManager;
    private Context				context;
    private int					targetWidth;
    private int					targetHeight;
    /**
     * Shared canvas that normalizeIcon points at each new thumbnail bitmap; it carries the draw
     * filter set in onFinishInflate.
     */
    private Canvas				canvas;
    /**
     * Scratch rectangle that normalizeIcon uses to save and restore an icon's bounds while holding
     * the lock on canvas.
     */
    private Rect tempRect;

    private OnShortcutActionListener	clickListener;

    /**
     * The static paints, sizes and drawables below are filled in onFinishInflate and shared by
     * every ShortcutImageView, including those of other containers, so the most recently inflated
     * container's values apply to all.
     */
    private static int					highlightColor;
    private static BlurMaskFilter		blurMaskFilter;
    private static final Paint			blurPaint		= new Paint();
    private static final Paint			glowPaint		= new Paint();
    private static int[]				alphaOffset	= new int[2];
    private static Drawable removeIcon;
    private static Drawable badgeBackground;
    private static final Paint iconPaint = new Paint( );
    private static int iconHeight = 0;
    private static int iconWidth = 0;
    private static int badgeTextSize;
    private static int badgeTextSizeSmall;
    private static int badgeIconCenterXOffset;
    private static int badgeIconTopOffset;
    /**
     * Static, so edit mode is shared by all containers; onLongClick sets it and only
     * onFinishInflate clears it.
     */
    private static boolean inEditMode;
    /**
     * Number of entries that resolved to an item, not counting the add button.
     */
    private int shortcutCount;
    
    public ShortcutContainer(Context context) {
        super(context);

        this.context = context;
    }

    public ShortcutContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public ShortcutContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        packageManager = context.getPackageManager();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        screenWidth = metrics.widthPixels;
        
        tempRect = new Rect();

        canvas = new Canvas();
        // Clears DITHER_FLAG and sets FILTER_BITMAP_FLAG on every paint drawn through this canvas,
        // so scaled thumbnails are filtered.
        DrawFilter df = new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(df);

        glowPaint.setFilterBitmap(true);
        glowPaint.setAntiAlias(true);

        // An OUTER blur of radius 6 keeps only the halo outside a shape, which ShortcutImageView
        // draws as the touch glow from the icon's alpha.
        blurMaskFilter = new BlurMaskFilter(6f, BlurMaskFilter.Blur.OUTER);

        blurPaint.setFilterBitmap(true);
        blurPaint.setAntiAlias(true);
        blurPaint.setMaskFilter(blurMaskFilter);

        highlightColor = 0xFFFFFFFF;

        ColorMatrix identity = new ColorMatrix();
        // The matrix becomes a half-saturation, darkening filter: with contrast and saturation
        // 0.5, red becomes 0.6065 R + 0.3575 G + 0.036 B − 63.75, and the other channels follow
        // the same pattern.
        fillSaturationMatrix(identity, .5f, .5f);
        iconPaint.setFilterBitmap( true );
        iconPaint.setAntiAlias( true );
        iconPaint.setColorFilter( new ColorMatrixColorFilter( identity ) );

        iconWidth = (int) context.getResources( ).getDimension( R.dimen.shortcut_icon_width );
        iconHeight = (int) context.getResources( ).getDimension( R.dimen.shortcut_icon_height );
        badgeBackground = context.getResources( ).getDrawable( R.drawable.homescreen_menu_noti_bg );
        removeIcon = context.getResources( ).getDrawable( R.drawable.shortcut_remove );
        badgeTextSize = (int) context.getResources( ).getDimension( R.dimen.keyguard_lockscreen_application_shortcut_badge_fontsize_default );
        badgeTextSizeSmall =  (int) context.getResources( ).getDimension( R.dimen.keyguard_lockscreen_application_shortcut_badge_fontsize_small );
        badgeIconCenterXOffset = (int) context.getResources( ).getDimension( R.dimen.keyguard_lockscreen_application_shortcut_badge_icon_centerXOffset );
        badgeIconTopOffset = (int) context.getResources( ).getDimension( R.dimen.keyguard_lockscreen_application_shortcut_badge_icon_topToTopOffset );
        targetWidth = targetHeight = (int) context.getResources( ).getDimension( R.dimen.shortcut_icon_height );
        
        // Each inflation leaves edit mode before the first reload.
        inEditMode = false;
        reload();
    }

    /**
     * Rebuilds the strip from scratch. addShortcutView returns the running count of items actually
     * added, so entries whose activity no longer resolves are not counted: with the list "a/A;b/B"
     * where only a/A resolves, shortcutCount ends at 1 and the add button is appended. Five or
     * more resolving entries hide the add button, and a null list leaves only the button.
     */
    public void reload() {
        removeAllViews();
        shortcutCount = 0;
        String list = GlobalSettings.getShortcutAppList(context.getApplicationContext());
        if (list != null) {
            // Each ';'-separated piece is expected as a "package/class" pair, which
            // addShortcutView splits at its first '/'.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
            splitter.setString(list);
            final Iterator<String> each = splitter.iterator();
            int i = 0;
            while (each.hasNext()) {
                i = addShortcutView(context, each.next(), i);
            }
            shortcutCount = i;
        }
        // A new add button is built on each reload, so the identity check in onClick matches only
        // the current one.
        addContainer = new LinearLayout(context);
        
        addButton = new ImageView(context);
        addButton.setBackgroundResource(R.drawable.add_shortcut);        
        addButton.setOnClickListener(this);
        addButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        addContainer.addView(addButton);
        
        if (shortcutCount < 5) {
            addView(addContainer);
        }
        // Runs after the add container is appended, so centerChildren counts it among the
        // children.
        centerChildren();
    }

    @Override
    public void onClick(View v) {
        LogUtil.i("Shortcut", "onClick");
        if (v == addButton) {
            if (clickListener != null) {
                clickListener.onShortcutAction(1, null, null);
            }
        } else if (v instanceof ShortcutItem) {
            ShortcutItem item = (ShortcutItem)v;
            if (inEditMode && clickListener != null) {
                clickListener.onShortcutAction(2, item.pkgName, item.className);
            } else if (clickListener != null) {
                clickListener.onShortcutAction(3, item.pkgName, item.className);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        LogUtil.i("Shortcut", "onLongClick");
        if (!inEditMode) {
            inEditMode = true;
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof ShortcutItem) {
                    ShortcutImageView child = ((ShortcutItem)view).icon;
                    child.postInvalidate();
                }
            }
            
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
        return true;
    }

    public void setClickListener(OnShortcutActionListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Draws the icon, then overlays the badge, the press glow and the edit-mode remove mark,
     * reading the container's static paints and sizes. Each constructor requests a software layer,
     * which the blur mask filter in blurPaint needs to render.
     */
    private static class ShortcutImageView extends ImageView {
        private boolean highlighted;
        private double opacity;
        private int badgeCount;
        private Rect paddingRect;
        private Paint badgePaint;
        private Context context;

        /**
         * Builds a fresh bitmap badge for the count, or null for zero; counts of 100 or more use
         * the smaller text size. The background padding is copied into locals before paddingRect
         * is reused for the text bounds. Width is the text width plus 10, raised to the
         * background's inner width, and shorter text is centered vertically. Example: a 40×30
         * background with 5 px padding per side has a 30×20 inside; a 12×14 text gives textWidth
         * 22, raised to 30, paddingTop 5 + 3 = 8, and a 40×30 bitmap.
         */
        public Drawable createBadgeDrawable(int count) {
            if (count == 0) return null;
            if (count >= 100) {
                badgePaint.setTextSize(badgeTextSizeSmall);
            } else {
                badgePaint.setTextSize(badgeTextSize);
            }
            badgeBackground.getPadding(paddingRect);
            int paddingLeft = paddingRect.left;
            int paddingTop = paddingRect.top;
            int paddingH = paddingLeft + paddingRect.right;
            int paddingV = paddingTop + paddingRect.bottom;
            int maxWidth = badgeBackground.getIntrinsicWidth() - paddingH;
            int maxHeight = badgeBackground.getIntrinsicHeight() - paddingV;
            Rect r = paddingRect;
            String text = Integer.toString(count);
            badgePaint.getTextBounds(text, 0, text.length(), r);
            int textWidth = 10 + r.width();
            int textHeight = r.height();
            if (textWidth < maxWidth) {
                textWidth = maxWidth;
            }
            if (textHeight < maxHeight) {
                paddingTop += (maxHeight - textHeight)/2;
            } else {
                maxHeight = textHeight;
            }
            int bgWidth = textWidth + paddingH;
            int bgHeight = maxHeight + paddingV;
            Bitmap image = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(image);
            badgeBackground.setBounds(0, 0, bgWidth, bgHeight);
            
            badgeBackground.draw(canvas);
            // With center alignment, x is the middle of the text area; subtracting r.top, which is
            // negative above the baseline, puts the top of the glyphs at paddingTop.
            canvas.drawText(text, textWidth/2+paddingLeft, paddingTop - r.top, badgePaint);
            Resources res = context.getResources();
            return new BitmapDrawable(res, image);
        }

        public ShortcutImageView(Context context) {
            super(context);
            highlighted = false;
            opacity = 0.0;
            badgeCount = 0;
            paddingRect = new Rect();
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.context = context;
        }

        public ShortcutImageView(Context context, AttributeSet attrs) {
            // Layout inflation uses this constructor; it chains to the three-argument form, the
            // one that creates badgePaint.
            this(context, attrs, 0);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        public ShortcutImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.context = context;
            highlighted = false;
            opacity = 0.0;
            badgeCount = 0;
            paddingRect = new Rect();
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            badgePaint = new Paint();
            badgePaint.setAntiAlias(true);
            badgePaint.setTextSize(badgeTextSize);
            badgePaint.setColor(Color.WHITE);
            badgePaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A new badge bitmap is built on every draw while the count is nonzero.
            Drawable badge = createBadgeDrawable(badgeCount);
            if (badge != null && badge.isVisible()) {
                badge.mutate();
                int top = getPaddingTop() + badgeIconTopOffset;
                int width = getWidth();
                int badgeWidth = badge.getIntrinsicWidth();
                // The badge starts badgeIconCenterXOffset right of center and is pushed left just
                // enough to end at the right edge: width 100, offset 30 and badge width 40 give
                // left 80, moved back to 60.
                int left = width /2 + badgeIconCenterXOffset;
                if (left + badgeWidth > width) {
                    left -= (badgeWidth+left-width);
                }
                // Adding the scroll offset keeps the badge in place within the visible area when
                // the view is scrolled.
                left = left + getScrollX();
                badge.setBounds(left, top, left + badge.getIntrinsicWidth(), top + badge.getIntrinsicHeight());
                badge.draw(canvas);
            }
            
            // The glow path clears the canvas and redraws the icon bitmap itself through
            // iconPaint's desaturating filter, then a blurred halo made from its alpha.
            if (highlighted) {
                glowPaint.setColor(highlightColor);

                // Below 0.8 the icon and glow are fully opaque, and from 0.8 to 1.0 only the glow
                // shows. From 1.0 to 1.3 the glow alpha drops by 85 per 0.1, giving 170 at 1.1 and
                // 85 at 1.2, and from 1.3 up both are hidden. A negative value falls into the
                // icon-hidden branch.
                if (opacity == 0.0) {
                    iconPaint.setAlpha( 255 );
                    glowPaint.setAlpha( 255 );
                } else if (opacity > 0.0 && opacity < 0.8) {
                    iconPaint.setAlpha( 255 );
                    glowPaint.setAlpha( 255 );
                } else if (opacity < 1.0) {
                    // Icon hidden, glow fully opaque
                    iconPaint.setAlpha( 0 );
                    glowPaint.setAlpha( 255 );
                } else if (opacity < 1.3) {
                    // Icon hidden, glow fades out
                    iconPaint.setAlpha( 0 );
                    glowPaint.setAlpha( 255 - (int) (85.0 * (opacity - 1.0) / 0.1) );
                } else {
                    iconPaint.setAlpha( 0 );
                    glowPaint.setAlpha( 0 );
                }

                canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                
                DrawFilter df = new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG);
                canvas.setDrawFilter(df);
                
                Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
                
                // The offset narrows the box horizontally by half the width-height difference on
                // each side, so a width of 110 and a height of 100 give 5. The icon box sits 2 px
                // inside the view and the glow box reaches 2 px beyond it.
                int offset = (iconWidth - iconHeight)/2;
                canvas.drawBitmap(
                        (Bitmap)bitmap,
                        (Rect)null,
                        new Rect(2+offset, 2, getWidth()-2-offset, getHeight()-2),
                        (Paint)iconPaint);

                Bitmap glow = bitmap.extractAlpha(blurPaint, alphaOffset);
                canvas.drawBitmap(
                        glow,
                        (Rect)null,
                        new Rect(-2+offset, -2, getWidth()+2-offset, getHeight()+2),
                        (Paint)glowPaint);
                
                // The extracted alpha bitmap is new on each draw and is recycled right after use.
                glow.recycle(); 
            }
            if (inEditMode) {
                int left, top, right, bottom;
                left = 0;
                top = 0;
                right = getWidth();
                bottom = getHeight();
                LogUtil.i("Shortcut", "draw remove icon, left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
                // The remove mark is a square of 0.35 × iconWidth (35 px for a 100 px icon),
                // placed against this view's own right and top edges.
                removeIcon.setBounds((int)(right - 0.35f*iconWidth), top, right, (int)(top + 0.35f*iconWidth));
                removeIcon.draw(canvas);
            }
        }

        /**
         * Turning the highlight on restarts the fade from opacity 0; turning it off only skips the
         * glow path on the next draw.
         */
        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            if (highlighted) {
                opacity = 0.0;
            }

            postInvalidate();
        }
        
        public void setBadgeCount(int count) {
            badgeCount = count;
        }
        
        public void setOpacity(double opacity) {
            // The values 0.8, 1.0 and 1.3 are the steps onDraw switches on.
            this.opacity = opacity;
            postInvalidate();
        }
    }

    /**
     * Fills the matrix with a saturation adjustment and a bias derived
     * from the contrast.
     *
     * @param mat the matrix to fill in
     * @param contrast contrast used for the bias
     * @param saturation saturation of the result
     */
    private static void fillSaturationMatrix(ColorMatrix mat, float contrast, float saturation) {
        // The bias works out to −127.5 × contrast, so 0 for contrast 0 and −63.75 for 0.5.
        float bias = 255f * (.5f + -.5f * (contrast + 1));
        float invSat = 1 - saturation;
        // 0.213, 0.715 and 0.072 are luminance weights. Each row mixes that luminance by 1 −
        // saturation with the channel itself by saturation, so saturation 1 leaves colors
        // unchanged and 0 gives gray.
        float rwgt = 0.213f * invSat;
        float gwgt = 0.715f * invSat;
        float bwgt = invSat * 0.072f;

        mat.set(new float[] { rwgt + saturation, gwgt, bwgt, 0, bias, rwgt,
            gwgt + saturation, bwgt, 0, bias, rwgt,
            gwgt, bwgt + saturation, 0, bias, 0, 0, 0, 1, 0
        });
    }

    /**
     * Returns index + 1 when the entry's activity resolves and the item is appended, or index
     * unchanged when it is dropped. The entry is split at its first '/': "com.a/com.a.Main" gives
     * package com.a and class com.a.Main.
     */
    private int addShortcutView(Context context, String shortcut, int index) {
        index++;
        int splitPoint = shortcut.indexOf('/');
        String pkgName = shortcut.substring(0, splitPoint);
        String className = shortcut.substring(splitPoint+1);
        ShortcutItem item = new ShortcutItem(context, new ComponentName(pkgName, className), true);
        if (item.launchIntent != null) {
            addView(item);
        } else {
            index--;
            LogUtil.e("Shortcut", "mIntent=null");
        }

        return index;
        
    }

    /**
     * Widens each child's left and right padding by a step chosen by the child count, add
     * container included: 17 px for two or three children, 10 for four, none for fewer or more
     * than five. With five children on a screen narrower than five icon widths the step is
     * negative and shrinks the padding: a 480 screen with 100 icons gives (480 − 500) / 10 = −2
     * per side. Top and bottom padding are set to 0.
     */
    private void centerChildren() {
        int delta = 0;
        int childCount = getChildCount();
        switch (childCount) {
        case 2:
            delta = 17;
            break;
        case 3:
            delta = 17;
            break;
        case 4:
            delta = 10;
            break;
        case 5:
            if (screenWidth < iconWidth * 5) {
                delta = (int)(((float)screenWidth - (float)iconWidth * 5)/10.0f);
            } else {
                delta = 0;
            }
            break;
        default:
            delta = 0;
            break;
        }
        if (delta != 0) {
            for (int j = childCount - 1; j >= 0; j--) {
                View child = getChildAt(j);
                child.setPadding(child.getPaddingLeft() + delta, 0, child.getPaddingRight() + delta, 0);
            }
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Returns an icon sized to targetWidth × targetHeight, holding the lock on the shared canvas
     * while drawing into a new bitmap. An icon smaller in both dimensions is centered unscaled.
     * One larger in either dimension is scaled to fit with its aspect ratio kept and then
     * centered. One that fits with a side already equal to the target is returned as is. Example:
     * a 200×100 source into 96×96 gives ratio 2 and a 96×48 box at x 0, y 24.
     */
    private Drawable normalizeIcon(Drawable icon, Context context) {
        synchronized (canvas) {
            int width = targetWidth;
            int height = targetHeight;

            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                // A PaintDrawable takes the target size as its intrinsic size, so it then fits
                // exactly and is returned unchanged.
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                if (bitmapDrawable.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();

            // A nonpositive target leaves the icon untouched.
            if (width > 0 && height > 0) {
                if (width >= sourceWidth && height >= sourceHeight) {
                    if (sourceWidth < width && sourceHeight < height) {
                        // Center the smaller icon, unscaled, on a bitmap of the desired size.
                        Bitmap thumb = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvas = this.canvas;
                        canvas.setBitmap(thumb);

                        tempRect.set(icon.getBounds());
                        int x = (width - sourceWidth) / 2;
                        int y = (height - sourceHeight) / 2;

                        icon.setBounds(x, y, x + sourceWidth, y + sourceHeight);
                        icon.draw(canvas);
                        icon.setBounds(tempRect);
                        icon = new BitmapDrawable(context.getResources(), thumb);
                    }
                } else {
                    // Scale the icon proportionally to the icon dimensions
                    // and create a centered bitmap of the desired size.
                    float ratio = (float) sourceWidth / sourceHeight;
                    if (sourceWidth > sourceHeight) {
                        height = (int) (width / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        width = (int) (height * ratio);
                    }
                    // Opaque icons get the 16-bit RGB_565 config, and any transparency needs
                    // ARGB_8888.
                    Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ?
                            Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

                    Bitmap thumb = Bitmap.createBitmap(targetWidth, targetHeight, c);
                    Canvas canvas = this.canvas;
                    canvas.setBitmap(thumb);

                    // Copy the old bounds to restore them later
                    // If we were to do oldBounds = icon.getBounds(),
                    // the call to setBounds() that follows would
                    // change the same instance and we would lose the
                    // old bounds
                    tempRect.set(icon.getBounds());
                    int x = (targetWidth - width) / 2;
                    int y = (targetHeight - height) / 2;

                    icon.setBounds(x, y, x + width, y + height);
                    icon.draw(canvas);
                    icon.setBounds(tempRect);
                    icon = new BitmapDrawable(context.getResources(), thumb);
                }
            }

            return icon;
        }
    }

    /**
     * Builds an explicit MAIN/LAUNCHER intent for the component with FLAG_ACTIVITY_NEW_TASK; a
     * null component yields null.
     */
    private Intent createLaunchIntent(ComponentName componentName) {
        if (null != componentName) {
            final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setComponent(componentName);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return launchIntent;
        }
        return null;
    }

    /**
     * Loads the activity's icon resource (its own or, failing that, its application's) from its
     * app's resources. If the info has no activityInfo, the resources can't be obtained, or the
     * icon id is 0, the system default app icon is returned.
     */
    public Drawable loadActivityIcon(ResolveInfo info) {
        PackageManager pm = packageManager;
        
        Resources resources = null;
        if (info.activityInfo != null)
        {
            try
            {
                resources = pm.getResourcesForApplication(info.activityInfo.applicationInfo);
            } catch(PackageManager.NameNotFoundException e)
            {
                // Falls back to the default icon below
            }
        }

        if (resources == null)
        {
            return getFullResDefaultActivityIcon();
        }

        int iconId = info.activityInfo.getIconResource();

        if (iconId == 0)
        {
            return getFullResDefaultActivityIcon();
        }
        
        return getFullResIcon(resources, iconId);
    }
    
    public Drawable getFullResDefaultActivityIcon() {
        return getFullResIcon(Resources.getSystem(),
                android.R.mipmap.sym_def_app_icon);
    }

    public Drawable getFullResIcon(Resources resources, int iconId) {
        Drawable d = resources.getDrawable(iconId);
        // Falls back to the system default icon when getDrawable returns null.
        if (d == null) {
            d = getFullResDefaultActivityIcon();
        }

        return d;
    }

}
