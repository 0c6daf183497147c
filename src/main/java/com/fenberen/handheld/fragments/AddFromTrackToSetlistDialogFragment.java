package com.fenberen.handheld.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.syrelia.json.Setlist;
import com.fenberen.core.AddFromTrackToSetlistAdapter;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dialog that adds one track of one concert to a setlist the user picks, or to a new setlist
 * created first when none is picked or none exist.
 */
public class AddFromTrackToSetlistDialogFragment extends FenberenDialogFragment {
	
	private LinearLayout allSetlistsLinearLayout;
	private LinearLayout spinningProgressLinearLayout;
	
	private Object[] setlistList;
	private ListView seeAllSetlistsListView;
	private AddFromTrackToSetlistAdapter addFromTrackToSetlistAdapter;
	
	private String currentSetlistId = "";
	private String currentConcertId = "";
	private String currentTrackNumber = "";
	private String currentSetlistName = "";
	
	private Button createNewSetlistBtn;
	
	public static final String TAG = "AddFromTrackToSetlistDialogFragment";

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Logging.logInfoIfEnabled(TAG, "onCreate()::", 3);
		
		// retrieve and use any arguments
		Bundle args = getArguments();
		// The arguments must hold, under TAG, a HashMap with "concert_id" and "track_number"; a
		// missing bundle, map or key throws here.
		HashMap concertIdAndTrackNumberMap = (HashMap) args.get(TAG);
			
		currentConcertId = concertIdAndTrackNumberMap.get("concert_id").toString();
		currentTrackNumber = concertIdAndTrackNumberMap.get("track_number").toString();
		
		// build the list of setlists
		GetSetlistsFromServer getSetlistsFromServer = new GetSetlistsFromServer();
		// The fetch starts in onCreate, before any view exists; makeSetlistList later depends on
		// onCreateView having run and on getView() being non-null.
		getSetlistsFromServer.isRefresh = true;
		getSetlistsFromServer.execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		trackActivityView("/concertAddToSetlist");
		
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.addfromtracktosetlistdialog, container, false);
		
		allSetlistsLinearLayout = (LinearLayout) rootView.findViewById(R.id.allSetlistsLinearLayout);
		seeAllSetlistsListView = (ListView) rootView.findViewById(R.id.seeAllSetlistsListView);
		spinningProgressLinearLayout = (LinearLayout) rootView.findViewById(R.id.spinningProgressLinearLayout);
		
		createNewSetlistBtn = (Button) rootView.findViewById(R.id.newSetlistButton);
		
		createNewSetlistBtn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				createNewSetlist();
			}
		});
		
		return rootView;
	}
	
	
	/**
	 * Called on the main thread once the setlists arrive; it swaps the spinner for the list and
	 * shows the new setlist button.
	 */
	private void makeSetlistList(Object[] setlistListArray) {
		
		spinningProgressLinearLayout.setVisibility(View.GONE);
		allSetlistsLinearLayout.setVisibility(View.VISIBLE);
		View newSetlistButtonLayout = this.getView().findViewById(R.id.newSetlistButtonLayout);
		newSetlistButtonLayout.setVisibility(View.VISIBLE);
		
		addFromTrackToSetlistAdapter = new AddFromTrackToSetlistAdapter(getActivity(), setlistListArray, currentConcertId);

		seeAllSetlistsListView.setAdapter(addFromTrackToSetlistAdapter);
		
		// on TV, focus the list if it has setlists, otherwise the new setlist button
		if (FenberenApplication.isGoogleOrAndroidTV()) {
			if (setlistListArray.length > 0) {
				seeAllSetlistsListView.requestFocus();
				seeAllSetlistsListView.setSelected(true);
			} else {
				createNewSetlistBtn.requestFocus();
				createNewSetlistBtn.setSelected(true);
			}
		}
		
		// Each list item must be a HashMap carrying "setlist_id" and "name", as
		// addTrackToSelectedSetlist reads both.
		seeAllSetlistsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				
				HashMap selectedSetlist = (HashMap) parent.getItemAtPosition(position);
				
				addTrackToSelectedSetlist(view, selectedSetlist);
			}
		});
		
		allSetlistsLinearLayout.setVisibility(View.VISIBLE);
		spinningProgressLinearLayout.setVisibility(View.GONE);
		
		// With no saved setlists there is nothing to pick, so the name prompt opens at once.
		if (setlistListArray.length == 0) {
			createNewSetlist();
		}
	}
	
	/**
	 * Sets the target setlist id and name in fields that AddToSetlist reads when it runs, so a
	 * second pick before the first task finishes changes what the first one reports.
	 */
	public void addTrackToSelectedSetlist(View sourceView, HashMap model_data) {		
		
		// store the id and name of the selected setlist
		currentSetlistId = model_data.get("setlist_id").toString();
		currentSetlistName = model_data.get("name").toString();
		
		// add this concert_id and track number to the selected setlist
		AddToSetlist addToSetlist = new AddToSetlist();
		addToSetlist.execute();
	}
	
	// creates a new setlist with the given name
	public void createNewSetlist() {
		
		// launch our dialog
		final Dialog dialog = new Dialog(getActivity());
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.customalertdialog);
			dialog.setCancelable(true);
		
			// the dialog matches the parent's width and wraps its content's height
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
			// get our references to the custom view
			final LinearLayout addSetlistLayout = (LinearLayout) dialog.findViewById(R.id.addSetlistView);
			final EditText setlistNameEditText = (EditText) dialog.findViewById(R.id.setlistNameEditText);
			
			final Button okButton = (Button) dialog.findViewById(R.id.createSetlistOkButton);
			Button cancelButton = (Button) dialog.findViewById(R.id.createSetlistCancelButton);
			
			addSetlistLayout.setVisibility(View.VISIBLE);
			
			// now set what happens when each button is clicked
			
			// If a user doesn't enter a valid setlist name, we want to entice them to do so
			okButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					
					String namedSetlistString = setlistNameEditText.getText().toString().trim();
					
					// The name is trimmed first, so a name made only of spaces counts as empty.
					if (!namedSetlistString.equals("")) {
						if (setlistNameValidated(namedSetlistString)) {
							currentSetlistName = namedSetlistString;
							// The created setlist receives the track once CreateSetlist finishes,
							// through the AddToSetlist it starts.
							CreateSetlist createSetlist = new CreateSetlist(namedSetlistString);
								createSetlist.execute();
								
								spinningProgressLinearLayout.setVisibility(View.VISIBLE);
								dialog.dismiss();
							
							Logging.logInfoIfEnabled(TAG, "Requesting CreateSetlist", 3);
						} else {
							Toast.makeText(getActivity(), "A setlist with this name already exists.", Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getActivity(), "Please enter a name for this setlist", Toast.LENGTH_LONG).show();
					}
				}
				
				// makes certain that any setlist being saved/created has a name that isn't already used
				private boolean setlistNameValidated(String namedSetlist) {
					
					boolean validated = true;
					final int adapterCount = addFromTrackToSetlistAdapter.getCount();
					
					for (int i = 0; i < adapterCount; i++) {
						Object adapterItem = addFromTrackToSetlistAdapter.getItem(i);
						
						if (((HashMap) adapterItem).get("name").toString().toLowerCase().equals(namedSetlist.toLowerCase())) {
							validated = false;
							break;
						}
					}
					
					return validated;
				}
			});
			
			// If they choose to cancel, we dismiss our dialog
			cancelButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					dialog.dismiss();
					
					// When there were no setlists, cancelling the name prompt leaves nothing to
					// pick, so the whole fragment closes too.
					if (setlistList.length == 0) {
						dismissAllowingStateLoss();
					}
				}
			});
			
        	// The width and height set on lp only take effect once copied back to the window here.
        	dialog.getWindow().setAttributes(lp);
        	
        	setlistNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        	    @Override
			    public void onFocusChange(View view, boolean hasFocus){
			        if (hasFocus) {
			        	// Keeps the soft keyboard open while the name field has focus.
			        	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			        }
			    }
        		});
			
			dialog.show();
			setlistNameEditText.requestFocus();
	}
	
	// we call this AsyncTask when we want to send the appropriate information to create/update a setlist on the server
	public class AddToSetlist extends AsyncTask<Void, Void, Void> {
		
		ArrayList<String> tempConcertIdsArrayList = new ArrayList<String>();
		ArrayList<String> tempTrackNumbersArrayList = new ArrayList<String>();
		
		/**
		 * Stays false if the call throws, which routes onPostExecute to the network error alert.
		 */
		boolean success = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			Logging.logInfoIfEnabled(TAG, "Sending setlist to server...", 3);
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			String[] tempConcertIdsArray = new String[1];
			String[] tempTrackNumbersArray = new String[1];
			
			tempConcertIdsArrayList.add(currentConcertId);
			tempTrackNumbersArrayList.add(currentTrackNumber);
			
			tempConcertIdsArray = tempConcertIdsArrayList.toArray(tempConcertIdsArray);
			tempTrackNumbersArray = tempTrackNumbersArrayList.toArray(tempTrackNumbersArray);
			
			Setlist sendSetlistTrack = new Setlist(getActivity(), FenberenApplication.Fenberen.getProfile());
			
			try {
				success = sendSetlistTrack.addToSetlist(currentSetlistId, tempConcertIdsArray, tempTrackNumbersArray, R.string.web_services, R.string.secure_web_services);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (success) {
				Logging.logInfoIfEnabled(TAG, "Successfully Added Track" + currentTrackNumber + "to setlist id " + currentSetlistId, 3);
				
				trackActivityEvent("Add To Setlist", "from AddFromTrackToSetlistDialog", currentConcertId + " / " + currentTrackNumber, 1);
				
				Toast.makeText(getActivity(), "Successfully added track to setlist " + currentSetlistName + ".", Toast.LENGTH_LONG).show();
				
				tempConcertIdsArrayList.clear();
				tempTrackNumbersArrayList.clear();
				
				// The fragment only closes on success; on failure it stays open so another setlist
				// can be tried.
				dismissAllowingStateLoss();
				
			} else {
				
				Logging.logInfoIfEnabled(TAG, "Sending updates to setlist failed", 3);
				
				// inform the user that there was an error
				AlertFactory alertFactory = new AlertFactory();
					alertFactory.alert(getActivity(), getString(R.string.app_name), getString(R.string.General_NetworkError));
			}
		}
	}
	
	// this is called if the user decides to create a new setlist and name it something
	class CreateSetlist extends AsyncTask<Void, Void, Void> {
		private String setlistName;
		
		public CreateSetlist(String namedSetlistString) {
			setlistName = namedSetlistString;
		}
		
		@Override
		protected Void doInBackground(Void... params){
			// create a new empty setlist on the server
			Setlist setlist = new Setlist(getActivity(), FenberenApplication.Fenberen.getProfile());
			
			try {
				int newSetlistId = setlist.createSetlistForId(setlistName, R.string.web_services, R.string.secure_web_services);
				
				// An id of 0 is taken as failure and leaves currentSetlistId unchanged, so the
				// following add goes to whatever id was set before, possibly the empty default.
				if (newSetlistId != 0) {
					currentSetlistId = Integer.toString(newSetlistId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// now try to add the selected concert track info to the new setlist
			AddToSetlist addToSetlist = new AddToSetlist();
			addToSetlist.execute();
		}
	}
	
	// This is called on startup to retrieve the user's saved setlists, if there are any
	class GetSetlistsFromServer extends AsyncTask<Void, Void, Void> {
		
		private Setlist setlists;
		private boolean failedNetwork;
		public boolean isRefresh = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// first we want to take note if network is accessible
			boolean isNetworkAvailable = FenberenApplication.Fenberen.isNetworkAvailable();
			// Network availability is checked once before the request; this flag or a missing
			// result decides whether the error alert appears.
			failedNetwork = !isNetworkAvailable;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if (setlists == null) {
				try {
					setlists = new Setlist(AddFromTrackToSetlistDialogFragment.this, FenberenApplication.Fenberen.getProfile());
					setlistList = setlists.getSetlists("setlist/getlist/", isRefresh, R.string.web_services, R.string.secure_web_services);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// If the fragment is no longer alive, don't do anything
			if (!FenberenActivity.isFragmentAlive(AddFromTrackToSetlistDialogFragment.this)) return;
			
			if (!failedNetwork && setlistList != null) {
				// if we've got a valid setlistlist to show, let's begin loading those setlists into the listview
				if (setlistList != null) {
					makeSetlistList(setlistList);
				}
			} else {
				AlertFactory alertFactory = new AlertFactory();
					alertFactory.alert(getActivity(),
							getString(R.string.app_name),
							getString(R.string.General_NetworkError),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Dismissing the network error alert also closes this
									// fragment.
									dismissAllowingStateLoss();
								}
							});
			}
		}
	}
}
