/*
 * Base for adapters backed by an Object array whose rows get optional layout tweaks. getCount
 * reads the array, and the protected helpers modView and doDynamicRightMargin adjust a view's
 * first child. Settings come in through setters: the left-margin flag, dynamic right margin,
 * border drawable id, divisor and image URL key. init must run after setBorderLayoutResourceId for
 * the border drawable to be loaded; modView applies it only if that load happened.
 */
package com.fenberen.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fenberen.handheld.fragments.MainHomeFragment;
import com.fenberen.utils.Logging;

public abstract class FenberenBaseAdapter extends BaseAdapter implements Logging.MessageLogger {

    public static class ViewHolder {
        public SimpleDraweeView image;
        public TextView artist;
        public TextView titletext;
    }

    private static final String TAG = FenberenBaseAdapter.class.getSimpleName();

    protected Context context;
    /**
     * A null array means an empty adapter, and getCount returns 0.
     */
    protected Object[] data;
    protected int in_stub_id;

    protected int layoutWidth;

    /**
     * Because this is a final false, logMessage never forwards anything.
     */
    private final boolean qLogging = false;
    protected String qImageURLKey;

    protected boolean mAddLeftMarginToEachConcertRowItem = false;
    protected boolean mIsRightMarginDynamic = false;
    protected int mBordersDrawableResourceId = 0;
    private Drawable mBorderDrawable;

    protected int[] mImageDimensions;

    protected int screenWidth = 0;
    protected int divisor = 0;

    protected void addLeftMarginToEachItem(ViewGroup parent, int leftMarginMeasurement) {
        // Only the parent's first child gets the margin. Its layout params must match the parent
        // type, or the cast throws ClassCastException. Other parent types are left unchanged.
        View child = parent.getChildAt(0);
        if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child.getLayoutParams();
            lp.leftMargin = leftMarginMeasurement;
        } else if (parent instanceof LinearLayout) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            lp.leftMargin = leftMarginMeasurement;
        }
    }

    protected void doDynamicRightMargin(int position, View view) {
        if (mIsRightMarginDynamic) {
            ViewGroup parent = (ViewGroup) view;
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) parent.getChildAt(0).getLayoutParams();
            // Only the last item gets a right margin, equal to the horizontal item padding
            // converted by getDPfromInt. With 10 items, position 9 gets it and positions 0 to 8
            // get 0. Resetting to 0 keeps a reused view from keeping the last item's margin.
            if (position == data.length - 1) {
                param.rightMargin = FenberenActivity.getDPfromInt(MainHomeFragment.horzScrollViewItemLeftPadding);
            } else {
                param.rightMargin = 0;
            }
            // Setting the params back asks the view to lay out again with the new margin.
            parent.getChildAt(0).setLayoutParams(param);
        }
    }

    public Object[] getAdapterData() {
        return data;
    }

    @Override
    public int getCount() {
        if (data == null) {
            return 0;
        } else {
            return data.length;
        }
    }

    @TargetApi(21)
    public void init() {
        // The drawable is loaded only when a border id was set. API 21 and up use
        // Context.getDrawable; older levels use the deprecated Resources call.
        if (mBordersDrawableResourceId != 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                mBorderDrawable = FenberenApplication.Fenberen.getDrawable(mBordersDrawableResourceId);
            } else {
                mBorderDrawable = FenberenApplication.Fenberen.getResources().getDrawable(mBordersDrawableResourceId);
            }
        }
    }

    @Override
    public void logMessage(String message, int logCode) {
        if (qLogging) {
            Logging.logInfoIfEnabled(TAG, message, logCode);
        }
    }

    protected void modView(ViewGroup parent) {
        if (mAddLeftMarginToEachConcertRowItem) {
            addLeftMarginToEachItem(parent, FenberenActivity.getDPfromInt(MainHomeFragment.horzScrollViewItemLeftPadding));
        }

        if (mBorderDrawable != null) {
            // Only direct ImageView children of the first child get the border; deeper descendants
            // are skipped.
            for (int i = 0; i < ((ViewGroup) parent.getChildAt(0)).getChildCount(); i++) {
                if (((ViewGroup) parent.getChildAt(0)).getChildAt(i) instanceof ImageView) {
                    setBackgroudDrawableOnLayout(((ViewGroup) parent.getChildAt(0)).getChildAt(i), mBorderDrawable);
                }
            }
        }
    }

    public void setAddLeftMarginToEachItem(boolean addLeftMarginToEachConcertRowItem) {
        mAddLeftMarginToEachConcertRowItem = addLeftMarginToEachConcertRowItem;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    protected void setBackgroudDrawableOnLayout(View view, Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(d);
        } else {
            view.setBackgroundDrawable(d);
        }
    }

    public void setBorderLayoutResourceId(int id) {
        mBordersDrawableResourceId = id;
    }

    public void setDivisor(int divisor) {
        this.divisor = divisor;
    }

    public void setImageURLKey(String key) {
        qImageURLKey = key;
    }

    public void setisRightMarginDynamic(boolean isDynamic) {
        mIsRightMarginDynamic = isDynamic;
    }

}
