/*
 * Shows a row of tabs, one per page title from a ViewPager's adapter, inside a horizontal scroll
 * view, and underlines the current tab. setViewPager registers one shared PagerListener on the
 * pager and builds the tabs. That listener passes each scroll position and offset to the inner
 * TabStrip, which redraws the underline, and scrolls this view so the tab stays in view. It then
 * forwards every event to an optional outside listener. Tapping a tab calls setCurrentItem, which
 * returns through onPageSelected, and setDistributeEvenly only affects tabs built by a later
 * setViewPager call.
 */
package com.fenberen.core.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Strip of tabs for a ViewPager, one per page title, scrolled so the selected tab stays in view.
 * The selected tab is underlined in the colour given by the TabColorizer, and the underline
 * follows the pager while it is swiped. Tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the underline colour of the tab at a position. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Opaque ARGB colour that indicatorColor falls back to while no colorizer is set.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final TabStrip mTabStrip;
    /** Space kept left of the selected tab so the previous one shows. */
    private final int mTitleOffset;
    /**
     * Read only in populateTabStrip, so changing it leaves existing tabs as they are until
     * setViewPager runs again.
     */
    private boolean mDistributeEvenly = false;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    /**
     * A single instance is kept so the same object can be removed from the previous pager in
     * setViewPager.
     */
    private final ViewPager.OnPageChangeListener mPagerListener = new PagerListener();

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the full view width, which weighted tabs need to share that
        // width when distributed evenly.
        setFillViewport(true);
        mTitleOffset = dp(24);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private int dp(int value) {
        // The float result is truncated, so at density 1.5, 24 dp gives 36 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Null gives the default colour. */
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        // Redraws at once so the underline picks up the new colour without waiting for the next
        // scroll.
        mTabStrip.invalidate();
    }

    /** Whether the tabs share the width of the strip equally. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    /** Listener told of the pager's page changes through this strip; null for none. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /** Builds one tab per page of the pager's adapter; null detaches the strip from its pager. */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaches from the old pager so its swipes no longer move this strip.
            mViewPager.removeOnPageChangeListener(mPagerListener);
        }
        // Old tabs are cleared even when the new pager is null, leaving an empty strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPagerListener);
            populateTabStrip();
        }
    }

    /** Call after a configuration change: keeps the selected tab in view once laid out again. */
    public void onConfigurationChanged() {
        // Posting defers the scroll until pending layout has run, so the tab positions read are
        // the new ones.
        post(new Runnable() {
            @Override
            public void run() {
                if (mViewPager != null) {
                    scrollToTab(mViewPager.getCurrentItem(), 0);
                }
            }
        });
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // With no adapter the strip stays empty; setting an adapter later needs another
        // setViewPager call to build tabs.
        if (adapter == null) {
            return;
        }
        TypedValue background = new TypedValue();
        // If the theme lacks this attribute, the tabs get no background.
        boolean hasBackground = getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tabView.setTypeface(Typeface.DEFAULT_BOLD);
            tabView.setAllCaps(true);
            tabView.setPadding(dp(16), dp(16), dp(16), dp(16));
            if (hasBackground) {
                tabView.setBackgroundResource(background.resourceId);
            }
            tabView.setText(adapter.getPageTitle(i));
            // Final copy captured by the click listener, so each tab selects its own page.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager then reports onPageSelected, which moves the underline while the
                    // scroll state is idle.
                    mViewPager.setCurrentItem(position);
                }
            });
            // Weight 1 with zero width splits the strip equally; otherwise each tab is its text
            // width plus 16 dp padding on each side.
            LinearLayout.LayoutParams lp = mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTabStrip.addView(tabView, lp);
            tabView.setSelected(i == mViewPager.getCurrentItem());
        }
        // Places the underline under the current page with no offset.
        mTabStrip.onPageScrolled(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Tabs may be laid out before the view is attached, so the current tab is brought into
        // view here.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        View selectedTab = mTabStrip.getChildAt(tabIndex);
        if (selectedTab == null) {
            return;
        }
        // Tab index 2 with left 300, offset 0 and a 48 px title offset gives a scroll of 252. Tab
        // 0 at rest skips the subtraction and scrolls to its own left.
        int targetScrollX = selectedTab.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            targetScrollX -= mTitleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class PagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Lets onPageSelected tell a swipe, which already moved the underline, from a change made
         * without one.
         */
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores positions with no matching tab, for example when the adapter's count no
            // longer matches the tabs built.
            if (position >= 0 && position < mTabStrip.getChildCount()) {
                mTabStrip.onPageScrolled(position, positionOffset);
                View tab = mTabStrip.getChildAt(position);
                // The fraction becomes pixels of this tab's width: an offset of 0.5 on a 200 px
                // tab scrolls 100 px past its left edge.
                scrollToTab(position, (int) (positionOffset * tab.getWidth()));
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A page chosen without a swipe (tab tap, setCurrentItem) moves the underline here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            // Marks only the chosen tab as selected, so any selected-state styling follows the
            // page.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }
    }

    /** Row of tabs that draws the underline of the selected tab. */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorThickness;
        private TabColorizer mColorizer;
        /**
         * Index of the tab the underline starts from.
         */
        private int mSelectedPosition;
        /**
         * Fraction from 0 to 1 of the way toward the following tab.
         */
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            mIndicatorThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    getResources().getDisplayMetrics());
        }

        void onPageScrolled(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return mColorizer != null ? mColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Skips drawing when there is no tab at the position, as before any tabs are built.
            if (mSelectedPosition >= getChildCount()) {
                return;
            }
            View selectedTab = getChildAt(mSelectedPosition);
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            int color = indicatorColor(mSelectedPosition);
            // The last tab has no following tab, so any offset there is ignored.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                // Between two pages the underline slides and blends toward the next tab.
                View nextTab = getChildAt(mSelectedPosition + 1);
                color = ColorUtils.blendARGB(color, indicatorColor(mSelectedPosition + 1), mSelectionOffset);
                // The edges are interpolated linearly: offset 0.25 with left 0 and the next tab's
                // left 200 gives 50.
                left = (int) (mSelectionOffset * nextTab.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTab.getRight() + (1f - mSelectionOffset) * right);
            }
            mIndicatorPaint.setColor(color);
            // The underline is a rectangle along the strip's bottom edge, 3 dp thick.
            canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mIndicatorPaint);
        }
    }
}
