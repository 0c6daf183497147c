package com.fenberen.fenberenGTV.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.fenberen.fenberenGTV.ApiDataListener;
import com.fenberen.fenberenGTV.uiutils.ButtonWhiteBorderRounded;

/**
 * Custom fragment to display a UI with data coming from an adapter.
 * Child classes must display one of these 4 UI states, at all times:
 * 1. Loading - shows the loading layout, showLoadingLayout()
 * 2. Data loaded - shows the provided grid view / gallery / etc view with data from a list adapter.
 *    Implementing classes must handle and display data changes from the adapter (by controlling the grid/gallery UI), notifyAdapterDataSetChanged()
 * 3. Network lost - a dialog with a retry button, which calls onReloadDataFromApi() to reload data
 * 4. No content - empty view
 *
 * AdapterViewFragment only handles state 1, 3 and 4. Any children view needs to handle state 2 using the 3 methods:
 * 1. notifyAdapterDataSetChanged() - handles all adapter changes (data updates)
 * 2. requestFocusOnCurrentlyShowingView() - handles force UI focus
 * 3. getVisibleAdapterViewForPosition() - returns the currently showing (rendered) view for a specified absolute list adapter position
 *
 * @see ConcertsGridViewFragment for an example that extends this class
 */
public abstract class AdapterViewFragment extends Fragment implements ApiDataListener {
	protected static final String INIT_ARG_FRAGMENT_TYPE = "initArgFragmentType";
	protected static final String INIT_ARG_ADAPTER_SELECTED_VIEW_POSITION = "initArgAdapterViewPosition";

	protected AdapterView adapterView;
	protected LinearLayout networkLostLayout, noContentLayout, loadingLayout;
	protected ButtonWhiteBorderRounded networkLostRetryBtn;

	protected int fragmentType = -1;
	protected int qAdapterViewSelectedPosition = -1;

	/**
	 * True only while the grid exists, has an adapter attached and holds focus. It is false after
	 * onDestroyView, which nulls adapterView.
	 */
	public boolean adapterViewFocused() {
		return adapterView != null && adapterView.getAdapter() != null && adapterView.hasFocus();
	}

	/**
	 * Uses -1 for "no selection". The item-selected handler skips un-highlighting the previous
	 * item while the value is -1.
	 */
	public void clearAdapterViewSelectedPosition() {
		qAdapterViewSelectedPosition = -1;
	}

	/**
	 * Returns 0 when the view is destroyed or not yet created.
	 */
	public int getAdapterViewCount() {
		return adapterView != null ? adapterView.getCount() : 0;
	}

	/**
	 * Returns the view currently rendered on screen for an adapter position.
	 *
	 * @param position - the object position in the adapter data source
	 * @return View - the view rendered on screen at the specified position (grid/gallery...), or null if it isn't visible
	 */
	@Nullable
	public View getVisibleAdapterViewForPosition(int position) {
		// Child views are indexed from the first visible position, not from adapter position 0.
		// For example, with the first visible position at 12, position 15 maps to child 3. An
		// off-screen position yields null from getChildAt. This needs adapterView to be non-null,
		// so it must not be called after onDestroyView.
		return adapterView.getChildAt(position - adapterView.getFirstVisiblePosition());
	}

	/**
	 * Notify adapter that data has changed and to update the data UI
	 * Every implementing class must implement this!
	 */
	public abstract void notifyAdapterDataSetChanged();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// State is restored from a saved bundle. On first creation a type given to newInstance is
		// read from the arguments; otherwise the fields keep -1 until setFragmentType and
		// selection events set them.
		if (savedInstanceState != null) {
			fragmentType = savedInstanceState.getInt(INIT_ARG_FRAGMENT_TYPE);
			qAdapterViewSelectedPosition = savedInstanceState.getInt(INIT_ARG_ADAPTER_SELECTED_VIEW_POSITION);
		} else if (getArguments() != null && getArguments().containsKey(INIT_ARG_FRAGMENT_TYPE)) {
			setFragmentType(getArguments().getInt(INIT_ARG_FRAGMENT_TYPE));
		}
	}

	@Override
	public void onDestroyView() {
		if (networkLostRetryBtn != null) {
			networkLostRetryBtn.setOnClickListener(null);
		}

		// Detaching listeners and the adapter before dropping the reference keeps the destroyed
		// view hierarchy from holding this fragment and its data.
		if (adapterView != null) {
			adapterView.setOnItemClickListener(null);
			adapterView.setOnFocusChangeListener(null);
			adapterView.setOnItemSelectedListener(null);
			adapterView.setAdapter(null);
			adapterView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The selected position is saved even when the view is gone. In that case it falls back to
		// the last value tracked in qAdapterViewSelectedPosition.
		outState.putInt(INIT_ARG_FRAGMENT_TYPE, fragmentType);
		// the view may already be destroyed (fragment in the back stack)
		outState.putInt(INIT_ARG_ADAPTER_SELECTED_VIEW_POSITION,
				adapterView != null ? adapterView.getSelectedItemPosition() : qAdapterViewSelectedPosition);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The subclass must assign networkLostRetryBtn in onCreateView, which runs before this
		// method. Otherwise the retry button gets no listener.
		if (networkLostRetryBtn != null) {
			networkLostRetryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onReloadDataFromApi();
				}
			});
		}
	}

	/**
	 * Subclasses must implement this and call "requestFocus()" on the correct element from the child fragment.
	 *
	 * @param position - the object position in the adapter currently in focus
	 */
	public abstract void requestFocusOnCurrentlyShowingView(int position);

	public void setFragmentType(int type) {
		this.fragmentType = type;
	}

	@Override
	public void showLoadingLayout() {
		if (loadingLayout != null)
			loadingLayout.setVisibility(View.VISIBLE);
		hideNetworkLostLayout();
		hideNoContentLayout();
	}

	@Override
	public void hideLoadingLayout() {
		if (loadingLayout != null)
			loadingLayout.setVisibility(View.GONE);
	}

	@Override
	public void showNetworkLostLayout() {
		if (networkLostLayout != null)
			networkLostLayout.setVisibility(View.VISIBLE);
		hideLoadingLayout();
		hideNoContentLayout();
	}

	@Override
	public void hideNetworkLostLayout() {
		if (networkLostLayout != null)
			networkLostLayout.setVisibility(View.GONE);
	}

	@Override
	public void showNoContentLayout() {
		if (noContentLayout != null)
			noContentLayout.setVisibility(View.VISIBLE);
		hideLoadingLayout();
		hideNetworkLostLayout();
	}

	@Override
	public void hideNoContentLayout() {
		if (noContentLayout != null)
			noContentLayout.setVisibility(View.GONE);
	}

}
