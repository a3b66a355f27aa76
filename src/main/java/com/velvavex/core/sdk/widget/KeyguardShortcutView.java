/*
 * Builds a lock-screen row of app shortcuts. The constructor reads a semicolon-separated list of
 * package/activity entries from GlobalSettings, and addShortcut turns each entry into a
 * ShortcutItem whose inflated icon view shows the resolved launcher icon, fitted by
 * fitDrawableToIcon. Touches on an item reach handleTouchItem: pressing fades the other items and
 * makes the icon glow, moving scales the glow by distance from the item's centre, and releasing
 * asks KeyguardController2 to authenticate before the activity starts. Paints, blur filter, badge
 * background and icon sizes are static and set only when shortcuts are enabled, so all instances
 * share and overwrite them.
 */
package com.velvavex.core.sdk.widget;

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
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvavex.core.R2;
import com.velvavex.core.app.KeyguardController2;
import com.velvavex.core.app.ViewIdUtil;
import com.velvavex.core.sdk.GlobalSettings;
import com.velvavex.core.sdk.KeyguardSecurityCallback;
import com.velvavex.core.sdk.LogUtil;

public class KeyguardShortcutView extends LinearLayout {
	private final String TAG = "KeyguardShortcutView";
	/**
	 * Target size for fitted icons; zero until the first ShortcutItem is built, which sets both to
	 * the icon-height dimension, so fitted icons are square.
	 */
	protected int mIconWidth;
	protected int mIconHeight;
	protected boolean mIsFirst = true;

	private boolean debugLogging;
	private int itemCount;
	private int launcherIconDensity;
	private PackageManager packageManager;
	private Context context;

	private boolean touchActive;

	private int screenWidth;
	private KeyguardController2 keyguard;
	private AlphaAnimation fadeOutAnimation;
	private boolean touchExplorationEnabled;
	private AlphaAnimation fadeInAnimation;

	/**
	 * Shared canvas that fitDrawableToIcon draws into and locks on; it exists only if the
	 * constructor found shortcuts enabled, and onDetachedFromWindow clears it.
	 */
	private Canvas iconCanvas;

	/**
	 * Holds a drawable's own bounds while it is drawn at icon size, so they can be put back
	 * afterwards.
	 */
	private Rect savedBounds;

	/**
	 * Filled by Bitmap.extractAlpha in onDraw with the offset of the glow mask; static, so every
	 * item writes to the same array.
	 */
	private static int[] extractOffset = new int[2];
	private static Drawable badgeBackground;
	private static BlurMaskFilter glowFilter;
	private static final Paint desaturatePaint = new Paint();
	private static final Paint glowPaint = new Paint();
	/**
	 * Tint for the pressed glow; the constructor sets it to -1, which as an ARGB int is opaque
	 * white.
	 */
	private static int highlightColor;
	private static int iconHeight = 0;
	private static int iconWidth = 0;
	private static int badgeTextSizeDefault;
	private static int badgeTextSizeSmall;
	private static int badgeOffsetX;
	private static int badgeOffsetY;
	private static final Paint shadowPaint = new Paint();
	private static Canvas scratchCanvas;

	/**
	 * Icon view for one shortcut: it paints a count badge on every draw, and while pressed it
	 * redraws its bitmap darkened and greyed with a blurred outline whose alpha depends on the
	 * last distance ratio.
	 */
	private static class ShortcutImageView extends KeyguardShortcutItemView {
		private Rect paddingRect;
		private int badgeCount;
		private double distanceRatio;
		private boolean pressed;
		private Paint textPaint;
		private Context context;

		/**
		 * Returns null for a zero count, otherwise a new bitmap of the badge background sized to
		 * fit the number. Example with a 40x30 background, 5 px padding on each side and a 7 whose
		 * text bounds are 8x12: the interior is 30x20, 8+10 is less than 30 so the width stays, 12
		 * is less than 20 so top moves down by 4 to 9, and the bitmap is 40x30.
		 */
		public Drawable createBadgeDrawable(int count) {
			BitmapDrawable drawable = null;
			if (count == 0) {
				drawable = null;
			} else {

				// Counts of three or more digits switch to the smaller text size so they fit the
				// badge.
				if (count >= 100) {
					textPaint.setTextSize(badgeTextSizeSmall);
				} else {
					textPaint.setTextSize(badgeTextSizeDefault);
				}
				// The padding is copied into locals at once, because paddingRect is reused below
				// to receive the text bounds.
				badgeBackground.getPadding(paddingRect);
				int offsetx = paddingRect.left;
				int offsety = paddingRect.top;
				int left = offsetx;
				int top = offsety;
				int right = paddingRect.right;
				int bottom = paddingRect.bottom;
				right = left + right;
				bottom = top + bottom;
				int height;
				// Width and height of the background's interior, with the padding removed.
				int width = badgeBackground.getIntrinsicWidth() - right;
				height = badgeBackground.getIntrinsicHeight() - bottom;

				String text = Integer.toString(count);
				Rect bounds = paddingRect;
				textPaint.getTextBounds(text, 0, text.length(), bounds);

				// Ten extra pixels of margin around the digits; wider text widens the badge,
				// otherwise the background's own interior width is kept.
				int wantedwidth = bounds.width() + 10;
				int wantedheight = bounds.height();
				if (wantedwidth >= width) {
					width = wantedwidth;
				} else {
					wantedwidth = 0;
				}

				if (wantedheight >= height) {
					height = wantedheight;
				} else {
					// Text shorter than the interior is centred vertically by moving top down by
					// half the spare height.
					wantedheight = (height - wantedheight) / 2;
					top = wantedheight + top;
				}

				int bitmapwidth = right + width;
				int bitmapheight = bottom + height;
				Bitmap bitMapBuffer = Bitmap.createBitmap(bitmapwidth, bitmapheight, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitMapBuffer);
				badgeBackground.setBounds(0, 0, bitmapwidth, bitmapheight);
				badgeBackground.draw(canvas);
				// textPaint is centre-aligned, so x is the interior's middle; bounds.top is
				// negative above the baseline, so top minus bounds.top puts the glyph tops at top.
				canvas.drawText(text, offsetx + (width / 2),
						(top - bounds.top), textPaint);
				drawable = new BitmapDrawable(context.getResources(), bitMapBuffer);
			}
			return drawable;
		}

		public int getBadgeCount() {
			return badgeCount;
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Render badge drawable
			Drawable badgeDrawable = createBadgeDrawable(badgeCount);
			// Badge placement: start at the view's centre plus badgeOffsetX, then pull left so the
			// badge ends at the right edge.
			if (badgeDrawable != null && badgeDrawable.isVisible()) {
				badgeDrawable.mutate();
				int paddingTop = getPaddingTop();
				int top = paddingTop + badgeOffsetY;
				int right = getWidth();
				int width = badgeDrawable.getIntrinsicWidth();
				// Example: view width 100, badgeOffsetX 20, badge width 40 gives left 70 and an
				// end of 110, so left moves back by 10 to 60.
				int left = right / 2;
				left = left + badgeOffsetX;
				int leftMax = left + width;
				if (leftMax > right) {
					left = left - ((left + width) - right);
				}
				// Canvas coordinates include scrolling, so the scroll offset is added to stay in
				// place on screen.
				left = left + getScrollX();
				int bottom = badgeDrawable.getIntrinsicHeight();
				int badgeRight = badgeDrawable.getIntrinsicWidth() + left;
				bottom = top + bottom;
				badgeDrawable.setBounds(left, top, badgeRight, bottom);
				badgeDrawable.draw(canvas);
			}

			if (pressed) {
				shadowPaint.setColor(highlightColor);
				// Bands: below 0.8 both the dimmed icon and the glow are fully shown; from 0.8 to
				// 1.0 only the glow; from 1.0 to 1.3 the glow fades; beyond that neither is drawn.
				if (distanceRatio == 0.0D) {
					desaturatePaint.setAlpha(255);
					shadowPaint.setAlpha(255);
				} else if ((distanceRatio > 0.0D) && (distanceRatio < 0.8D)) {
					desaturatePaint.setAlpha(255);
					shadowPaint.setAlpha(255);
				} else if (distanceRatio < 1.0D) {
					desaturatePaint.setAlpha(0);
					shadowPaint.setAlpha(255);
				} else if (distanceRatio < 1.3D) {
					desaturatePaint.setAlpha(0);
					shadowPaint
							.setAlpha(255 - (int) (85.0D * (distanceRatio - 1.0D) / 0.1D));
				} else {
					desaturatePaint.setAlpha(0);
					shadowPaint.setAlpha(0);
				}

				// Clears everything drawn so far in this pass, badge included, before the icon
				// bitmap is drawn again.
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
				// Requires the icon drawable to be a BitmapDrawable, which fitDrawableToIcon
				// produces when the target size is non-zero.
				BitmapDrawable iconDrawable = (BitmapDrawable) getDrawable();
				Bitmap bitmap = iconDrawable.getBitmap();

				// Shifts the bitmap in by half the width-height difference of the static icon
				// size, plus a 2 px inset on every side, so the glow drawn next has room around
				// it.
				int offset = (iconWidth - iconHeight) / 2;
				int width = 2 + offset;
				int height = 2;
				int right = getWidth() - 2 - offset;
				int bottom = getHeight() - 2;
				Rect bitmapRect = new Rect(width, height, right, bottom);
				canvas.drawBitmap(bitmap, null, bitmapRect, desaturatePaint);

				// glowPaint carries the outer blur, so the extracted alpha mask is the icon's
				// outline spread outwards; it is drawn 2 px larger on every side and tinted by
				// shadowPaint.
				Bitmap extractAlphaBitmap = bitmap.extractAlpha(glowPaint, extractOffset);

				int left = offset - 2;
				int top = -2;
				right = getWidth() + 2 - offset;
				bottom = getHeight() + 2;
				Rect canvasRect = new Rect(left, top, right, bottom);
				canvas.drawBitmap(extractAlphaBitmap, null, canvasRect, shadowPaint);
				// A new mask is made on every pressed draw, so it is recycled at once.
				extractAlphaBitmap.recycle();
			}
		}

		@Override
		public void onPressed(boolean pressed) {
			// A new press always starts at ratio 0, which shows the full effect until the first
			// move updates it; postInvalidate also works off the UI thread.
			this.pressed = pressed;
			if (pressed) {
				distanceRatio = 0.0D;
			}
			postInvalidate();
		}

		@Override
		public void setBadgeCount(int count) {
			badgeCount = count;
		}

		@Override
		public void setDistanceRatio(double ratio) {
			distanceRatio = ratio;
			postInvalidate();
		}

		/**
		 * This constructor creates no textPaint; only the three-argument one does, so badges need
		 * an item built through that path.
		 */
		public ShortcutImageView(Context context) {
			super(context);
			pressed = false;
			distanceRatio = 0.0D;
			badgeCount = 0;
			paddingRect = new Rect();
			// The blur mask filter used for the glow relies on software rendering.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			this.context = context;
		}

		public ShortcutImageView(Context context, AttributeSet attributeSet) {
			this(context, attributeSet, 0);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		/**
		 * The two-argument constructor delegates here; textPaint gets the default badge size,
		 * white colour and centre alignment.
		 */
		public ShortcutImageView(Context context,
				AttributeSet attributeSet, int defStyle) {
			super(context, attributeSet, defStyle);
			this.context = context;
			pressed = false;
			distanceRatio = 0.0D;
			badgeCount = 0;
			paddingRect = new Rect();
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(badgeTextSizeDefault);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Paint.Align.CENTER);
		}
	}

	/**
	 * Fits drawable into mIconWidth x mIconHeight. Oversized sources are scaled down keeping
	 * aspect ratio. Sources that fit are centred unscaled on a transparent bitmap. With a zero
	 * target size the drawable is returned unchanged. iconCanvas must be non-null: it is created
	 * only when shortcuts are shown, and cleared on detach.
	 */
	private Drawable fitDrawableToIcon(Drawable drawable, Context context) {
		// Locking on iconCanvas keeps two callers from drawing into the shared canvas at once; a
		// null iconCanvas makes this throw.
		synchronized (iconCanvas) {
			int width = mIconWidth;
			int height = mIconHeight;
			// A PaintDrawable is given the target size as its intrinsic size, so it always takes
			// the fitting branch below.
			if ((drawable instanceof PaintDrawable)) {
				if (debugLogging) {
					LogUtil.d(TAG, "PaintDrawable");
				}
				PaintDrawable painter = (PaintDrawable) drawable;
				painter.setIntrinsicWidth(width);
				painter.setIntrinsicHeight(height);
			} else if ((drawable instanceof BitmapDrawable)) {
				if (debugLogging) {
					LogUtil.d(TAG, "BitmapDrawable");
				}
				BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
				// A bitmap density of zero means none was recorded, so the drawable is scaled to
				// the display's density before its size is read.
				if (bmpDrawable.getBitmap().getDensity() == 0) {
					DisplayMetrics metrics = context.getResources().getDisplayMetrics();
					bmpDrawable.setTargetDensity(metrics);
				}
			}

			int sourceWidth = drawable.getIntrinsicWidth();
			int sourceHeight = drawable.getIntrinsicHeight();

			// With either target side zero the drawable is returned as it came, after the
			// adjustments above.
			if ((width > 0) && (height > 0)) {
				if ((width < sourceWidth) || (height < sourceHeight)) {
					if (debugLogging) {
						LogUtil.d(TAG, "width < iconWidth || height < iconHeight");
					}
					// Example: target 48x48 with a 96x64 source gives ratio 1.5, so height becomes
					// 32, and the icon is drawn at left 0, top 8.
					float ratio = (float) sourceWidth / sourceHeight;

					if (sourceWidth > sourceHeight) {
						height = (int)(width / ratio);
					} else if (sourceHeight > sourceWidth) {
						width = (int)(height * ratio);
					}

					// An opaque source can use the smaller 16-bit format; anything with
					// transparency needs an alpha channel.
					Bitmap.Config c =
						drawable.getOpacity() != PixelFormat.OPAQUE ?
								Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
					Bitmap thumbnail = Bitmap.createBitmap(mIconWidth, mIconHeight, c);
					Canvas canvas = iconCanvas;

					canvas.setBitmap(thumbnail);
					// The drawable is drawn at the thumbnail's bounds and then given its old
					// bounds back, so whoever else holds it sees no change.
					savedBounds.set(drawable.getBounds());
					int left = (mIconWidth - width) / 2;
					int top = (mIconHeight - height) / 2;
					drawable.setBounds(left, top, left + width, top + height);
					drawable.draw(canvas);
					drawable.setBounds(savedBounds);
					drawable = new BitmapDrawable(context.getResources(), thumbnail);
				} else {
					if (debugLogging) {
						LogUtil.d(TAG, "iconWidth <= width && iconHeight <= height");
					}
					Bitmap.Config c = Bitmap.Config.ARGB_8888;
					Bitmap thumbnail = Bitmap.createBitmap(mIconWidth, mIconHeight, c);
					Canvas canvas = iconCanvas;

					canvas.setBitmap(thumbnail);
					savedBounds.set(drawable.getBounds());
					// Example: a 32x32 source in a 48x48 target is drawn unscaled at left 8, top
					// 8.
					int left = (width - sourceWidth) / 2;
					int top = (height - sourceHeight) / 2;
					drawable.setBounds(left, top, left + sourceWidth, top + sourceHeight);
					drawable.draw(canvas);
					drawable.setBounds(savedBounds);
					drawable = new BitmapDrawable(context.getResources(), thumbnail);
				}
			}
			return drawable;
		}
	}

	/**
	 * Adds one ShortcutItem for a "package/activity" entry and returns count plus one, or count
	 * unchanged when no activity resolves for it.
	 */
	private int addShortcut(Context context, String shortcutString, int count) {
		int ret = count + 1;
		// An entry without a '/' gives index -1, and substring then throws.
		int index = shortcutString.indexOf('/');
		String pkgName = shortcutString.substring(0, index);
		String activityName = shortcutString.substring(index + 1);
		if (debugLogging) {
			LogUtil.e(TAG, "pkg name =" + pkgName + ", activityName=" + activityName);
		}
		ComponentName cn = new ComponentName(pkgName, activityName);
		// interactive is true here, so items made by this method are never dummies.
		ShortcutItem shortCutItem = new ShortcutItem(context, cn, true);
		if (shortCutItem.mIntent != null) {
			addView(shortCutItem);
		} else {
			if (debugLogging) {
				LogUtil.e(TAG, "mIntent=null");
			}
			ret--;
		}

		return ret;
	}

	/**
	 * Builds a launcher-style main intent for the component, or returns null for a null component.
	 */
	private Intent createLaunchIntent(ComponentName componentName) {
		Intent intent = null;
		if (componentName != null) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(componentName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/**
	 * Starts the fade-out or fade-in animation on every non-dummy ShortcutItem except pressedView;
	 * a null pressedView affects all of them.
	 */
	private void fadeOtherItems(View pressedView, boolean fadeOut) {
		int workCount = getChildCount();
		// The index starts at getChildCount(), one past the last child; getChildAt gives null
		// there, which the instanceof check skips.
		for (; workCount >= 0; --workCount) {
			View view = getChildAt(workCount);
			if (((view instanceof ShortcutItem))
					&& (pressedView != view)) {
				if ((fadeOut)
						&& (!((ShortcutItem) view).isDummy())) {
					view.startAnimation(fadeOutAnimation);
				} else if (!((ShortcutItem) view).isDummy()) {
					view.startAnimation(fadeInAnimation);
				}
			}
		}
	}

	/**
	 * Starts the intent only after keyguard authentication succeeds; with no keyguard service
	 * nothing happens.
	 */
	private void launchAuthenticated(final Intent intent) {
		if (keyguard != null) {
			final KeyguardShortcutView outView = this;
			keyguard.authenticate(false, new KeyguardSecurityCallback.OnSecurityResult() {
				@Override
				public void onSuccess() {
					if(intent != null) {
						LogUtil.i(TAG, "startActivity, componentName = " + intent.getComponent());
						// Starting from the application context rather than an activity requires
						// FLAG_ACTIVITY_NEW_TASK.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						outView.getContext()
								.getApplicationContext()
								.startActivity(intent);
					} else {
						LogUtil.i(TAG, "launch application failed!!!");
					}
				}

				@Override
				public void onFailed() {
					// On failed authentication every item is unpressed, its ratio reset and faded
					// back in.
					mIsFirst = true;
					resetItems();
				}
			});
		}
	}

	protected void launchShortcut(ShortcutItem item) {
		launchAuthenticated(item.mIntent);
	}

	/**
	 * Adjusts the horizontal padding of the items to their count and the screen width.
	 */
	private void layoutItems() {
		// Padding per side by item count: 17 px for two or three items. With four or five items on
		// a screen narrower than five icons it is negative. Example: screenWidth 1000 and
		// iconWidth 240 give (1000 - 1200) / 10 = -20.
		int count = getChildCount();
		int paddingPx = 0;
		switch (count) {
			case 2:
				paddingPx = 17;
				break;
			case 3:
				paddingPx = 17;
				break;
			case 4:
				if(screenWidth < (iconWidth * 5)) {
					paddingPx = (int) ((screenWidth - (iconWidth * 5)) / 10f);
				} else {
					paddingPx = 10;
				}
				break;
			case 5:
				if(screenWidth < (iconWidth * 5)) {
					paddingPx = (int) ((screenWidth - (iconWidth * 5)) / 10f);
				}
				break;
			default:
				break;
		}

		// apply the padding to each item
		if(paddingPx != 0) {
			// The amount is added to each item's current left and right padding and top and bottom
			// are set to 0, so a second call would add it again.
			for (int i = count - 1; i >= 0; i--) {
				View view = getChildAt(i);
				if (view instanceof ShortcutItem) {
					int left = ((ShortcutItem) view).getPaddingLeft() + paddingPx;
					int right = ((ShortcutItem) view).getPaddingRight() + paddingPx;
					((ShortcutItem) view).setPadding(left, 0, right, 0);
				}
			}
		}
	}

	/**
	 * Unpresses every item, resets its distance ratio to 0 and fades all non-dummy items back in;
	 * the loop also starts one past the last child.
	 */
	private void resetItems() {
		int count = getChildCount();
		for (int i = count; i >= 0; i--) {
			View view = getChildAt(i);
			if (view instanceof ShortcutItem) {
				((ShortcutItem) view).onPressed(false);
				((ShortcutItem) view).setOpacity(0.0D);
			}
		}
		fadeOtherItems(null, false);
	}

	/**
	 * Fills a 4x5 colour matrix that blends each channel towards luminance and shifts brightness;
	 * the 0.213, 0.715 and 0.072 weights are the luminance weights used by
	 * ColorMatrix.setSaturation.
	 */
	private static void setDesaturateMatrix(ColorMatrix matrix,
			float brightness, float saturation) {
		float scale = -0.5F;
		// With brightness 0.5, as the constructor passes, the offset is 255 * (0.5 - 0.75) =
		// -63.75, which darkens every colour channel.
		float offset = 255.0F * (0.5F + scale * (brightness + 1.0F));
		// With saturation 0.5 each channel keeps half its own value and takes half from the
		// weighted luminance; alpha passes through unchanged.
		float inverse = 1.0F - saturation;
		float red = inverse * 0.213F;
		float green = 0.715F * inverse;
		float blue = inverse * 0.072F;
		float[] values = new float[20];
		values[0] = (red + saturation);
		values[1] = green;
		values[2] = blue;
		values[3] = 0.0F;
		values[4] = offset;
		values[5] = red;
		values[6] = (green + saturation);
		values[7] = blue;
		values[8] = 0.0F;
		values[9] = offset;
		values[10] = red;
		values[11] = green;
		values[12] = (blue + saturation);
		values[13] = 0.0F;
		values[14] = offset;
		values[15] = 0.0F;
		values[16] = 0.0F;
		values[17] = 0.0F;
		values[18] = 1.0F;
		values[19] = 0.0F;
		matrix.set(values);
	}

	public KeyguardShortcutView(Context context) {
		this(context, null);
	}

	public KeyguardShortcutView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		// The keyguard controller is looked up as a custom system service on the application
		// context; it may be null, which disables launching.
		keyguard = (KeyguardController2) this.context.getApplicationContext().getSystemService("velvavex_keyguard");

		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		screenWidth = metrics.widthPixels;

		debugLogging = true;
		itemCount = 0;
		mIconWidth = 0;
		mIconHeight = 0;
		fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
		fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
		touchExplorationEnabled = false;
		touchActive = false;
		setGravity(Gravity.CENTER);

		packageManager = context.getPackageManager();
		// Computed even when shortcuts are disabled, since it is needed before the settings check.
		launcherIconDensity = getLauncherLargeIconDensity();
		// When shortcuts are off, the view hides and returns early, leaving iconCanvas,
		// savedBounds and the static paints unset.
		if (!GlobalSettings.isShowShortcut(this.context.getApplicationContext())) {
			setVisibility(View.GONE);
			return;
		} else {
			if (debugLogging) {
				LogUtil.e(TAG, "density = " + launcherIconDensity);
			}
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setDuration(300L);
			fadeOutAnimation.setFillAfter(true);
			fadeOutAnimation.setDuration(300L);

			savedBounds = new Rect();
			iconCanvas = new Canvas();
			iconCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));

			scratchCanvas = new Canvas();
			scratchCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));

			shadowPaint.setFilterBitmap(true);
			shadowPaint.setAntiAlias(true);
			// Outer blur with a 6 px radius, so the mask drawn in onDraw shows only a halo around
			// the icon's shape.
			BlurMaskFilter filterPaint = new BlurMaskFilter(6.0f, BlurMaskFilter.Blur.OUTER);
			glowFilter = filterPaint;

			glowPaint.setFilterBitmap(true);
			glowPaint.setAntiAlias(true);
			BlurMaskFilter glowFilter = KeyguardShortcutView.glowFilter;
			glowPaint.setMaskFilter(glowFilter);
			highlightColor = -1;

			ColorMatrix cm = new ColorMatrix();
			setDesaturateMatrix(cm, 0.5F, 0.5F);
			desaturatePaint.setFilterBitmap(true);
			desaturatePaint.setAntiAlias(true);
			desaturatePaint.setColorFilter(new ColorMatrixColorFilter(cm));

			if (!touchExplorationEnabled) {
				// The accessibility setting is read once here and kept in touchExplorationEnabled.
				int num = Settings.Secure.getInt(this.context.getContentResolver(), "touch_exploration_enabled", 0);
				if (num == 1) {
					this.touchExplorationEnabled = true;
					LogUtil.d(TAG, "explore by touch mode on");
				} else {
					LogUtil.d(TAG, "explore by touch mode off");
				}
			}

			iconWidth = (int) context.getApplicationContext().getResources().getDimension(com.velvavex.core.R2.Dimen.keyguard_lockscreen_application_shortcut_icon_width);
			iconHeight = (int) context.getApplicationContext().getResources().getDimension(com.velvavex.core.R2.Dimen.keyguard_lockscreen_application_shortcut_icon_height);

			// Badge background, text sizes and offsets are static, so the last view constructed
			// decides them for all items.
			KeyguardShortcutView.badgeBackground = getContext().getApplicationContext().getResources().getDrawable(R2.Drawable.homescreen_menu_noti_bg);
			badgeTextSizeDefault = (int) context.getApplicationContext().getResources().getDimension(com.velvavex.core.R2.Dimen.keyguard_lockscreen_application_shortcut_badge_fontsize_default);
			badgeTextSizeSmall = (int) context.getApplicationContext().getResources().getDimension(com.velvavex.core.R2.Dimen.keyguard_lockscreen_application_shortcut_badge_fontsize_small);
			badgeOffsetX = (int) context.getApplicationContext().getResources().getDimension(com.velvavex.core.R2.Dimen.keyguard_lockscreen_application_shortcut_badge_icon_centerXOffset);
			badgeOffsetY = (int) context.getApplicationContext().getResources().getDimension(com.velvavex.core.R2.Dimen.keyguard_lockscreen_application_shortcut_badge_icon_topToTopOffset);
			// A null list hides the view; otherwise each ';'-separated entry becomes an item, and
			// the count of items actually added becomes itemCount.
			String shortcutAppList = GlobalSettings.getShortcutAppList(this.context.getApplicationContext());
			if (shortcutAppList != null) {
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
				splitter.setString(shortcutAppList);
				int count = 0;
				for (String item : splitter) {
					count = addShortcut(context, item, count);
				}
				// Padding depends on the final child count, so it is applied only after every
				// entry has been added.
				layoutItems();
				itemCount = count;
			} else {
				setVisibility(View.GONE);
			}
		}
	}

	public Drawable getFullResDefaultActivityIcon() {
		// Uses the platform's default app icon from the system resources.
		return getFullResIcon(Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
	}

	/**
	 * Falls back to the default app icon when the resolved activity has no info, its app's
	 * resources can't be found, or it has no icon resource.
	 */
	public Drawable getFullResIcon(ResolveInfo resolver) {
		Resources resources = null;
		if (resolver.activityInfo != null) {
			try {
				resources = packageManager.getResourcesForApplication(resolver.activityInfo.applicationInfo);
			} catch (PackageManager.NameNotFoundException e) {
				resources = null;
			}

		}
		Drawable drawable;
		if(resources == null) {
			drawable = getFullResDefaultActivityIcon();
		} else {
			drawable = null;
			if (drawable == null) {
				int resId = resolver.activityInfo.getIconResource();
				if (resId == 0) {
					drawable = getFullResDefaultActivityIcon();
				} else {
					drawable = getFullResIcon(resources, resId);
				}
			}
		}

		return drawable;
	}

	public Drawable getFullResIcon(Resources resources, int resId) {
		Drawable d = resources.getDrawable(resId);
		if (d == null) {
			return getFullResDefaultActivityIcon();
		}
		return d;
	}

	public int getItemCount() {
		return itemCount;
	}

	/**
	 * Screens with a smallest width under 600 dp use their own density; larger ones step up one
	 * density bucket.
	 */
	public int getLauncherLargeIconDensity() {
		int density = 0;
		Resources resources = this.context.getResources();
		int densityValue = resources.getDisplayMetrics().densityDpi;
		int size = resources.getConfiguration().smallestScreenWidthDp;
		if (size < 600) {
			return densityValue;
		} else {
			switch (densityValue) {
				case DisplayMetrics.DENSITY_LOW:
					return DisplayMetrics.DENSITY_MEDIUM;
				case DisplayMetrics.DENSITY_MEDIUM:
					return DisplayMetrics.DENSITY_HIGH;
				case DisplayMetrics.DENSITY_TV:
				case DisplayMetrics.DENSITY_HIGH:
					return DisplayMetrics.DENSITY_XHIGH;
				case DisplayMetrics.DENSITY_XHIGH:
					return DisplayMetrics.DENSITY_XXHIGH;
				case DisplayMetrics.DENSITY_XXHIGH:
					return DisplayMetrics.DENSITY_XXXHIGH;
				default:
					break;
			}
			// Densities not listed are scaled by 1.5 and rounded, so 400 dpi gives 600.
			density = (int) (densityValue * 1.5f + 0.5f);
		}
		return density;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (debugLogging) {
			LogUtil.d(TAG, "onDetachedFromWindow()");
		}
		// After detach, building a ShortcutItem throws in fitDrawableToIcon until a new view is
		// constructed, since nothing creates these again.
		savedBounds = null;
		iconCanvas = null;
	}

	/**
	 * Pausing and resuming both clear any pressed or faded state left from an unfinished touch.
	 */
	public void onPause() {
		if (debugLogging) {
			LogUtil.d(TAG, "onPause()");
		}
		resetItems();
	}

	public void onResume() {
		if (debugLogging) {
			LogUtil.d(TAG, "onResume()");
		}
		resetItems();
	}

	/**
	 * Rebuilds the items from a fixed ';'-separated list of package/activity entries; unlike the
	 * constructor it doesn't run layoutItems, so items keep their inflated padding.
	 */
	public void refreshShortcuts(ComponentName launcher) {
		removeAllViews();
		String str = "com.android.mms/com.android.mms.ui.ConversationComposer;com.sec.android.app.sbrowser/com.sec.android.app.sbrowser.SBrowserMainActivity;com.android.contacts/com.android.contacts.activities.PeopleActivity;com.android.contacts/com.android.contacts.activities.DialtactsActivity";
		if (str != null) {
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
			splitter.setString(str);
			int count = 0;
			for (String item : splitter) {
				count = addShortcut(context, item, count);
			}
			itemCount = count;
		}
	}

	/**
	 * true rebuilds the items from the same fixed list as refreshShortcuts; false only removes
	 * them, and itemCount keeps its last value.
	 */
	public void updateShortcutView(boolean isVisible) {
		if(isVisible) {
			removeAllViews();
			String str = "com.android.mms/com.android.mms.ui.ConversationComposer;com.sec.android.app.sbrowser/com.sec.android.app.sbrowser.SBrowserMainActivity;com.android.contacts/com.android.contacts.activities.PeopleActivity;com.android.contacts/com.android.contacts.activities.DialtactsActivity";
			if (str != null) {
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
				splitter.setString(str);
				int count = 0;
				for (String item : splitter) {
					count = addShortcut(context, item, count);
				}
				itemCount = count;
			}
		} else {
			removeAllViews();
		}
	}

	/**
	 * Called from each item's onTouchEvent; returns false only for an item currently faded out, so
	 * its touch is not consumed.
	 */
	protected boolean handleTouchItem(ShortcutItem pView, MotionEvent pEvent) {
		boolean handled = false;
		if (debugLogging) {
			LogUtil.d(TAG, "onTouch()");
		}

		if (!touchActive) {
		}
		float x = pEvent.getX();
		float y = pEvent.getY();
		LogUtil.i(TAG, "onTouch, x = " + x + ", y = " + y);
		// The fade-out animation stays attached with fill-after until a fade-in replaces it, so
		// this identifies items dimmed by another item's press.
		if (pView.getAnimation() == fadeOutAnimation) {
			LogUtil.d(TAG, "faded out");
		} else {
			switch (pEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					LogUtil.e(TAG, "action down");
					fadeOtherItems(pView, true);
					pView.onPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					fadeOtherItems(pView, false);
					pView.onPressed(false);
					// Dummy items react visually to release but never launch.
					if (!pView.isDummy()) {
						launchShortcut(pView);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					fadeOtherItems(pView, false);
					pView.onPressed(false);
					break;
				case MotionEvent.ACTION_MOVE:
					// Ratio of the touch's distance from the item's centre to one and a half item
					// widths. Example: a 100x100 item touched at (150, 50) is 100 px from the
					// centre, and 100 / 150 is about 0.67, inside the full-glow band.
					int halfWidth = pView.getMeasuredWidth() / 2;
					int halfHeight = pView.getMeasuredHeight() / 2;
					int xOffset = (int)(x - halfWidth);
					int yOffset = (int)(y - halfHeight);
					double ratio = Math.sqrt(xOffset * xOffset + yOffset * yOffset);
					// 3 / 2 is applied in integer arithmetic, so an odd width loses half a pixel.
					double maxDistance = pView.getMeasuredWidth() * 3 / 2;
					double distanceFactor = ratio / maxDistance;
					pView.setOpacity(distanceFactor);
					break;
			}
			pView.setTag("ShortcutWidget");
			handled = true;
		}

		return handled;
	}

	/**
	 * Inflated without attaching, so the ShortcutItem constructor adds it itself.
	 */
	protected View getShortcutItemView() {
		return LayoutInflater.from(getContext().getApplicationContext())
				.inflate(R2.Layout.keyguard_shortcut_item, this, false);
	}

	/**
	 * One shortcut cell: it wraps the inflated item layout, forwards press, badge and distance
	 * calls to its icon view, and passes touches to the outer view's handleTouchItem.
	 */
	public class ShortcutItem extends LinearLayout {
		protected Intent mIntent;
		private KeyguardShortcutItemView iconView;
		private int itemPadding;
		private String pkgName;
		private String className;
		private boolean dummy;

		public String getClassName() {
			return className;
		}

		public int getItemPadding() {
			return itemPadding;
		}

		public String getPkgName() {
			return pkgName;
		}

		public boolean isDummy() {
			return dummy;
		}

		public void onPressed(boolean pressed) {
			iconView.onPressed(pressed);
		}

		@Override
		public boolean onTouchEvent(MotionEvent pEvent) {
			return handleTouchItem(this, pEvent);
		}

		public void refreshBadgeCount() {
			iconView.postInvalidate();
		}

		public void setBadgeCount(int count) {
			iconView.setBadgeCount(count);
		}

		public void setOpacity(double ratio) {
			iconView.setDistanceRatio(ratio);
		}

		public ShortcutItem(Context context, ComponentName componentName, boolean interactive) {
			super(context);
			dummy = !interactive;

			addView(getShortcutItemView());

			LinearLayout rootView = (LinearLayout)ViewIdUtil.findViewByName(this, "shortcut_item_root");
			iconView = (KeyguardShortcutItemView)ViewIdUtil.findViewByName(this, "icon");
			// Items' padding starts from the left padding of the inflated root layout.
			itemPadding = rootView.getPaddingLeft();

			// Sets the outer view's icon size on every item created, square and taken from the
			// height dimension.
			mIconWidth = mIconHeight = (int) context.getApplicationContext().getResources().getDimension(com.velvavex.core.R2.Dimen.keyguard_lockscreen_application_shortcut_icon_height);
			if (debugLogging) {
				LogUtil.d(TAG, "mIconWidth =" + mIconWidth);
			}

			// mIntent stays null when the component can't be resolved, which tells addShortcut to
			// drop the item.
			mIntent = createLaunchIntent(componentName);
			if(mIntent == null) {
				if (debugLogging) {
					LogUtil.e(TAG, "There's no activity");
				}
				mIntent = null;
			} else {
				pkgName = componentName.getPackageName();
				className = componentName.getClassName();
				ResolveInfo resolver = packageManager.resolveActivity(mIntent, 0);
				if (resolver == null) {
					if (debugLogging) {
						LogUtil.e(TAG, "There's no activity");
					}
					mIntent = null;
				} else {
					// The resolved icon is fitted to the icon size before display, and
					// CENTER_INSIDE keeps it from being enlarged.
					iconView.setImageDrawable(fitDrawableToIcon(getFullResIcon(resolver), context));
					iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					try {
						packageManager.getActivityInfo(componentName, 0);
					} catch (PackageManager.NameNotFoundException exception) {
						exception.printStackTrace();
					}
					setFocusableInTouchMode(true);
				}
			}
		}
	}
}
