package com.fenberen.fenberenGTV;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;

import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenApplication;
import com.fenberen.fenberenGTV.fragment.AdapterViewFragment;
import com.fenberen.fenberenGTV.fragment.ConcertsGridViewFragment;
import com.fenberen.fenberenGTV.fragment.TracksListViewFragment;
import com.fenberen.fenberenGTV.uiutils.ButtonWhiteBorderRounded;
import com.fenberen.fenberenGTV.uiutils.TVNavigationMenu;
import com.fenberen.utils.MyQChangeListener;
import com.fenberen.utils.SafeMargin;

/**
 * Hosts the My Q screen, with two buttons switching one fragment slot between concerts and tracks.
 * qDynamicAdapterViewFragment is null only until the first loadFragment call in onCreate.
 */
public class MyQGTV extends FenberenActivityGTV {
	private static String TAG = "MyQGTV";
	private final static int FRAGMENT_MY_Q_CONCERTS = 0;
	private final static int FRAGMENT_MY_Q_TRACKS = 1;
	private FrameLayout fragmentFrame;
	private ButtonWhiteBorderRounded myQConcertsBtn;
	private ButtonWhiteBorderRounded myQTracksBtn;
	private AdapterViewFragment qDynamicAdapterViewFragment = null;
	/**
	 * -1 matches neither fragment constant, so the first loadFragment call always builds a
	 * fragment instead of returning early.
	 */
	private int qCurrentMyQFragmentType = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// For logging to google analytics
		this.trackActivityView("/myQ/");

		// Set the content view.
		setContentView(com.fenberen.coreGTV.R.layout.my_q);

		// Get view's by id....
		fragmentFrame = (FrameLayout) this.findViewById(com.fenberen.coreGTV.R.id.my_q_dynamic_fragment_frame);
		myQConcertsBtn = (ButtonWhiteBorderRounded) this.findViewById(com.fenberen.coreGTV.R.id.show_my_q_concerts);
		myQTracksBtn = (ButtonWhiteBorderRounded) this.findViewById(com.fenberen.coreGTV.R.id.show_my_q_tracks);

		// Configure event handling for when the users clicks the my q concerts button...
		myQConcertsBtn.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				loadFragment(FRAGMENT_MY_Q_CONCERTS);
			}
		});
		
		// Configure event handling for when the users clicks the my q tracks button...
		myQTracksBtn.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				loadFragment(FRAGMENT_MY_Q_TRACKS);
			}
		});
		
		// Load the my q concerts view by default...
		loadFragment(FRAGMENT_MY_Q_CONCERTS);

		// Configure safe margin
		qSafeMargin.setSafeMarginChangedListener(new SafeMargin.OnSafeMarginChangedListener() {
			@Override public void onSafeMarginChanged(boolean safeMarginEnabled) {
				// Guards the case where the listener fires before any fragment has been created.
				if (qDynamicAdapterViewFragment != null) {
					qDynamicAdapterViewFragment.onReloadUi();
				}
			}
		});

		// Listen for my q updates...
		setMyQChangeListener(new MyQChangeListener() {

			@Override
			public void onMyQConcertsChanged() {
				// The type check keeps a concerts change from reloading the tracks list, and the
				// reverse.
				if (qDynamicAdapterViewFragment != null && qCurrentMyQFragmentType == FRAGMENT_MY_Q_CONCERTS) {
					qDynamicAdapterViewFragment.onReloadDataFromApi();
				}
			}

			@Override
			public void onMyQTracksChanged() {
				if (qDynamicAdapterViewFragment != null && qCurrentMyQFragmentType == FRAGMENT_MY_Q_TRACKS) {
					qDynamicAdapterViewFragment.onReloadDataFromApi();
				}
			}
		});
		
		// Create billing handler for subscriptions.
		if(!com.fenberen.core.FenberenApplication.isAmazonBox()) {
			setBillingHandler(TAG);
		}
	}

	//===============================================================================================
	// (non-Javadoc)
	// @see android.app.Activity#onResume()
	//===============================================================================================
	@Override
	public void onResume() {
		//  Save the button's name to know which screen list to show...
		setCurrentNavigationMenuId(TVNavigationMenu.FENBEREN_NAV_BUTTON_MY_Q);
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		// Call super
		super.onStart();

		// Create billing handler for subscriptions.
		if(com.fenberen.core.FenberenApplication.isAmazonBox()) {
			setBillingHandler(TAG);
		}

	}
	
	//===============================================================================================
	// Add the my q track or concerts fragment to the fragment frame
	//===============================================================================================
	private void loadFragment(int fragmentToLoad) {
		// If the current fragment is the one we want, do nothing...
		if (qCurrentMyQFragmentType == fragmentToLoad)
			return;
		
		switch (fragmentToLoad) {
			case FRAGMENT_MY_Q_CONCERTS:
				// Styles the buttons...
				myQTracksBtn.setSelectedState(false);
				myQConcertsBtn.setSelectedState(true);
				
				// Creates the my q concerts fragment...
				qDynamicAdapterViewFragment = new ConcertsGridViewFragment();
				qDynamicAdapterViewFragment.setFragmentType(ConcertsGridViewFragment.TYPE_MY_Q_CONCERTS);
				break;
			case FRAGMENT_MY_Q_TRACKS:
				// Styles the buttons...
				myQConcertsBtn.setSelectedState(false);
				myQTracksBtn.setSelectedState(true);
				
				// Creates the my q tracks fragment...
				qDynamicAdapterViewFragment = new TracksListViewFragment();
				qDynamicAdapterViewFragment.setFragmentType(TracksListViewFragment.TYPE_MY_Q_TRACKS);
				break;
		}

		// Loads the my q fragment chosen by the user
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The fragment is always new and replace drops the previous one, so no state carries over
		// between tabs.
		fragmentTransaction.replace(fragmentFrame.getId(), qDynamicAdapterViewFragment);
		fragmentTransaction.commit();
		// Set only after the commit call, so a later call with the same type returns early.
		qCurrentMyQFragmentType = fragmentToLoad;
	}
	
	@Override
	public void updateUI(boolean requestFocus) {
		super.updateUI(requestFocus);
		// This has no null check and relies on onCreate having already loaded a fragment.
		qDynamicAdapterViewFragment.onReloadDataFromApi();
	}
	
	//===============================================================================================
	// Request focus on the current my q button...
	//===============================================================================================
	private void requestFocusOnActiveMyQBtn(){
		// Any type other than concerts falls to the tracks button.
		if(qCurrentMyQFragmentType == MyQGTV.FRAGMENT_MY_Q_CONCERTS){
			myQConcertsBtn.requestFocus();
		}
		else{
			myQTracksBtn.requestFocus();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The view available to the navigation pad...
		int currentFocusedViewId = getCurrentFocusedViewId();
		
		// See if the key pressed can be consumed here...
		switch(keyCode)
		{
			// Dpad / normal keyboard control keys
			case KeyEvent.KEYCODE_DPAD_UP:
				// Up from the list goes to the highlighted tab button rather than the default
				// focus search.
				if(qDynamicAdapterViewFragment.adapterViewFocused()) {
					requestFocusOnActiveMyQBtn();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (currentFocusedViewId == myQConcertsBtn.getId() || currentFocusedViewId == myQTracksBtn.getId()) {
					// Down from either tab button goes to the first item of the list.
					qDynamicAdapterViewFragment.requestFocusOnCurrentlyShowingView(0);
					return true;
				}
				else if(qTVNavigationMenu.hasFocus()){
					requestFocusOnActiveMyQBtn();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(currentFocusedViewId == com.fenberen.coreGTV.R.id.networkFailedButton) {
					// The network failed button always gets the focus, just consume it...
					return true;
				}
				// If the current view that has focus is the dynamic adapter view then eat the key event so the menu items don't get the focus.
				else if(qDynamicAdapterViewFragment.adapterViewFocused()) {
					return true;
				}
				break;
				
			case KeyEvent.KEYCODE_BUTTON_A:
				// Only handle the A button when the list view has selected an item..
				if (qDynamicAdapterViewFragment.adapterViewFocused() && qCurrentMyQFragmentType == FRAGMENT_MY_Q_CONCERTS) {
					((ConcertsGridViewFragment) qDynamicAdapterViewFragment).openConcertGridItem();
					return true;
				}
		}
		
		// Keys not consumed above fall back to the base class handling.
		return super.onKeyDown(keyCode, event);
	}
	
	//===============================================================================================
	// Subscribes the logged in user.
	//===============================================================================================
	public void subscribe() {
		doSubscribe(null, MyQGTV.this, TAG);
	}
	
	@Override
	public void trackActivityView(String eventName) {
		AnalyticsUtils googleAnalytics = AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(this));
		googleAnalytics.trackPageView(eventName);
	}
	
	//===============================================================================================
	// Events are not tracked from this screen.
	//===============================================================================================
	@Override
	public void trackActivityEvent(String category, String action, String label, int value) {
	}
}
