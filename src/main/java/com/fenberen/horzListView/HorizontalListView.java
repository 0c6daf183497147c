/*
 * Lays out adapter items in a single horizontal row and keeps attached only the items that cover
 * the visible width. mFirstPosition and mFirstLeft anchor that window. fillItems recycles children
 * scrolled out, adds children at either end and pulls the row back when it goes past its first or
 * last item. Drags call scrollRowBy directly, while flings run a Scroller whose per-frame deltas
 * are applied in computeScroll. setAdapter, setSelection and data changes set mDataChanged, so the
 * next onLayout drops all children and scrap and rebuilds from the anchor. A touch that never
 * becomes a drag is reported as an item click.
 */
package com.fenberen.horzListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * AdapterView that lays its items out side by side in one row, scrolled and flung by touch.
 * Only the items in view are attached; items scrolled out are kept per view type and handed
 * back to the adapter as convert views.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** Adapter position of the first attached child. */
    private int mFirstPosition = 0;
    /** Left edge of the first attached child, or where it goes when none is attached. */
    private int mFirstLeft;
    /**
     * Set by the observer, setAdapter and setSelection, and cleared in onLayout once the old
     * children are discarded. While it is set, onMeasure does not reuse the attached child.
     */
    private boolean mDataChanged = false;
    private boolean mSelectorDisabled = false;

    /**
     * Scrap lists keyed by item view type; obtainView reuses only a view of the same type as the
     * item.
     */
    private final SparseArray<ArrayList<View>> mRecycledViews = new SparseArray<ArrayList<View>>();
    private final Scroller mScroller;
    /**
     * Scroller x from the previous frame. A fling starts at 0, so each frame applies only the
     * difference.
     */
    private int mLastFlingX;
    private VelocityTracker mVelocityTracker;
    /**
     * mDownX and mDownY stay at the touch-down point for the slop test. mLastMotionX moves with
     * each applied drag step.
     */
    private float mDownX, mDownY, mLastMotionX;
    /**
     * -1 until the first down, so the first real down is never skipped.
     */
    private long mDownTime = -1;
    private boolean mDragging = false;
    private View mPressedChild;
    /**
     * Pixel thresholds already scaled to the display density.
     */
    private final int mTouchSlop, mMinimumVelocity, mMaximumVelocity;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Resets the anchor to the start, then handles the change the same way as onChanged.
            mFirstPosition = 0;
            mFirstLeft = getPaddingLeft();
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFirstLeft = getPaddingLeft();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered first so that its changes no longer trigger layouts of
        // this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // A running fling is stopped so that its next deltas do not scroll the new content.
        mScroller.forceFinished(true);
        mFirstPosition = 0;
        mFirstLeft = getPaddingLeft();
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    /**
     * Lets the views inside the items take focus (d-pad navigation); the row then scrolls to
     * show the focused item.
     */
    public void setItemsCanFocus(boolean itemsCanFocus) {
        // FOCUS_BLOCK_DESCENDANTS keeps focus off the item views entirely.
        setDescendantFocusability(itemsCanFocus ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
    }

    /** When true, a touched item is not shown pressed. */
    public void setSelectorDisabled(boolean selectorDisabled) {
        mSelectorDisabled = selectorDisabled;
    }

    @Override
    public View getSelectedView() {
        // Selection follows focus, so this is null when no item holds focus.
        return getFocusedChild();
    }

    /** Scrolls so that the item at the position is the first one shown. */
    @Override
    public void setSelection(int position) {
        // Out-of-range positions are ignored: with 5 items, position 5 does nothing.
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        mScroller.forceFinished(true);
        mFirstPosition = position;
        // The item starts at the left padding. If the items after it cannot fill the width,
        // fillItems shifts the row right and adds earlier items, so the item may not end up first.
        mFirstLeft = getPaddingLeft();
        mDataChanged = true;
        requestLayout();
    }

    private View obtainView(int position) {
        View convertView = null;
        // The view is taken out of scrap so that it is never handed out twice.
        ArrayList<View> scrap = mRecycledViews.get(mAdapter.getItemViewType(position));
        if (scrap != null && !scrap.isEmpty()) {
            convertView = scrap.remove(scrap.size() - 1);
        }
        View child = mAdapter.getView(position, convertView, this);
        // Items without their own params default to wrap-content width and full height.
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return child;
    }

    private void recycleView(View child, int position) {
        int type = mAdapter.getItemViewType(position);
        // Negative types, such as AdapterView.ITEM_VIEW_TYPE_IGNORE, are never kept for reuse.
        if (type < 0) {
            return;
        }
        ArrayList<View> scrap = mRecycledViews.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mRecycledViews.put(type, scrap);
        }
        scrap.add(child);
    }

    private void measureItem(View child, int heightMeasureSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // The width is unspecified, so each item picks its own width; the height comes from the
        // row's spec minus the vertical padding.
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
                getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
    }

    private void placeItem(View child, int left) {
        int top = getPaddingTop();
        // Uses the measured size, so measureItem must have run on the child first.
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private View addItem(int position, int index) {
        View child = obtainView(position);
        // addViewInLayout does not request another layout. Index -1 appends at the end and 0
        // prepends at the start.
        addViewInLayout(child, index, child.getLayoutParams(), true);
        measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // Without a fixed height the row is as tall as its first item.
            int wanted = getPaddingTop() + getPaddingBottom();
            if (mAdapter != null && mAdapter.getCount() > 0) {
                // The attached first child is reused only while the data is unchanged; otherwise
                // it may belong to a different item.
                View child = getChildCount() > 0 && !mDataChanged ? getChildAt(0) : null;
                boolean unattached = child == null;
                if (unattached) {
                    if (mDataChanged) {
                        // Old scrap may not match the new item types, so it is dropped before
                        // position 0 is obtained.
                        mRecycledViews.clear();
                    }
                    child = obtainView(0);
                }
                measureItem(child, heightMeasureSpec);
                wanted += child.getMeasuredHeight();
                if (unattached) {
                    // The measured view goes into scrap, so the next layout can reuse it instead
                    // of inflating again.
                    recycleView(child, 0);
                }
            }
            // Example: padding 8+8 and an item 100 tall give 116; under AT_MOST 90 the row is 90,
            // and under UNSPECIFIED it is 116.
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            removeAllViewsInLayout();
            return;
        }
        if (mDataChanged) {
            // Item types or count may have changed, so nothing attached or kept is reused.
            removeAllViewsInLayout();
            mRecycledViews.clear();
            // Example: anchored at position 7 when the list shrinks to 5 items, so the row
            // restarts at 0.
            if (mFirstPosition >= mAdapter.getCount()) {
                mFirstPosition = 0;
                mFirstLeft = getPaddingLeft();
            }
            mDataChanged = false;
        } else {
            // Attached children are re-measured and re-placed left to right from mFirstLeft,
            // because the height or item widths may have changed.
            int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
            int childLeft = mFirstLeft;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                measureItem(child, heightSpec);
                placeItem(child, childLeft);
                childLeft += child.getMeasuredWidth();
            }
        }
        fillItems();
    }

    private void offsetItems(int dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
        mFirstLeft += dx;
    }

    /**
     * Detaches the items scrolled out, attaches the items scrolled in, and keeps the row from
     * being scrolled past its first or last item.
     *
     * @return true when the row had to be held at an end
     */
    private boolean fillItems() {
        int count = mAdapter.getCount();
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        boolean heldAtEnd = false;
        // Repeats after every shift, because moving the row can open a gap that needs more items
        // or push items out of view.
        while (true) {
            // At least one child is kept so that mFirstPosition and mFirstLeft stay tied to an
            // attached view.
            while (getChildCount() > 1 && getChildAt(0).getRight() <= start) {
                View child = getChildAt(0);
                recycleView(child, mFirstPosition);
                removeViewInLayout(child);
                mFirstPosition++;
                mFirstLeft = getChildAt(0).getLeft();
            }
            while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= end) {
                View child = getChildAt(getChildCount() - 1);
                // The last child's adapter position is mFirstPosition plus its index.
                recycleView(child, mFirstPosition + getChildCount() - 1);
                removeViewInLayout(child);
            }

            // Position just after the last attached child; with no children, filling starts at
            // mFirstPosition and mFirstLeft.
            int next = mFirstPosition + getChildCount();
            int childLeft = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mFirstLeft;
            while (childLeft < end && next < count) {
                View child = addItem(next++, -1);
                placeItem(child, childLeft);
                childLeft = child.getRight();
            }
            // Adds earlier items while there is a gap before the first child.
            while (mFirstPosition > 0 && mFirstLeft > start) {
                View child = addItem(mFirstPosition - 1, 0);
                mFirstLeft -= child.getMeasuredWidth();
                mFirstPosition--;
                placeItem(child, mFirstLeft);
            }

            if (getChildCount() == 0) {
                return heldAtEnd;
            }
            int shift = 0;
            View last = getChildAt(getChildCount() - 1);
            // The last item is attached but stops short of the end. Example: end 500 and last
            // right 420 give a shift of 80.
            if (mFirstPosition + getChildCount() == count && last.getRight() < end) {
                shift = end - last.getRight();
            }
            // The first item may not pass the start. Example: start 0 and mFirstLeft -30 with
            // shift 80 would leave a gap of 50, so the shift becomes 30. When all items are
            // narrower than the row, they sit at the start.
            if (mFirstPosition == 0 && mFirstLeft + shift > start) {
                shift = start - mFirstLeft;
            }
            if (shift == 0) {
                return heldAtEnd;
            }
            offsetItems(shift);
            heldAtEnd = true;
        }
    }

    /**
     * Moves the row by dx pixels (positive shows later items).
     *
     * @return true when the row reached its first or last item
     */
    private boolean scrollRowBy(int dx) {
        // Returning true with nothing to move makes a fling stop at once.
        if (mAdapter == null || getChildCount() == 0) {
            return true;
        }
        // A positive dx shows later items, which means moving the children left.
        offsetItems(-dx);
        boolean heldAtEnd = fillItems();
        invalidate();
        return heldAtEnd;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            int dx = x - mLastFlingX;
            mLastFlingX = x;
            // Reaching an end stops the fling instead of pressing against the edge every frame.
            if (scrollRowBy(dx)) {
                mScroller.forceFinished(true);
            } else {
                // Schedules the next frame of the fling.
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // The focused item is scrolled fully into view.
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        if (child.getLeft() < start) {
            scrollRowBy(child.getLeft() - start);
        } else if (child.getRight() > end && child.getWidth() <= end - start) {
            scrollRowBy(child.getRight() - end);
        }
    }

    private void trackMotion(MotionEvent ev) {
        if (mVelocityTracker == null) {
            // Obtained on the first event of a gesture and recycled in endMotion.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endMotion() {
        mDragging = false;
        setPressedChild(null);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void setPressedChild(View child) {
        if (mPressedChild != null) {
            mPressedChild.setPressed(false);
        }
        mPressedChild = child;
        if (child != null) {
            child.setPressed(true);
        }
    }

    private View getChildAtPoint(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    private void onDown(MotionEvent ev) {
        // The same down event can come through onInterceptTouchEvent and then onTouchEvent.
        if (ev.getDownTime() == mDownTime) {
            return;
        }
        mDownTime = ev.getDownTime();
        mDownX = mLastMotionX = ev.getX();
        mDownY = ev.getY();
        // A touch during a fling stops it and goes on as a drag.
        mDragging = !mScroller.isFinished();
        mScroller.forceFinished(true);
    }

    /** Starts a drag once the finger has moved far enough, mostly sideways. */
    private boolean checkStartDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // Example: slop 16 with 20 sideways and 10 down starts a drag; 20 sideways and 30 down
        // does not.
        if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            mLastMotionX = ev.getX();
            setPressedChild(null);
            if (getParent() != null) {
                // Keeps an enclosing scroll container from taking the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAdapter == null) {
            return false;
        }
        trackMotion(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean dragging = mDragging;
                endMotion();
                // Reports a drag in progress, so the touch is taken from the child views instead
                // of reaching them.
                return dragging;
        }
        // Once dragging, the gesture is taken from the item views and sent to onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null) {
            return false;
        }
        trackMotion(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                // No pressed state is shown when the touch stops a fling.
                if (!mDragging && !mSelectorDisabled) {
                    setPressedChild(getChildAtPoint(ev.getX(), ev.getY()));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkStartDrag(ev)) {
                    // A finger moving left gives a positive dx, which shows later items.
                    int dx = (int) (mLastMotionX - ev.getX());
                    if (dx != 0) {
                        mLastMotionX = ev.getX();
                        scrollRowBy(dx);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Pixels per second, capped at the maximum fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinimumVelocity) {
                        mLastFlingX = 0;
                        // The velocity is negated so that a leftward swipe shows later items. The
                        // bounds are wide, so scrollRowBy decides where the fling ends.
                        mScroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                        postInvalidateOnAnimation();
                    }
                } else {
                    View child = getChildAtPoint(ev.getX(), ev.getY());
                    if (child != null) {
                        // Adapter position is the first position plus the child's index.
                        int position = mFirstPosition + indexOfChild(child);
                        playSoundEffect(SoundEffectConstants.CLICK);
                        performItemClick(child, position, mAdapter.getItemId(position));
                    }
                }
                endMotion();
                break;
            case MotionEvent.ACTION_CANCEL:
                endMotion();
                break;
        }
        // Every event is consumed, so the whole gesture stays with this view.
        return true;
    }
}
