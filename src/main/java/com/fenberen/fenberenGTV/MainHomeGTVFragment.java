/*
 * Shows a home screen with a gallery of stage images, a row of indicator flippers under it, and
 * horizontal rows of concert items, all built from spotlight data that is fetched asynchronously.
 * onActivityCreated prepares the gallery and requests the data. retrieveSpotlightDataListener then
 * fills the gallery and indicators, collects the "concerts" tiers into mHorzRowsMap, and posts a
 * delayed runnable that builds the rows. The gallery's position field is shared state:
 * flipIndicatorViews writes it on each selection, and performStageClick, createStageAdapter and
 * the refresh listener read or reset it. Both network-lost views re-run the request through
 * refreshSpotlightClickListener.
 */
package com.fenberen.fenberenGTV;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syrelia.json.Spotlight;
import com.syrelia.json.Stage;
import com.flurry.android.FlurryAgent;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenGallery;
import com.fenberen.core.StageAdapter;
import com.fenberen.coreGTV.R;
import com.fenberen.handheld.fragments.MainHomeFragment;
import com.fenberen.handheld.fragments.StateManagerFragment;
import com.fenberen.horzListView.HorizontalListView;
import com.fenberen.fenberenGTV.leanback.rcmnd.RecommendationsHelper;
import com.fenberen.fenberenGTV.uiutils.ButtonWhiteBorderRounded;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the tracking hooks of StateManagerFragment with no-ops.
 */
public class MainHomeGTVFragment extends StateManagerFragment {

	public static final String TAG = MainHomeGTVFragment.class.getSimpleName();
	/**
	 * Created on the first request and re-initialized on later ones. The listener reads its parsed
	 * stage and tier data.
	 */
	private Spotlight mSpotlightData;
	private FenberenGallery stageListGallery;

	private LinearLayout mBottomContainerLinearLayout;
	/**
	 * Insertion order keeps rows in the order their tiers appear in the response. Keys are tier
	 * titles, so a later tier with the same title replaces the earlier results but keeps the
	 * original position.
	 */
	private LinkedHashMap<String, Object[]> mHorzRowsMap = new LinkedHashMap<String, Object[]>();

	private ProgressBar stageLoadingProgressBar;
	private ProgressBar tiersLoadingProgressBar;

	private LinearLayout tiersNetworkLostLayout;
	private ButtonWhiteBorderRounded tiersNetworkLostLayoutButton;

	private LinearLayout mGalleryNetworkLostLayout;

	private StageAdapter stageAdapter;
	private LinearLayout stageGalleryBorderFocusedLayout;
	/**
	 * Kept as a field so onDestroyView can cancel the delayed post before it touches destroyed
	 * views.
	 */
	private Runnable initHorizontalListsRunnable = null;

	/**
	 * Used in getConcertItemWidth, where half an item is added so the next item shows partly at
	 * the edge.
	 */
	private static final float VISIBLE_IMAGES_PER_ROW = 4.0f;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so the gallery and layout fields are already assigned here. A
		// request with offlineSync true follows.
		super.onActivityCreated(savedInstanceState);
		initializeStageGallery();
		getSpotlightDataFromApi(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework attaches the returned view itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.mainhome_fragment, container, false);

		((FenberenActivity) getActivity()).dismissProgressDialog();

		stageListGallery = (FenberenGallery) rootView.findViewById(R.id.stageListGallery);
		stageLoadingProgressBar = (ProgressBar) rootView.findViewById(R.id.stageLoadingProgressBar);
		mGalleryNetworkLostLayout = (LinearLayout) rootView.findViewById(R.id.galleryNetworkLostLayout);
		// The gallery's network-lost view and the tiers' retry button share one refresh listener.
		mGalleryNetworkLostLayout.setOnClickListener(refreshSpotlightClickListener);
		mBottomContainerLinearLayout = (LinearLayout) rootView.findViewById(R.id.bottomContainerLinearLayout);
		tiersLoadingProgressBar = (ProgressBar) rootView.findViewById(R.id.tiersLoadingProgressBar);
		tiersNetworkLostLayout = (LinearLayout) rootView.findViewById(R.id.network_lost_layout_root);

		tiersNetworkLostLayoutButton = (ButtonWhiteBorderRounded) rootView.findViewById(R.id.networkFailedButton);
		tiersNetworkLostLayoutButton.setOnClickListener(refreshSpotlightClickListener);
		stageGalleryBorderFocusedLayout = (LinearLayout) rootView.findViewById(R.id.stageGalleryBorderFocusedLayout);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		((FenberenActivity) getActivity()).getFenberenActivityHandler().removeCallbacks(initHorizontalListsRunnable);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Stops the slideshow while the fragment is not in front. onResume restarts it only once
		// stage data exists.
		stageListGallery.stopSlideShow();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(stageListGallery != null && mSpotlightData.getStageObject() != null){
			stageListGallery.startSlideShow(5000);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the Flurry analytics session for this activity.
		FlurryAgent.onEndSession(this.getActivity());
	}

	@Override
	public void trackActivityView(String view) {
		// No tracking on GTV
	}

	@Override
	public void trackActivityEvent(String category, String action, String target, int value) {
		// No tracking on GTV
	}

	/**
	 * In create mode, inflates `amount` flippers with wrap_content size and 5 dp side margins and
	 * appends them to the indicator layout. In remove mode, removes the last child `amount` times.
	 * The caller computes `amount` from the current child count, so removal never goes past the
	 * existing children.
	 */
	private void createOrRemoveFlippers(boolean create, int amount) {
		for(int i=0; i< amount; i++) {
			if(create) {
				Logging.logInfoIfEnabled(TAG, "Creating ViewFlipper " + Integer.toString(i), 3);
				ViewFlipper flipper = (ViewFlipper) getActivity().getLayoutInflater().inflate(R.layout.stage_view_flipper, null);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(FenberenActivity.getDPfromInt(5), 0, FenberenActivity.getDPfromInt(5), 0);
				flipper.setLayoutParams(params);
				((LinearLayout)getActivity().findViewById(R.id.stageGalleryIndicatorLayout)).addView(flipper);
			}
			else {
				Logging.logInfoIfEnabled(TAG, "Removing View Flipper Indicator", 3);
				((LinearLayout) getActivity().findViewById(R.id.stageGalleryIndicatorLayout)).removeViewAt(
						((LinearLayout) getActivity().findViewById(R.id.stageGalleryIndicatorLayout)).getChildCount()-1
				);
			}
		}
	}

	protected void performStageClick() {
		// Uses the position that flipIndicatorViews stored, so the click goes to the stage
		// currently selected.
		mSpotlightData.getStageObject().stageItemClick((HashMap<String, Object>) stageAdapter.getItem(stageListGallery.position));
	}

	/**
	 * Keeps the current gallery position across re-initialization. Hides the gallery behind its
	 * progress bar until createStageAdapter fades it in, wires up selection, and sizes the gallery
	 * for the orientation.
	 */
	private void initializeStageGallery() {
		int pos = 0;
		if(stageListGallery != null) {
			stageListGallery.stopSlideShow();
			pos = stageListGallery.position;
		}
		stageListGallery.position = pos;

		setStageGalleryVisibility(View.INVISIBLE);
		stageListGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				Logging.logInfoIfEnabled(TAG, "int = " + Integer.toString(position) + " long = " + Long.toString(id), 3);
				// Selection can fire after the fragment is detached, when getActivity returns
				// null.
				if(getActivity() != null) {
					// When the activity flags the gallery as focused, focus moves to the stage
					// item container before the indicators are updated.
					if(((SpotlightGTV)getActivity()).qStageGalleryFocused) {
						getActivity().findViewById(R.id.stageItemContainerLinearLayout).requestFocus();
					}
					flipIndicatorViews(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				Logging.logInfoIfEnabled(TAG, "On Nothing Selected Fired", 3);
			}
		});


		// Stage size comes from the full-screen image size and the orientation. The indicator
		// strip is one tenth of the stage height, e.g. 72 px for a 720 px stage.
		int[] stageWidthHeight = Stage.dynamicStageImageWidthAndHeight(getResources().getConfiguration().orientation,
				((FenberenActivity)getActivity()).fullScreenImageWidth, ((FenberenActivity)getActivity()).fullScreenImageHeight);
		/* Size the Stage for the current orientation */
		stageListGallery.setLayoutParams(new RelativeLayout.LayoutParams(stageWidthHeight[0], stageWidthHeight[1]));

		/* Size the indicators for the current orientation */
		((RelativeLayout.LayoutParams)getActivity().findViewById(R.id.stageGalleryIndicatorLayout).getLayoutParams()).height =
				stageWidthHeight[1]/10;
		stageListGallery.startSlideShow(5000);
	}

	private FenberenApiSyncListener retrieveSpotlightDataListener = new FenberenApiSyncListener(){
		final String tag = FenberenApiSyncListener.class.getSimpleName() + " :: ";

		@Override
		public void onResponseReceived(HashMap statusCodeMap, String responseStr, String urlStr, String responseType) {
			// Responses that arrive after the fragment is gone are only logged, so no views are
			// touched.
			if(FenberenActivity.isFragmentAlive(MainHomeGTVFragment.this)) {
				// Missing tier data is treated as a lost connection, and both error layouts are
				// shown.
				if(mSpotlightData.getSpotlightData() == null) {
					Logging.logInfoIfEnabled(TAG, tag+"Response is null....check network connection.", 3);
					showOrHideNetworkLostMainStages(View.VISIBLE);
					showOrHideNetworkLostConcertsLayout(View.VISIBLE);
				} else {
					if (mSpotlightData.getStageObject() != null &&
							mSpotlightData.getStageObject().getLandscapeStages() != null &&
							mSpotlightData.getStageObject().getLandscapeStages().length > 0) {
						/* Hide the stage Network Lost Layout if it is visible. */
						showOrHideNetworkLostMainStages(View.INVISIBLE);
						// The indicator count is matched to the stage count before the adapter is
						// set, so each stage has one flipper.
						int numberOfFlippers = mSpotlightData.getStageObject().getLandscapeStages().length;
						initFlipperCreationOrRemoval(numberOfFlippers);
						createStageAdapter(mSpotlightData.getStageObject().getLandscapeStages());
					} else {
						showOrHideNetworkLostMainStages(View.VISIBLE);
					}
					if(mSpotlightData.getSpotlightData() != null && mSpotlightData.getSpotlightData().length > 0) {
						Object[] spotlightTiers = mSpotlightData.getSpotlightData();
						for (int i = 0; i < spotlightTiers.length; i++){
							HashMap<String, Object> thisRow = (HashMap<String, Object>) spotlightTiers[i];
							// Only tiers of type "concerts" become rows. Each is keyed by its
							// title, with its results array as the value.
							if (thisRow.get("type").toString().equals("concerts")) {
								String horizontalRowTag = thisRow.get("title").toString();
								mHorzRowsMap.put(horizontalRowTag, (Object[]) thisRow.get("results"));
							}
						}
					}
					if(mHorzRowsMap != null && mHorzRowsMap.size()>0) {
						// Posted 1000 ms later on the activity handler. On leanback devices it
						// also saves recommendations from the same map and schedules their update.
						initHorizontalListsRunnable = new Runnable(){
							public void run(){
								initializeHorizontalListViews(mHorzRowsMap);
								if (FenberenApplication.isLeanbackSupported()) {
									RecommendationsHelper.saveRecommendations(mHorzRowsMap,
											getActivity().getApplicationContext());
									RecommendationsHelper
											.scheduleRecommendationUpdate(getActivity().getBaseContext(), false);

								}
							}
						};
						((FenberenActivity)getActivity()).getFenberenActivityHandler().postDelayed(initHorizontalListsRunnable, 1000);
					}
					else {
						// Reached when no concerts tier was collected, so the tiers area shows the
						// retry layout instead of rows.
						showOrHideNetworkLostConcertsLayout(View.VISIBLE);
					}

				}
			} else {
				Logging.logInfoIfEnabled(TAG, "retrieveCenterStagesListener :: Fragment is no longer attached. Not updating MainHome with Spotlight data.", 4);
			}
		}
	};

	private void createStageAdapter(Object[] stageObject) {
		// The adapter gets the focused-border layout and the full-screen image size so it can size
		// and highlight stage items.
		stageAdapter = new StageAdapter(getActivity(), getResources().getConfiguration().orientation, stageObject,
				R.drawable.logo_white, ((FenberenActivity)getActivity()).fullScreenImageWidth,
				((FenberenActivity)getActivity()).fullScreenImageHeight, stageGalleryBorderFocusedLayout );
		stageListGallery.setAdapter(stageAdapter); 
		stageListGallery.setHorizontalFadingEdgeEnabled(false);
		stageListGallery.setSoundEffectsEnabled(false);
		stageListGallery.setOnItemClickListener(mSpotlightData.getStageObject().stageItemClickListener);
		// Restores the stored position, e.g. after a reload that kept the previous selection.
		stageListGallery.setSelection(stageListGallery.position);
		setStageGalleryVisibility(View.VISIBLE);
	}

	/**
	 * The flipper at the selected position shows child 1, and every other flipper shows child 0.
	 * For example, position 2 of 4 sets flippers 0, 1 and 3 to 0 and flipper 2 to 1. The position
	 * is then stored on the gallery.
	 */
	private void flipIndicatorViews(final int position) {
		if(getActivity().findViewById(R.id.stageGalleryIndicatorLayout) != null) {
			int childCount = ((LinearLayout) getActivity().findViewById(R.id.stageGalleryIndicatorLayout)).getChildCount();
			for (int i = 0; i < childCount; i++) {
				((ViewFlipper) ((LinearLayout) getActivity().findViewById(R.id.stageGalleryIndicatorLayout)).getChildAt(i)).setDisplayedChild(
						(i == position) ? 1 : 0
				);
			}
			stageListGallery.position = position;
		}
		else
			Logging.logInfoIfEnabled(TAG, "flipIndicatorViews :: Could not find stageGalleryIndicatorLayout in view hierarchy!", 5);
	}

	/**
	 * Divides the full width by 4.5 and subtracts the item left padding converted to dp, then
	 * rounds. With a width of 1920, the quotient is about 426.7 before the padding is taken off.
	 */
	private int getConcertItemWidth() {
		return Math.round(((FenberenActivity)getActivity()).fullScreenImageWidth/(VISIBLE_IMAGES_PER_ROW+.5f) -
				FenberenActivity.getDPfromInt(MainHomeFragment.horzScrollViewItemLeftPadding));
	}

	/**
	 * Runs once per map entry, in insertion order. A row already tagged with the same title is
	 * removed first, so a refresh replaces rows rather than duplicating them. After all rows are
	 * added, the whole container zooms in.
	 */
	private void initializeHorizontalListViews(HashMap<String, Object[]> objectArrayHashMap) {
		tiersLoadingProgressBar.setVisibility(View.GONE); /* Hide the progress bar */
		showOrHideNetworkLostConcertsLayout(View.INVISIBLE); /* Dismiss the network lost layout button. */

		String horizontalRowTag;
		Object[] horizontalRowAdapterObjectArray;
		RelativeLayout concertRowLayout;

		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (Map.Entry<String, Object[]> horizontalRowEntry :  objectArrayHashMap.entrySet()) {

			horizontalRowTag = horizontalRowEntry.getKey();
			horizontalRowAdapterObjectArray = horizontalRowEntry.getValue();
			Logging.logInfoIfEnabled(TAG, "Initializing horizontal listview tagged :: " + horizontalRowTag, 3);

			// Rows are found by tag, so row titles must be unique within the container.
			View oldRowLayout = mBottomContainerLinearLayout.findViewWithTag(horizontalRowTag);
			if (oldRowLayout != null) {
				mBottomContainerLinearLayout.removeView(oldRowLayout);
			}
			concertRowLayout = (RelativeLayout) vi.inflate(R.layout.concert_row_layout, mBottomContainerLinearLayout, false);
			concertRowLayout.setTag(horizontalRowTag);
			concertRowLayout.setScrollContainer(true);

			mBottomContainerLinearLayout.addView(concertRowLayout);

			HorizontalListView horizontalListView = (HorizontalListView) concertRowLayout.findViewById(R.id.horzRowConcertsHorizontalListView);
			horizontalListView.setTag(horizontalRowTag);

			// The lookup by tag finds the row just added, because any older row with that tag was
			// removed above.
			TextView header = (TextView) mBottomContainerLinearLayout.findViewWithTag(horizontalRowTag).findViewById(R.id.horzRowHeaderTextView);
			header.setText(horizontalRowTag);

			createAndSetAdapterOnHorzListView(horizontalRowAdapterObjectArray, horizontalListView);
			Logging.logInfoIfEnabled(TAG, "Finished Initializing HorizontalListView...", 3);
		}

		/* Start the zoom in animation for the concert rows. */
		((FenberenActivity)getActivity()).runAnimationOnView(mBottomContainerLinearLayout,
				R.anim.zoom_enter, 500, 0, null);
	}

	private void createAndSetAdapterOnHorzListView(Object[] horzListViewObjectArray, HorizontalListView horizontalListView){
		// A tier without a results array keeps its header but gets no adapter.
		if(horzListViewObjectArray != null) {
			MainHomeGTVConcertsAdapter mainHomeGTVConcertsAdapter = new MainHomeGTVConcertsAdapter(
					getActivity(),
					horzListViewObjectArray,
					((FenberenActivity) getActivity()).fullScreenImageWidth,
					R.drawable.border_shape_grey,
					R.layout.concertitem_horizontal_listview,
					getConcertItemWidth(),
					true,
					R.anim.zoom_enter
			);
			// The adapter gets the row title, which is the same tag used on the row and its list
			// view.
			mainHomeGTVConcertsAdapter.setHorzRowTag(horizontalListView.getTag().toString());
			horizontalListView.setAdapter(mainHomeGTVConcertsAdapter);
			horizontalListView.setItemsCanFocus(true);
		}
	}

	private void getSpotlightDataFromApi(boolean offlineSync){
		// The Spotlight instance is reused on refresh by re-initializing it with the current
		// activity, profile and listener.
		if(mSpotlightData==null){
			mSpotlightData = new Spotlight(getActivity(), FenberenApplication.Fenberen.getProfile(), retrieveSpotlightDataListener);
		}else{
			mSpotlightData.init(getActivity(), FenberenApplication.Fenberen.getProfile(), retrieveSpotlightDataListener);
		}
		try {
			JSONObject params = new JSONObject();
			params.put("token", FenberenApplication.Fenberen.getProfile().getToken().getToken());
			params.put("codec", FenberenApplication.Fenberen.preferredVideoCodec);
			// Results arrive later through retrieveSpotlightDataListener, not as a return value.
			mSpotlightData.getSpotlight(params, offlineSync, R.string.web_services, R.string.secure_web_services);
		} catch (ParseException e) {
			// A parse failure shows only the tiers' retry layout. A JSONException is only printed.
			Logging.logInfoIfEnabled(TAG, "initializeSpotlightTiersAndStages :: parseException getting spotlight data.", 3);
			showOrHideNetworkLostConcertsLayout(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works out the difference between the current flipper count and the stage count. For example,
	 * 3 existing flippers and 5 stages create 2, while 5 flippers and 3 stages remove the last 2.
	 */
	private void initFlipperCreationOrRemoval(int numberOfStages) {
		int currentNumberOfFlippers = ((LinearLayout) getActivity().findViewById(R.id.stageGalleryIndicatorLayout)).getChildCount();
		if(numberOfStages == currentNumberOfFlippers)
			return; //Do nothing

		boolean create = numberOfStages > currentNumberOfFlippers;
		int numberOfFlippersToCreateOrRemove;
		if(create)
			numberOfFlippersToCreateOrRemove = numberOfStages - currentNumberOfFlippers;
		else
			numberOfFlippersToCreateOrRemove = currentNumberOfFlippers - numberOfStages;

		if(create)
			createOrRemoveFlippers(true, numberOfFlippersToCreateOrRemove);

		if(!create) {
			createOrRemoveFlippers(false, numberOfFlippersToCreateOrRemove);
		}

	}

	/**
	 * Only VISIBLE and INVISIBLE are handled, and any other value does nothing.
	 */
	private void setStageGalleryVisibility(int visibility) {
		switch (visibility) {
			case View.VISIBLE:
				/* Hide the progress bar. */
				stageLoadingProgressBar.setVisibility(View.INVISIBLE);
				/* Run an animation on the stage gallery. */
				((FenberenActivity)getActivity()).runAnimationOnView(stageListGallery,
						R.anim.image_fade_in, 500, 0, null);
				break;
			case View.INVISIBLE:
				/* Clear any animations and hide the stage gallery. */
				stageListGallery.clearAnimation();
				stageListGallery.setVisibility(View.INVISIBLE);
				/* Show the progress bar */
				stageLoadingProgressBar.setVisibility(View.VISIBLE);
				break;
			default:
		}
	}

	/**
	 * INVISIBLE maps to GONE, so the retry layout takes no space. Values other than VISIBLE and
	 * INVISIBLE are ignored.
	 */
	private void showOrHideNetworkLostConcertsLayout(int visibility) {
		switch(visibility){
			case View.VISIBLE:
				/* Hide the Tiers Loading Progress Bar */
				tiersLoadingProgressBar.setVisibility(View.GONE);
				/* Show the Layout. */
				tiersNetworkLostLayout.setVisibility(View.VISIBLE);
				break;

			case View.INVISIBLE:
				tiersNetworkLostLayout.setVisibility(View.GONE);
				break;
		}
	}

	private void showOrHideNetworkLostMainStages(int visibility) {
		switch(visibility) {
			case View.VISIBLE:
				mGalleryNetworkLostLayout.setVisibility(View.VISIBLE);
				break;

			case View.INVISIBLE:
				mGalleryNetworkLostLayout.setVisibility(View.GONE);
				break;
		}
		// The stage progress bar is hidden for every argument, including the INVISIBLE case.
		stageLoadingProgressBar.setVisibility(View.INVISIBLE);
	}

	private View.OnClickListener refreshSpotlightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showOrHideNetworkLostMainStages(View.INVISIBLE);
			showOrHideNetworkLostConcertsLayout(View.INVISIBLE);
			// Resetting to 0 makes the reloaded gallery start at the first stage, because
			// createStageAdapter selects the stored position.
			stageListGallery.position = 0;
			stageListGallery.stopSlideShow();
			// Both progress bars show until the listener replaces them with content or error
			// layouts.
			tiersLoadingProgressBar.setVisibility(View.VISIBLE);
			stageLoadingProgressBar.setVisibility(View.VISIBLE);
			getSpotlightDataFromApi(true);

		}
	};

}
