/*
 * Hosts a leanback VerticalGridPresenter grid inside a plain support Fragment whose layout has no
 * title view. A caller must supply the presenter through setGridPresenter before the view is
 * created, because onViewCreated builds the grid view holder from it and docks that holder in
 * browse_grid_dock. The adapter, the listeners and the last selected position are kept in fields,
 * so they can be set at any time. They are pushed into the presenter or the grid only while the
 * holder exists, and onDestroyView drops the holder. Selection events pass through an internal
 * listener that records the grid position before forwarding to the caller's listener.
 */
package com.fenberen.fenberenGTV.leanback.fragment;

import android.os.Bundle;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnChildLaidOutListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenberen.coreGTV.R;

/**
 * This is like a VerticalGridSupportFragment without the title view.
 */
public class NoHeaderVerticalGridSupportFragment extends Fragment {
    public static final String TAG = "NoHeaderVerticalGridSupportFragment";

    /**
     * Last known selected grid position; -1 means none, and then updateAdapter leaves the grid's
     * selection alone.
     */
    private int mSelectedPosition = -1;
    /**
     * setGridPresenter installs this on the presenter, so the recorded position stays current
     * whether or not a caller listener is set.
     */
    private final OnItemViewSelectedListener mViewSelectedListener = new OnItemViewSelectedListener() {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Takes the position from the grid view, not from the item, so it relies on the view
            // holder existing while selection events arrive.
            int position = mGridViewHolder.getGridView().getSelectedPosition();
            gridOnItemSelected(position);
            if (mOnItemViewSelectedListener != null) {
                mOnItemViewSelectedListener.onItemSelected(itemViewHolder, item, rowViewHolder, row);
            }
        }
    };

    private final OnChildLaidOutListener mChildLaidOutListener = new OnChildLaidOutListener() {
        @Override
        public void onChildLaidOut(ViewGroup parent, View view, int position, long id) {
        }
    };

    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private ObjectAdapter mAdapter;
    private OnItemViewSelectedListener mOnItemViewSelectedListener;
    private OnItemViewClickedListener mOnItemViewClickedListener;

    private void gridOnItemSelected(int position) {
        if (position != mSelectedPosition) {
            mSelectedPosition = position;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lb_fenberen_vertical_grid_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the holder cleared, updateAdapter and setSelectedPosition only store their values
        // until a new view is built.
        mGridViewHolder = null;
    }

    /**
     * Sets the grid presenter.
     */
    public void setGridPresenter(VerticalGridPresenter gridPresenter) {
        if (gridPresenter == null) {
            throw new IllegalArgumentException("Grid presenter may not be null");
        }
        mGridPresenter = gridPresenter;
        // A clicked listener set earlier lives only in the field, so it is copied onto the new
        // presenter here.
        mGridPresenter.setOnItemViewSelectedListener(mViewSelectedListener);
        if (mOnItemViewClickedListener != null) {
            mGridPresenter.setOnItemViewClickedListener(mOnItemViewClickedListener);
        }
    }

    /**
     * Return the grid presenter.
     */
    public VerticalGridPresenter getGridPresenter() {
        return mGridPresenter;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup gridDock = (ViewGroup) view.findViewById(androidx.leanback.R.id.browse_grid_dock);
        // mGridPresenter must already be set here; the holder created now is what updateAdapter
        // and setSelectedPosition check for null.
        mGridViewHolder = mGridPresenter.onCreateViewHolder(gridDock);
        gridDock.addView(mGridViewHolder.view);
        mGridViewHolder.getGridView().setOnChildLaidOutListener(mChildLaidOutListener);

    }

    /**
     * Sets the item selected listener.
     */
    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        mOnItemViewSelectedListener = listener;
    }

    /**
     * Sets the item clicked listener.
     */
    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mOnItemViewClickedListener = listener;
        // The listener is stored even with no presenter yet, and setGridPresenter applies it
        // later.
        if (mGridPresenter != null) {
            mGridPresenter.setOnItemViewClickedListener(mOnItemViewClickedListener);
        }
    }

    /**
     * Returns the item clicked listener.
     */
    public OnItemViewClickedListener getOnItemViewClickedListener() {
        return mOnItemViewClickedListener;
    }

    public void setAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
        updateAdapter();
    }

    private void updateAdapter() {
        if (mGridViewHolder != null) {
            // Rebinds the whole adapter, then restores the remembered selection; for example, a
            // stored 5 reselects item 5 after the new data is bound.
            mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
            if (mSelectedPosition != -1) {
                mGridViewHolder.getGridView().setSelectedPosition(mSelectedPosition);
            }
        }
    }

    public ObjectAdapter getAdapter() {
        return mAdapter;
    }
    
    /**
     * Sets the selected item position.
     */
    
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        // Smooth selection needs a bound adapter; otherwise the position is only remembered for
        // the next updateAdapter.
        if (mGridViewHolder != null && mGridViewHolder.getGridView().getAdapter() != null) {
            mGridViewHolder.getGridView().setSelectedPositionSmooth(position);                
        }
    }
}
