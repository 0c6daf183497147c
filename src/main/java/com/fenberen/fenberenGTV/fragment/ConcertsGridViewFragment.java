/*
 * Shows concerts in a GridView whose column count comes from the fragment type and whose item
 * width is measured from the grid's own width once it has been laid out. Data arrives through
 * setConcerts, or for the my-Q type through its own request answered in onResponseReceived;
 * makeConcertsGrid then either creates the adapter or swaps its data, and focuses the grid.
 * Selection and focus listeners enlarge the selected item and reveal its overlay and names,
 * recording the position in the inherited qAdapterViewSelectedPosition. setFragmentType must run
 * before layout, since numColumns and gridItemSpacing feed the width calculation.
 */
package com.fenberen.fenberenGTV.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrelia.json.Concerts;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.ConcertBrowseGTV;
import com.fenberen.fenberenGTV.ConcertBrowseGridAdapter;
import com.fenberen.fenberenGTV.ConcertViewGTV;
import com.fenberen.fenberenGTV.uiutils.ButtonWhiteBorderRounded;
import com.fenberen.fenberenGTV.uiutils.TextViewHorizontallyScrolling;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

public class ConcertsGridViewFragment extends AdapterViewFragment implements FenberenApiSyncListener {
	private static final String TAG = "ConcertsGridViewFragment";

	public static final int TYPE_CONCERT_BROWSE = 0;

	public static final int TYPE_SEARCH_OR_RELATED = 1;

	public static final int TYPE_MY_Q_CONCERTS = 2;

	private static final int COLUMNS_COUNT_TYPE_BROWSE = 4;
	private static final int COLUMNS_COUNT_TYPE_GRID_ONLY_UI = 6;

	private int gridImageWidth = 0;
	private int gridItemSpacing = 0;
	private int numColumns = 50;

	private Object[] qConcertsData;

	private View fauxViewObscurer;

	private ConcertBrowseGridAdapter gridViewAdapter;

	/**
	 * Unknown types fall through to default and get the browse count of 4; search/related and my-Q
	 * get 6.
	 */
	private int getColumnsCountByType(int type) {
		int count;
		switch (type) {
			case TYPE_CONCERT_BROWSE:
			default:
				count = COLUMNS_COUNT_TYPE_BROWSE;
				break;
			case TYPE_SEARCH_OR_RELATED:
			case TYPE_MY_Q_CONCERTS:
				count = COLUMNS_COUNT_TYPE_GRID_ONLY_UI;
		}
		return count;
	}

	/**
	 * The first call needs gridImageWidth already measured, because the adapter is built with that
	 * width; the spacing passed is doubled since the grid spaces both sides of each item.
	 */
	private void makeConcertsGrid() {
		if (gridViewAdapter == null) {
			int gridItemSpacing = this.gridItemSpacing * 2;
			gridViewAdapter = new ConcertBrowseGridAdapter(qConcertsData, R.layout.griditem, gridImageWidth, gridItemSpacing);
			((GridView) adapterView).setAdapter(gridViewAdapter);
		} else {
			// Old positions point at different items once data is replaced, so the stored
			// selection is dropped rather than unscaling an unrelated item later.
			clearAdapterViewSelectedPosition();
			gridViewAdapter.setData(qConcertsData);
			gridViewAdapter.notifyDataSetChanged();
		}

		// Posting defers the focus request and the obscurer hiding to a later turn of the main
		// thread's message loop, after the adapter work above.
		new Handler(getActivity().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				adapterView.requestFocus();
				if (fauxViewObscurer.getVisibility() == View.VISIBLE) {
					fauxViewObscurer.setVisibility(View.GONE);
				}
			}
		});
	}

	private void measureGridImageWidthAndReloadData() {
		adapterView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				// each grid item is the image, + 2 borders, and the space around it (the grid does space around each item, making it 2 *)
				int pixels = (int) (((numColumns - 1) * gridItemSpacing + (numColumns * 7)) * getActivity().getResources().getDisplayMetrics().density + 0.5);
				gridImageWidth = (adapterView.getWidth() - pixels) / numColumns;

				// Rebuilds when an adapter exists, and builds it when setConcerts came before the
				// width was known.
				if (gridViewAdapter != null || qConcertsData != null) {
					makeConcertsGrid();
				}

				// Removing the listener makes each measurement run once; the isAlive check matters
				// because a dead ViewTreeObserver throws IllegalStateException on removal.
				if (adapterView.getViewTreeObserver().isAlive()) {
					adapterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	/**
	 * The type goes into the arguments, so the base onCreate calls this class's setFragmentType
	 * and columns and spacing are set on creation.
	 */
	public static ConcertsGridViewFragment newInstance(int type) {
		ConcertsGridViewFragment concertsGridViewFragment = new ConcertsGridViewFragment();

		Bundle bundle = new Bundle();
		bundle.putInt(INIT_ARG_FRAGMENT_TYPE, type);
		concertsGridViewFragment.setArguments(bundle);

		return concertsGridViewFragment;
	}

	/**
	 * Once the user clicks on a grid item, the data is tracked and then the actual selected item gets opened
	 */
	private void openConcertGridItem(HashMap objectSelectedFromGridView) {
		// Browse and search/related clicks are tracked through the hosting activity, which must
		// then be a ConcertBrowseGTV; my-Q items open without tracking.
		if ((fragmentType == TYPE_CONCERT_BROWSE) || (fragmentType == TYPE_SEARCH_OR_RELATED)) {
			((ConcertBrowseGTV) getActivity()).trackGridItemClick(objectSelectedFromGridView);
		}

		Intent intent = new Intent(getActivity(), ConcertViewGTV.class);
		// The item map must contain "concert_id"; a missing key makes get return null and toString
		// throw.
		intent.putExtra("id", objectSelectedFromGridView.get("concert_id").toString());
		startActivity(intent);
	}

	/**
	 * prepareLayout sets the columns and schedules the width measurement first, so the response
	 * can build the grid once the width is known.
	 */
	private void requestMyQConcerts() {
		prepareLayout();
		Concerts concerts = new Concerts(FenberenApplication.Fenberen, FenberenApplication.Fenberen.getProfile(), this);
		showLoadingLayout();
		concerts.getFilteredConcerts(3, null, null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void setGridViewItemFocusedState(View gridViewItem, boolean isViewInFocus) {
		if (gridViewItem != null) {
			int visibility = isViewInFocus ? View.VISIBLE : View.INVISIBLE;
			float scale = isViewInFocus ? 1.07f : 1;

			gridViewItem.animate().scaleX(scale).scaleY(scale).setDuration(100);

			gridViewItem.findViewById(R.id.imageHolderOverlay).setVisibility(visibility);
			gridViewItem.findViewById(R.id.concertNameTextView).setVisibility(visibility);
			gridViewItem.findViewById(R.id.artistNameTextView).setVisibility(visibility);

			((TextViewHorizontallyScrolling) gridViewItem.findViewById(R.id.concertNameTextView)).setScrolling(isViewInFocus);
			((TextViewHorizontallyScrolling) gridViewItem.findViewById(R.id.artistNameTextView)).setScrolling(isViewInFocus);
		}
	}

	public ConcertBrowseGridAdapter getAdapter() {
		return gridViewAdapter;
	}

	public int getType() {
		return fragmentType;
	}

	/**
	 * Implements AdapterViewFragment, notify UI changes to the container view to handle new data
	 */
	public void notifyAdapterDataSetChanged() {
		// Must only be called after makeConcertsGrid has created the adapter.
		gridViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Inflates the layout, finds all objects used in this fragment and initializes listeners
	 */
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle state) {
		// attachToRoot is false because the fragment machinery attaches the returned view itself.
		ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.fragment_concerts_gridview, container, false);

		networkLostLayout = (LinearLayout) viewGroup.findViewById(R.id.network_lost_layout_root);
		noContentLayout = (LinearLayout) viewGroup.findViewById(R.id.no_content_layout_root);
		loadingLayout = (LinearLayout) viewGroup.findViewById(R.id.loading_layout);
		networkLostRetryBtn = (ButtonWhiteBorderRounded) viewGroup.findViewById(R.id.networkFailedButton);
		fauxViewObscurer = viewGroup.findViewById(R.id.fauxViewObscurer);

		adapterView = (GridView) viewGroup.findViewById(R.id.concert_grid_view);
		adapterView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		adapterView.setScrollbarFadingEnabled(false);
		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap qObject = (HashMap) parent.getItemAtPosition(position);
				openConcertGridItem(qObject);
			}
		});
		adapterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (view == null) {
					return;
				}

				// A value of -1 means nothing was selected yet, so there is no previous item to
				// shrink.
				if (position != qAdapterViewSelectedPosition && qAdapterViewSelectedPosition > -1) {
					View previousSelectedView = getVisibleAdapterViewForPosition(qAdapterViewSelectedPosition);
					if (previousSelectedView != null) setGridViewItemFocusedState(previousSelectedView, false);
				}

				setGridViewItemFocusedState(view, true);
				qAdapterViewSelectedPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		adapterView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View gridView, boolean hasFocus) {
				if (hasFocus) {
					// The check below turns -1 into 0 and leaves 0 and larger positions unchanged.
					gridView.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);

					// if list view item selected isn't set, we force it to the first item
					if (qAdapterViewSelectedPosition < 1) qAdapterViewSelectedPosition = 0;

					((GridView) adapterView).smoothScrollToPosition(qAdapterViewSelectedPosition); // scroll to selected item position if not visible
					// Scrolling first brings the item on screen; setSelection then fires
					// onItemSelected, which scales it.
					adapterView.setSelection(qAdapterViewSelectedPosition);
				}

				// scale selected view on focus changed
				setGridViewItemFocusedState(getVisibleAdapterViewForPosition(qAdapterViewSelectedPosition), hasFocus);
			}
		});

		return viewGroup;
	}

	/**
	 * Called from the retry button set up in the base onViewCreated; other types receive data from
	 * outside through setConcerts, so retry does nothing for them.
	 */
	public void onReloadDataFromApi() {
		// only the "my Q concerts" grid requests its own data
		if (fragmentType == TYPE_MY_Q_CONCERTS) {
			requestMyQConcerts();
		}
	}

	/**
	 * When reloading the UI we measure the grid image size to fit the whole screen and then we reload the data
	 */
	public void onReloadUi() {
		// Nulling the adapter sends makeConcertsGrid down its create branch with the newly
		// measured width; without an existing grid nothing is rebuilt.
		if (gridViewAdapter != null) {
			// The adapter sizes its views once, so a new one is built with the new width.
			gridViewAdapter = null;
			measureGridImageWidthAndReloadData();
		}
	}

	public void onResponseReceived(HashMap data, String qAPICallType, String qAPICallerUUID, String serverResponseMessage) {
		// Responses can arrive after the fragment is detached, when getString and getActivity
		// would no longer work.
		if (!isAdded()) return;

		hideLoadingLayout();

		if (data != null && data.containsKey("concerts")) {
			// if the "my Q concerts" request returned 0 records, show currently empty layout
			if (data.containsKey("total_records") && Integer.parseInt(data.get("total_records").toString()) == 0) {
				Logging.logInfoIfEnabled(TAG, "MyQ Concerts count 0.", Log.DEBUG);
				showNoContentLayout();

			} else {
				// otherwise show the received concerts in the grid
				Logging.logInfoIfEnabled(TAG, "MyQ Concerts received", Log.DEBUG);
				hideNetworkLostLayout();
				setConcerts((Object[]) data.get("concerts"));
				makeConcertsGrid();
			}

		} else {
			// if the concerts data is somehow null, show network lost layout
			Logging.logInfoIfEnabled(TAG, "onResponseReceived() - Error retrieving concerts", Log.DEBUG);
			showNetworkLostLayout();
		}
	}

	/**
	 * The request is fired here rather than in onCreate because prepareLayout needs the grid
	 * created in onCreateView.
	 */
	public void onViewCreated(View viewCreated, Bundle state) {
		super.onViewCreated(viewCreated, state);

		// fire "my Q concerts" request
		if (fragmentType == TYPE_MY_Q_CONCERTS) {
			requestMyQConcerts();
		}
	}

	public void openConcertGridItem() {
		// Opens the item at the grid's current selection, used when the selection is chosen from
		// outside the click listener.
		openConcertGridItem((HashMap) gridViewAdapter.getItem(adapterView.getSelectedItemPosition()));
	}

	/**
	 * Requires adapterView, which exists only between onCreateView and onDestroyView.
	 */
	public void prepareLayout() {
		((GridView) adapterView).setNumColumns(numColumns);
		measureGridImageWidthAndReloadData();
	}

	/**
	 * Implements AdapterViewFragment force UI focus
	 */
	public void requestFocusOnCurrentlyShowingView(int position) {
		// When the network-lost layout is showing, focus goes to its retry button so the user can
		// retry.
		if (networkLostLayout.getVisibility() == View.VISIBLE) {
			networkLostRetryBtn.requestFocus();

		} else if (adapterView != null) {
			adapterView.requestFocus();
		}
	}

	public void setConcerts(Object[] qConcertsData) {
		this.qConcertsData = qConcertsData;

		// if we already know the grid width, remake the grid if this method is called
		if (gridImageWidth != 0) {
			makeConcertsGrid();
		}
	}

	public void setFragmentType(int type) {
		super.setFragmentType(type);
		// Reads fragmentType just set by super, e.g. TYPE_MY_Q_CONCERTS gives 6 columns.
		numColumns = getColumnsCountByType(fragmentType);
		// Converts 4dp to pixels; at density 1.5 this is 6.
		gridItemSpacing = (int) (4 * FenberenApplication.Fenberen.getResources().getDisplayMetrics().density);
	}

	public void showNoContentLayout() {
		super.showNoContentLayout();

		// getView is null once the view is destroyed; the texts and image are always the my-Q
		// messages whatever the fragment type.
		if (this.getView() != null) {
			((TextView) this.getView().findViewById(R.id.no_content_text1)).setText(getString(R.string.my_q_concerts_no_concerts_added_text1));
			((TextView) this.getView().findViewById(R.id.no_content_text2)).setText(getString(R.string.my_q_concerts_no_concerts_added_text2));
			((ImageView) this.getView().findViewById(R.id.no_content_image)).setImageResource(R.drawable.my_q_heart_not_added_in_my_q);
			((TextView) this.getView().findViewById(R.id.no_content_text3)).setText(getString(R.string.my_q_concerts_no_concerts_added_text3));
		}
	}

}
