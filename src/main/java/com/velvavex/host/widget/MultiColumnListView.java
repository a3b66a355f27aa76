/*
 * Lays a list adapter out as a grid by wrapping it in an adapter whose every ListView row is a
 * horizontal layout holding up to numColumns item views. The column count comes either from a
 * fixed request or, in auto-fit mode, from the requested cell width and the width left once the
 * view is laid out. A one-shot global layout listener waits for a positive width before computing
 * the count and the column width. The wrapper forwards data observers to the wrapped adapter,
 * builds or reuses rows, and maps each item view back to its index so that clicks reach the
 * listener set on this view.
 */
package com.velvavex.host.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvavex.host.AppResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiColumnListView extends ListView {

    /**
     *  Attributes
     */
    private int rowMarginLeft = 0;

    private int rowMarginRight = 0;

    private int horizontalSpacing = 0;

    private int verticalSpacing = 0;

    /**
     * Only consulted by auto-fit; setColumnWidth writes here, not to columnWidth.
     */
    private int requestedColumnWidth = 0;

    /**
     * Derived in recalculateColumns; zero until the first pass with a positive width, and read by
     * the adapter each time it lays out a row.
     */
    private int columnWidth = 0;

    private int requestedColumns = 1;

    /**
     * Effective column count; at least 1 after any recalculation, and used by the adapter to turn
     * a row position into a range of item indices.
     */
    private int numColumns = 1;

    /**
     * Starts at -1, which equals AUTO_FIT, so a view built without attributes auto-fits.
     */
    private int columnMode = -1;

    private static final int AUTO_FIT = -1, COLUMN_MODE = 1;

    private ColumnAdapter adapter;

    /**
     * Held here and not handed to ListView, whose items are whole rows; clicks on single cells
     * arrive through dispatchItemClick.
     */
    private OnItemClickListener itemClickListener;

    public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
        init();
    }

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
        init();
    }

    /**
     * Reads no attributes, so the view starts in auto-fit mode with zero spacing.
     */
    public MultiColumnListView(Context context) {
        super(context);
        init();
    }

    private void readAttributes(final Context context,
                                final AttributeSet attributeSet, final int defStyle) {

        final TypedArray attributes = context.obtainStyledAttributes(attributeSet,
                AppResources.Styleable.MultiColumnListView, defStyle, 0);

        // A missing columns attribute selects auto-fit.
        int columns = attributes.getInt(2, AUTO_FIT);
        setRequestColumns(columns);

        horizontalSpacing = attributes.getDimensionPixelOffset(
                0, horizontalSpacing);

        verticalSpacing = attributes.getDimensionPixelOffset(1, verticalSpacing);

        attributes.recycle();
    }

    private void init() {
        observeLayout();
        // Transparent selector, divider and cache hint stop ListView from drawing anything of its
        // own around the rows.
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * The listener fires on each layout until available space is positive, then computes columns
     * once and removes itself; each call adds one more such listener.
     */
    public void observeLayout() {
        final ViewTreeObserver observer = getViewTreeObserver();
        if (null != observer) {
            ViewTreeObserver.OnGlobalLayoutListener listener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (getAvailableSpace() > 0) {
                                recalculateColumns();
                                getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        }
                    };
            observer.addOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Every adapter is wrapped; passing null makes the ColumnAdapter constructor throw
     * IllegalArgumentException.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = new ColumnAdapter(this, adapter);
        super.setAdapter(this.adapter);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public float getColumnWidth() {
        return columnWidth;
    }

    /**
     * Takes effect only in auto-fit mode and only at the next recalculateColumns.
     */
    public void setColumnWidth(int widthInPx) {
        requestedColumnWidth = widthInPx;
    }

    /**
     * A positive count fixes the column count at once; AUTO_FIT resets the request to 1 and leaves
     * the count to recalculateColumns; any other value is ignored.
     */
    private void setRequestColumns(int columns) {
        if (columns > 0) {
            requestedColumns = columns;
            columnMode = COLUMN_MODE;
            numColumns = requestedColumns;
        } else if (columns == AUTO_FIT) {
            requestedColumns = 1;
            columnMode = AUTO_FIT;
        }
    }

    public int getNumColumns() {
        return numColumns;
    }

    /**
     * Does nothing while the view has no positive available space.
     */
    private void recalculateColumns() {

        if (getAvailableSpace() > 0) {
            if (columnMode == COLUMN_MODE) {
                numColumns = requestedColumns;
            } else if (columnMode == AUTO_FIT && requestedColumnWidth + horizontalSpacing > 0) {
                // Auto-fit counts how many cells of the requested width fit, including the spacing
                // between them. For example, 1000 px available, 10 px spacing and 240 px width
                // give 1010 / 250 = 4 columns. With neither set, the count below falls back to 1.
                numColumns = (getAvailableSpace() + horizontalSpacing)
                        / (requestedColumnWidth + horizontalSpacing);
            }

            // Keeps the divisions below and in the adapter defined; auto-fit yields 0 when the
            // requested width exceeds the space, e.g. 200 px available with a 300 px request gives
            // 200 / 300 = 0.
            if (numColumns <= 0) {
                numColumns = 1;
            }

            // Rows are rebuilt for the new count through the observers the wrapped adapter holds.
            notifyAdapterChanged();

            // Splits what is left after the gaps evenly: 1000 px, 4 columns and 10 px spacing give
            // (1000 - 30) / 4 = 242.5, truncated to 242.
            columnWidth = (int) (((float) (getAvailableSpace() - ((numColumns - 1)
                    * horizontalSpacing))) / numColumns);
        }
    }

    /**
     * Width minus padding and both row margins; zero or negative before the first layout, which is
     * why callers test it for > 0.
     */
    public int getAvailableSpace() {
        return getWidth()
                - getPaddingLeft() - getPaddingRight() - rowMarginLeft - rowMarginRight;
    }

    /**
     * Spacing and margin setters only store values; rows built or reused afterwards read them,
     * while the column width changes only on the next recalculation.
     */
    public void setHorizontalSpacing(int pixels) {
        horizontalSpacing = pixels;
    }

    public float getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public void setVerticalSpacing(int pixels) {
        verticalSpacing = pixels;
    }

    public float getVerticalSpacing() {
        return verticalSpacing;
    }

    public void setRowMarginLeft(int rowMarginLeft) {
        this.rowMarginLeft = rowMarginLeft;
    }

    public void setRowMarginRight(int rowMarginRight) {
        this.rowMarginRight = rowMarginRight;
    }

    public float getRowMarginLeft() {
        return rowMarginLeft;
    }

    public float getRowMarginRight() {
        return rowMarginRight;
    }

    /**
     * Only a BaseAdapter delegate can be notified; because ColumnAdapter registers observers on
     * the delegate, that notification reaches this ListView. Other adapter types are not refreshed
     * here.
     */
    private void notifyAdapterChanged() {
        if (adapter != null) {
            ListAdapter delegate = adapter.getDelegate();
            if (delegate != null && delegate instanceof BaseAdapter) {
                BaseAdapter baseAdapterDelegate = (BaseAdapter) delegate;
                baseAdapterDelegate.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Fixed-count layouts keep their columns; auto-fit registers the layout listener again so
        // the count follows the new width.
        if (columnMode == AUTO_FIT) {
            notifyAdapterChanged();
            observeLayout();
        }
    }

    void dispatchItemClick(View view, int position) {
        if (itemClickListener != null) {
            // The item index is passed as both position and id.
            itemClickListener.onItemClick(this, view, position, position);
        }
    }

    /**
     * One ListView row: a horizontal layout of item views whose list is kept so that a recycled
     * row can reuse them.
     */
    static class RowLayout extends LinearLayout {

        private List<View> views;

        RowLayout(Context context) {
            super(context);
            init();
        }

        private void init() {
            applyBackground();
        }

        private void applyBackground() {
            setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Replaces any children with the given views, each one column wide. The first gets the
         * row's left margin and the others the spacing as left margin; only a view in the final
         * column slot gets the right row margin, so a short last row has none. A null list leaves
         * the row as it was.
         */
        public void populate(Context context, List<View> groupedViews,
                             int horizontalSpacing, int columnWidth, int rowMarginLeft, int rowMarginRight,
                             int numColumns) {
            views = groupedViews;
            if (views != null) {
                removeAllViews();
                for (int i = 0; i < views.size(); i++) {
                    LayoutParams params = new LayoutParams(
                            columnWidth,
                            LayoutParams.WRAP_CONTENT);
                    params.setMargins(i == 0 ? rowMarginLeft
                            : horizontalSpacing, 0, i == numColumns - 1 ? rowMarginRight
                            : 0, 0);
                    addView(views.get(i), params);
                }
            }
        }

        /**
         * Adds one cell to a row that populate filled earlier, since views must already hold a
         * list; the two flags choose the same margins populate would.
         */
        public void appendItem(View view, int horizontalSpacing,
                               int columnWidth, boolean firstViewInRow, boolean lastViewInRow,
                               int rowMarginLeft, int rowMarginRight) {
            LayoutParams params = new LayoutParams(columnWidth,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(firstViewInRow ? (firstViewInRow ? rowMarginLeft : 0)
                    : horizontalSpacing, 0, lastViewInRow ? rowMarginRight
                    : 0, 0);
            addView(view, params);
            views.add(view);
        }

        public List<View> getViews() {
            return views;
        }
    }

    /**
     * Presents the delegate's items in rows of owner.getNumColumns() items, so the ListView sees
     * one entry per row.
     */
    static class ColumnAdapter extends BaseAdapter {

        private ListAdapter delegate;

        /**
         * Maps each item view to the delegate index it last showed; a recycled view's entry is
         * overwritten with its new index.
         */
        private HashMap<View, Integer> itemPositions = new HashMap<>();

        private MultiColumnListView owner;

        /**
         * One listener shared by all cells; a view missing from the map is ignored.
         */
        private OnClickListener clickListener =
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Integer position = itemPositions.get(view);
                        if (null != position) {
                            owner.dispatchItemClick(view, position);
                        }
                    }
                };

        /**
         * Stored as the row's tag so that a recycled row gives back its RowLayout.
         */
        private class RowHolder {
            public RowLayout row;
        }

        ColumnAdapter(MultiColumnListView owner, ListAdapter delegate) {
            if (owner == null || delegate == null) {
                throw new IllegalArgumentException("  null exception ");
            }

            this.owner = owner;
            this.delegate = delegate;
        }

        ListAdapter getDelegate() {
            return delegate;
        }

        /**
         * Observers go straight to the delegate, so its change notifications reach the ListView
         * without a relay.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            if (delegate != null) {
                delegate.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (delegate != null) {
                delegate.unregisterDataSetObserver(observer);
            }
        }

        /**
         * Counts rows, not items.
         */
        @Override
        public int getCount() {
            return getRowCount(delegate.getCount());
        }

        @Override
        public Object getItem(int position) {
            return delegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return delegate.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // With 10 items and 3 columns, row 3 gives startIndex 9 and endIndex min(11, 9) = 9,
            // so one visible item.
            int startIndex = position * owner.getNumColumns();
            int endIndex = Math.min(startIndex + owner.getNumColumns() - 1,
                    delegate.getCount() - 1);
            int visibleItemsInRow = endIndex - startIndex + 1;

            HashMap<View, Integer> positions = itemPositions;

            View rowView;
            // A new row gets a fresh delegate view for every cell.
            if (convertView == null) {
                RowHolder rowContainer = new RowHolder();
                rowView = new RowLayout(parent.getContext());
                rowContainer.row = (RowLayout) rowView;
                rowView.setTag(rowContainer);

                List<View> groupedViews = new ArrayList<>();

                for (int index = startIndex; index <= endIndex; index++) {
                    View view = delegate.getView(index, null, parent);
                    view.setOnClickListener(clickListener);
                    positions.put(view, index);
                    groupedViews.add(view);
                }

                rowContainer.row.populate(parent.getContext(), groupedViews,
                        (int) owner.getHorizontalSpacing(),
                        (int) owner.getColumnWidth(), (int) owner.getRowMarginLeft(),
                        (int) owner.getRowMarginRight(), owner.getNumColumns()
                );
            } else {
                RowHolder rowContainer = (RowHolder) convertView.getTag();
                List<View> groupedViews = rowContainer.row.getViews();
                // Extra cells from a fuller row are made INVISIBLE rather than removed, so they
                // keep their space and the visible cells stay in their columns.
                if (groupedViews.size() > visibleItemsInRow) {
                    for (int hideIndex = visibleItemsInRow; hideIndex < groupedViews.size();
                         hideIndex++) {
                        groupedViews.get(hideIndex).setVisibility(View.INVISIBLE);
                    }
                }

                for (int index = startIndex; index <= endIndex; index++) {
                    int reusableViewIndex = index - startIndex;

                    if (reusableViewIndex < groupedViews.size()) {
                        View view = groupedViews.get(reusableViewIndex);
                        // A reused cell is resized first, in case the column width changed since
                        // the row was built.
                        applyColumnWidth(view);
                        view.setVisibility(View.VISIBLE);
                        // The delegate rebinds the cell, and the view it returns is mapped to the
                        // new index.
                        view = delegate.getView(index, view, parent);
                        positions.put(view, index);
                    } else {
                        View view = delegate.getView(index, null, parent);
                        view.setOnClickListener(clickListener);
                        positions.put(view, index);
                        rowContainer.row.appendItem(view, (int) owner.getHorizontalSpacing(),
                                (int) owner.getColumnWidth(), reusableViewIndex == 0,
                                reusableViewIndex == owner.getNumColumns() - 1,
                                (int) owner.getRowMarginLeft(), (int) owner.getRowMarginRight());
                    }
                }
                rowView = convertView;
            }

            // Vertical spacing becomes top padding on every row but the first, so it falls only
            // between rows.
            int top = position == 0 ? 0 : (int) owner.getVerticalSpacing();
            rowView.setPadding(0, top, 0, 0);
            return rowView;
        }

        /**
         * Writes the layout params only when the width differs, so an unchanged cell triggers no
         * new layout.
         */
        private void applyColumnWidth(View view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params.width != owner.getColumnWidth()) {
                params.width = (int) owner.getColumnWidth();
                view.setLayoutParams(params);
            }
        }

        /**
         * Rounds up so that a partial last row counts: 10 items in 3 columns give ceil(3.33) = 4
         * rows; 0 items give 0.
         */
        public int getRowCount(int listCount) {
            float tmp = (float) listCount / (float) owner.getNumColumns();
            return (int) Math.ceil(tmp);
        }
    }
}
