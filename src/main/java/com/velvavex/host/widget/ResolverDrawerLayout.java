/*
 * Lays out a bottom sheet. onMeasure hands children a shrinking height budget, starting from the
 * last child. onLayout stacks them upward from the bottom edge in the same order. sheetTop
 * recovers the resulting top edge, and the touch handlers compare against it to detect a tap above
 * the sheet or a downward drag. The dismiss listener is called on touch up when either gesture
 * qualifies.
 */
package com.velvavex.host.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.velvavex.host.R;

/**
 * A sheet at the bottom of the screen: its children are stacked upward from the bottom edge, no
 * taller together than the max collapsed height. A tap above the sheet, or dragging it down by
 * more than a third of its height, dismisses it.
 */
public class ResolverDrawerLayout extends ViewGroup {

  public interface DismissListener {
    void onDismiss();
  }

  /**
   * Total height budget for the stacked children; setMaxCollapsedHeight re-lays out the view.
   */
  private int maxCollapsedHeight;
  private DismissListener dismissListener;
  private final int touchSlop;
  private float downY;
  private boolean dragging;
  /**
   * Records whether the gesture began above the sheet; it decides what counts as a tap outside.
   */
  private boolean downOutside;

  public ResolverDrawerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    maxCollapsedHeight = getResources().getDimensionPixelSize(R.dimen.resolver_max_collapsed_height);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void setOnDismissedListener(DismissListener listener) {
    dismissListener = listener;
  }

  public int getMaxCollapsedHeight() {
    return maxCollapsedHeight;
  }

  public void setMaxCollapsedHeight(int height) {
    maxCollapsedHeight = height;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // Worked example: a height of 1920 with a max of 1000 gives a budget of 1000. A last child
    // measuring 400 leaves at most 600 for the child before it.
    int available = Math.min(height, maxCollapsedHeight);
    for (int i = getChildCount() - 1; i >= 0; i--) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(Math.max(available, 0), MeasureSpec.AT_MOST));
      available -= child.getMeasuredHeight();
    }
    // The layout itself always takes the full given size; only its children are limited.
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int bottom = b - t;
    for (int i = getChildCount() - 1; i >= 0; i--) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      // Children are placed from the last index upward, so the last child sits on the bottom edge,
      // matching the measure order.
      child.layout(0, bottom - child.getMeasuredHeight(), child.getMeasuredWidth(), bottom);
      bottom -= child.getMeasuredHeight();
    }
  }

  /** Top edge of the sheet, the top of its highest child. */
  private int sheetTop() {
    // With no visible children the top is the full height, so any touch counts as above the sheet.
    int top = getHeight();
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        top = Math.min(top, child.getTop());
      }
    }
    return top;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downY = ev.getY();
        dragging = false;
        // A down above the sheet is taken over at once, so the tap reaches onTouchEvent instead of
        // a child.
        downOutside = ev.getY() < sheetTop();
        return downOutside;
      case MotionEvent.ACTION_MOVE:
        // Only downward movement beyond touch slop steals the gesture from the children.
        dragging = ev.getY() - downY > touchSlop;
        return dragging;
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downY = ev.getY();
        downOutside = ev.getY() < sheetTop();
        // Returning true keeps the move and up events of this gesture coming here.
        return true;
      case MotionEvent.ACTION_MOVE:
        if (ev.getY() - downY > touchSlop) {
          dragging = true;
        }
        return true;
      case MotionEvent.ACTION_UP:
        // A drag dismisses past a third of the sheet's height. For example, with a height of 1920
        // and a sheet top of 1320, the sheet is 600 tall and the finger must travel more than 200.
        boolean draggedAway = dragging && ev.getY() - downY > (getHeight() - sheetTop()) / 3f;
        // A tap outside must start and end above the sheet with no drag in between.
        boolean tappedOutside = downOutside && !dragging && ev.getY() < sheetTop();
        dragging = false;
        if ((draggedAway || tappedOutside) && dismissListener != null) {
          dismissListener.onDismiss();
        }
        return true;
    }
    return super.onTouchEvent(ev);
  }
}
