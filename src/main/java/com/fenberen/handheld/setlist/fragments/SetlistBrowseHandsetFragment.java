/*
 * Hosts a two-tab pager whose pages are both SetlistBrowseFragmentConcerts: page 0 shows featured
 * setlists and page 1 the user's own. Which tab opens, and which custom setlist to jump to, come
 * from the fragment arguments or a new intent through getBundleData, or from saved state. They are
 * kept in currentVisibleFragment and qCustomSetlistGoToId, which the page-change listener keeps in
 * step with the pager and the tab colours. The pager adapter records the page fragments both when
 * it creates them and when they are restored, so configureUI calls and the delayed new-intent
 * reload reach live instances. Billing is set up in onActivityCreated, or in onStart when the
 * package name contains "amazon", and subscribe sends guests to login instead.
 */
package com.fenberen.handheld.setlist.fragments;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrelia.json.UserProfile;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FireBaseDeepLinker;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.handheld.fragments.StateManagerFragment;
import com.fenberen.utils.Logging;

import java.util.HashMap;

public class SetlistBrowseHandsetFragment extends StateManagerFragment {

	public static final int SETLIST_BROWSE_REQUEST_CODE = 117;
	
	private static final String TAG = "SetlistBrowseHandsetFragment";
	/**
	 * Saved-state keys for qCustomSetlistGoToId and currentVisibleFragment, read back in onCreate.
	 */
	private static final String INIT_ARG_CUSTOM_SETLIST_GO_TO_ID = "initArgCustomSetlistGoToId";
	private static final String INIT_ARG_VIEW_PAGER_PAGE = "initArgViewPagerPage";

	private ViewPagerAdapter _adapter;

	private ViewPager _mViewPager;
	LinearLayout tab1Indicator, tab2Indicator, tab1Container, tab2Container;
	TextView tv1,tv2;


	private ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener;    

	/**
	 * Both page references are assigned by the pager adapter and stay null until their pages
	 * exist, which fragmentConversionUpdateUI checks.
	 */
	SetlistBrowseFragmentConcerts fragmentFeatured;
	public SetlistBrowseFragmentConcerts fragmentMySetlists;
	/**
	 * Kept so onDestroyView can cancel the delayed create-setlist dialog.
	 */
	private Runnable showCreateNewSetlistDialogRunnable = null;
	/**
	 * Custom setlist to open on the my setlists tab; cleared when the featured tab is selected or
	 * after the delayed jump in fragmentConversionOnNewIntent.
	 */
	private String qCustomSetlistGoToId;
	/**
	 * 0 is the featured tab and 1 is my setlists; saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	public int currentVisibleFragment = 0;

	TextView fenberenAllAccessTextView;
	TextView newContentTextView;
	TextView getItAllTextView;
	LinearLayout subscribeLinearLayout;

	private void setUpViewPager() {
		// With only two pages and a limit of 2, neither page is destroyed while the other is
		// shown, so both page references stay usable.
		_mViewPager.setOffscreenPageLimit(2);
		mViewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {


			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {

				case ViewPager.SCROLL_STATE_DRAGGING:

					break;

				default:
					break;
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@SuppressWarnings("deprecation")
			@Override
			public void onPageSelected(int position) {

				// Each case paints the chosen tab baby blue with a white container and the other
				// tab dark gray with a light gray container.
				switch (position){

				case 0: // we selected the first tab

					tab1Indicator.setBackgroundColor(getResources().getColor(R.color.babyblue));
					tab2Indicator.setBackgroundColor(getResources().getColor(R.color.gray_dark_indicatorTab));
					tv1.setTextColor(getResources().getColor(R.color.babyblue));
					tv2.setTextColor(getResources().getColor(R.color.gray_dark_indicatorTab));

					tab1Container.setBackgroundResource(R.drawable.selector_whitebg_babyblueselected);
					tab2Container.setBackgroundResource(R.drawable.selector_lightgraybg_babyblueselected);

					currentVisibleFragment = 0;
					// Leaving for the featured tab drops any pending jump, so a later reload of my
					// setlists does not reopen it.
					qCustomSetlistGoToId = null;

					break;

				case 1:

					tab1Indicator.setBackgroundColor(getResources().getColor(R.color.gray_dark_indicatorTab));
					tab2Indicator.setBackgroundColor(getResources().getColor(R.color.babyblue));
					tv1.setTextColor(getResources().getColor(R.color.gray_dark_indicatorTab));
					tv2.setTextColor(getResources().getColor(R.color.babyblue));

					tab1Container.setBackgroundResource(R.drawable.selector_lightgraybg_babyblueselected);
					tab2Container.setBackgroundResource(R.drawable.selector_whitebg_babyblueselected);

					// The pending setlist id is kept here, since this is the tab that uses it.
					currentVisibleFragment = 1;

					break;
				}
			}
		};

		// The listener is not attached yet, so it is called directly to paint the tabs for the
		// restored or requested page; for example, with currentVisibleFragment 1 the pager shows
		// page 1 and tab 2 is highlighted, with the pending id kept.
		_mViewPager.setCurrentItem(currentVisibleFragment);
		mViewPagerOnPageChangeListener.onPageSelected(currentVisibleFragment);
		_mViewPager.setOnPageChangeListener(mViewPagerOnPageChangeListener);
	}

	public void doSubscribe(View view) {
		subscribe(view);
	}

	@Override
	public boolean fragmentConversionGoBackToSubscriptionAfterLogin() {
		doSubscribe(null, this, TAG);
		return true;
	}

	@Override
	public void fragmentConversionOnNewIntent(Intent intent) {
		// Parsing the new extras may change currentVisibleFragment and qCustomSetlistGoToId, which
		// the runnable below reads.
		setIntent(intent);
		this.getBundleData(intent.getExtras());

		// After 500 ms, on the my setlists tab with its adapter loaded and an id pending, the
		// setlists reload and jump to that id; the pager is then moved to the chosen tab.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// on the my setlists tab, reload and jump to the requested custom setlist
				if (currentVisibleFragment == 1 && fragmentMySetlists.setlistsAdapterMySetlists != null && qCustomSetlistGoToId != null){
					fragmentMySetlists.getSetlists(true, qCustomSetlistGoToId, false);
					// Cleared so a later intent without an id does not repeat the jump.
					qCustomSetlistGoToId = null;
				}


				_mViewPager.setCurrentItem(currentVisibleFragment);
			}
		}, 500);  
	}

	@Override
	public boolean fragmentConversionReinitializeBilling() {
		if(!this.getPackageName().contains("amazon")){ // Amazon builds set the billing handler in onStart
			setBillingHandler(TAG);
		}

		return true;
	}

	@Override
	public void fragmentConversionUpdateUI (boolean isConfigurationChange){
		super.fragmentConversionUpdateUI(isConfigurationChange);

		if (fragmentFeatured == null || fragmentMySetlists == null) // if either of these is null, the pages aren't ready yet.
			return;

		// Only the my setlists page receives the pending id; featured has no custom setlist
		// target.
		fragmentFeatured.configureUI(null);
		fragmentMySetlists.configureUI(qCustomSetlistGoToId);
	}

	/**
	 * Reads the nested "fenberenDataBundle". A deep link sets the tab from its "value" param, and
	 * "featured" overrides that. If neither is present, the current tab is left unchanged.
	 */
	public void getBundleData(Bundle bundle) {

		if (bundle == null || bundle.isEmpty() || !bundle.containsKey("fenberenDataBundle")){
			return; // return if theres nothing in the intent we could possibly care about.
		}

		// From here on only the nested bundle is read.
		bundle = bundle.getBundle("fenberenDataBundle");

		// Grab our bundle data
		String[] deepLinkParams = bundle.getStringArray("deepLinkParams");
		boolean handled = false;
		// The default true is applied only when a deep link or "featured" key marks the bundle as
		// handled; otherwise the tab is left alone.
		boolean isFeatured = true;


		if (deepLinkParams != null){ // deep link: the "value" param says whether to show the featured tab
			@SuppressWarnings("unchecked")
			HashMap<String, String> deepLinkHashMap = FireBaseDeepLinker.getDeepLinkHashMap((bundle.getStringArray("deepLinkParams")));
			// Boolean.parseBoolean is true only for "true" in any case, so "TRUE" picks the
			// featured tab and "yes" or "1" pick my setlists.
			isFeatured = Boolean.parseBoolean(((String) deepLinkHashMap.get("value")).toString());
			handled = true;
		}

		// Only the exact string "true" triggers the dialog; for subscribers it is posted on the
		// activity handler after 1000 ms and the runnable is kept so onDestroyView can remove it.
		if (bundle.getString("showCreateSetlistDialog") != null && bundle.getString("showCreateSetlistDialog").equals("true")){
			if(FenberenActivity.isUserSubscribed()){
				this.showCreateNewSetlistDialogRunnable = new Runnable() { //show the create setlist dialog if available
					public void run() {
						fragmentMySetlists.showCreateSetlistDialog();
					}
				};			

				((FenberenActivity)getActivity()).getFenberenActivityHandler().postDelayed(showCreateNewSetlistDialogRunnable, 1000);
			}

			else 
				Logging.logInfoIfEnabled(TAG, "getBundleData :: Not showing create setlist dialog.  User isn't a subscriber!", Log.INFO);
		}

		if (bundle.containsKey("featured")){ // an explicit featured flag overrides the deep link value
			// A "featured" key mapped to null parses as false and selects my setlists.
			isFeatured = Boolean.parseBoolean(bundle.getString("featured"));
			handled = true;

			if (!isFeatured) // my setlists tab: remember which custom setlist to open
				qCustomSetlistGoToId  = bundle.getString("goToCustomSetlistId");
		}

		// Example: a deep link value "true" followed by "featured" = "false" ends on tab 1 with
		// goToCustomSetlistId read as the pending target.
		if (handled){
			if (isFeatured)
				currentVisibleFragment = 0;
			else
				currentVisibleFragment = 1;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When FenberenApplication.amIDead() returns true, analytics, the title, billing and the
		// configuration pass below are all skipped.
		if (FenberenApplication.amIDead())
			return;

		trackActivityView("/fenberenSetlistBrowse");
		setCustomActionBarTextView("<font color='#ffffff'>" + getString(R.string.General_Setlists) + "</font>");

		if(!this.getPackageName().contains("amazon")){ // Amazon builds set the billing handler in onStart
			setBillingHandler(TAG);
		}

		// Runs the configuration-change path once with the current configuration.
		this.onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	public void onCreate(@Nullable Bundle savedState) {
		super.onCreate(savedState);

		// Arguments are applied only on first creation; on recreation the saved tab and pending id
		// are restored instead, so the tab the user last had wins over the original request.
		if (savedState == null)
			this.getBundleData(getArguments());

		else{
			currentVisibleFragment = savedState.getInt(INIT_ARG_VIEW_PAGER_PAGE);
			qCustomSetlistGoToId = savedState.getString(INIT_ARG_CUSTOM_SETLIST_GO_TO_ID);
		}


	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	
		// Item id 12 marks the create-setlist entry and is used just below to find it again.
		menu.add (Menu.NONE, 12, Menu.NONE, getString(R.string.SetlistBrowseXML_CreateNewSetlist))
		.setIcon(R.drawable.ic_add_white_48dp);

		setShowAsAction(menu.findItem(12), MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Keeps the search action in the overflow menu, set before the base class builds its
		// items.
		this.searchShowAction = MenuItem.SHOW_AS_ACTION_NEVER;

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Not attached to the container here; the base class receives this view in onCreateView
		// below.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.setlistbrowse, container, false); // inflate the view

		_mViewPager = (ViewPager)view.findViewById(R.id.setlistbrowse_viewPager);

		_adapter = new ViewPagerAdapter(getChildFragmentManager());

		_mViewPager.setAdapter(_adapter);
		tv1 = (TextView) view.findViewById(R.id.tab1Text);
		tv2 = (TextView) view.findViewById(R.id.tab2Text);
		tab1Indicator = (LinearLayout)view.findViewById(R.id.tab1Indicator);
		tab2Indicator = (LinearLayout)view.findViewById(R.id.tab2Indicator);
		tab1Container = (LinearLayout) view.findViewById(R.id.tab1Container);
		tab2Container = (LinearLayout) view.findViewById(R.id.tab2Container);

		// Starts with the featured tab's look; setUpViewPager then repaints for the actual
		// currentVisibleFragment.
		tab1Indicator.setBackgroundColor(getResources().getColor(R.color.babyblue));
		tab2Indicator.setBackgroundColor(getResources().getColor(R.color.gray_dark_indicatorTab));
		tv1.setTextColor(getResources().getColor(R.color.babyblue));
		tv2.setTextColor(getResources().getColor(R.color.gray_dark_indicatorTab));
		tab1Container.setBackgroundResource(R.drawable.selector_whitebg_babyblueselected);
		tab2Container.setBackgroundResource(R.drawable.selector_lightgraybg_babyblueselected);		


		tab1Container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_mViewPager.setCurrentItem(0);
			}
		});

		tab2Container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_mViewPager.setCurrentItem(1);
			}
		});

		// Must run after the tab views above are found, because the listener and its first direct
		// call write to them.
		setUpViewPager();

		return super.onCreateView(inflater, view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Cancels a pending create-setlist dialog so it cannot run after this view is gone.
		if ( getActivity() != null &&  ((FenberenActivity)getActivity()).getFenberenActivityHandler() != null)
			((FenberenActivity)getActivity()).getFenberenActivityHandler().removeCallbacks(showCreateNewSetlistDialogRunnable);

		super.onDestroyView();
		// Detaches the listener so later page events cannot write to the released tab views.
		_mViewPager.setOnPageChangeListener(null);

	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		// Saves the tab and pending id so onCreate can restore them instead of re-reading the
		// arguments.
		outBundle.putInt(INIT_ARG_VIEW_PAGER_PAGE, currentVisibleFragment);
		outBundle.putString(INIT_ARG_CUSTOM_SETLIST_GO_TO_ID, qCustomSetlistGoToId);

		super.onSaveInstanceState(outBundle);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Amazon builds set the billing handler here
		if(this.getPackageName().contains("amazon")){ 
			setBillingHandler(TAG);
		}
	}

                   
	public void setViewPagerItem(int pageIndex, boolean smoothScroll){
		_mViewPager.setCurrentItem(pageIndex, smoothScroll);
	}

	public void subscribe(View view){
		// Guests cannot subscribe; they are sent to the login screen.
		if (!UserProfile.isGuest()) {
			setBillingHandler(TAG);
			doSubscribe(view, this, "SetlistBrowseHandset");
		}

		else
			redirectGuestToLoginScreen(31);		
	}

	@Override
	public void trackActivityEvent(String category, String action, String label, int value) {
		AnalyticsUtils.getInstance(this).trackEvent(category, action, label, value);
	}

	@Override
	public void trackActivityView(String screenName) {
		AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(screenName);
	}

	/**
	 * FragmentStatePagerAdapter calls getItem only when no saved fragment exists for a position,
	 * while instantiateItem runs for both new and restored pages, so both record the page
	 * references.
	 */
	public class ViewPagerAdapter extends FragmentStatePagerAdapter {


		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}


		@Override
		public Fragment getItem(int position) {
			switch(position){
			case 0:
				fragmentFeatured = SetlistBrowseFragmentConcerts.newInstance(SetlistBrowseFragmentConcerts.SETLIST_TYPE_FEATURED, null);
				return fragmentFeatured;

			case 1:
				// The pending id is passed to a newly created my setlists page so it can open that
				// setlist.
				fragmentMySetlists = SetlistBrowseFragmentConcerts.newInstance(SetlistBrowseFragmentConcerts.SETLIST_TYPE_MY_SETLISTS, qCustomSetlistGoToId);
				return fragmentMySetlists;

			default:
				// getCount is 2, so only positions 0 and 1 are valid.
				throw new IllegalArgumentException("Nope.  Stop it.  Use your brain.");
			}
			
			
		}

		@Override
		public Object instantiateItem(ViewGroup viewGroup, int position) {
			// The cast holds because getItem only ever returns SetlistBrowseFragmentConcerts
			// pages.
			SetlistBrowseFragmentConcerts concertsFragment = (SetlistBrowseFragmentConcerts) super.instantiateItem(viewGroup, position);
			switch(position){
			case 0:
				fragmentFeatured = concertsFragment; // 0 = featured, 1 = my setlists
				break;

			case 1:
				fragmentMySetlists = concertsFragment;
				break;

			default:
				throw new IllegalArgumentException("Nope.  No.  No NO NO.  Stop it.  Use your brain.");
			}

			return concertsFragment;
		}

	}
}
