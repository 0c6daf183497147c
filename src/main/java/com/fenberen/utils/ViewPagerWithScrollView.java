package com.fenberen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that leaves a sideways drag to the scroll view with the id given by setChildId when
 * the drag starts on it and it can scroll sideways, even at its ends. Swiping between pages can
 * be turned off with setSwipeEnabled.
 */
public class ViewPagerWithScrollView extends ViewPager {

    /**
     * With NO_ID no child is preferred, and canScroll falls back to the pager's own check.
     */
    private int mChildId = View.NO_ID;
    private boolean mSwipeEnabled = true;

    public ViewPagerWithScrollView(Context context) {
        super(context);
    }

    public ViewPagerWithScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Id of the scroll view inside the pages that gets sideways drags first. */
    public void setChildId(int childId) {
        mChildId = childId;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        mSwipeEnabled = swipeEnabled;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Returning true tells the pager that the child still wants the drag. Testing both
        // directions, not just dx, keeps the drag with the child at its ends, where the default
        // check would turn the page.
        if (mChildId != View.NO_ID && v.getId() == mChildId
                && (v.canScrollHorizontally(1) || v.canScrollHorizontally(-1))) {
            return true;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While swiping is off, the pager neither intercepts nor consumes touches, so they all
        // reach the pages.
        return mSwipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSwipeEnabled && super.onTouchEvent(ev);
    }
}
