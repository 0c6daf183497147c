package com.fenberen.handheld.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FireBaseDeepLinker;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.ViewPagerWithScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class ConcertBrowseFragmentController extends StateManagerFragment implements Logging.MessageLogger {
	/** Tag used for logging */
	public final String TAG = ConcertBrowseFragmentController.class.getSimpleName();
	private final boolean qLogging = false; // Developer logging
	
	private final String INIT_ARG_CURRENT_VISIBLE_FRAGMENT = "initArgCurrentVisibleFragment";
	private final String INIT_ARG_FILTER = "initArgFilter";
	private final String INIT_ARG_FILTER_VALUE = "initArgFilterValue";
	private final String INIT_ARG_SEARCH_QUERY = "initArgSearchQuery";
	private final String INIT_ARG_TAGGED_COLLECTION_TITLE = "initArgTaggedCollectionTitle";
	private final String INIT_ARG_CURRENT_RESULTS_FRAGMENT_TITLE = "initArgCurrentResultsFragmentTitle";
	private final String INIT_ARG_OVERRIDE_INITIAL_LOAD_REQUEST = "initArgOverrideInitialLoadRequest";
	
	protected ViewPagerWithScrollView _mViewPager;
	protected ViewPagerAdapter _adapter;
	protected ArrayList<LinearLayout> qTabsArray;
	protected ViewGroup qTabsLayout;
	protected int currentVisibleFragment = 0;
	
	// State of current browse (init args)
	protected String filter = "";
	protected String filterValue = "";
	protected String searchQuery = "";
	protected String taggedCollectionTitle;
	protected String mCurrentConcertsResultsFragmentTitle = "";
	protected boolean qOverrideInitialLoadRequest = true;
		
	/**
	 * These are pager positions. Tabs and pages must follow this order, since the switches and
	 * onClick use the indices directly.
	 */
	protected static final int CONCERT_BROWSE_TYPE_AZ = 0;
	protected static final int CONCERT_BROWSE_TYPE_DECADE = 1;
	protected static final int CONCERT_BROWSE_TYPE_GENRE = 2;
	protected static final int CONCERT_BROWSE_TYPE_RESULTS_OR_SEARCH = 3;
	
	public ConcertBrowseFragmentController() {
		super();
	}
	
	protected void initCommonUIObjects(ViewGroup rootView) {
		// init ui references
		qTabsArray = new ArrayList<LinearLayout>();
		qTabsLayout = (ViewGroup) rootView.findViewById(R.id.tabsLayout);
		_mViewPager = (ViewPagerWithScrollView) rootView.findViewById(R.id.concertbrowse_viewPager);
		
		initializeTabs();
		initializeViewPager();
	}
	
	/**
	 * Wire up the tabs logic. Tabs must be in order specified
	 */
	protected void initializeTabs() {
		// init tab ui contents
		TextView qTabTitle = (TextView) qTabsArray.get(0).findViewById(R.id.tabTitle);
		qTabTitle.setText(getResources().getString(R.string.navigationBarBrowseXML_ArtistAZ));
		qTabTitle = (TextView) qTabsArray.get(1).findViewById(R.id.tabTitle);
		qTabTitle.setText(getResources().getString(R.string.navigationBarBrowseXML_Decade));
		qTabTitle = (TextView) qTabsArray.get(2).findViewById(R.id.tabTitle);
		qTabTitle.setText(getResources().getString(R.string.navigationBarBrowseXML_Genre));
				
		// set default tab state
		modTabsUI(0);
		
		// init tab listeners
		for(int i = 0; i < qTabsArray.size(); i++) {
			qTabsArray.get(i).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each tab's view tag must hold its pager index as a decimal string, for
					// example "1" for Decade. Any other tag throws NumberFormatException here.
					int tabIndex = Integer.parseInt(v.getTag().toString());
					_mViewPager.setCurrentItem(tabIndex);
					
					// Check to see whether the fragment needs to be reloaded or its request overridden
					if (tabIndex == CONCERT_BROWSE_TYPE_AZ && qOnForceReloadTabListener != null) {
						qOnForceReloadTabListener.onCheckForceReloadTab(tabIndex);
					}
				}
			});
		}
	}
	/**
     * Adapter implementation. Sizes the tab count to qTabsArray.size();
     *
     */
	public class ViewPagerAdapter extends FragmentStatePagerAdapter {
		
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return onGetItem(position);
		}
		
		@Override
	    public int getCount() {
	        return qTabsArray.size();
	    }
		
		@Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            return ConcertBrowseFragmentController.this.instantiateItem(fragment, position);
        }
	}
	
	/**
	 * Returns the Fragment for the given ViewPager position.
	 */
	protected abstract Fragment onGetItem(int index);
	
	/**
	 * Set Fragment init parameters after it's been instantiated
	 */
	protected abstract Fragment instantiateItem(Fragment newFragment, int position);
	
	/**
	 * Wire up the page change logic
	 */
	protected void initializeViewPager() {
		// Set up adapter
		_adapter = new ViewPagerAdapter(getChildFragmentManager());
		// The page is set before the adapter is attached, so the pager's first position comes from
		// currentVisibleFragment as it stood before setAdapter. After onCreate restores state,
		// this brings back the tab that was showing before the fragment was recreated.
		_mViewPager.setCurrentItem(currentVisibleFragment);
		_mViewPager.setAdapter(_adapter);
		// The limit equals the tab count, so every tab's fragment stays alive off screen.
		// Switching tabs then never recreates a fragment or repeats its load request.
		_mViewPager.setOffscreenPageLimit(qTabsArray.size());
		
		_mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    		@Override
    		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    			
    		}
    		@Override
    		public void onPageScrollStateChanged(int state) {
    			// The title and nav drawer are updated only once scrolling settles. The action bar
    			// then follows the final page, not every page passed during a swipe.
    			if (state == ViewPager.SCROLL_STATE_IDLE) {
    				logMessage("onPageScrollStateChanged :: currentVisibleFragment = " + Integer.toString(currentVisibleFragment), 5);
    				String actionBarText = getActionBarTextForViewPagerPage(currentVisibleFragment);
    				onViewPagerPageScrollFinished(currentVisibleFragment);
    				checkUpdateSelectedNavDrawerMenuItem(actionBarText);
    				setCustomActionBarTextView(actionBarText);
    			}
    		}
    		@Override
    		public void onPageSelected(int position) {
    			logMessage("onPageSelected :: " + Integer.toString(position), 3);
    			// This stores the position that the idle scroll handler reads. It must be set
    			// here, because onPageScrollStateChanged does not receive a position.
    			currentVisibleFragment = position;
    			// Tabs 0 to 2 map to fixed filter names. The results/search page keeps whatever
    			// filter the last request set, so its title and state survive a swipe onto it.
    			switch (position) {
    				case CONCERT_BROWSE_TYPE_AZ:
    					filter = "A-Z";
    					break;
    				case CONCERT_BROWSE_TYPE_DECADE:
    					filter = "Decade";
    					break;
    				case CONCERT_BROWSE_TYPE_GENRE:
    					filter = "Genre";
    					break;
    				case CONCERT_BROWSE_TYPE_RESULTS_OR_SEARCH:
    					break;
    				default:
    					break;
    			}
				modTabsUI(currentVisibleFragment);
    		}
    		
		});
	}
	
	protected String getActionBarTextForViewPagerPage(int currentVisibleFragment) {
		String actionBarTitle = "";
		switch (currentVisibleFragment) {
			case CONCERT_BROWSE_TYPE_AZ:
				actionBarTitle = getResources().getString(R.string.ConcertBrowse_BrowsebyArtist);
				break;
			case CONCERT_BROWSE_TYPE_DECADE:
				actionBarTitle = getResources().getString(R.string.ConcertBrowse_BrowsebyDecade);
				break;
			case CONCERT_BROWSE_TYPE_GENRE:
				actionBarTitle = getResources().getString(R.string.ConcertBrowse_BrowsebyGenre);
				break;
			case CONCERT_BROWSE_TYPE_RESULTS_OR_SEARCH:
				actionBarTitle = mCurrentConcertsResultsFragmentTitle;
				break;
			default:
				break;
		}
		return actionBarTitle;
	}
	
	protected abstract void onViewPagerPageScrollFinished(int currentVisibleFragment);
	
	protected interface OnCheckForceReloadTabListener {
    	public void onCheckForceReloadTab(int currentVisibleFragment);
    }

	protected OnCheckForceReloadTabListener qOnForceReloadTabListener;
	
	/**
	 * Highlight the selected tab and reset the others.
	 */
	protected void modTabsUI(int tabSelected) {
		logMessage("modTabsUI :: setTabsUI Invoked...", 4);
		int tabBgResId;
		int tabIndicatorColor;
		for(int i = 0; i < qTabsArray.size(); i++) {
			LinearLayout tab = qTabsArray.get(i);
			tabBgResId = R.drawable.selector_lightgraybg_babyblueselected;
			tabIndicatorColor = getResources().getColor(R.color.gray_dark_indicatorTab);
			// Tabs are matched by their tag string, not their list position. A tag that is not a
			// decimal index will therefore never be highlighted.
			if (tab.getTag().toString().equals(Integer.toString(tabSelected))) {
				tabBgResId = R.drawable.selector_whitebg_babyblueselected;
				tabIndicatorColor = getResources().getColor(R.color.babyblue);
			}
			tab.setBackgroundResource(tabBgResId);
			tab.findViewById(R.id.tabIndicator).setBackgroundColor(tabIndicatorColor);
			TextView tabTitle = (TextView) tab.findViewById(R.id.tabTitle);
			tabTitle.setTextColor(tabIndicatorColor);
		}
	}
	
	public interface OnTermsListItemClickedListener {
		public void onTermsListItemClicked(Bundle termBundle);
	}
	
	public interface OnRetrieveConcertsRequestCompletedListener {
		public void onRequestComplete(com.syrelia.json.Concerts concerts);
	}
	
	protected abstract void setInitialVisibleBrowseFragment();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This applies the current configuration once at startup, so any configuration-dependent
		// layout is set before concerts are requested.
		onConfigurationChanged(getResources().getConfiguration());
		
		// Concerts are requested only on a fresh creation that is not yet resumed. After
		// recreation from saved state, the child fragments keep their own data and are not loaded
		// again.
		if (!isResumed() && savedInstanceState == null) {
			processConcertsRequest();
		}
	}
	
	private void processConcertsRequest() {
		int concertsRequestType = FenberenFragmentConverter.Concerts.getConcertsRequestType(filter, filterValue, searchQuery);
		int maxConcerts = FenberenFragmentConverter.Concerts.getMaxConcertsValue(filter, filterValue, searchQuery);
		// All three fields empty means no bundle use case matched, so only the default title is
		// shown and no request is made.
		if (filter.isEmpty() && filterValue.isEmpty() && searchQuery.isEmpty()) {
			/**
			 * No filter, value or query: load the default view.
			 */
			loadDefaultView();
		} else {
			/**
			 * Perform search:
			 * 	- User has entered a search into the search EditText in the ActionBar
			 */
			if (!searchQuery.isEmpty()) {
				performSearch(filter, filterValue, searchQuery, maxConcerts);
			}
			else {
				/**
				 * Retrieve concerts using filter/filterValue.
				 */
				getConcerts(concertsRequestType, filter, filterValue, maxConcerts);
			}
		}
	}
	
	/**
	 * Default cap on the number of concerts to request.
	 */
	protected static final int DEFAULT_MAX_CONCERTS = 29;
	
	/**
	 * Default behavior: show the Artists A-Z title in the ActionBar.
	 */
	protected void loadDefaultView() {
		String browseConcertsTitle = getResources().getString(R.string.ConcertBrowse_BrowsebyArtist);
		setCustomActionBarTextView(browseConcertsTitle);
	}
	
	protected static final int CLEAR_SELECTED_TABS = 2000;
	
	/**
	 * Retrieve concerts using the passed-in criteria.
	 */
	protected abstract void getConcerts(int concertsRequestType, String filter, String filterValue, int maxConcerts);
	
	/**
	 * Perform search here using passed-in search query.
	 */
	protected void performSearch(String filter, String filterValue, String searchQuery, int maxConcerts) {
		// A null query is logged and nothing is requested. An empty string is not null and would
		// still be sent.
		if (searchQuery != null) {
			Map<String, String> search = new HashMap<String, String>();
			search.put("Search Query", searchQuery);
			FlurryAgent.onEvent("Search", search);

			// Perform search
			getConcerts(Concerts.REQUEST_TYPE_SEARCH, filter, filterValue, maxConcerts);
		}
		else {
			logMessage("performSearch :: Not performing search.  Query is null.", 5);
		}
	}
	
	/**
	 * Handles a new intent; keeps the currently displayed concert browse fragment if the intent's bundle data need not be applied.
	 */
	@Override
	public void fragmentConversionOnNewIntent(Intent intent) {
		// Bundle has data that need not be updated.
		if (intent.getExtras() != null && intent.getExtras().containsKey("fenberenDataBundle") &&
				(intent.getExtras().getBundle("fenberenDataBundle").containsKey("loadDefault") ||
						intent.getExtras().getBundle("fenberenDataBundle").equals(getArguments()))) {
			logMessage("fragmentConversionOnNewIntent :: " +
					"Not updating ConcertBrowse.  " +
					"The intent's FENBEREN_DATA_BUNDLE_KEY has bundle data that need not be updated.", 5);
			return;
		}
		
		// Bundle should be updated.
		filter = "";
		filterValue = "";
		searchQuery = "";
		setIntent(intent);
		getBundleData(intent.getExtras());
		processConcertsRequest();
	}
	
	/**
	 * Read filter, filterValue and search query from the passed-in bundle's data bundle.
	 * If no use case applies, the state is left unchanged and the default Browse UI will be loaded.
	 */
	protected void getBundleData(Bundle actionBrowseBundle) {
		if (actionBrowseBundle == null || actionBrowseBundle.isEmpty() || !actionBrowseBundle.containsKey("fenberenDataBundle")) {
			logMessage("getBundleData :: " +
					"Bundle doesn't contain FENBEREN_DATA_BUNDLE_KEY.  The default Browse UI will be loaded.", 4);
			return;
		}
		Bundle bundle = actionBrowseBundle.getBundle("fenberenDataBundle");
		// Deep link parameters are normalized before the use-case checks, so a deep link is read
		// through the same filter, value and query keys as a normal bundle.
		if (bundle.getStringArray("deepLinkParams") != null && bundle.getStringArray("deepLinkParams").length > 0) {
			
			/**
			 * Deep link parameters are present.
			 */
			normalizeGCMBundleData(bundle);
		}
		
		/**
		 *  Use cases: search, filter/value browse, tagged collection.
		 */
		if (bundle.containsKey("query") || bundle.containsKey(Intent.ACTION_SEARCH)) {
			/**
			 *  Use case:
			 *  	- search query
			 */
			searchQuery = bundle.getString("query");
			// The query may arrive under "query" or under the ACTION_SEARCH key. If both are
			// absent, trim() throws NullPointerException.
			if (searchQuery == null) {
				searchQuery = bundle.getString(Intent.ACTION_SEARCH);
			}
			searchQuery = searchQuery.trim();
			// filter is set to the ACTION_SEARCH string. deriveResultsTitleFromFilterAndValue
			// relies on exactly that value to choose the "Results for" title.
			filter = Intent.ACTION_SEARCH;
			filterValue = searchQuery;
		}
		else if (bundle.get("filter") != null && bundle.get("value") != null) {
			/**
			 *  Use case:
			 *  	- filter&filterValue bundle
			 */
			filter = (String) bundle.get("filter");
			filterValue = (String) bundle.get("value");
		}
		else if (bundle.getBoolean("is_tagged_collection", false)) {
			/**
			 * Use case:
			 * 	- Tagged collection: filter is "tag", filterValue is the tag value.
			 */
			if (bundle.getString("label") != null) {
				taggedCollectionTitle = bundle.getString("label");
			}
			filter = "tag";
			filterValue = bundle.getString("tag");
		}
		else {
			logMessage("getBundleData :: " +
					"Bundle contains FENBEREN_DATA_BUNDLE_KEY but no current use cases were satisfied " +
					" The default Browse UI will be loaded.", 5);
			return;
		}
	}
	
	/**
	 * Replaces the bundle's contents with the filter/value extracted from its deep link parameters.
	 */
	protected void normalizeGCMBundleData(Bundle bundle) {
		HashMap<String, String> gcmToFenberenHashMap = FireBaseDeepLinker.getDeepLinkHashMap(bundle.getStringArray("deepLinkParams"));
		// The bundle is replaced only when the deep link yields both filter and value. Otherwise
		// it keeps its original keys, including deepLinkParams.
		if (gcmToFenberenHashMap.size() > 0) {
			if (gcmToFenberenHashMap.containsKey("filter") && gcmToFenberenHashMap.containsKey("value")) {
				Bundle gcmBundle = new Bundle();
				String filter = gcmToFenberenHashMap.get("filter").toString(); 
				String filterValue = gcmToFenberenHashMap.get("value").toString(); 
				gcmBundle.putString("filter", filter);
				gcmBundle.putString("value", filterValue);
				// A "search" filter, compared ignoring case, also gets a query key, so
				// getBundleData treats it as a search instead of a filter browse.
				if (filter.equalsIgnoreCase("search")) {
					gcmBundle.putString("query", filterValue);
				}
				// replace bundle with data from hash
				bundle.clear();
				bundle.putAll(gcmBundle);
			}
		}
	}
	
	protected void setResultsFragmentTitle(String resultsTitle) {
		mCurrentConcertsResultsFragmentTitle = resultsTitle;
	}
	
	protected void updateController(com.syrelia.json.Concerts concerts) {
		String filter = "";
		String filterValue = "";
		// On a network error or an empty result, the stored filter is left alone and the title is
		// derived from empty strings, which yields an empty title.
		if (!concerts.isNetworkError() && concerts.length() > 0) {

			filter = concerts.getCurrentFilter();
			filterValue = concerts.getCurrentFilterValue();
			
			/**
			 * Store calling filter and filterValue as member data.
			 */
			this.filter = filter;
			this.filterValue = filterValue;
		}
		
		/**
		 * Set up results fragment title and actionbar title.
		 */
		String resultsTitle = deriveResultsTitleFromFilterAndValue(filter, filterValue);
		setResultsFragmentTitle(resultsTitle);
		setCustomActionBarTextView(mCurrentConcertsResultsFragmentTitle);
		
		// Check whether our menu item needs to be updated.
		checkUpdateSelectedNavDrawerMenuItem(mCurrentConcertsResultsFragmentTitle);
	}
	
	protected void checkUpdateSelectedNavDrawerMenuItem(String resultsTitle) {
		// Check whether our menu item needs to be updated.
		String logString;
		if (getActivity() instanceof NavDrawerActivity) {
			Resources res = getResources();
			NavDrawerActivity.FenberenFragmentEnum menuItemEnum = NavDrawerActivity.FenberenFragmentEnum.CONCERTBROWSE;
			// Specify the enum corresponding to the results title
			if (resultsTitle.contains(res.getString(R.string.slidingMenuText_NewReleases))) {
				menuItemEnum = NavDrawerActivity.FenberenFragmentEnum.CONCERTBROWSE_NEWRELEASES;
			} else if (resultsTitle.contains(res.getString(R.string.slidingMenuText_TopWatched))) {
				menuItemEnum = NavDrawerActivity.FenberenFragmentEnum.CONCERTBROWSE_TOPWATCHED;
			}
			
			if (mCurrentFenberenFragmentEnum.equals(menuItemEnum)) {
				logString = "checkUpdateSelectedNavDrawerMenuItem :: The requested FenberenFragmentEnum is the same.  Not updating the currentFenberenFragmentEnum (nor the NavDrawerListFragment).";
			} else { 
				logMessage("checkUpdateSelectedNavDrawerMenuItem :: The requested FenberenFragmentEnum is not the same.  Not updating the currentFenberenFragmentEnum (nor the NavDrawerListFragment).", 4);
				setCurrentFenberenFragmentEnum(menuItemEnum);
				// Immediately return -- we've already updated the selected menu item.
				return;
			}
		} else {
			logString = "checkUpdateSelectedNavDrawerMenuItem :: Not updating NavDrawerListFragment.  The Activity does not have one.";
		}
		logMessage(logString, 5);
	}
	
	protected String deriveResultsTitleFromFilterAndValue(String filter, String filterValue) {
		// Set result title based on incoming filter and filterValue
		String resultsFragmentTitle;
		// "tag" is matched ignoring case, but the search filter must match ACTION_SEARCH exactly.
		// The remaining sort keys are matched against filterValue, not filter.
		if (filter.equalsIgnoreCase("tag")) {
			// For example, the tag "live jazz" gives the title "Collection: Live Jazz".
			resultsFragmentTitle = "Collection: " + setEachFirstLetterCapital(filterValue);
		}
		else if (filter.equals(Intent.ACTION_SEARCH)) {
			resultsFragmentTitle = getString(R.string.ConcertBrowse_ResultsFor) + '\"' + filterValue + '\"';
		}
		else if (filterValue.equalsIgnoreCase("createddesc")) {
			resultsFragmentTitle = getResources().getString(R.string.slidingMenuText_NewReleases);
		} 
		else if (filterValue.equalsIgnoreCase("watch_rank")) {
			resultsFragmentTitle = getResources().getString(R.string.slidingMenuText_TopWatched);
		}
		else if (filterValue.equalsIgnoreCase("all")) {
			resultsFragmentTitle = getResources().getString(R.string.General_Featured);
		}
		else {
			resultsFragmentTitle = filterValue;
		}
		return resultsFragmentTitle;
	}
	
	protected String setEachFirstLetterCapital(String title) {
	    StringBuilder out = new StringBuilder(title.length());
	    // The string is split on single whitespace characters, so "a  b" becomes "a", "", "b". The
	    // empty token adds only its separator, which keeps the double space.
	    String[] split = title.split("\\s");
	    for (int i = 0; i < split.length; i++) {
	        if (i > 0)
	            out.append(" ");
	        // Empty tokens come from consecutive whitespace or an empty title
	        if (split[i].isEmpty())
	            continue;
	        out.append(Character.toUpperCase(split[i].charAt(0)));
	        // Only the first character is changed. The rest of each word keeps its case, so "rOCK"
	        // becomes "ROCK".
	        out.append(split[i].substring(1));
	    }
	    return out.toString();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Capture user and session data
		FlurryAgent.onStartSession(getActivity(), "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop capturing user and session data
		FlurryAgent.onEndSession(getActivity());
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		/**
		 * Check whether the user has returned to the concert browse fragment and whether this
		 * ConcertBrowse requires its checked state to be changed.
		 */
		if (!hidden) {
			checkUpdateSelectedNavDrawerMenuItem(mCurrentConcertsResultsFragmentTitle);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys mirror the reads in onCreate. A field saved here but not read there, or the
		// reverse, loses that state on recreation.
		outState.putInt(INIT_ARG_CURRENT_VISIBLE_FRAGMENT, currentVisibleFragment);
		outState.putString(INIT_ARG_FILTER, filter);
		outState.putString(INIT_ARG_FILTER_VALUE, filterValue);
		outState.putString(INIT_ARG_SEARCH_QUERY, searchQuery);
		outState.putString(INIT_ARG_TAGGED_COLLECTION_TITLE, taggedCollectionTitle);
		outState.putString(INIT_ARG_CURRENT_RESULTS_FRAGMENT_TITLE, mCurrentConcertsResultsFragmentTitle);
		outState.putBoolean(INIT_ARG_OVERRIDE_INITIAL_LOAD_REQUEST, qOverrideInitialLoadRequest);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Track the page view
		trackActivityView("/fenberenBrowse");
		
		if(savedInstanceState==null) {
			/**
			 * 	Read the initial state from the fragment arguments.
			 */
			getBundleData(getArguments());
		} else {
			// getString returns null for a missing key. Later isEmpty and equals calls on filter,
			// filterValue and searchQuery assume a value was saved.
			currentVisibleFragment               = savedInstanceState.getInt(INIT_ARG_CURRENT_VISIBLE_FRAGMENT);
			filter 								 = savedInstanceState.getString(INIT_ARG_FILTER);
			filterValue 						 = savedInstanceState.getString(INIT_ARG_FILTER_VALUE);
			searchQuery 						 = savedInstanceState.getString(INIT_ARG_SEARCH_QUERY);
			taggedCollectionTitle 				 = savedInstanceState.getString(INIT_ARG_TAGGED_COLLECTION_TITLE);
			mCurrentConcertsResultsFragmentTitle = savedInstanceState.getString(INIT_ARG_CURRENT_RESULTS_FRAGMENT_TITLE);
			qOverrideInitialLoadRequest          = savedInstanceState.getBoolean(INIT_ARG_OVERRIDE_INITIAL_LOAD_REQUEST);
		}
		// Initialize the fragments shown when this fragment is created.
		if (!filter.equals("") || !filterValue.equals("") || !searchQuery.equals("")) {
			setInitialVisibleBrowseFragment();
		}
	}
	
	/**
	 * Expand (toggle == 0) or collapse the Toolbar SearchView.
	 */
	public void toggleToolbarSearchViewVisibility(int toggle) {
		// This assumes the host is a FenberenActivity whose menu has been created. Otherwise the cast
		// or the findItem call fails.
		FenberenActivity qActivity = (FenberenActivity) getActivity();
		MenuItem searchItem = qActivity.mCurrentMenu.findItem(R.id.search);
		// Check to see whether the searchview is expanded.
		
		boolean isSearchViewExpanded = MenuItemCompat.isActionViewExpanded(searchItem);
		// 0 expands the view. Any other value collapses it. Each request is a no-op when the view
		// is already in that state.
		if (toggle == 0) {
			if (!isSearchViewExpanded) {
				MenuItemCompat.expandActionView(searchItem); // expands the searchview in the Toolbar
			} else {
				logMessage("toggleToolbarSearchViewVisibility :: Request to expand the SearchView has been dismissed.  It's already expanded.", 4);
			}
		} else {
			if (isSearchViewExpanded) {
				MenuItemCompat.collapseActionView(searchItem); // collapses the searchview in the Toolbar
			} else {
				logMessage("toggleToolbarSearchViewVisibility :: Request to collapse the SearchView has been dismissed.  It's not currently expanded.", 4);
			}
		}
	}
	
	
	public int getCurrentVisibleFragment() {
		return currentVisibleFragment;
	}
	
	@Override
	public void trackActivityEvent(String category, String action, String label, int value) {
		AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
	}
	
	@Override
	public void trackActivityView(String page) {
		AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(page);
	}
	
	@Override
	public void logMessage(String message, int msgLogLevel) {
	}

}
