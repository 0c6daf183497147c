/*
 * Handset version of the concert browse screen: a four-page pager whose pages 0, 1 and 2 are term
 * lists for A-Z, Decade and Genre and whose page 3 shows concert results. Picking a term calls
 * back into onTermsListItemClicked, which stores the filter, moves the pager to page 3 and asks
 * the results fragment to load; that fragment reports back through onRequestComplete. On the
 * results page the back key returns to the term list that matches the current filter. Page
 * fragments are cached in fields both when the pager creates them and when it hands back existing
 * ones.
 */
package com.fenberen.handheld.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrelia.json.Concerts;
import com.fenberen.core.R;

public class ConcertBrowseFragmentHandset extends ConcertBrowseFragmentController implements ConcertBrowseFragmentController.OnRetrieveConcertsRequestCompletedListener, ConcertBrowseFragmentController.OnTermsListItemClickedListener{
	private static final String TAG = "ConcertBrowseFragmentHandset";
	/**
	 * Title view of the search tab, index 3 in the tab list; it is switched to the results label
	 * when a load finishes.
	 */
	private TextView qTabSearchTextView;
	/**
	 * Cached page fragments, filled by onGetItem for new pages and by instantiateItem for pages
	 * the pager already holds; the scroll and request methods rely on them being set before they
	 * run.
	 */
	private ConcertBrowseFragmentHandsetTerms qTermsFragmentAthruZ;
	private ConcertBrowseFragmentHandsetTerms qTermsfragmentDecade;
	private ConcertBrowseFragmentHandsetTerms qTermsFragmentGenre;
	private ConcertBrowseFragmentHandsetConcerts qDynamicConcertsFragment;


	@Override
	public void initializeTabs() {
		// Tabs are added in page order, so list index 3 is the search tab that onCreateView reads
		// and that is relabelled below.
		qTabsArray.add((LinearLayout) qTabsLayout.findViewById(R.id.tabArtist));
		qTabsArray.add((LinearLayout) qTabsLayout.findViewById(R.id.tabDecade));
		qTabsArray.add((LinearLayout) qTabsLayout.findViewById(R.id.tabGenre));
		qTabsArray.add((LinearLayout) qTabsLayout.findViewById(R.id.tabSearch));
		super.initializeTabs();
		
		//Have to set the text explicitly after setting the array list so we overwrite the default h2 tags
		((TextView) qTabsArray.get(3).findViewById(R.id.tabTitle)).setText(getResources().getString(R.string.General_Search).toUpperCase());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.concertbrowse, container, false);
		super.initCommonUIObjects(rootView);
		// Index 3 of the tab list is read here, so the tab list must already be filled by this
		// point.
		qTabSearchTextView = (TextView) qTabsArray.get(3).findViewById(R.id.tabTitle);
		return super.onCreateView(inflater, rootView, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState ) {
		super.onActivityCreated(savedInstanceState);
		// Only reapplies the dialog listener when one is set.
		if(mConcertBrowseDialogListener != null) {
			setConcertBrowseDialogActionListener(mConcertBrowseDialogListener);
		}
	}
	
	@Override
	public boolean fragmentConversionOnKeyDown(int keyCode, KeyEvent event){
		// Decade goes back to page 1, Genre to page 2 and A-Z to page 0; any other filter, or any
		// other visible page, leaves the key unhandled so the caller processes it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (currentVisibleFragment == 3)) { // Only handle back press on the concerts list
			if (filter.equals("Decade")) {
				_mViewPager.setCurrentItem(1);	
				return true;  //handled here
			}else if (filter.equals("Genre")) {
				_mViewPager.setCurrentItem(2);
				return true;  //handled here
			}else if (filter.equals("A-Z")) {
				_mViewPager.setCurrentItem(0);
				return true;  //handled here
			}
		}
		return false;  //don't handle here
	}
	
	/**
	 * Overridden from parent controller to always switch to the concerts results page
	 * before requesting the concerts.
	 */
	@Override
	protected void getConcerts(final int requestType, final String filter, final String filterValue, final int concertsLimit){
		// The loading title is set first so the action bar does not keep the previous result title
		// while the request runs.
		setResultsFragmentTitle(getString(R.string.loading));
		setCustomActionBarTextView(mCurrentConcertsResultsFragmentTitle);
		_mViewPager.setCurrentItem(3);
		// The results fragment only sends its request once its view exists, so this call is posted
		// to run after the pager has switched to page 3.
		handler.post(new Runnable() {  //have to render view BEFORE we can ask concerts fragment for an object
			public void run() {
				qDynamicConcertsFragment.setFullScreenImageWidth(fullScreenImageWidth);
				qDynamicConcertsFragment.retrieveConcerts(requestType, concertsLimit, 
						filter, filterValue, ConcertBrowseFragmentHandset.this);
			}
		});
	}
	
	@Override
	protected void loadDefaultView(){
		super.loadDefaultView();
		// After the parent loads the default view, the flag is cleared, so an A-Z page created
		// later by onGetItem gets false as its second argument.
		qOverrideInitialLoadRequest = false;
	}
	
	@Override
	protected void setInitialVisibleBrowseFragment(){  //for tracking what fragment the user is looking at
		// 3 is the results page index in this pager.
		this.currentVisibleFragment = 3;
	}

	/**
	 * Receives a fragment the pager already holds for a position and re-caches it and its
	 * listeners the same way onGetItem does for new ones; positions outside 0 to 3 throw.
	 */
	@Override
	protected Fragment instantiateItem(Fragment fragment, int position){
		ConcertBrowseFragmentHandsetTerms f = null;
		switch (position){
			case 0:
				qTermsFragmentAthruZ = (ConcertBrowseFragmentHandsetTerms) fragment;
				f = qTermsFragmentAthruZ;
				break;
			case 1:
				qTermsfragmentDecade = (ConcertBrowseFragmentHandsetTerms) fragment;
				f = qTermsfragmentDecade;
				break;
			case 2:
				qTermsFragmentGenre = (ConcertBrowseFragmentHandsetTerms) fragment;
				f = qTermsFragmentGenre;
				break;
			case 3:
				qDynamicConcertsFragment = (ConcertBrowseFragmentHandsetConcerts) fragment;
				qDynamicConcertsFragment.setOnRetrieveConcertsRequestCompletedListener(this); 
				return fragment;  //do not set click listener on retrieve fragment
			default:
				throw new IllegalArgumentException("Stop it.  Start using your brain, please.");
		}
		f.setTermsListItemClickListener(this);
		return fragment;
	}
	
	/**
	 * Terms are requested only once the scroll has finished; page 3 requests nothing here because
	 * results are loaded through getConcerts.
	 */
	@Override
	protected void onViewPagerPageScrollFinished(int position) {
		switch (position) {
			case 0:
				qTermsFragmentAthruZ.requestTerms("A-Z");
				break;
			case 1:
				qTermsfragmentDecade.requestTerms("Decade");
				break;
			case 2:
				qTermsFragmentGenre.requestTerms("Genre");
				break;
		}
		toggleAutomaticSearchViewVisibility();
	}
	
	private void toggleAutomaticSearchViewVisibility() {
		// The toolbar search view is shown only on the results page while nothing is loaded;
		// concertsLoaded also counts a pending request, so it is hidden during a load on page 3.
		boolean haveLoadedSearchResults = qDynamicConcertsFragment.concertsLoaded();
		boolean shouldBeVisible = currentVisibleFragment == 3 && !haveLoadedSearchResults;
		int searchVisibility = shouldBeVisible ? View.VISIBLE : View.INVISIBLE;
		toggleToolbarSearchViewVisibility(searchVisibility);
	}
	
	/**
	 * Term pages pass their filter name; only the A-Z page follows the override flag, while Decade
	 * and Genre always pass true.
	 */
	@Override
	public Fragment onGetItem(int position) {
		Fragment f = null;
		switch (position){
			case 0:
				qTermsFragmentAthruZ = ConcertBrowseFragmentHandsetTerms.newInstance("A-Z", qOverrideInitialLoadRequest);
				f = qTermsFragmentAthruZ;
				break;
			case 1:
				qTermsfragmentDecade = ConcertBrowseFragmentHandsetTerms.newInstance("Decade", true);
				f = qTermsfragmentDecade;
				break;
			case 2:
				qTermsFragmentGenre = ConcertBrowseFragmentHandsetTerms.newInstance("Genre", true);
				f = qTermsFragmentGenre;
				break;
			case 3:
				qDynamicConcertsFragment = ConcertBrowseFragmentHandsetConcerts.newInstance();
				qDynamicConcertsFragment.setOnRetrieveConcertsRequestCompletedListener(this);
				return qDynamicConcertsFragment;  //do not set click listener on retrieve fragment
			default:
				throw new IllegalArgumentException("You're doing something terribly wrong.");
		}
		((ConcertBrowseFragmentHandsetTerms) f).setTermsListItemClickListener(this);
		return f;
	}
	
	/**
	 * Called when a dynamic fragment response completes.
	 */
	@Override
	public void onRequestComplete(com.syrelia.json.Concerts qConcertObject) {
		updateController(qConcertObject);  //set the data fields in the controller in case something changes
		// The search tab label switches to the results text after every completed request, whether
		// or not concerts came back.
		qTabSearchTextView.setText(getString(R.string.navigationBarBrowseXML_Results));
	}

	/**
	 * Called when a user clicks an item on one of the terms list
	 */
	@Override
	public void onTermsListItemClicked(Bundle clickedTermsFragmentArgs) {
		// The clicked term fragment's arguments carry the filter name and chosen value; the search
		// query is blanked because this request uses the filter-value type.
		filter 		= clickedTermsFragmentArgs.getString("filter");
		filterValue	= clickedTermsFragmentArgs.getString("filterValue");
		searchQuery = "";
		clearFenberenFragmentBundleArgs();
		setResultsFragmentTitle(deriveResultsTitleFromFilterAndValue(filter, filterValue));
		// Limit 0 is passed to the results fragment, which stores it as the Concerts object's
		// endRecord.
		getConcerts(Concerts.REQUEST_TYPE_FILTER_VALUE, filter, filterValue, 0);
	}
	
}
