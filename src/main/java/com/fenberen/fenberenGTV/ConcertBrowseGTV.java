/*
 * Drives a TV concert browser with two layouts: a browse layout, where a three-page pager of term
 * lists (A-Z, decade, genre) sits beside a concert grid, and a grid-only layout with a search
 * field. onCreate wires the views, then either restores the saved fields or reads the launching
 * intent (search action, deep-link parameters, filter/value extras, tagged collection or related
 * shows). A second setup step then picks the layout and may start a GetConcerts task. GetConcerts
 * fetches on a background thread using the shared fields filter, filterValue, searchQuery, owned
 * and the tagged/related flags, then fills the grid, sets the two title lines and clears one-shot
 * flags. D-pad keys are routed between the navigation menu, term buttons, term lists, search field
 * and grid by onKeyDown and the view listeners.
 */
package com.fenberen.fenberenGTV;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.Concerts;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FireBaseDeepLinker;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.fragment.ConcertsGridViewFragment;
import com.fenberen.fenberenGTV.uiutils.TVNavigationMenu;
import com.fenberen.utils.Logging;
import com.fenberen.utils.SafeMargin;

import java.util.HashMap;

public class ConcertBrowseGTV extends FenberenActivityGTV {
	private static final String TAG = ConcertBrowseGTV.class.getSimpleName();
	/**
	 * Values held by currentTermType, which the pager's onPageSelected sets.
	 * ViewPagerAdapter.getItem compares them exactly, while the button focus listeners compare
	 * them ignoring case.
	 */
	public static final String TERM_TYPE_AZ = "A-Z";
	public static final String TERM_TYPE_GENRE = "Genre";
	public static final String TERM_TYPE_DECADE = "Decade";
	/**
	 * Read by GetConcerts: the no-argument constructor seeds its result from this field, and
	 * doInBackground skips the network call when refresh is false and this field is non-null.
	 */
	public Concerts qConcerts;

	/**
	 * Set only by prepareBrowseLayout and prepareGridViewOnlyLayout. It stays -1 until one of them
	 * runs, and setCurrentMainNavButtonType treats -1 like the browse layout.
	 */
	private static final int LAYOUT_TYPE_BROWSE = 0;
	private static final int LAYOUT_TYPE_GRID_ONLY_UI = 1;
	private int layoutType = -1;
	/**
	 * Empty until a pager page is selected or a saved state is restored. While it is empty, D-pad
	 * left from the grid does not jump into a term list.
	 */
	String currentTermType = "";
	/**
	 * Request state shared with GetConcerts. The intent readers, updateFilterAndValue,
	 * loadConcerts and performSearch write these fields, and doInBackground and onPostExecute read
	 * them.
	 */
	String filter = "";
	String filterValue = "";
	String searchQuery = "";
	boolean searching = false;
	boolean owned = false;
	boolean isDeepLinking = false;
	/**
	 * One-shot modes. GetConcerts fetches by tag or related concert id while a flag is set, and
	 * onPostExecute clears the flag after use.
	 */
	private boolean isTaggedCollection;
	private boolean isRelatedConcertsShown;
	private String relatedConcertsConcertId;
	private String relatedConcertsConcertTitle;
	private String taggedCollectionTag;

	/**
	 * Keys for the saved-instance Bundle. onSaveInstanceState writes under these keys and
	 * restoreActivityState reads under them, so the two methods must stay in step.
	 */
	private static String INIT_ARG_IS_TAGGED_COLLECTION = "initArgTaggedCollection";
	private static String INIT_ARG_IS_RELATED_CONCERTS_SHOWN = "initArgRelatedConcertsShown";
	private static String INIT_ARG_RELATED_CONCERTS_CONCERT_ID = "initArgRelatedConcertsConcertId";
	private static String INIT_ARG_RELATED_CONCERTS_CONCERT_TITLE = "initArgRelatedConcertsConcertTitle";
	private static String INIT_ARG_TAGGED_COLLECTION_TAG = "initArgTaggedCollectionTag";
	private static String INIT_ARG_TERM_TYPE = "initArgCurrentTermType";
	private static String INIT_ARG_LAYOUT_TYPE = "initArgLayoutType";
	private static String INIT_ARG_FILTER = "initArgFilter";
	private static String INIT_ARG_FILTER_VALUE = "initArgFilterValue";
	private static String INIT_ARG_SEARCH_QUERY = "initArgSearchQuery";
	private static String INIT_ARG_SEARCHING = "initArgSearching";
	private static String INIT_ARG_OWNED = "initArgOwned";
	private static String INIT_ARG_IS_DEEP_LINKING = "initArgIsDeepLinking";

	// Define show grid fragment...
	private ConcertsGridViewFragment concertsGridViewFragment;

	// ViewPager
	private ViewPager qViewPager;
	/**
	 * Cached by instantiateItem, so each field refers to the fragment last instantiated for its
	 * page index.
	 */
	private ViewPagerAdapter qViewPagerAdapter;

	// Terms Fragments
	private TermsListFragment fragmentArtists;
	private TermsListFragment fragmentDecade;
	private TermsListFragment fragmentGenres;

	// Terms Titles
	private LinearLayout termsTitlesContainer;
	/**
	 * Term buttons in termsTitlesContainer. Their focus listeners and onPageSelected repaint all
	 * three buttons together to mark the selected term type.
	 */
	private Button artistButton;
	private Button decadeButton;
	private Button genreButton;

	// Main Contents
	private TextView resultsTitleText1 = null;
	/**
	 * Two-part heading over the grid, written by setResultsTitles, the layout preparers and the
	 * clear-text button.
	 */
	private TextView resultsTitleText2 = null;

	// Undefined/Searching Screen
	private EditText searchingEditText;
	/**
	 * Looked up only in prepareGridViewOnlyLayout, so they are null until the grid-only layout has
	 * been prepared once. setSoftKeyboardVisibility checks for null, and setSearchEditTextFocused
	 * catches the resulting exception.
	 */
	private ImageView searchingMagnifier;
	private ImageView searchingClearText;

	/**
	 * Order matters: the view fields, grid fragment and pager must exist before either state path
	 * runs, because the second setup step and loadConcerts touch the grid fragment and the pager
	 * immediately.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackActivityView("/fenberenBrowse");
		setContentView(R.layout.concertbrowse_gtv);

		// Main Titles
		resultsTitleText1 = (TextView) findViewById(R.id.resultsTitleText1);
		resultsTitleText2 = (TextView) findViewById(R.id.resultsTitleText2);

		// Terms Container
		termsTitlesContainer = (LinearLayout) findViewById(R.id.terms_titles_container);
		artistButton = (Button) findViewById(R.id.artist_btn);
		decadeButton = (Button) findViewById(R.id.decade_btn);
		genreButton = (Button) findViewById(R.id.genre_btn);

		// Setup grid view fragment...
		concertsGridViewFragment = (ConcertsGridViewFragment) getSupportFragmentManager().findFragmentById(R.id.concerts_grid_view_fragment);

		//Setup view pager
		setupViewPager();

		// Set focus listeners for terms buttons
		artistButton.setOnFocusChangeListener(artistsBtnFocusChangeListener);
		decadeButton.setOnFocusChangeListener(decadeBtnFocusChangeListener);
		genreButton.setOnFocusChangeListener(genreBtnFocusChangeListener);

		// The three buttons select pager pages 0, 1 and 2, which match
		// ViewPagerAdapter.TERM_INDEX_AZ, TERM_INDEX_DECADE and TERM_INDEX_GENRE.
		artistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qViewPager.setCurrentItem(0);
			}
		});
		decadeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qViewPager.setCurrentItem(1);
			}
		});
		genreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qViewPager.setCurrentItem(2);
			}
		});
		// Rebuilds the grid's UI whenever the overscan safe margin changes.
		qSafeMargin.setSafeMarginChangedListener(new SafeMargin.OnSafeMarginChangedListener() {
			@Override
			public void onSafeMarginChanged(boolean overScanEnabled) {
				concertsGridViewFragment.onReloadUi();
			}
		});

			// Initialize with saved instance state first if possible...
		if (savedInstanceState != null) {
			// A saved state takes precedence over the intent, so a recreated activity does not
			// re-read the launching intent's extras.
			restoreActivityState(savedInstanceState);
		} else {
			performStandardBrowsingOperations();
		}
		// Runs on both paths. It uses the restored or freshly read isDeepLinking flag to decide
		// whether a fetch starts right away.
		performMoreStandardBrowsingOperationsAfterFirstStandardBrowsingOperationsBecauseValeriWritesCodeThatViolatesEveryComputerProgrammingPrinciapel(isDeepLinking);

		// Reload the list when restoring a saved state
		if (savedInstanceState != null && !TextUtils.isEmpty(filter) && !TextUtils.isEmpty(filterValue)) {
			// After a restore, the grid is refetched with a forced refresh whenever both filter
			// and filterValue survived. For example, Genre/Blues triggers loadConcerts("Genre",
			// "Blues").
			loadConcerts(filter, filterValue);
		}
	}

	/**
	 * instantiateItem on a FragmentStatePagerAdapter returns the already-attached fragment for the
	 * page if one exists. This lets the current term list be reached without keeping a separate
	 * map.
	 */
	private TermsListFragment getCurrentViewPagerFragment() {
		return qViewPagerAdapter.getInstantiatedFragmentAtPosition(qViewPager, qViewPager.getCurrentItem());
	}

	/**
	 * Returns true when a D-pad or A-button press is handled here. Unhandled keys fall through to
	 * the superclass.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int currentFocusedView = getCurrentFocusedViewId();

		switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A: {
				// When the grid has focus, the A button opens the focused grid item.
				if (concertsGridViewFragment.adapterViewFocused()) {
					concertsGridViewFragment.openConcertGridItem();
					return true;
				}
				break;
			}
			case KeyEvent.KEYCODE_DPAD_UP: {
				if (concertsGridViewFragment.adapterViewFocused()) {
					// From the grid, up goes to the search field when the search layout is
					// visible, otherwise to the navigation menu. The key is consumed only if
					// requestFocus succeeds.
					if (findViewById(R.id.searchingLayout).getVisibility() == View.VISIBLE ? searchingEditText.requestFocus() : qTVNavigationMenu.requestFocus())
						return true;
				}
				break;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				// Down from the view with id ibtn_text goes to the search field in the search
				// layout, otherwise into the grid.
				if (currentFocusedView == R.id.ibtn_text) {
					if(findViewById(R.id.searchingLayout).getVisibility() ==  View.VISIBLE)
						searchingEditText.requestFocus();
					else
						concertsGridViewFragment.requestFocusOnCurrentlyShowingView(1);
					return true;
				}

				// Non-null when the focused view lies inside the term button container, so down
				// from any term button lands on the first item of the current term list.
				if(termsTitlesContainer.findViewById(currentFocusedView) != null)
				{
					TermsListFragment currentViewPagerFragment = getCurrentViewPagerFragment();
					currentViewPagerFragment.requestFocusFirstListItem();
					return true;
				}
				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Right is swallowed while the grid has focus. From the pager or the right-most
				// genre button, right moves into the grid.
				if (concertsGridViewFragment.adapterViewFocused()) {
					return true;
				}
				if(currentFocusedView == qViewPager.getId())
				{
					concertsGridViewFragment.requestFocusOnCurrentlyShowingView(1);
					return true;
				}
				if(genreButton.hasFocus())
				{
					concertsGridViewFragment.requestFocusOnCurrentlyShowingView(1);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (concertsGridViewFragment.adapterViewFocused()) {
					// Left from the grid returns to the last item of the current term list, but
					// only after a term type has been chosen.
					if (!TextUtils.isEmpty(currentTermType)) {
						TermsListFragment currentViewPagerFragment = getCurrentViewPagerFragment();
						currentViewPagerFragment.requestFocusLastListItem();
						return true;
					}
				}
				break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * ----------------------------------------------------------------------------------------------------
	 * private methods
	 * ----------------------------------------------------------------------------------------------------
	 */
	private void performStandardBrowsingOperations() {
		// Reads the current intent into the shared fields. Search-action intents set searching;
		// other intents are checked in a fixed order: deep-link parameters, then filter plus value
		// extras, then tagged collection, then related shows. The first match wins.
		Intent mIntent = getIntent();
		if (mIntent.getAction() != null) {
			if ("android.intent.action.SEARCH".equals(mIntent.getAction())) {
				searching = true;
				if(mIntent.getExtras() != null)
				{
					searchQuery = mIntent.getStringExtra("query");
					// When there is no "query" extra, the bundle value stored under the search
					// action key is used instead, and the request is treated as a deep link.
					if(searchQuery == null)
					{
						Bundle searchBundle = mIntent.getExtras();
						searchQuery = searchBundle.get("android.intent.action.SEARCH").toString();
						isDeepLinking = true;
					}
				}
				// Strips every character other than letters, digits and spaces. For example,
				// "AC/DC Live!" becomes "ACDC Live".
				if (searchQuery != null)
					searchQuery = searchQuery.replaceAll("[^a-zA-Z 0-9]+", "");
			}
		} else {
			if (mIntent.getExtras() != null) {
				Bundle extras = mIntent.getExtras();
				// Check if deep linking...
				String[] deepLinkParams = extras.getStringArray("deepLinkParams");
				// Deep-link parameters clear searchQuery before being parsed. Parsing may turn
				// them into a search or tag request via updateFilterAndValue.
				if (deepLinkParams != null) {
					searchQuery = "";
					getParamsFromDeepLink(mIntent);
					isDeepLinking = true;
					super.getIntentData(mIntent);
				} else if (extras.get("filter") != null && extras.get("value") != null)
				{
					filter = extras.get("filter").toString();
					filterValue = extras.get("value").toString();
					updateFilterAndValue();
					isDeepLinking = true;
				} else if (mIntent.getBooleanExtra("is_tagged_collection", false)) {
					isTaggedCollection = getIntent().getBooleanExtra("is_tagged_collection", false);
					taggedCollectionTag = getIntent().getStringExtra("tag");
					isTaggedCollection = true;
					filter = "";
					filterValue = "";
				} else if (extras.getBoolean("is_related_shows", false)) {
					relatedConcertsConcertId = extras.getString("concert_id");
					relatedConcertsConcertTitle = extras.getString("concert_name");
					isRelatedConcertsShown = true;
					filter = "";
					filterValue = "";
				}
			}
		}
		// The catch covers intents with no extras, where getExtras() returns null, and leaves
		// owned false in that case.
		try {
			owned = getIntent().getExtras().getBoolean("owned");
		} catch (Exception e) {
			owned = false;
		}

	}
	
	/**
	 * Mirrors onSaveInstanceState field by field. String values missing from the bundle come back
	 * as null.
	 */
	private void restoreActivityState(Bundle savedInstanceState){
		isTaggedCollection = savedInstanceState.getBoolean(INIT_ARG_IS_TAGGED_COLLECTION, false);
		taggedCollectionTag = savedInstanceState.getString(INIT_ARG_TAGGED_COLLECTION_TAG);
		isRelatedConcertsShown = savedInstanceState.getBoolean(INIT_ARG_IS_RELATED_CONCERTS_SHOWN, false);
		relatedConcertsConcertId = savedInstanceState.getString(INIT_ARG_RELATED_CONCERTS_CONCERT_ID);
		relatedConcertsConcertTitle = savedInstanceState.getString(INIT_ARG_RELATED_CONCERTS_CONCERT_TITLE);
		currentTermType = savedInstanceState.getString(INIT_ARG_TERM_TYPE);
		layoutType = savedInstanceState.getInt(INIT_ARG_LAYOUT_TYPE);
		filter = savedInstanceState.getString(INIT_ARG_FILTER);
		filterValue = savedInstanceState.getString(INIT_ARG_FILTER_VALUE);
		searchQuery = savedInstanceState.getString(INIT_ARG_SEARCH_QUERY);
		searching = savedInstanceState.getBoolean(INIT_ARG_SEARCHING);
		owned = savedInstanceState.getBoolean(INIT_ARG_OWNED);
		isDeepLinking = savedInstanceState.getBoolean(INIT_ARG_IS_DEEP_LINKING);
	}
	/**
	 * Applies the parsed parameters only when both "filter" and "value" keys are present.
	 * Otherwise the fields keep their current values.
	 */
	private void getParamsFromDeepLink(Intent intent) {
		String[] deepLinkParams = intent.getStringArrayExtra("deepLinkParams");
		HashMap<String, String> paramsHashMap = FireBaseDeepLinker.getDeepLinkHashMap(deepLinkParams);
		if (paramsHashMap.size() > 0 && paramsHashMap.containsKey("filter") && paramsHashMap.containsKey("value")){
			filter = paramsHashMap.get("filter");
			filterValue = paramsHashMap.get("value");
			updateFilterAndValue();
		}
	}
	
	/**
	 * Turns pseudo-filters into modes, ignoring case. For example, filter "Search" with value
	 * "jazz" sets searching, with searchQuery "jazz" and both filter fields empty. Filter "tag"
	 * with value "live" sets tagged-collection mode with tag "live". Any other filter passes
	 * through unchanged.
	 */
	private void updateFilterAndValue(){
		if(filter.equalsIgnoreCase("search")){
			searching = true;
			searchQuery = filterValue;
			filter = "";
			searchQuery = filterValue;
			filterValue = "";
		} else if(filter.equalsIgnoreCase("tag")){
			isTaggedCollection = true;
			taggedCollectionTag = filterValue;
			filter = "";
			filterValue = "";
		}
	}
	
	/**
	 * Searching leads to the grid-only layout with the search field focused, and only a
	 * deep-linked search fetches at once; otherwise the user submits through performSearch. Not
	 * searching leads to the browse layout, plus a fetch for deep links, tagged collections or
	 * related shows. An empty grid with none of these opens the genre page instead.
	 */
	private void performMoreStandardBrowsingOperationsAfterFirstStandardBrowsingOperationsBecauseValeriWritesCodeThatViolatesEveryComputerProgrammingPrinciapel(boolean isDeepLinking) {
			//TODO: make this a lot more readable
		if (searching) {
			prepareGridViewOnlyLayout(searching);
			if(isDeepLinking)
				new GetConcerts(true).execute();
		} else {
			prepareBrowseLayout();
			if(isDeepLinking || isRelatedConcertsShown || isTaggedCollection)
			{
				if(isRelatedConcertsShown)
					prepareGridViewOnlyLayout(searching);
				searchQuery = "";
				// The no-argument constructor does not force a refresh, so the network is used
				// only when qConcerts is null. The titles shown for plain filters are the filter
				// name and its value.
				GetConcerts async = new GetConcerts();
				async.resultTitle1 = this.filter;
				async.resultTitle2 = this.filterValue;
				async.execute();
			}
			else if (concertsGridViewFragment.getAdapterViewCount() <= 0) {
				searchQuery = "";
				qViewPager.setCurrentItem(ViewPagerAdapter.TERM_INDEX_GENRE);
			}
		}
		// Must follow the layout preparation, because it reads the layoutType that the preparers
		// set.
		setCurrentMainNavButtonType(layoutType);
	}
	
	@Override
	public void onResume() {
		// Dismisses pd when set, then re-marks the navigation button for the current layout.
		if (pd != null)
			pd.dismiss();
		setCurrentMainNavButtonType(layoutType);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Hides the soft keyboard before the activity leaves the foreground.
		setSoftKeyboardVisibility(View.GONE);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent and resets the search, tag, related and filter state before
		// re-running both setup steps against the new intent.
		setIntent(intent);
		searching = false;
		isTaggedCollection = false;
		isRelatedConcertsShown = false;
		filter = "";
		searchQuery = "";
		performStandardBrowsingOperations();
		performMoreStandardBrowsingOperationsAfterFirstStandardBrowsingOperationsBecauseValeriWritesCodeThatViolatesEveryComputerProgrammingPrinciapel(isDeepLinking);
	}
		
	/**
	 * Persists every field that restoreActivityState reads, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(INIT_ARG_IS_TAGGED_COLLECTION, isTaggedCollection);
		outState.putString(INIT_ARG_TAGGED_COLLECTION_TAG, taggedCollectionTag);
		outState.putBoolean(INIT_ARG_IS_RELATED_CONCERTS_SHOWN, isRelatedConcertsShown);
		outState.putString(INIT_ARG_RELATED_CONCERTS_CONCERT_ID, relatedConcertsConcertId);
		outState.putString(INIT_ARG_RELATED_CONCERTS_CONCERT_TITLE, relatedConcertsConcertTitle);
		outState.putString(INIT_ARG_TERM_TYPE, currentTermType);
		outState.putInt(INIT_ARG_LAYOUT_TYPE, layoutType);
		outState.putString(INIT_ARG_FILTER, filter);
		outState.putString(INIT_ARG_FILTER_VALUE, filterValue);
		outState.putString(INIT_ARG_SEARCH_QUERY, searchQuery);
		outState.putBoolean(INIT_ARG_SEARCHING, searching);
		outState.putBoolean(INIT_ARG_OWNED, owned);
		outState.putBoolean(INIT_ARG_IS_DEEP_LINKING, isDeepLinking);
		super.onSaveInstanceState(outState);
	}
	
	/*
	 * ----------------------------------------------------------------------------------------------------
	 * public methods
	 * ----------------------------------------------------------------------------------------------------
	 */
	public void loadConcerts(String filterParam, String filterValue) {
		filter = filterParam;
		this.filterValue = filterValue;
		GetConcerts async = new GetConcerts(true);
		async.resultTitle1 = "";
		async.resultTitle2 = filterValue;
		async.execute();
	}
	
	/**
	 * Moves focus from a term list item into the grid.
	 */
	public void handleTermItemDpadRight() {
		concertsGridViewFragment.requestFocusOnCurrentlyShowingView(1);
	}

	/*
	 * ----------------------------------------------------------------------------------------------------
	 * async tasks
	 * ----------------------------------------------------------------------------------------------------
	 */
	class GetConcerts extends AsyncTask<Void, Void, Void> {
		/**
		 * refresh forces a network fetch in doInBackground. failed is set there and read in
		 * onPostExecute, which runs on the UI thread after the background work finishes.
		 */
		private boolean refresh = false;
		private boolean failed = false;
		/**
		 * Heading parts used only for the plain-filter result path in onPostExecute.
		 */
		String resultTitle1 = "";
		String resultTitle2 = "";
		public String term;
		public Concerts concerts = null;

		/**
		 * Clears the grid's selected position and seeds the result from qConcerts. With refresh
		 * false, that seed is shown unless qConcerts is null.
		 */
		GetConcerts() {
			concertsGridViewFragment.clearAdapterViewSelectedPosition();
			concerts = qConcerts;
		};

		/**
		 * Does not seed from qConcerts. With refresh true, doInBackground always replaces concerts
		 * with a fresh request.
		 */
		GetConcerts(boolean refresh) {
			this.refresh = refresh;
		};

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread. It reads the activity fields here, so they should not change
			// while the task is running.
			if (refresh || qConcerts == null) {
				try {
					concerts = new Concerts(ConcertBrowseGTV.this, ((FenberenApplication) getApplication()).getProfile(), searchQuery);
					// Chooses the request: related shows by concert id, then tag, then a property
					// lookup (owned=true when owned, otherwise filter/filterValue when the filter
					// is empty or "owned"), and otherwise a filter lookup. For example, filter
					// "Decade" with value "1970s" calls getConcertsByFilter("Decade", "1970s").
					if(isRelatedConcertsShown){
						concerts.getRelatedConcerts(relatedConcertsConcertId, 11, R.string.web_services, R.string.secure_web_services);
					} else{
						if(isTaggedCollection){
							concerts.getConcertsByPropertyValue("tag", taggedCollectionTag, R.string.web_services, R.string.secure_web_services);
						}
						else if(owned || filter == null || filter.equals("") || filter.equals("owned"))
							concerts.getConcertsByPropertyValue(owned ? "owned" : filter, owned ? "true" : filterValue, R.string.web_services, R.string.secure_web_services);
						else
							concerts.getConcertsByFilter(filter, filterValue, R.string.web_services, R.string.secure_web_services);						
					}

					// A null result array counts as failure. An empty array does not, and leads to
					// the "can't find" alert instead.
					if (concerts.getConcerts() == null) {
						failed = true;
					}
				} catch (Exception e) {
					// Any exception during the request also marks the task as failed.
					e.printStackTrace();
					failed = true;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			//Make sure we've not been detached
			if(!concertsGridViewFragment.isAdded())
			{
				// Returns before touching views when the grid fragment is no longer attached.
				return;
			}
			
			concertsGridViewFragment.hideLoadingLayout();
			hideKeyboard();
			// On failure, a network-error alert is shown and the tagged/related modes are dropped.
			// searching is left unchanged on this path.
			if (failed) {
				AlertFactory alert = new AlertFactory();
				alert.alert(ConcertBrowseGTV.this, getString(R.string.app_name), getString(R.string.General_NetworkError));
				isTaggedCollection = false;
				isRelatedConcertsShown = false;
			} else {
				if (concerts.getConcerts() != null && concerts.getConcerts().length > 0) {
					// Results are sent to the grid first; the heading is then chosen by mode in
					// this order: related, tagged, then search or plain filter.
					concertsGridViewFragment.setConcerts(concerts.getConcerts());

					if(isRelatedConcertsShown){
						// setResultsTitles shows part 1 only while a tagged or related flag is
						// set, so the flag is cleared after the call, not before.
						setResultsTitles(getString(R.string.concertBrowse_RelatedShowsFor), "'" + relatedConcertsConcertTitle + "'");
						isRelatedConcertsShown = false;
						relatedConcertsConcertId = "";
						relatedConcertsConcertTitle = "";
					} 
					else if(isTaggedCollection) {
						setResultsTitles(getString(R.string.concertBrowse_collectionTitle), taggedCollectionTag);
						taggedCollectionTag = "";
						isTaggedCollection = false;
					} else {
						// In search mode, the heading reads "Results for" plus the quoted query.
						setResultsTitles(searching ? getString(R.string.concertBrowse_ResultsFor) : resultTitle1, searching ? "'" + searchQuery + "'" : resultTitle2);
					}
				} else {
					// An empty result refocuses the search field. The alert text is "you own no
					// concerts" only when filter equals "owned", and the generic "can't find"
					// message otherwise.
					if(searching)
						setSearchEditTextFocused();

					if (filter != null && filter.equals("owned")) {
						AlertFactory alert = new AlertFactory();
						alert.alert(ConcertBrowseGTV.this, getString(R.string.app_name), getString(R.string.concertBrowse_youOwnNoConcerts));
					} else {
						AlertFactory alert = new AlertFactory();
						alert.alert(ConcertBrowseGTV.this, getString(R.string.app_name), getString(R.string.concertBrowse_cantFindConcerts));
					}

					setSearchEditTextFocused();
				}
				// Search and tagged modes end after any successful response, empty or not.
				searching = false;
				isTaggedCollection = false;
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and shows the grid's loading view, which
			// onPostExecute hides.
			concertsGridViewFragment.showLoadingLayout();
		}

	}
	
	/**
	 * Serves the three term-list pages. FragmentStatePagerAdapter may destroy and recreate page
	 * fragments, which is why instantiateItem refreshes the cached fields.
	 */
	private class ViewPagerAdapter extends FragmentStatePagerAdapter {
		static final int TERM_INDEX_AZ = 0;
		static final int TERM_INDEX_DECADE = 1;
		static final int TERM_INDEX_GENRE = 2;

		ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Creates the page's term list and marks it active when currentTermType matches its type.
		 * Positions outside 0-2 give null, but getCount limits requests to those three.
		 */
		@Override
		public TermsListFragment getItem(int position) {
			boolean isTermActive;
			switch (position) {
				case TERM_INDEX_AZ:
					isTermActive = currentTermType.equals(TERM_TYPE_AZ);
					return TermsListFragment.newInstance(TERM_TYPE_AZ, isTermActive);
				case TERM_INDEX_DECADE:
					return TermsListFragment.newInstance(TERM_TYPE_DECADE, currentTermType.equals(TERM_TYPE_DECADE));
				case TERM_INDEX_GENRE:
					return TermsListFragment.newInstance(TERM_TYPE_GENRE, currentTermType.equals(TERM_TYPE_GENRE));
			}
			return null;
		}

		@Override
		public int getCount() {
			return 3;
		}

		/**
		 * Returns the live fragment for a position, creating it if needed, and updates the cached
		 * field as a side effect.
		 */
		public TermsListFragment getInstantiatedFragmentAtPosition(ViewGroup container, int position){
			return (TermsListFragment) instantiateItem(container, position);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns an existing fragment for the position when it has one, so the
			// cached fields track whatever fragment is currently attached.
			Fragment instantiatedFragment = (Fragment)super.instantiateItem(container, position);
			switch(position){
			case TERM_INDEX_AZ:
				fragmentArtists = (TermsListFragment)instantiatedFragment;
				break;
			case TERM_INDEX_DECADE:
				fragmentDecade = (TermsListFragment)instantiatedFragment;
				break;
			case TERM_INDEX_GENRE:
				fragmentGenres = (TermsListFragment)instantiatedFragment;
				break;
			}
			return instantiatedFragment;
		}
	}

	/*
	 * ----------------------------------------------------------------------------------------------------
	 * private methods - grid more specific
	 * ----------------------------------------------------------------------------------------------------
	 */
	
	private void setupViewPager() {
		// The offscreen limit of 3 covers all three pages, so no term list is destroyed while
		// paging. The listener is added after setCurrentItem(0), so the first selection leaves
		// currentTermType empty.
		qViewPager = (ViewPager)findViewById(R.id.browse_view_pager);
		qViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		qViewPager.setAdapter(qViewPagerAdapter);
		qViewPager.setCurrentItem(0);
		qViewPager.setOffscreenPageLimit(3);
		qViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int selectedPageIndex) {
				switch (selectedPageIndex) {
					case 0:
						currentTermType = TERM_TYPE_AZ;
						
						artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white);
						artistButton.setTextColor(getResources().getColor(R.color.black));
						
						genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
						genreButton.setTextColor(getResources().getColor(R.color.white));
						
						decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_white);
						decadeButton.setTextColor(getResources().getColor(R.color.white));
						
						break;
					case 1:
						currentTermType = TERM_TYPE_DECADE;
						
						decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_white);
						decadeButton.setTextColor(getResources().getColor(R.color.black));
						
						artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
						artistButton.setTextColor(getResources().getColor(R.color.white));
						
						genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
						genreButton.setTextColor(getResources().getColor(R.color.white));
						break;
					case 2:
						currentTermType = TERM_TYPE_GENRE;
						
						genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white);
						genreButton.setTextColor(getResources().getColor(R.color.black));
						
						artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
						artistButton.setTextColor(getResources().getColor(R.color.white));
						
						decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_white);
						decadeButton.setTextColor(getResources().getColor(R.color.white));
						break;
						
				}
			}
		});
	}
	
	/**
	 * Shows the term buttons, pager and left panel and hides the search row. The heading is
	 * cleared only when the grid holds no items, so existing results keep their titles.
	 */
	private void prepareBrowseLayout() {
		layoutType = LAYOUT_TYPE_BROWSE;
		concertsGridViewFragment.setFragmentType(ConcertsGridViewFragment.TYPE_CONCERT_BROWSE);

		if (concertsGridViewFragment.getAdapterViewCount() <= 0) {
			resultsTitleText1.setText("");
			resultsTitleText2.setText("");
		}
		findViewById(R.id.searchingLayout).setVisibility(View.GONE);

		termsTitlesContainer.setVisibility(View.VISIBLE);
		qViewPager.setVisibility(View.VISIBLE);
		findViewById(R.id.contentPartLeft).setVisibility(View.VISIBLE);

		concertsGridViewFragment.prepareLayout();
	}

	/**
	 * Looks up the search views and reinstalls their listeners each time it is called. It then
	 * hides the browse-only parts and shows search instructions when the grid is empty.
	 */
	private void prepareGridViewOnlyLayout(boolean focusSearchField) {
		layoutType = LAYOUT_TYPE_GRID_ONLY_UI;
		concertsGridViewFragment.setFragmentType(ConcertsGridViewFragment.TYPE_SEARCH_OR_RELATED);
		searchingMagnifier = (ImageView) findViewById(R.id.searchingMagnifier);
		searchingEditText = (EditText) findViewById(R.id.searchingEditText);
		searchingClearText = (ImageView) findViewById(R.id.searchingClearText);

		findViewById(R.id.searchingLayout).setVisibility(View.VISIBLE);

		setListenersForSearchViews();
		if (focusSearchField) {
			setSearchEditTextFocused();
		}
		
		termsTitlesContainer.setVisibility(View.GONE);
		qViewPager.setVisibility(View.GONE);
		findViewById(R.id.contentPartLeft).setVisibility(View.GONE);
		concertsGridViewFragment.prepareLayout();

		if (concertsGridViewFragment.getAdapterViewCount() <= 0) {
			resultsTitleText1.setText(getResources().getString(R.string.concertbrowse_search_instructinos));
			resultsTitleText2.setText("");
		}
	}

	private void setListenersForSearchViews() {
		searchingMagnifier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performSearch();
			}

		});

		// DONE, NEXT, GO and SEARCH run a search but return false, leaving the default editor
		// handling in place. PREVIOUS hides the keyboard and consumes the action.
		searchingEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
					case EditorInfo.IME_ACTION_NEXT:
					case EditorInfo.IME_ACTION_GO:
					case EditorInfo.IME_ACTION_SEARCH:
						performSearch();
						break;
					case EditorInfo.IME_ACTION_PREVIOUS:
						setSoftKeyboardVisibility(View.GONE);
						return true;
				}
				return false;
			}
		});

		// Replaced right away by the listener set below
		searchingEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_BUTTON_A:
							setSoftKeyboardVisibility(View.VISIBLE);
							break;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							concertsGridViewFragment.requestFocusOnCurrentlyShowingView(1);
							break;
						case KeyEvent.KEYCODE_DPAD_UP:
							findViewById(R.id.topMenu).requestFocus();
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							searchingClearText.requestFocus();
							break;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							searchingMagnifier.requestFocus();
							break;
						case KeyEvent.KEYCODE_DPAD_CENTER:
							setSoftKeyboardVisibility(View.VISIBLE);
							break;
						case KeyEvent.KEYCODE_HOME:
						case KeyEvent.KEYCODE_BACK:
							onBackPressed();
							break;
						default:
							break;
					}
				}
				return true;
			}
		});
		// Enter or D-pad center on key-down runs the search. Returning false lets other keys,
		// including D-pad moves, keep their default handling.
		searchingEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
						performSearch();
				}
				return false;
			}
		});

		// Resets the search UI: empties the field and the grid, clears the selection and puts the
		// instructions back in the heading.
		searchingClearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchingEditText.setText("");
				searchingEditText.requestFocus();
				concertsGridViewFragment.clearAdapterViewSelectedPosition();
				concertsGridViewFragment.setConcerts(null);
				resultsTitleText1.setText(getResources().getString(R.string.concertbrowse_search_instructinos));
				resultsTitleText2.setText("");
			}
		});

		// Swaps the field's background and text/hint colours between focused blue and unfocused
		// white.
		searchingEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.searching_edittext_selected);
					((EditText) v).setTextColor(getResources().getColor(R.color.blue_focused));
					((EditText) v).setHintTextColor(getResources().getColor(R.color.blue_focused));
				} else {
					v.setBackgroundResource(R.drawable.searching_edittext_unselected);
					((EditText) v).setTextColor(getResources().getColor(R.color.white));
					((EditText) v).setHintTextColor(getResources().getColor(R.color.white));
				}
			}

		});

		// The clear and magnifier icons invert on focus: a selected border with a black icon when
		// focused, and an unselected border with a white icon otherwise.
		searchingClearText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.general_border_white_rounded_selected);
					((ImageView) v).setImageResource(R.drawable.setlist_delete_black);
				} else {
					v.setBackgroundResource(R.drawable.general_border_white_rounded_unselected);
					((ImageView) v).setImageResource(R.drawable.setlist_delete_white);
				}
			}

		});

		searchingMagnifier.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.general_border_white_rounded_selected);
					((ImageView) v).setImageResource(R.drawable.search_search_black);
				} else {
					v.setBackgroundResource(R.drawable.general_border_white_rounded_unselected);
					((ImageView) v).setImageResource(R.drawable.search_search_white);
				}
			}

		});

	}

	private void setResultsTitles(String part1, String part2) {
		if (!searching) {
			if (isTaggedCollection || isRelatedConcertsShown)
				resultsTitleText1.setText(part1);
			else
				resultsTitleText1.setText("");
			resultsTitleText2.setText(part2);
		} else {
			resultsTitleText1.setText(getString(R.string.concertBrowse_ResultsFor));
			resultsTitleText2.setText("'" + searchQuery + "'");
		}
	}

	/**
	 * Any exception, such as one caused by the search field not being looked up yet, is logged at
	 * debug level instead of propagating.
	 */
	private void setSearchEditTextFocused() {
		try {
			searchingEditText.requestFocus();
		} catch (Exception e) {
			Logging.logInfoIfEnabled(TAG, "searchingEditText cannot take focus ", Log.DEBUG);
		}
	}

	/**
	 * The grid-only layout highlights the search navigation button. Every other value, including
	 * -1, highlights browse.
	 */
	private void setCurrentMainNavButtonType(int fragmentType) {
		int navButtonType = TVNavigationMenu.FENBEREN_NAV_BUTTON_BROWSE;
		switch (fragmentType) {
			case LAYOUT_TYPE_GRID_ONLY_UI:
				navButtonType = TVNavigationMenu.FENBEREN_NAV_BUTTON_SEARCH;
				break;
			default:
				break;
		}
		setCurrentNavigationMenuId(navButtonType);
	}

	/**
	 * Acts only when the application's box check returns true and the search field exists. VISIBLE
	 * forces the soft input open, GONE hides it, and any other flag does nothing.
	 */
	private void setSoftKeyboardVisibility(int visibilityFlag) {
		if (FenberenApplication.isAmazonBox()) {
			if (searchingEditText != null) {
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				switch (visibilityFlag) {
					case View.VISIBLE:
						mgr.toggleSoftInputFromWindow(searchingEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
						break;
					case View.GONE:
						mgr.hideSoftInputFromWindow(searchingEditText.getWindowToken(), 0);
						break;
				}
			}
		}
	}

	/**
	 * Trims the entered text; for example, "  blues " searches for "blues". A blank entry shows a
	 * toast and returns focus to the field without fetching. Unlike search intents, punctuation is
	 * not stripped here.
	 */
	private void performSearch() {
		String currentSearchTerm = searchingEditText.getText().toString().trim();
		if (!currentSearchTerm.equalsIgnoreCase("")) {
			// The grid is emptied and filter cleared before the forced fetch, so the request is a
			// pure text search.
			concertsGridViewFragment.clearAdapterViewSelectedPosition();
			concertsGridViewFragment.setConcerts(null);
			searching = true;
			filter = "";
			searchQuery = currentSearchTerm;
			GetConcerts search = new GetConcerts(true);
			search.execute();
			setSoftKeyboardVisibility(View.GONE);
		} else {
			Toast.makeText(mContext, getString(R.string.concertBrowse_pleaseEnterSearchTerm), Toast.LENGTH_SHORT).show();
			setSearchEditTextFocused();
		}
	}

	/*
	 * ----------------------------------------------------------- Btn Focus Listeners -----------------------------------------------------------
	 */
	private View.OnFocusChangeListener artistsBtnFocusChangeListener = new View.OnFocusChangeListener() {

		// Paints the focused button as selected and the other two with blue borders; the one
		// matching currentTermType gets a white fill. When focus leaves, it repaints all three in
		// the same scheme that onPageSelected uses for the current term type.
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.browsebtn_rounded_left_selected);

				((Button) v).setTextColor(getResources().getColor(R.color.black));

				if (currentTermType.equalsIgnoreCase(TERM_TYPE_AZ)) {
					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_blue);
					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_blue);
				} else if (currentTermType.equalsIgnoreCase(TERM_TYPE_DECADE)) {
					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_white_border_blue);
					decadeButton.setTextColor(getResources().getColor(R.color.white));

					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_blue);
					genreButton.setTextColor(getResources().getColor(R.color.white));

				} else {
					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white_border_blue);
					genreButton.setTextColor(getResources().getColor(R.color.white));

					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_blue);
					decadeButton.setTextColor(getResources().getColor(R.color.white));
				}

			} else {
				if (currentTermType.equalsIgnoreCase(TERM_TYPE_AZ)) {
					v.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white);
					((Button) v).setTextColor(getResources().getColor(R.color.black));
					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_white);
				} else if (currentTermType.equalsIgnoreCase(TERM_TYPE_DECADE)) {
					v.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
					((Button) v).setTextColor(getResources().getColor(R.color.white));

					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_white);
					decadeButton.setTextColor(getResources().getColor(R.color.black));

					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
					genreButton.setTextColor(getResources().getColor(R.color.white));
				} else {
					v.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
					((Button) v).setTextColor(getResources().getColor(R.color.white));

					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white);
					genreButton.setTextColor(getResources().getColor(R.color.black));

					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_white);
					decadeButton.setTextColor(getResources().getColor(R.color.white));
				}
			}
		}
	};

	/**
	 * Same painting rules as the artist listener, applied with the decade button as the focused
	 * one.
	 */
	private View.OnFocusChangeListener decadeBtnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.browsebtn_square_selected);
				((Button) v).setTextColor(getResources().getColor(R.color.black));

				if (currentTermType.equalsIgnoreCase(TERM_TYPE_DECADE)) {
					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_blue);
					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_blue);
				} else if (currentTermType.equalsIgnoreCase(TERM_TYPE_AZ)) {
					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white_border_blue);
					artistButton.setTextColor(getResources().getColor(R.color.white));

					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_blue);
					genreButton.setTextColor(getResources().getColor(R.color.white));
				} else {
					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white_border_blue);
					genreButton.setTextColor(getResources().getColor(R.color.white));

					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_blue);
					artistButton.setTextColor(getResources().getColor(R.color.white));
				}

			} else {
				if (currentTermType.equalsIgnoreCase(TERM_TYPE_DECADE)) {
					v.setBackgroundResource(R.drawable.browsebtn_square_unselected_white);
					((Button) v).setTextColor(getResources().getColor(R.color.black));

					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);

				} else if (currentTermType.equalsIgnoreCase(TERM_TYPE_AZ)) {
					v.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_white);
					((Button) v).setTextColor(getResources().getColor(R.color.white));

					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white);
					artistButton.setTextColor(getResources().getColor(R.color.black));

					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
					genreButton.setTextColor(getResources().getColor(R.color.white));

				} else {
					v.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_white);
					((Button) v).setTextColor(getResources().getColor(R.color.white));

					genreButton.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white);
					genreButton.setTextColor(getResources().getColor(R.color.black));

					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
					artistButton.setTextColor(getResources().getColor(R.color.white));
				}
			}
		}
	};

	/**
	 * Same painting rules again, with the genre button as the focused one.
	 */
	private View.OnFocusChangeListener genreBtnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.browsebtn_rounded_right_selected);
				((Button) v).setTextColor(getResources().getColor(R.color.black));

				if (currentTermType.equalsIgnoreCase(TERM_TYPE_GENRE)) {
					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_blue);
					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_blue);
				} else if (currentTermType.equalsIgnoreCase(TERM_TYPE_DECADE)) {
					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_white_border_blue);
					decadeButton.setTextColor(getResources().getColor(R.color.white));

					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_blue);
					artistButton.setTextColor(getResources().getColor(R.color.white));
				} else {
					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white_border_blue);
					artistButton.setTextColor(getResources().getColor(R.color.white));

					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_blue);
					decadeButton.setTextColor(getResources().getColor(R.color.white));
				}

			} else {

				if (currentTermType.equalsIgnoreCase(TERM_TYPE_GENRE)) {
					v.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_white);
					((Button) v).setTextColor(getResources().getColor(R.color.black));

					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_white);
				} else if (currentTermType.equalsIgnoreCase(TERM_TYPE_DECADE)) {
					v.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
					((Button) v).setTextColor(getResources().getColor(R.color.white));

					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_white);
					decadeButton.setTextColor(getResources().getColor(R.color.black));

					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_border_white);
					artistButton.setTextColor(getResources().getColor(R.color.white));
				} else {
					v.setBackgroundResource(R.drawable.browsebtn_rounded_right_unselected_border_white);
					((Button) v).setTextColor(getResources().getColor(R.color.white));

					artistButton.setBackgroundResource(R.drawable.browsebtn_rounded_left_unselected_white);
					artistButton.setTextColor(getResources().getColor(R.color.black));

					decadeButton.setBackgroundResource(R.drawable.browsebtn_square_unselected_border_white);
					decadeButton.setTextColor(getResources().getColor(R.color.white));
				}

			}
		}
	};
	
	@Override
	public void trackActivityEvent(String category, String action, String label, int value){
		// Sends an analytics event through the shared analytics helper for this activity.
		AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
	}
	
	@Override
	public void trackActivityView(String name){
		// Records a page view, using the analytics tracking code that the application supplies.
		AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(name);
	}
	
	public void trackGridItemClick(HashMap concertDetails){
		// Builds the event action from the browse state. Filter "owned" gives "from my concerts",
		// while filter "Genre" with value "Blues" gives "from browse list(Genre=Blues)". The label
		// is the map's concert_id and the value is 1.
		String filterVal = filter != null && filter.equals("owned") ? "from my concerts" : "from browse list(" + filter + "=" + filterValue + ")";
		trackActivityEvent("Concert click-through", filterVal, concertDetails.get("concert_id").toString(), 1);
	}
}
