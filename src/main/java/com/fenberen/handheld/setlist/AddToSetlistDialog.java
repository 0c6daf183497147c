package com.fenberen.handheld.setlist;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syrelia.json.Concert;
import com.syrelia.json.Concerts;
import com.syrelia.json.Setlist;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenActivityAsDialog;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.handheld.fragments.ConcertBrowseFragmentController;
import com.fenberen.handheld.fragments.ConcertBrowseFragmentHandset;
import com.fenberen.handheld.fragments.ConcertBrowseFragmentTablet;
import com.fenberen.handheld.fragments.FenberenFragmentConverter;
import com.fenberen.utils.ActionListener;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity for handling selecting concerts during the add to setlist functionality.
 *
 */
public class AddToSetlistDialog extends FenberenActivityAsDialog {
	
	private static final String TAG = AddToSetlistDialog.class.getSimpleName();

	public RelativeLayout addToSetlistDialogRoot;
	public LinearLayout allConcertsLinearLayout;
	public LinearLayout topContainerAllConcerts;
	public LinearLayout singleConcertLinearLayout;
	public ListView seeAllConcertsListView;
	public ListView addToSetlistListView;
	public ProgressBar spinningProgress;
	public AddToSetlistAdapter addToSetlistAdapter;
	public Button confirmSetlistAddButton;
	public Concerts concerts;
	/**
	 * Tracks queued across every concert visited. It drives the confirm button label and whether
	 * the top container is shown.
	 */
	public int numberOfTotalTracksToBeAdded = 0;
	public String currentSetlistId = "";
	public boolean updateSetlistSuccess = false;
	/**
	 * Parallel lists: entry i of the concert ids belongs with entry i of the track numbers, and
	 * both are sent in that order.
	 */
	public ArrayList<String> tempConcertIdsArrayList = new ArrayList<>();
	public ArrayList<String> tempTrackNumbersArrayList = new ArrayList<>();
	
	/**
	 * Browse fragment shown when the concert listing is displayed as a fragment.
	 */
	ConcertBrowseFragmentController concertBrowseFragment;
	
	/*
	These listeners are used by the fragment to actually invoke the track lists events.
	*/
	private ActionListener mBrowseFragmentTrackListener = new ActionListener() {
		// When the fragment is shown, tapping a concert loads its tracks the same way as tapping a
		// row in the plain list.
		public void onActionTrigger(Context context, HashMap<String, Object> data) {
			String whichConcert = data.get("concert_id").toString();
			GetDataFromServer data2 = new GetDataFromServer(true, 1, whichConcert);
			data2.execute();
		}
	};

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class creates
        // the activity.
        qUseFenberenToolbar = true;
		super.onCreate(savedInstanceState);
		Logging.logInfoIfEnabled(TAG, "addToSetlistDialog shown...", Log.DEBUG);
        trackActivityView("/setlistAddToSetlist");
		
		setContentView(R.layout.addtosetlistdialog);

        initFenberenToolbar();
        setActionBarLayout();

		/**
		 * Updating the look of the popup dialog to compensate for migrating it to an activity.
		 */
		getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent50percent)));
		addToSetlistDialogRoot = ((RelativeLayout)findViewById(R.id.addToSetlistDialogRoot));
		// A 10 dp margin on every side lets the translucent window background show around the
		// dialog content.
		int margin = FenberenActivity.getDPfromInt(10);
		ViewGroup.MarginLayoutParams mlp =  (ViewGroup.MarginLayoutParams)addToSetlistDialogRoot.getLayoutParams();
		mlp.setMargins(margin, margin, margin, margin);
		addToSetlistDialogRoot.setLayoutParams(mlp);
		
		allConcertsLinearLayout = ((LinearLayout)findViewById(R.id.allConcertsLinearLayout));
		topContainerAllConcerts = ((LinearLayout)findViewById(R.id.topContainerAllConcerts));
		singleConcertLinearLayout = ((LinearLayout)findViewById(R.id.singleConcertLinearLayout));
		seeAllConcertsListView = ((ListView)findViewById(R.id.seeAllConcertsListView));
		addToSetlistListView = ((ListView)findViewById(R.id.addToSetlistListView));
		spinningProgress = ((ProgressBar)findViewById(R.id.spinningProgress));
		confirmSetlistAddButton = ((Button)findViewById(R.id.sendToServerButton));

		Intent intent = this.getIntent();
		// Null if the caller passed no extra. It is sent to the server unchanged.
		currentSetlistId = intent.getStringExtra("currentSetlistId");

		/*
		Initializing the browse listing.
		 */
		new GetDataFromServer(true, 0, "A-Z", "all", 1).execute();

	}

	/**
	 * Method wiring up the action for the confirm button on the popup window.
	 * @param v
	 */
	public void sendToServer(View v) {
		AddToSetlist setlist = new AddToSetlist();
		setlist.execute();
	}

	/**
	 *
	 * Function to handle pressing the OK button
	 *
	 */
	public void addSongsToTempSetlist(View v){
		// arraylist of temp selected songs
		ArrayList<String> tempSelectedSongs = new ArrayList<>();
		// grab the temp selected songs array list
		tempSelectedSongs = addToSetlistAdapter.tempSelectedSongsArrayList;
		 // grab temp selected concert
		String tempConcertId = addToSetlistAdapter.getConcertId();

		// Add the whole list of tempSelectedSongs to the long term arraylist for later adding to server
		for(int i=0; i<tempSelectedSongs.size(); i++){ // go through the current temp selected songs list, and add to the long term array list we have
			// The adapter's concert id is stored once per track, so tracks from several concerts
			// can be queued before one send.
			tempTrackNumbersArrayList.add(tempSelectedSongs.get(i));
			tempConcertIdsArrayList.add(tempConcertId);
			// increment our total and update the button display
			numberOfTotalTracksToBeAdded++;
		}
		// update button display
		confirmSetlistAddButton.setText(getString(R.string.AddToSetlistDialog_AddTracks) + " (" + numberOfTotalTracksToBeAdded +")");
		// Then return to the concert listing
		goBackToMainConcertListing(null);
	}

	/**
	 * Method wiring up the action for the cancel button on the popup window.
	 * @param v
	 */
	public void cancelAddToSetlistDialog(View v) {
		finish();		
	}
	
	/**
	 * Do navigation for the secondary menu items.
	 * Home goes back and returns true; anything else is passed to the parent.
	 */
	@Override
	public boolean doMenuSelection(int id) {
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.doMenuSelection(id);
	}

	/**
	 * Function to handle making and displaying the list of all concerts
	 */
	public void makeAllConcertsList(Object[] data){
		
		// The concert list uses type 0 with no concert id. Creating it also disables the OK
		// button.
		addToSetlistAdapter = new AddToSetlistAdapter(this, data, 0, "");
		seeAllConcertsListView.setAdapter(addToSetlistAdapter);
		seeAllConcertsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are the HashMaps from the server's concert list, and "concert_id" must be
				// present.
				HashMap<String, Object> currentTappedItem = (HashMap<String, Object>) parent.getItemAtPosition(position);
				String whichConcert = currentTappedItem.get("concert_id").toString();
				GetDataFromServer data = new GetDataFromServer(true, 1, whichConcert);
				data.execute();
				spinningProgress.setVisibility(View.VISIBLE);
				allConcertsLinearLayout.setVisibility(View.GONE);
			}
		});

		// Hide search while the concert list is shown
		mCurrentMenu.findItem(R.id.search).setVisible(false);
		showAllConcertsUI(0);
	}

	/**
	 * Function to create the list to be displayed to the user
	 * @param contentData
     */
	public void makeConcertList(final HashMap<String, Object> contentData){
		String concertName = "";
		String concertId = "";
		String artistName = "";
		Object[] concertTracks = (Object[])contentData.get("songs");
		concertId = contentData.get("concert_id").toString();
		concertName = contentData.get("concert_name").toString();
		artistName = contentData.get("artist_name").toString();
		
		// A new adapter per concert means any unconfirmed selection from a concert viewed earlier
		// is dropped.
		addToSetlistAdapter = new AddToSetlistAdapter(this, concertTracks, 1, concertId);
		addToSetlistListView.setAdapter(addToSetlistAdapter);
		addToSetlistAdapter.notifyDataSetChanged();
		addToSetlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addToSetlistAdapter.invokeTrackSelection(position);			}
		});
		singleConcertLinearLayout.setVisibility(View.VISIBLE);
		allConcertsLinearLayout.setVisibility(View.GONE);
		spinningProgress.setVisibility(View.GONE);
		mCurrentMenu.findItem(R.id.search).setVisible(false);

		// Sets the title to be displayed.
        setCustomActionBarTextView(concertName + getString(R.string.General_By) + artistName);
	}
	
	/**
	 * Converted Async task for getting the back end data from the servers.
	 */
	class GetDataFromServer extends AsyncTask<Void, Void, Void> {

		/* Concert reference variables for constructing the lists */
		private boolean refresh = false;
		/**
		 * Both flags are set together, so a failure in either fetch shows the same network alert.
		 */
		private boolean failed = false;
		private boolean failedNetwork = false;
		private String concertId = null;
		/**
		 * Starts non-null, so onPostExecute picks the single-concert path from concertId alone.
		 * The filter constructor leaves concertId null.
		 */
		private HashMap<String, Object> singleConcertHash = new HashMap<>();

		/* front end toggle vars */
		private int caseType;
		public static final int GET_ALL_CONCERTS = 0;
		public static final int GET_CONCERT = 1;
		private int browseType = 0;
		private String filter;
		private String filterValue;
		public static final int BROWSE_TYPE_LIST = 0;
		public static final int BROWSE_TYPE_CONCERT_BROWSE_FRAGMENT = 1;

		/**
		 * Single concert inflater instance constructor.
		 * @param refresh
		 * @param caseType
		 * @param concertId
         */
		public GetDataFromServer(boolean refresh, int caseType, String concertId) {
			this.refresh = refresh;
			this.caseType = caseType;
			this.concertId = concertId;
		}

		/**
		 *
		 * @param refresh
		 * @param caseType
		 * @param filter
		 * @param filterValue
		 * @param browsetype
		 */
		public GetDataFromServer(boolean refresh, int caseType, String filter, String filterValue, int browsetype) {
			this.refresh = refresh;
			this.caseType = caseType;
			this.browseType = browsetype;
			this.filter = filter;
			this.filterValue = filterValue;
		}

		/**
		 * Show alert dialog, and finish the activity on dismissal.
		 */
		private void alertNetwork(){
				AlertFactory alertFactory = new AlertFactory();
				alertFactory.alert(AddToSetlistDialog.this,
						getString(R.string.app_name),
						getString(R.string.General_NetworkError),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With refresh false nothing is fetched, and onPostExecute takes the list or fragment
			// path.
			if(refresh) {
				switch (caseType) {
					case GET_ALL_CONCERTS:
						// The fragment browse type fetches nothing here. onPostExecute builds the
						// fragment instead.
						if (browseType == BROWSE_TYPE_LIST) {
							try {
								concerts = new Concerts(
										AddToSetlistDialog.this,
										((FenberenApplication)getApplication()).getProfile());
								concerts.getFilteredConcerts(1, filter, filterValue);
								failed = false;
								failedNetwork = false;
							} catch (Exception e) {
								e.printStackTrace();
								failed = true;
								failedNetwork = true;
							}
						}
						break;
					case GET_CONCERT:
						try {
							singleConcertHash = Concert.getConcert(
									AddToSetlistDialog.this,
									FenberenApplication.Fenberen.getProfile(),
									concertId,
									true, R.string.web_services,
									R.string.secure_web_services);
							failed = false;
							failedNetwork = false;
						} catch (Exception e1) {
							failed = true;
							failedNetwork = true;
						}
						break;
				}
			}
			return null;
		}


		@Override
		protected void onPostExecute(Void param) {
			if(!failed && !failedNetwork) {
				if( concertId != null && singleConcertHash != null) {
					makeConcertList(singleConcertHash);
				} else {
					if (browseType == BROWSE_TYPE_LIST) {
						// An empty or missing result is treated like a network error, and the
						// alert then finishes the activity.
						if (concerts == null || concerts.getConcerts() == null ||
								concerts.getConcerts().length <= 0 || concerts.isNetworkError()) {
							alertNetwork();
						} else {
							makeAllConcertsList(concerts.getConcerts());
						}
					} else {
						createBrowseFragment();
					}
				}
			} else {
				alertNetwork();
			}
		}

		@Override
		protected void onPreExecute() {
			// Records the connectivity check before the fetch. A fetch that runs and succeeds
			// resets it to false.
			failedNetwork = !FenberenApplication.Fenberen.isNetworkAvailable();
		}
	}
	
	/**  
	 *
     * AsyncTask to send the selected tracks to the server and add them
	 * to the current set list.
	 *
     */
	public class AddToSetlist extends AsyncTask<Void, Void, Void> {
		
		String[] concertIds;
		String[] trackNumbers;
		boolean success = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The arrays are sized on the UI thread, and toArray fills them in the background
			// because the sizes already match.
			concertIds = new String[tempConcertIdsArrayList.size()];
			trackNumbers = new String[tempTrackNumbersArrayList.size()];
			
			Log.d(TAG, "Sending setlist to server...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			concertIds = tempConcertIdsArrayList.toArray(concertIds);
			trackNumbers = tempTrackNumbersArrayList.toArray(trackNumbers);

			Setlist updateSetlist = new Setlist(
					AddToSetlistDialog.this,
					((FenberenApplication)getApplication()).getProfile());
			try {
				success = updateSetlist.addToSetlist(
						currentSetlistId,
						concertIds,
						trackNumbers,
						R.string.web_services,
						R.string.secure_web_services);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Stays false when addToSetlist throws, and finish reports it as "added".
			updateSetlistSuccess = success;
			
		return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			if(success){
				Log.d(TAG, "Successfully Added " + Integer.toString(numberOfTotalTracksToBeAdded) + " Tracks to setlist id " + currentSetlistId);
				// reset number of total tracks to keep from adding them again
				numberOfTotalTracksToBeAdded = 0;
				for(int i=0; i<trackNumbers.length; i++){
				}
				//Clean up
				concertIds = null;
				trackNumbers = null;
				// Emptying the queue keeps a later send from submitting the same tracks again.
				tempConcertIdsArrayList.clear();
				tempTrackNumbersArrayList.clear();
				//Finish the activity now
				finish();
			}
			else{
				Log.d(TAG, "Sending updates to setlist failed");
				// Alert the user to the failure to send the setlist
				AlertFactory alertFactory = new AlertFactory();
				alertFactory.alert(AddToSetlistDialog.this,
						getString(R.string.app_name),
						getString(R.string.General_NetworkError));
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Back from a track list returns to the concert list instead of closing the activity.
		if(singleConcertLinearLayout.getVisibility() == View.VISIBLE){
			goBackToMainConcertListing(null);
		}
		else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void finish() {
		Log.d(TAG, "AddToSetlist onFinish() Called");

		Intent returnIntent = new Intent();
		returnIntent.putExtra("added", updateSetlistSuccess);
		// Result code 116 and the "added" flag are set on every exit, including cancel and back,
		// where the flag is false.
		setResult(116,returnIntent);

		super.finish();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEARCH)) {
			intent.putExtra("fenberenDataBundle", buildFenberenSearchBundle(intent, false));
			if (concertBrowseFragment != null) {
				concertBrowseFragment.fragmentConversionOnNewIntent(intent);
			}
		} else {
			super.onNewIntent(intent);
		}
	}
	
	/**
	 * Exit button on the back to concert header.
	 * @param view
	 */
	public void goBackToMainConcertListing(View view){
		// Need to flip the seeAllConcertsListView back in and singleConcertLinearLayout back out if available.
		singleConcertLinearLayout.setVisibility(View.GONE);
		allConcertsLinearLayout.setVisibility(View.VISIBLE);

		setActionBarLayout();
        if (concertBrowseFragment != null) {
            setCustomActionBarTextView(concertBrowseFragment.getFragmentToolbarTitleText());
        } else {
            setCustomActionBarTextView(getTitle().toString());
        }
		mCurrentMenu.findItem(R.id.search).setVisible(true);
		
		// Only show the top container once there are tracks to be added
        if (numberOfTotalTracksToBeAdded == 0){
        	// Hidden while nothing is queued, so the confirm button appears only after tracks have
        	// been added.
        	topContainerAllConcerts.setVisibility(View.GONE);
        }
        else{
        	topContainerAllConcerts.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	public void setActionBarLayout() {
		super.setActionBarLayout();
        getToolbar().setMarqueeEnabled(true);
	}
	
	/**
	 * Creates the browse fragment and adds it to its container.
	 */
	private void createBrowseFragment() {
		// Hides the plain list before the fragment container is shown in its place.
		showAllConcertsUI(1);

		concertBrowseFragment = FenberenApplication.isTablet(getApplicationContext()) ?
				new ConcertBrowseFragmentTablet() : new ConcertBrowseFragmentHandset();
		concertBrowseFragment.setIntent(new Intent());
		concertBrowseFragment.setConcertBrowseDialogActionListener(mBrowseFragmentTrackListener);

		findViewById(R.id.concertBrowseFragmentContainer).setVisibility(View.VISIBLE);

		// Committing on a missing or destroyed manager would throw, so this case is only logged.
		if (getSupportFragmentManager() != null && !getSupportFragmentManager().isDestroyed()) {
			getSupportFragmentManager().beginTransaction()
					.add(findViewById(R.id.concertBrowseFragmentContainer).getId(), concertBrowseFragment)
					.commit();
		} else {
			Logging.logInfoIfEnabled(TAG, "createBrowseFragment :: Could not create browse fragment.  " +
					"The fragment manager is null or it's been destroyed.", Log.WARN);
		}


	}

	/**
	 * Removes a fragment from the activity. This method can be called to clean up resources and
	 * remove those pesky overflow menu options.
	 * @param fragmentToRemove
     */
	private void removeBrowseFragment(FenberenFragmentConverter fragmentToRemove) {
		// The membership check makes removing a fragment that was never added, or is already gone,
		// only log.
		if (fragmentToRemove != null && getSupportFragmentManager().getFragments().contains(fragmentToRemove)) {
			// This runs from onDestroy, possibly after state was saved, so a plain commit could
			// throw there.
			getSupportFragmentManager().beginTransaction().remove(fragmentToRemove).commitAllowingStateLoss();
			Logging.logInfoIfEnabled(TAG, "removeBrowseFragment :: concertBrowseFragment has been removed", Log.DEBUG);
		} else {
			Logging.logInfoIfEnabled(TAG, "removeBrowseFragment :: Could not remove concertBrowseFragment.  It is either null " +
					"or not in the list of fragments found in the fragment manager.", Log.DEBUG);
		}
	}
	@Override
	public void onDestroy() {
		removeBrowseFragment(concertBrowseFragment);
		super.onDestroy();
	}

	
	private void showAllConcertsUI(int case_type) {
		allConcertsLinearLayout.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the track panel's layout space, unlike GONE.
		singleConcertLinearLayout.setVisibility(View.INVISIBLE);
		spinningProgress.setVisibility(View.GONE);
		switch(case_type){
			case 0: // for results list
				seeAllConcertsListView.setVisibility(View.VISIBLE);
				break;
			case 1: // for fragment
				seeAllConcertsListView.setVisibility(View.GONE);
				break;
		}
		
	}
	
	@Override
	public void trackActivityEvent(String category, String action, String label,
			int value) {
		AnalyticsUtils analyticsUtils = AnalyticsUtils.getInstance(this);
		analyticsUtils.trackEvent(category, action, label, value);
	}
	@Override
	public void trackActivityView(String contentViewName) {
		AnalyticsUtils analyticsUtils = AnalyticsUtils.getInstance(this, FenberenApplication.getGoogleAnalyticsUACode(AddToSetlistDialog.this));
		analyticsUtils.trackPageView(contentViewName);
    }
}//AddToSetlistDialog.java Class
