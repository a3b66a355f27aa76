package com.velvavex.core.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.widget.FrameLayout;

import com.velvavex.core.R2;

/**
 * Same as parent except with a bit of padding at the bottom.
 */
public class PaddedPagedView extends AppWidgetPage {

  /** Bottom padding of this page, five times the paged view bottom padding. */
  private int bottomInset = getContext().getResources().getDimensionPixelSize(
      R2.Dimen.paged_view_padding_bottom) * 5;

  /**
   * Field initializers run before this constructor body, so bottomInset already holds its value
   * here; e.g. a 10px paged view bottom padding gives 50px.
   */
  public PaddedPagedView(Context context, boolean appWidgetPage) {
    super(context, appWidgetPage);
    setPadding(0,0,0, bottomInset);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The first pass measures with the current layout params. The second pass at the end applies
    // any size clamped in between.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (getChildCount() > 0) {
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getChildAt(0).getLayoutParams();
      if (lp instanceof PagedLayoutParams) {
        PagedLayoutParams child = (PagedLayoutParams) lp;
        final int parentWidthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        // The child must fit above the bottom padding: an 800px height spec with a 50px inset caps
        // its height at 750px.
        final int parentHeightSpecSize = MeasureSpec.getSize(heightMeasureSpec) - bottomInset;

        // Shrink the first child's layout size if it is bigger than this page.
        if (child.width > parentWidthSpecSize && parentWidthSpecSize > 0) {
          child.width = parentWidthSpecSize;
        }

        // A limit of zero or less leaves the params untouched. This happens with an unspecified
        // spec, or with an inset taller than the spec.
        if (child.height > parentHeightSpecSize && parentHeightSpecSize > 0) {
          child.height = parentHeightSpecSize;
        }
      }
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Layout params for the pages in the paged view.
   */
  public static final class PagedLayoutParams extends FrameLayout.LayoutParams {
    /** The page of this widget. */
    public int pageIndex;

    /** The x and y position of this widget on the page. */
    public int cellX, cellY;

    /** Width and height of the widget. */
    public int spanX, spanY;

    public PagedLayoutParams(int width, int height) {
      super(width, height);
    }
  }

  /**
   * Holds the Paged Layout params and the view itself for use later on.
   */
  public static final class WidgetHolder {
    /** The hosting view for the widget. */
    public AppWidgetHostView hostView;

    /** The layout params of this widget. */
    public PagedLayoutParams layoutParams;

    public WidgetHolder(AppWidgetHostView hostView, PagedLayoutParams layoutParams) {
      this.hostView = hostView;
      this.layoutParams = layoutParams;
    }
  }
}
