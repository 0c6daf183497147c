// Stand-in for net.londatiga.android.QuickAction of the "QuickAction" popup library (served by no registry):
// a titled list of ActionItems shown in a PopupWindow anchored to a view.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction implements PopupWindow.OnDismissListener
{
	public static final int HORIZONTAL = 0, VERTICAL = 1;

	public interface OnActionItemClickListener
	{
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener
	{
		void onDismiss();
	}

	private final Context mContext;
	private final PopupWindow mWindow;
	private final LinearLayout mRoot;
	private final LinearLayout mTrack;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;
	private int mHorizontalOffset;
	private int mAnimStyle;

	/**
	 * @param orientation HORIZONTAL or VERTICAL layout of the items
	 * @param title shown above the items; null for none
	 */
	public QuickAction(Context context, int orientation, String title)
	{
		mContext = context;
		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		if (title != null)
		{
			TextView titleView = new TextView(context);
			titleView.setText(title);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			titleView.setPadding(dp(12), dp(8), dp(12), dp(8));
			mRoot.addView(titleView);
		}
		mTrack = new LinearLayout(context);
		FrameLayout scroller;
		if (orientation == HORIZONTAL)
		{
			mTrack.setOrientation(LinearLayout.HORIZONTAL);
			scroller = new HorizontalScrollView(context);
		}
		else
		{
			mTrack.setOrientation(LinearLayout.VERTICAL);
			scroller = new ScrollView(context);
		}
		scroller.addView(mTrack);
		mRoot.addView(scroller);

		mWindow = new PopupWindow(mRoot, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(this);
	}

	private int dp(int value)
	{
		return Math.round(value * mContext.getResources().getDisplayMetrics().density);
	}

	public void addActionItem(final ActionItem item)
	{
		final int pos = mItems.size();
		mItems.add(item);

		TextView itemView = new TextView(mContext);
		itemView.setText(item.getTitle());
		itemView.setPadding(dp(12), dp(10), dp(12), dp(10));
		itemView.setSelected(item.isSelected());
		if (item.isSelected())
			itemView.setTypeface(Typeface.DEFAULT_BOLD);
		TypedValue outValue = new TypedValue();
		if (mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true))
			itemView.setBackgroundResource(outValue.resourceId);
		itemView.setClickable(true);
		itemView.setFocusable(true);
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
				dismiss();
			}
		});
		mTrack.addView(itemView);
	}

	public ActionItem getActionItem(int index)
	{
		return mItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener)
	{
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		mDismissListener = listener;
	}

	public void setBackgroundResource(int resId)
	{
		mRoot.setBackgroundResource(resId);
	}

	/** Offset in pixels from the anchor's left edge. */
	public void setHorizontalOffset(int offset)
	{
		mHorizontalOffset = offset;
	}

	/** Any non-zero style animates the next show; 0 shows without animation. */
	public void setAnimStyle(int animStyle)
	{
		mAnimStyle = animStyle;
	}

	/**
	 * No arrow is drawn, and placement is left to PopupWindow.showAsDropDown, whereas the library
	 * measures the popup and places it beside the anchor with an arrow pointing at it.
	 */
	public void show(View anchor)
	{
		// Any non-zero style gives the platform dialog animation in this stub, whereas the library
		// picks one of its own animations for each style value.
		mWindow.setAnimationStyle(mAnimStyle != 0 ? android.R.style.Animation_Dialog : 0);
		// Shown below the anchor, or above it when there is no room below.
		mWindow.showAsDropDown(anchor, mHorizontalOffset, 0);
	}

	public boolean isQuickActionShowing()
	{
		return mWindow.isShowing();
	}

	public void dismiss()
	{
		mWindow.dismiss();
	}

	@Override
	public void onDismiss()
	{
		if (mDismissListener != null)
			mDismissListener.onDismiss();
	}
}
