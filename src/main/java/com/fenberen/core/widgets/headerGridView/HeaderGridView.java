/*
 * Puts the header rows in front of a caller's ListAdapter by wrapping it in HeaderAdapter, which
 * reports the number of headers times the column count as leading cells and then defers to the
 * wrapped adapter at shifted positions. Column 0 of each header row is the HeaderFrame that holds
 * the header, and the other columns are FillerView cells. The adapter caches the column count and
 * recomputes it in notifyDataSetChanged. That runs when headers are added or removed, when the
 * wrapped adapter changes, and from onMeasure once the grid settles on a different number of
 * columns. HeaderFrame measures itself to the grid's inner width and then forces its fillers to
 * lay out again so they copy its height.
 */
package com.fenberen.core.widgets.headerGridView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views above its items. Each header takes a whole row: the adapter given
 * to setAdapter is wrapped so that a header row is one cell holding the header, stretched over
 * the full width, and empty cells of the same height for the other columns. Header cells are
 * not clickable and their item is null.
 */
public class HeaderGridView extends GridView {

    /**
     * One per header: it ties the header view to its frame and to the filler cells of its row.
     * Fillers are created on demand in getView and the list only ever grows.
     */
    private static class HeaderInfo {
        View view;
        HeaderFrame frame;
        final ArrayList<View> fillers = new ArrayList<View>();
    }

    private final ArrayList<HeaderInfo> mHeaders = new ArrayList<HeaderInfo>();
    /**
     * Null while no adapter is set; header changes made then are picked up because the wrapper
     * reads mHeaders when it is created.
     */
    private HeaderAdapter mHeaderAdapter;
    // No initializer: setNumColumns runs in GridView's constructor, before initializers would.
    private int mRequestedNumColumns;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeaderView(View view) {
        HeaderInfo info = new HeaderInfo();
        info.view = view;
        info.frame = new HeaderFrame(getContext(), info);
        // The view must not already have a parent, because FrameLayout.addView throws
        // IllegalStateException in that case.
        info.frame.addView(view);
        mHeaders.add(info);
        if (mHeaderAdapter != null) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return mHeaders.size();
    }

    /** @return true when the view was a header and has been removed */
    public boolean removeHeaderView(View view) {
        // Matches by identity and removes only the first entry holding the view; the view is taken
        // out of its frame so it can be added again elsewhere.
        for (int i = 0; i < mHeaders.size(); i++) {
            HeaderInfo info = mHeaders.get(i);
            if (info.view == view) {
                info.frame.removeView(view);
                mHeaders.remove(i);
                if (mHeaderAdapter != null) {
                    mHeaderAdapter.notifyDataSetChanged();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mHeaderAdapter != null) {
            // Unregisters the old wrapper's observer so that changes in its adapter no longer
            // trigger refreshes of a wrapper the grid has dropped.
            mHeaderAdapter.release();
            mHeaderAdapter = null;
        }
        if (adapter != null) {
            mHeaderAdapter = new HeaderAdapter(adapter);
            super.setAdapter(mHeaderAdapter);
        } else {
            super.setAdapter(null);
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        mRequestedNumColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    /**
     * Before layout, getNumColumns can still be AUTO_FIT (-1). In that case the requested count is
     * used, raised to at least 1, so mNumColumns is never 0 when getView divides by it. Example:
     * setNumColumns(AUTO_FIT) gives max(-1, 1) = 1; after measuring to 3 columns the result is 3.
     */
    private int getColumnCount() {
        if (getNumColumns() > 0) {
            return getNumColumns();
        }
        return Math.max(mRequestedNumColumns, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The number of cells in a header row follows the columns the grid settled on.
        if (mHeaderAdapter != null && mHeaderAdapter.mNumColumns != getColumnCount()) {
            mHeaderAdapter.notifyDataSetChanged();
        }
    }

    /** Holds a header and is measured to the full width of the grid's content. */
    private class HeaderFrame extends FrameLayout {
        private final HeaderInfo mInfo;

        HeaderFrame(Context context, HeaderInfo info) {
            super(context);
            mInfo = info;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The grid hands the frame only one column's width. Forcing the content width makes it
            // span every column, e.g. 1080 - 16 - 16 = 1048 px, EXACTLY.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            // The empty cells of this row come after it in the row and must take its new height.
            for (View filler : mInfo.fillers) {
                filler.forceLayout();
            }
        }
    }

    /** Empty cell of a header row, as tall as the header. */
    private static class FillerView extends View {
        private final View mHeaderFrame;

        FillerView(Context context, View headerFrame) {
            super(context);
            mHeaderFrame = headerFrame;
            // Takes up space in the row but draws nothing.
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Copies the frame's measured height, which is correct only after the frame has been
            // measured; column 0 comes first in the row, and the frame's forceLayout call covers
            // later changes.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeaderFrame.getMeasuredHeight());
        }
    }

    private class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;
        /**
         * Header positions are computed with this cached count rather than the live one, so
         * getCount and getView agree with each other between notifications.
         */
        int mNumColumns;

        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Goes through the overridden notifyDataSetChanged, so changes in the wrapped
                // adapter also refresh mNumColumns.
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
            mNumColumns = getColumnCount();
            // Stays registered until release, which setAdapter calls before it replaces this
            // wrapper.
            mAdapter.registerDataSetObserver(mObserver);
        }

        void release() {
            mAdapter.unregisterDataSetObserver(mObserver);
        }

        @Override
        public void notifyDataSetChanged() {
            mNumColumns = getColumnCount();
            super.notifyDataSetChanged();
        }

        private int headerCellCount() {
            // Example: 2 headers × 3 columns = 6 leading cells; getCount is then 6 + the wrapped
            // count.
            return mHeaders.size() * mNumColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return headerCellCount() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int headerCells = headerCellCount();
            // Example: with 6 header cells, position 7 maps to wrapped item 1.
            return position < headerCells ? null : mAdapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = headerCellCount();
            return position < headerCells ? -1 : mAdapter.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Any header makes this false, since header cells are disabled.
            return mHeaders.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = headerCellCount();
            return position >= headerCells && mAdapter.isEnabled(position - headerCells);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = headerCellCount();
            // IGNORE keeps header frames and fillers out of the grid's recycler, so they are never
            // passed back as convertView for wrapped items.
            return position < headerCells ? AdapterView.ITEM_VIEW_TYPE_IGNORE : mAdapter.getItemViewType(position - headerCells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = headerCellCount();
            if (position >= headerCells) {
                return mAdapter.getView(position - headerCells, convertView, parent);
            }
            // Example with 3 columns: position 4 gives header 1, column 1, which is
            // fillers.get(0); position 3 is header 1's frame.
            HeaderInfo info = mHeaders.get(position / mNumColumns);
            int column = position % mNumColumns;
            if (column == 0) {
                return info.frame;
            }
            // The first visit to column 2 of a row with no fillers creates two, so index column -
            // 1 exists.
            while (info.fillers.size() < column) {
                info.fillers.add(new FillerView(getContext(), info.frame));
            }
            return info.fillers.get(column - 1);
        }
    }
}
