/*
 * Shows a chosen layout in a full-screen translucent dialog and places its root layout either just
 * below an anchor view or centered, passing clicks on its controls to a listener the caller sets.
 * Callers call init first, because onCreateView inflates mXmlLayoutId and setDynamicLayoutParams
 * looks up mAnchorViewId. onCreateView finds the root layout and gives every clickable leaf view
 * one shared listener that reports the clicked view's id. onActivityCreated then keeps the root's
 * FrameLayout params and positions it with setDynamicLayoutParams, which onConfigurationChanged
 * runs again after a delay.
 */
package com.fenberen.handheld.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.recentlywatched.RecentlyWatchedDialogFragment;

public abstract class AnchorableDialogFragment extends DialogFragment {
	
	/*****************************************************************************/
	//**** Public Inner Interfaces
	/****************************************************************************/
	
	public static interface OnDialogButtonClickListener {
		public void onViewClick(int viewClickedId);
	}
	
	public static interface OnAnchorableDialogFragmentDialogCancelledListener {
		public void onAnchorableDialogFragmentDialogCancelled();
	}
	
	public static interface OnAnchorableDialogFragmentDismissedListener {
		public void onAnchorableDialogDismissed();
	}
	
	
	/*****************************************************************************/
	//**** Member Fields
	/****************************************************************************/
	
	public static final String TAG = RecentlyWatchedDialogFragment.class.getSimpleName();
	
	protected LinearLayout mRootLayout;
	protected FrameLayout.LayoutParams mRootLayoutParams;
	
	protected int mXmlLayoutId;
	protected int mAnchorViewId;
	protected int[] mScreenRealEstateValues;
	
	protected OnDialogButtonClickListener mDialogButtonCallback;
	protected OnAnchorableDialogFragmentDialogCancelledListener mAnchorableDialogFragmentDialogCancelledListener;
	protected OnAnchorableDialogFragmentDismissedListener mAnchorableDialogFragmentDismissedListener;
	
	/**
	 * Shared by every clickable view found in onCreateView, so only the view id tells the callback
	 * which control was pressed. With no callback set, a click throws when logging is on and is
	 * ignored otherwise.
	 */
	private android.view.View.OnClickListener dialogButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View viewClicked) {
			
			if (mDialogButtonCallback == null) {
				if (FenberenApplication.IS_LOGGING_ON) throw new IllegalStateException("This DialogFragment's callback has not been set.  You need to "
						+ "set a callback interface object with setDialogButtonClickListener().");
			} else {
				mDialogButtonCallback.onViewClick(viewClicked.getId());
			}
		}
	};
	
	
	/*****************************************************************************/
	//**** Private Methods
	/****************************************************************************/
	
	private int getParentViewWidth(int[] screenRealEstateValues) {
		
		// Stays -1 if the activity cast or lookup throws; -1 equals MATCH_PARENT, so the root then
		// spans the full width.
		int parentViewWidth = -1;
		
		try {
			FenberenActivity fenberenActivity = (FenberenActivity) getActivity();
			int orientation = getResources().getConfiguration().orientation;
			
			// Portrait uses the activity's full-screen image width, and any other orientation uses
			// its full-screen image height.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				parentViewWidth = fenberenActivity.fullScreenImageWidth;	
			} else {
				parentViewWidth = fenberenActivity.fullScreenImageHeight;
			}
			
		} catch (Exception e) {
			if (FenberenApplication.IS_LOGGING_ON) e.printStackTrace();
		}
		
		return parentViewWidth;
	}
	
	// We recursively loop through all the contents of the dialog, and any clickable views we find
	// get dialogButtonClickListener set on them
	private void setClickListenerOnClickableViews(ViewGroup vg) {
		
		View child;
		
		for (int i = 0; i < vg.getChildCount(); i++) {
			child = vg.getChildAt(i);
			
			// ViewGroups are only searched and never get the listener themselves, so a clickable
			// container does not report clicks.
			if (child instanceof ViewGroup) {
				setClickListenerOnClickableViews((ViewGroup)child);
			} else if (child.isClickable() && (child != null)) {
				child.setOnClickListener(dialogButtonClickListener);
			}
		}
	}
	
	private void setDynamicLayoutParams(FrameLayout.LayoutParams layoutParams, Configuration configuration) {
		
		int[] locationArray = new int[2];
		
		int parentWidth = getParentViewWidth(mScreenRealEstateValues);
			
		View anchorView = getActivity().findViewById(mAnchorViewId);
		// A missing anchor leaves the location at (0, 0), which falls through to centered
		// placement below.
		if (anchorView != null)
			anchorView.getLocationOnScreen(locationArray);
		else
			locationArray[0] = locationArray[1] = 0;
		
		int gravity = Gravity.CENTER;
		int topPadding = 0;
		// Anchored placement needs portrait and a nonzero anchor y. An anchor at (0, 240) gives
		// full width, no gravity and 240 px of top padding, so the content starts at the anchor's
		// screen height. Landscape, or a y of 0, centers the root at the width from
		// getParentViewWidth.
		if ((locationArray[1] != 0) && (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			gravity = Gravity.NO_GRAVITY;
			parentWidth = FrameLayout.LayoutParams.MATCH_PARENT;
			topPadding = locationArray[1];
		}
		
		layoutParams.width = parentWidth;
		layoutParams.gravity = gravity;
		
		// Top padding is replaced and bottom padding set to 0 on each call, so repeated
		// positioning does not add up padding.
		mRootLayout.setPadding(mRootLayout.getPaddingLeft(),
				topPadding,
				mRootLayout.getPaddingRight(),
				0);
		
		mRootLayout.setLayoutParams(layoutParams);
		mRootLayout.setGravity(gravity);
	}
	
	
	/*****************************************************************************/
	//**** Public Methods
	/****************************************************************************/
	
	public void init(int xmlLayoutId,
					 int anchorViewId,
					 int[] screenRealEstateValues) {
		
		// All three values are only stored here and are read when the view is created and
		// positioned, so this must run before the fragment is shown.
		mXmlLayoutId = xmlLayoutId;
		mAnchorViewId = anchorViewId;
		mScreenRealEstateValues = screenRealEstateValues;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast requires the root layout's parent to be a FrameLayout; the same params object
		// is kept and changed again on each configuration change.
		mRootLayoutParams = (FrameLayout.LayoutParams) mRootLayout.getLayoutParams();
		setDynamicLayoutParams(mRootLayoutParams, getResources().getConfiguration());
	}
	
	@Override
	public void onConfigurationChanged(final Configuration finalConfig) {
		super.onConfigurationChanged(finalConfig);
		
		// Hide the layout, then re-apply the layout params after a delay and fade it back in
		mRootLayout.setVisibility(View.GONE);
		((FenberenActivity) getActivity()).getFenberenActivityHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The fragment may be gone after the 750 ms delay. If it is still alive, the root
				// is placed for the new configuration and faded in over 500 ms.
				if (FenberenActivity.isFragmentAlive(AnchorableDialogFragment.this)) {
					setDynamicLayoutParams(mRootLayoutParams, finalConfig);
					((FenberenActivity) getActivity()).runAnimationOnView(mRootLayout, R.anim.frag_fade_in, 500, 0, null);
				}
			}
		}, 750);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		
		Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.black));
		// An alpha of 175 out of 255 dims whatever is behind the dialog to about 69% black.
		colorDrawable.setAlpha(175);
		dialog.getWindow().setBackgroundDrawable(colorDrawable);
		
		// The window fills the screen, so only the root layout's gravity, width and top padding
		// decide where the content shows.
		WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
			windowParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			windowParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			windowParams.windowAnimations = R.style.FadeInAndOutDialogAnimation;
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Expects setDialogCancelledListener to have been called before the dialog can
					// be cancelled, which includes a touch outside the content.
					mAnchorableDialogFragmentDialogCancelledListener.onAnchorableDialogFragmentDialogCancelled();
				}
			});
		
		return dialog;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(mXmlLayoutId, container, false);
		// The layout passed to init must hold a LinearLayout with this id; it is the view that
		// setDynamicLayoutParams moves.
		mRootLayout = (LinearLayout) rootView.findViewById(R.id.recentlyWatchedRootLayout);
		
		setClickListenerOnClickableViews(rootView);
		
		return rootView;
	}
	
	// The code that uses this DialogFragment must set the button click listener in order to
	// react to clicks
	public void setDialogButtonClickListener(OnDialogButtonClickListener listener) {
		mDialogButtonCallback = listener;
	}
	
	// Sets the listener that is told when the dialog is cancelled
	public void setDialogCancelledListener(OnAnchorableDialogFragmentDialogCancelledListener listener) {
		mAnchorableDialogFragmentDialogCancelledListener = listener;
	}
	
	// Sets the listener for dialog dismissal
	public void setDialogDismissListener(OnAnchorableDialogFragmentDismissedListener listener) {
		mAnchorableDialogFragmentDismissedListener = listener;
	}
	
	// Allows setting new screen bounds after the fragment has been initialized
	public void setNewScreenRealEstateValues(int[] screenRealEstateValues) {
		// Only stores the values; the current placement is not worked out again by this call.
		mScreenRealEstateValues = screenRealEstateValues;
	}
}
