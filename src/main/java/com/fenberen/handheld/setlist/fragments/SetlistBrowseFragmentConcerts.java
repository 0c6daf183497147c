/*
 * Shows one tab of the setlist browse screen: the featured setlists as a grid, or the user's own
 * setlists as a list, depending on the type passed to newInstance. When the view is created,
 * configureUI chooses between the subscription prompt and the setlist layout. The setlist layout
 * starts a GetSetlists task unless data is already loaded or loading. That task fills the shared
 * qSetlistsData array off the UI thread; its onPostExecute then picks the network-lost, empty or
 * filled state, builds or refreshes the adapter, and can scroll to and open one setlist.
 * CreateSetlist and DeleteSetlist call the same Setlist helper, and the data, loading flags and
 * list scroll positions are kept across recreation in the saved state bundle.
 */
package com.fenberen.handheld.setlist.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.Setlist;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.handheld.setlist.OnUpdateSetlistsListener;
import com.fenberen.handheld.setlist.SetlistBrowseAdapter;
import com.fenberen.handheld.setlist.SetlistBrowseAdapterMySetlists;
import com.fenberen.utils.Logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represents a fragment that's displayed with the setlist browse screen for each tab
 *
 */
public class SetlistBrowseFragmentConcerts extends Fragment {
	
	private static final String TAG = "SetlistBrowseFragmentConcerts";
	
    /**
     * Keys for the grid and list scroll state, written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String INIT_ARG_LIST_VIEW_STATE = "initArgListViewState";
    private static final String INIT_ARG_GRID_VIEW_STATE = "initArgGridViewState";
	
	/**
	 * Values for typeOfFragment. onPostExecute builds the featured grid for any type other than
	 * SETLIST_TYPE_MY_SETLISTS, while doInBackground fetches the featured URL only for
	 * SETLIST_TYPE_FEATURED.
	 */
	public static final int SETLIST_TYPE_FEATURED = 0;
	public static final int SETLIST_TYPE_MY_SETLISTS = 1;	
	
	private TextView getItAllTextView;
	private TextView fenberenAllAccessTextView;
	private GridView setlistsGridView;
	private ListView setlistsListView;
	private LinearLayout subscribedUserSetlistLayout;
	private RelativeLayout nonSubscribedUserSetlistLayout;
	private TextView networkLostTextView;
	private Button mSubscribeTodayButton;
	
	private RelativeLayout noSetlistsLayout;
	private RelativeLayout loadingLayout;
	private ScrollView nonSubscribedUserScrollViewLayout;
	
	private AlertFactory af;
		
    /**
     * Keys shared by newInstance and onSaveInstanceState on the writing side and by onCreate on
     * the reading side, so both bundles can be read the same way.
     */
    private static final String INIT_ARG_SETLIST_TYPE = "initArgSetlistType";
    private static final String INIT_ARG_SCROLL_TO_SETLIST_ID = "initArgScrollToSetlistId";
    private static final String INIT_ARG_SETLIST_DATA = "initArgSetlistsData";
    private static final String INIT_ARG_IS_FRAGMENT_DATA_LOADED = "initArgIsFragmentDataLoaded";
	
	/**
	 * Stays -1 until onCreate reads it from the arguments or the saved state.
	 */
	private int typeOfFragment = -1;
	private String qScrollToSetlistId;
	/**
	 * Latest fetched setlists, one HashMap per item. GetSetlists writes it on a background thread
	 * and it is read later on the UI thread; it is also serialized into the saved state so a
	 * recreated fragment can redraw without fetching.
	 */
	Object[] qSetlistsData;
	/**
	 * Set in getSetlists before the task starts and cleared in onPostExecute and onDestroyView, so
	 * showSubscribedLayout does not start a second fetch while one is running.
	 */
	public boolean isFragmentDataLoading;
	/**
	 * Set whenever an adapter is built, cleared in onDestroyView, and restored from saved state so
	 * a recreated fragment can reuse qSetlistsData.
	 */
	public boolean isFragmentDataLoaded;
	
	/**
	 * Captured in onViewStateRestored and applied in onResume after a short delay.
	 */
	private Parcelable qGridViewRestoreState;
	private Parcelable qListViewRestoreState;
	
	/**
	 * Helper used for every fetch, create and delete. It is created in onCreate and set to null in
	 * onDestroy.
	 */
	private Setlist setlists;
	private SetlistBrowseAdapter setlistsAdapter;
	/**
	 * Only built for the My Setlists type. It stays null otherwise, and several callers check for
	 * null to know whether a My Setlists list exists.
	 */
	public SetlistBrowseAdapterMySetlists setlistsAdapterMySetlists;
	
	/**
	 * Handed to the activity in goToSetlist so the setlist view screen can report changes back to
	 * this tab.
	 */
	private OnUpdateSetlistsListener qOnUpdateSetlistsListener = new OnUpdateSetlistsListener() {
		
		@Override
		public void onSetlistUpdateComplete(HashMap<String, Object> updatedSetlist) {
			// A null update is ignored; otherwise the map goes to the Setlist helper's cache check
			// together with the value 400.
			if (updatedSetlist != null) {
				setlists.checkUpdateCachedSetlists(400, updatedSetlist);
			}
		}
		
		@Override
		public void onSetlistsUpdateRequested(ArrayList<String> setlistIDs) {
			// Nothing is reloaded until the My Setlists list has been built.
			if (setlistsAdapterMySetlists == null) { return; }
			
			// Each requested id is reloaded on its own, and this listener is passed along with it.
			for (int i = 0; i < setlistIDs.size(); i++) {
				setlistsAdapterMySetlists.reloadSetlistData(setlistIDs.get(i),this);
			}
		}
	};
		
	/**
	 * Shared by the grid and the list. The item's setlist_id value is turned into a string and
	 * parsed as an int before opening the setlist.
	 */
	public AdapterView.OnItemClickListener SetlistClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			// Get setlist id
			String setlistId = ((HashMap<String, Object>)parent.getItemAtPosition(position)).get("setlist_id").toString();
			goToSetlist(Integer.parseInt(setlistId));
		}
	};
	/**
	 * Attached only to the My Setlists list, so deletion is offered only there. The item map is
	 * captured so the confirm button can read its id and name later.
	 */
	public AdapterView.OnItemLongClickListener SetlistLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
			final HashMap<String,Object> item = (HashMap<String,Object>)parent.getItemAtPosition(position);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.General_Delete) + " " + getString(R.string.SetlistViewHandset_Setlist));
			builder.setMessage(getString(R.string.DeleteSetlistAlertDialog_AreYouSure));
			// Deletion starts only after the user confirms, running in a DeleteSetlist task with
			// the item's setlist_id and name.
			builder.setPositiveButton(getString(R.string.General_OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id){
					new DeleteSetlist(item.get("setlist_id").toString(), item.get("name").toString()).execute();
				}
			});
			// Cancel does nothing beyond the dialog's own dismissal on button press.
			builder.setNegativeButton(getString(R.string.General_Cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {				
				}
			});
			builder.show();
			// Returning true consumes the long press, so the item click listener does not also
			// open the setlist.
			return true;
		}
	};
	
	// =========================================
	/** TRACK ACTIVITY ACTION: REDIRECTED METHOD FROM TAB **/
	private void goToSetlist(int theSetlistId) {
		((SetlistBrowseHandsetFragment)getParentFragment()).trackActivityEvent("Viewed Setlist","from setlist browse","setlist id - " + theSetlistId, 1);

		((NavDrawerActivity) getActivity()).setOnUpdateSetlistsListener(qOnUpdateSetlistsListener);
		
		// Requires the parent fragment to be a SetlistBrowseHandsetFragment and the activity to be
		// a NavDrawerActivity. The listener is registered before switching screens, and the id
		// travels to the setlist view as a string under setlist_id.
		Bundle bStore = new Bundle();
		bStore.putString("setlist_id", String.valueOf(theSetlistId));
		((NavDrawerActivity) getActivity()).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.SETLISTVIEW, 0L, bStore);		
	}	
	
	/** Create a new instance of this for the specified setlist type
	 * 	@param qSetlistType Pass in a SETLIST_TYPE_FEATURED or SETLIST_TYPE_MY_SETLISTS
	 *  @param qScrollToSetlistId If we'd like to scroll to a specific setlist, specify that here
	 *  @return new instance of {@link SetlistBrowseFragmentConcerts}
	*/
	public static SetlistBrowseFragmentConcerts newInstance(int qSetlistType,String qScrollToSetlistId) {
		SetlistBrowseFragmentConcerts f = new SetlistBrowseFragmentConcerts();

		// Supply the values as an argument.
		Bundle args = new Bundle();
		// onCreate reads these values back when there is no saved state. The scroll id may be
		// null, which means no scroll.
		args.putInt(INIT_ARG_SETLIST_TYPE, qSetlistType);
		args.putString(INIT_ARG_SCROLL_TO_SETLIST_ID,qScrollToSetlistId);
		f.setArguments(args);

		return f;
	}
	    
    /**
     * Scrolls to the given setlist, and opens that setlist if applicable
     * @param qSetlistsData the data set for the items to scroll to
     * @param qScrollToId the id of the item to scroll to
     * @param scrollView the list to be scrolled
     * @param goToSetlistAfterScroll Set this to true to open the setlist after we scroll to it
     */
    private void scrollToWithId(final Object[] qSetlistsData,final String qScrollToId,final AbsListView scrollView, final boolean goToSetlistAfterScroll) {
    	// With no target id there is nothing to search for, so no task is posted.
    	if (qScrollToId == null) { return; }
    	
    	// Posted through the list view's handler so the search and scroll run on the UI thread
    	// after the current work, such as setting a new adapter in onPostExecute, has returned.
    	setlistsListView.getHandler().post(new Runnable() {
    		@Override
    		public void run() {
    			boolean didFind = false;
    			int foundIndex = 0;

    			// foundIndex counts the items checked before the match. For example, if the third
    			// item matches, the loop breaks with foundIndex 2.
    			for (Object setlist : qSetlistsData) {
    				@SuppressWarnings("unchecked")
    				HashMap<String,Object> qSetlist = (HashMap<String, Object>) setlist;
    				// containsValue compares the id against every value in the item map, not just
    				// setlist_id, so any field holding the same string counts as a match.
    				if (qSetlist.containsValue(qScrollToId)) {
    					didFind = true;
    					break;
    				}
    				
    				foundIndex++;
    			}

    			// If no item matches, there is no scroll, no navigation, and the pending id is not
    			// cleared.
    			if (!didFind) {
    				return;
    			}
    				
    			// On Honeycomb and later the found item is aligned to the top with offset 0; older
    			// versions only scroll until the item is visible.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {								
    				scrollView.smoothScrollToPositionFromTop(foundIndex, 0);
    			} else {
    				scrollView.smoothScrollToPosition(foundIndex);
    			}

    			// wait for the ui to finish scrolling, then open the setlist if requested
    			scrollView.postDelayed(new Runnable() {

    				@Override
    				public void run() {
    					// The two delays add up to about 800 ms after the scroll starts, which
    					// gives the smooth scroll time to finish before the setlist view opens.
    					scrollView.postDelayed(new Runnable() {

    		    			@Override
    		    			public void run()
    		    			{
    		    				// Used by CreateSetlist so a newly created setlist is shown and
    		    				// then opened.
    		    				if (goToSetlistAfterScroll) {
    				    			goToSetlist(Integer.parseInt(qScrollToId));
    				    		}
    		    				
    		    				// Clearing the target means later configureUI calls and saved
    		    				// state no longer scroll to this setlist again.
    		    				qScrollToSetlistId = null; // clear the pending scroll target
    		    			}
    		    		}, 500);
    				}
    			}, 300);

    		}
    	});
    }
    
    /**
     * The alert is shown only when the AlertFactory made in onCreateView exists and reports that
     * its dialog is not showing; in every other case this method only logs.
     */
    private void showNetworkLostAlert() {
    	if (af != null && !af.getAlertDialog().isShowing()) {
    		new AlertFactory().alert(getActivity(),getString(R.string.General_NetworkUnavailable),getString(R.string.General_NetworkError));
    	}
    	else {
    		Logging.logInfoIfEnabled(TAG,"showNetworkLostAlert :: Alert is already showing...",6);
    	}
    }

    /**
     * Shows the no setlists layout
     * @param scrollView the list to hide, if any
     */
    private void showNoSetlistsLayout(AbsListView scrollView) {
    	// A null view is allowed, for callers that have no list to hide.
    	if (scrollView != null) { 
    		scrollView.setVisibility(View.GONE); 
    	}
    	
    	noSetlistsLayout.setVisibility(View.VISIBLE);
    	// The second child of the empty layout is expected to be the message TextView; its current
    	// text is restyled in place.
    	TextView qTV = (TextView) ((TextView)noSetlistsLayout.getChildAt(1));
    	String qText = qTV.getText().toString();
    	SpannableString span2 = new SpannableString(qText);
    	// The first 33 characters are made black and bold. setSpan throws if the text is shorter
    	// than that, so the message resource must be at least 33 characters long.
    	span2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 33, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    	span2.setSpan(new StyleSpan(Typeface.BOLD), 0, 33, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    	((TextView) noSetlistsLayout.getChildAt(1)).setText(span2);
    }
    
    /**
     * Shows the subscription prompt, asking the user to subscribe
     */
    private void showNonSubscribedLayout(){
		Logging.logInfoIfEnabled(TAG, "User subscription validation failed", 3);
		Logging.logInfoIfEnabled(TAG, "Showing non-subscribed layout.", 3);
			
		// The prompt and the setlist layout are swapped so only one of them is visible.
		nonSubscribedUserSetlistLayout.setVisibility(View.VISIBLE);
		subscribedUserSetlistLayout.setVisibility(View.GONE);

		// setText places the plain prompt first, and append adds the HTML spans after it: a bold
		// All. and a bold colored Now., each preceded by the same GetIt string.
		getItAllTextView.setText(getString(R.string.SetlistBrowseHandset_OnlySubscribedCanBuildSetlist));
		getItAllTextView.append(Html.fromHtml(getString(R.string.SetlistBrowseHandset_GetIt) + "<b>" + getString(R.string.General_All) + ".</b>  " +
				getString(R.string.SetlistBrowseHandset_GetIt) + "<b><font color='#00b8f5'>" + getString(R.string.General_Now) + ".</font></b>"));

		fenberenAllAccessTextView.setVisibility(View.GONE);
		
		// The subscribe button hands off to the parent fragment, which must be a
		// SetlistBrowseHandsetFragment.
		mSubscribeTodayButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				((SetlistBrowseHandsetFragment)getParentFragment()).doSubscribe (v);
			}			
		});
    }
    
    /**
     * Swaps in the setlist layout, then either fetches or redraws from the data already held.
     */
    private void showSubscribedLayout(){
		Logging.logInfoIfEnabled(TAG, "User subscription validation passed", 3);
		Logging.logInfoIfEnabled(TAG, "Showing setlists layout", 3);
		
		nonSubscribedUserSetlistLayout.setVisibility(View.GONE);
		subscribedUserSetlistLayout.setVisibility(View.VISIBLE);
		
		// A fetch starts only when data is neither loaded nor being loaded. It runs as a refresh
		// that does not open the setlist after scrolling.
		if (!(isFragmentDataLoaded || isFragmentDataLoading)) {
			getSetlists(true,qScrollToSetlistId,false);
		}
		else {
			// reuse the already loaded data by running the post execute code directly
			if (qSetlistsData != null) {
				// The task is never executed. Its fields are set by hand and onPostExecute is
				// called directly on the UI thread, reusing qSetlistsData without a network call.
				// If data is still loading and nothing is held yet, nothing happens here; the
				// running task fills the views when it finishes.
				GetSetlists qGetSetlists = new GetSetlists();
				qGetSetlists.failedNetwork = false;
				qGetSetlists.goToSetlistAfterScroll = TextUtils.isEmpty(qScrollToSetlistId) ? false : true;
				qGetSetlists.isRefresh = false;
				qGetSetlists.success = true;
				// failedNetwork false and success true send onPostExecute to the normal drawing
				// path.
				qGetSetlists.onPostExecute(null);
			}
		}
    }
    
    /**
     * Called from onViewCreated and from the network-lost overlay's tap handler, so a tap
     * re-checks subscription and fetches again.
     */
    public void configureUI(String qScrollToId) {
    	// The helper is given the current profile unless the application reports itself dead or
    	// the helper is already gone.
    	if (!FenberenApplication.amIDead() && setlists != null) {
    		setlists.updateUserProfile(FenberenApplication.Fenberen.getProfile());
    	}
    	
		// check to see if the user can see this
		if (FenberenActivity.isUserSubscribed() || typeOfFragment == SETLIST_TYPE_FEATURED) {
			// Featured setlists are shown to every user; the other type needs a subscription. The
			// scroll target is only stored on this path.
			qScrollToSetlistId = qScrollToId;
			showSubscribedLayout();
		}
		else {
			// On this path qScrollToSetlistId keeps its previous value.
			showNonSubscribedLayout();
		}
    }
    
    /**
     * Stores the scroll target, prepares a GetSetlists task, marks loading and starts it.
     * isRefresh decides whether onPreExecute shows the loading overlay and whether an existing My
     * Setlists adapter is updated in place.
     */
    public void getSetlists(Boolean isRefresh, String qScrollToId, boolean goToSetlistAfterScroll)
    {
    	qScrollToSetlistId = qScrollToId;
    	GetSetlists qGetSetlists = new GetSetlists();
    	qGetSetlists.isRefresh = isRefresh;
    	qGetSetlists.scrollToId = qScrollToId;
    	qGetSetlists.goToSetlistAfterScroll = goToSetlistAfterScroll;
    	// The flag is set before execution so a configureUI call during the fetch takes the reuse
    	// path instead of starting another task.
    	isFragmentDataLoading = true;
    	
    	// From Honeycomb on, plain execute runs tasks one at a time on a single background thread,
    	// so the thread pool is used to let this fetch run alongside other tasks.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		qGetSetlists.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    		
    	} else {
    		qGetSetlists.execute();
    	}
    }    
    
    /**
     * Creates the setlist grid for the featured setlists
     * @param qMyHashSet the data set to use for creating the setlist grid
     */
    public void makeSetlistListFeatured(Object[] qMyHashSet)
    {
    	// A new adapter is built on every call, even when one already exists.
    	setlistsGridView.setVisibility(View.VISIBLE);
    	// The adapter gets the activity's fullscreenheight, a 3x4 placeholder, the featured item
    	// layout, the image3x4 key and the grid column width.
    	setlistsAdapter = new SetlistBrowseAdapter(this.getActivity(),qMyHashSet,((FenberenActivity)getActivity()).fullscreenheight,
                                                   R.drawable.threebyfour_placeholder_white, R.layout.setlistbrowseitem_featured,"image3x4",
                                                   getResources().getDimensionPixelOffset(R.dimen.gridviewColumWidth)); 
		
		setlistsGridView.setAdapter(setlistsAdapter);		
		// Marking the data loaded lets a later showSubscribedLayout reuse qSetlistsData instead of
		// fetching again.
		isFragmentDataLoaded = true;
	    setlistsGridView.setOnItemClickListener(SetlistClickListener);	    
    }
    
    /**
     * Creates the setlist list for mysetlists
     * @param qMyHashSet the data set to use for creating the setlist list
     */
    public void makeSetlistListMySetlists(Object[] qMyHashSet)
    {
    	setlistsListView.setVisibility(View.VISIBLE);
		// The list view is passed in as well as the data, so the adapter can update rows itself.
		setlistsAdapterMySetlists = new SetlistBrowseAdapterMySetlists(getActivity(),qMyHashSet,((FenberenActivity)getActivity()).fullscreenheight,
                                                                       R.drawable.fourbythree_placeholder_white,
                                                                       R.layout.setlistbrowseitem_mysetlists,"image4x3",
                                                                       getResources().getDimensionPixelOffset(R.dimen.mysetlists_image_width),
                                                                       setlistsListView); // pass this to the adapter so we can trigger updates
		
	    setlistsListView.setAdapter(setlistsAdapterMySetlists);
	    isFragmentDataLoaded = true;
	    setlistsListView.setOnItemClickListener(SetlistClickListener);
	    // Only this list gets the long-press delete handler.
	    setlistsListView.setOnItemLongClickListener(SetlistLongClickListener);
    }
    
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state takes priority over the newInstance arguments, so a recreated fragment gets
		// back its data, loaded flag and pending scroll target.
		Bundle args = (savedInstanceState != null) ? savedInstanceState : this.getArguments();
				
		typeOfFragment = args.getInt(INIT_ARG_SETLIST_TYPE);
		qScrollToSetlistId = args.getString(INIT_ARG_SCROLL_TO_SETLIST_ID);
		// The stored array may be null if nothing was fetched before the state was saved.
		qSetlistsData = (Object[]) args.getSerializable(INIT_ARG_SETLIST_DATA);
		// When this is restored as true with data present, showSubscribedLayout redraws from
		// qSetlistsData without a fetch.
		isFragmentDataLoaded = args.getBoolean(INIT_ARG_IS_FRAGMENT_DATA_LOADED);	
		// A fresh helper is built on every creation, using the application's current profile.
		setlists = new Setlist(FenberenApplication.Fenberen, FenberenApplication.Fenberen.getProfile());
	}
    
    
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Created here so showNetworkLostAlert has an AlertFactory to check.
		af = new AlertFactory(getActivity());
		
		Logging.logInfoIfEnabled(TAG,"Created view for fragment: " + typeOfFragment, 3);

		// Inflate the layout for this fragment
		ViewGroup qView = (ViewGroup) inflater.inflate(R.layout.setlistbrowse_fragment, container, false);
		
		// Every view field used by the layout methods and tasks is looked up here. All of them are
		// null until onCreateView has run.
		nonSubscribedUserSetlistLayout = (RelativeLayout) qView.findViewById(R.id.basicSubscribeLayoutRoot);
		getItAllTextView = (TextView) qView.findViewById(R.id.getItAllTextView);
		fenberenAllAccessTextView = (TextView) qView.findViewById(R.id.fenberenAllAccessTextView);
		
		setlistsGridView = (GridView) qView.findViewById(R.id.setlistsGridView);
		setlistsListView = (ListView) qView.findViewById(R.id.setlistsListView);
		
		subscribedUserSetlistLayout = (LinearLayout) qView.findViewById(R.id.subscribedUserSetlistLayout);
		networkLostTextView = (TextView) qView.findViewById(R.id.networkLostTextView);
		nonSubscribedUserScrollViewLayout = (ScrollView) qView.findViewById(R.id.nonSubscribedUserScrollViewLayout);
		loadingLayout = (RelativeLayout) qView.findViewById(R.id.loadingLayout);
		
		mSubscribeTodayButton = (Button) qView.findViewById(R.id.subscribeTodayButton);
		noSetlistsLayout = (RelativeLayout) qView.findViewById(R.id.noSetlistsLayout);
				
		return qView;
	}
	
	/**
	 * Drops the helper and tells the activity to stop calling back into this fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();	
		// Background tasks that finish after this point stop at their isFragmentAlive check before
		// they would reach the helper in onPostExecute.
		setlists = null; // get rid of the service reference
        // The listener is cleared only when the activity is a NavDrawerActivity, since that is the
        // type that accepted it in goToSetlist.
        if (getActivity() instanceof NavDrawerActivity) {
            ((NavDrawerActivity) getActivity()).setOnUpdateSetlistsListener(null);
        }
	}
	
	/**
	 * Resets the loading flags, so a view created again later fetches from scratch instead of
	 * reusing data.
	 */
	@Override
	public void onDestroyView() {
		Logging.logInfoIfEnabled(TAG,"Destroyed fragment: " + typeOfFragment, 3);
		
		// A task still running will see a cleared loading flag; when it finishes, its
		// isFragmentAlive check decides whether it touches the views.
		isFragmentDataLoaded = false;
    	isFragmentDataLoading = false;
		super.onDestroyView();
	}
	
	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {	
		// The grid and list scroll positions are restored after the views are in place.
		super.onResume();
		
		// manually restore state of the gridview/listview after orientation changes
		new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Either view may have no saved state, for example on a first launch.
				if (qGridViewRestoreState != null) {
					setlistsGridView.onRestoreInstanceState(qGridViewRestoreState);
				}
				if (qListViewRestoreState != null) {
					setlistsListView.onRestoreInstanceState(qListViewRestoreState);
				}
			}
			// short delay so the views are in place before restoring
		},10);
	}
	
	/**
	 * Stores the constructor values, the fetched data and the loaded flag under the same keys
	 * onCreate reads, along with both views' scroll states.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(INIT_ARG_SETLIST_TYPE, typeOfFragment);
		savedInstanceState.putString(INIT_ARG_SCROLL_TO_SETLIST_ID,qScrollToSetlistId);
		savedInstanceState.putSerializable(INIT_ARG_SETLIST_DATA, qSetlistsData);
		savedInstanceState.putBoolean(INIT_ARG_IS_FRAGMENT_DATA_LOADED, isFragmentDataLoaded);
		
		// save the view state
		savedInstanceState.putParcelable(INIT_ARG_GRID_VIEW_STATE, setlistsGridView.onSaveInstanceState());
		// Both views are saved even though only one of them is shown for a given tab type.
		savedInstanceState.putParcelable(INIT_ARG_LIST_VIEW_STATE, setlistsListView.onSaveInstanceState());
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * configureUI runs only after the view exists, because it touches the layouts found in
	 * onCreateView.
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		configureUI(qScrollToSetlistId);
	}
	
	/**
	 * Picks up the scroll states that onResume applies later. On a first launch the bundle is null
	 * and both stay unset.
	 */
	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		// Without saved state, any earlier restore states are kept.
		if (savedInstanceState != null) {
			qGridViewRestoreState = savedInstanceState.getParcelable(INIT_ARG_GRID_VIEW_STATE);
			qListViewRestoreState = savedInstanceState.getParcelable(INIT_ARG_LIST_VIEW_STATE);
		}
	}
	
	/**
	 * Fetches setlists in doInBackground and draws the result in onPostExecute.
	 * showSubscribedLayout also calls onPostExecute directly without running the task.
	 */
	class GetSetlists extends AsyncTask< Void, Void, Void > {

    	/**
    	 * Never set to false inside the task, so only failedNetwork or null data leads to the
    	 * network-lost path.
    	 */
    	boolean success = true;
    	String scrollToId;
    	boolean isRefresh;
    	/**
    	 * Set only in onPreExecute when not refreshing, or by showSubscribedLayout, from the
    	 * network availability check.
    	 */
    	private boolean failedNetwork = false;
    	/**
    	 * When true, the setlist is opened after the scroll to scrollToId.
    	 */
    	boolean goToSetlistAfterScroll = false;
    	public GetSetlists() {
    		isRefresh = false;
		}
    	
    	@Override
    	protected Void doInBackground( Void... params )
    	{      
    		// If no URL is chosen, no request is made and qSetlistsData keeps whatever it held
    		// before.
    		String url = null;
    		// The featured list needs no subscription; the user's own list is fetched only for
    		// subscribers.
    		if (typeOfFragment == SETLIST_TYPE_FEATURED) {
    			url = "setlist/featured/";
    		} else if (FenberenActivity.isUserSubscribed()) {
    			url = "setlist/getlist/";
    		} else {
				Logging.logInfoIfEnabled(TAG + ":: GetSetlists", "Not getting Setlists....user isn't subscribed", 5);
    		}

			// The result replaces qSetlistsData for the whole fragment; a null result is treated
			// as a network loss in onPostExecute.
			if (url != null) {
				{
					// call to get the setlists
					qSetlistsData = setlists.getSetlists(url,isRefresh,R.string.web_services,R.string.secure_web_services);				
				}
			}

    		return null;
    	}

    	@Override
    	public void onPostExecute(Void value) {
    		// The flag is cleared before the liveness check, so even an abandoned task does not
    		// block later fetches.
    		isFragmentDataLoading = false;
    		
    		// Returns before touching any views if the fragment has been removed from its
    		// activity.
    		if (!FenberenActivity.isFragmentAlive(SetlistBrowseFragmentConcerts.this)) {
    			Logging.logInfoIfEnabled(TAG,"Terminating GetSetlist task. Fragment not added to the activity",3);
    			this.cancel(true);
    			return;
    		}

    		// The loading overlay and any progress dialog are dismissed on every path, including
    		// the one CreateSetlist opens on success.
    		loadingLayout.setVisibility(View.GONE);
    		((NavDrawerActivity) getActivity()).dismissProgressDialog();
    		
    		// Null data is treated as a network loss even when success is true, whether or not
    		// the user is subscribed.
    		if (failedNetwork || qSetlistsData == null) {
    			// Network loss hides the setlist layout, shows a tappable overlay that retries,
    			// and shows an alert.
    			showNetworkLostOverlay();
    			showNetworkLostAlert();
    		}
    		else if (success) {
    			// The retry handler is removed so a tap on the hidden overlay does nothing.
    			networkLostTextView.setVisibility(View.GONE);
    			networkLostTextView.setOnClickListener(null);    			
    			
    			// show the errant layout if we have nothing
    			if (qSetlistsData.length == 0) {
    				// An empty array shows the empty-state layout, but the adapter below is still
    				// built with zero items.
    				showNoSetlistsLayout(setlistsListView == null ? setlistsGridView : setlistsListView);
    			} else {
    				noSetlistsLayout.setVisibility(View.GONE);
    				subscribedUserSetlistLayout.setVisibility(View.VISIBLE);
    			}

    			// The featured grid is always rebuilt, while My Setlists keeps its adapter on a
    			// refresh.
    			if (typeOfFragment != SETLIST_TYPE_MY_SETLISTS) {
    			    makeSetlistListFeatured(qSetlistsData);
    			}
    			else {
    				// if it's a refresh and the adapter exists, update its data
					if (isRefresh && setlistsAdapterMySetlists != null) {
						if (qSetlistsData != null) {
							setlistsListView.setVisibility(View.VISIBLE);
							// Updating the existing adapter in place keeps the list and its scroll
							// position instead of replacing the adapter.
							setlistsAdapterMySetlists.updateDataSet((Object[]) qSetlistsData,false);
							setlistsAdapterMySetlists.notifyDataSetChanged();
						}
					}
					else {
						// Used on a first load, or whenever the adapter does not exist yet.
						makeSetlistListMySetlists(qSetlistsData);
					}
    			}

    			// if we want to scroll to a setlist, do that now
    			if (scrollToId != null) { scrollToWithId(qSetlistsData, scrollToId, setlistsListView, goToSetlistAfterScroll); }
    		}
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
    		super.onPreExecute();
    		
    		// A refresh keeps the current views and skips the network check, so it reports network
    		// loss only when the data comes back null.
    		if (!isRefresh) {
    			// The network is checked before the fetch. A false result still lets the fetch
    			// run, but onPostExecute then shows the network-lost state.
    			failedNetwork = !FenberenApplication.Fenberen.isNetworkAvailable();
    			
    			// show loading
    			loadingLayout.setVisibility(View.VISIBLE);
    			((TextView)loadingLayout.getChildAt(1)).setText(getString(R.string.SetlistBrowse_Loading));
	    		
	    		networkLostTextView.setVisibility(View.GONE);
	    		noSetlistsLayout.setVisibility(View.GONE);
    		}
		} 
    }
	
	/**
	 * Shows the Network lost overlay
	 */
	public void showNetworkLostOverlay() {
		// Hiding the setlist layout leaves the tappable text as the only content.
		subscribedUserSetlistLayout.setVisibility(View.GONE);
		networkLostTextView.setVisibility(View.VISIBLE);
		networkLostTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap retries through configureUI with the pending scroll target. A fetch
				// happens again because isFragmentDataLoaded was not set after the failure.
				configureUI(qScrollToSetlistId);
			}
		});
	}
	
	/**
	 * Creates a setlist on a background thread, then refreshes the list so it can scroll to the
	 * new setlist and open it.
	 */
	class CreateSetlist extends AsyncTask< Void, Void, Void > {

    	private String setlistName;
    	private int newSetlistId;
    	
    	public CreateSetlist(String theSetlistName) {
			setlistName = theSetlistName;
		}
    	
    	@Override
    	protected Void doInBackground( Void... params )
    	{         		
			// Any exception is turned into id 0, which onPostExecute treats as failure.
			try {
				newSetlistId = setlists.createSetlistForId(setlistName,R.string.web_services,R.string.secure_web_services);
			} catch (Exception e) {
				newSetlistId = 0;
				e.printStackTrace();
			}						
			
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void value) {
    		if (!FenberenActivity.isFragmentAlive(SetlistBrowseFragmentConcerts.this)) {
    			return;
    		}
    		
    		// The progress dialog stays open on success; the GetSetlists started below dismisses
    		// it in its onPostExecute.
    		if (newSetlistId != 0) {
    			// TRACK ACTIVITY
    			((SetlistBrowseHandsetFragment)getParentFragment()).trackActivityEvent("Create New Setlist","from setlist browse", "setlist name - " + setlistName, 1);

    			// The new id is used as both the scroll target and the setlist to open once the
    			// scroll ends.
    			getSetlists(true,String.valueOf(newSetlistId),true);
    		}
    		else {
	    		((NavDrawerActivity) getActivity()).dismissProgressDialog();
	    		// On failure the loading overlay is hidden and the list is shown again before the
	    		// alert appears.
	    		loadingLayout.setVisibility(View.GONE);
	    		setlistsListView.setVisibility(View.VISIBLE);
	    		
	    		new AlertFactory().alert(getActivity(),getString(R.string.General_NetworkUnavailable),getString(R.string.SetlistBrowseCreateFail));
    		}
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
    		// The progress message is the Creating string with the new name substituted for its
    		// [NAME] placeholder.
    		super.onPreExecute();
    		
    		((NavDrawerActivity) getActivity()).showProgressDialog(true,getString(R.string.SetlistViewHandset_Setlist),getString(R.string.General_Creating).replace("[NAME]", setlistName));
		} 
    }
	
	/**
	 * Shows the "create a new setlist" dialog pop-up
	 */
	public void showCreateSetlistDialog() {
		// A titleless custom dialog that shows the keyboard at once and spans the full width. The
		// width takes effect through the layout params applied just before show.
		final Dialog qCreateSetlistDialog = new Dialog(getActivity());
        qCreateSetlistDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        qCreateSetlistDialog.setContentView(R.layout.customalertdialog);
        qCreateSetlistDialog.setCancelable(true);
        qCreateSetlistDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The window's current attributes are copied so only the width and height change.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(qCreateSetlistDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        
        // create setlist layout
        LinearLayout qAddSetlistLayout = (LinearLayout) qCreateSetlistDialog.findViewById(R.id.addSetlistView);
        final EditText qSetlistNameEditText = (EditText) qCreateSetlistDialog.findViewById(R.id.setlistNameEditText);
        Button qCreateOkButton = (Button) qCreateSetlistDialog.findViewById(R.id.createSetlistOkButton);
        Button qCreateCancelButton = (Button) qCreateSetlistDialog.findViewById(R.id.createSetlistCancelButton);
        
        // The custom layout holds several views, and this one shows the create-setlist section.
        qAddSetlistLayout.setVisibility(View.VISIBLE);
        
        qCreateOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leading and trailing spaces are trimmed, so a name of only spaces counts as
				// empty.
				String qSetlistName = qSetlistNameEditText.getText().toString().trim();
				
				if (!qSetlistName.equals("")) {
					// On a name clash the dialog stays open and only a toast is shown, so the user
					// can edit the name.
					if (setlistNameValidated(qSetlistName)) {
						// The dialog is dismissed only after the task has been started.
						new CreateSetlist(qSetlistName).execute();
						qCreateSetlistDialog.dismiss();						
						Logging.logInfoIfEnabled(TAG,"Requesting CreateSetlist",3);
					}
					else {
						Toast.makeText(getActivity().getApplicationContext(), "A setlist with this name already exists.", Toast.LENGTH_LONG).show();
					}
				}				
				else {
					Toast.makeText(getActivity().getApplicationContext(), "Please enter a name for this setlist", Toast.LENGTH_LONG).show();
				}
			}
			
			/**
			 * Checks to see that the setlist name is valid (the name must not match that of an existing setlist)
			 * @param qSetlistName the name of the setlist to check
			 * @return true if the name is ok to use (ie no collision), false if there is already a setlist with the same name
			 */
			private boolean setlistNameValidated(String qSetlistName) { 				
				// With no My Setlists adapter, for example on the featured tab, there is nothing
				// to compare against, so any name passes.
				if (setlistsAdapterMySetlists == null) { return true; }
				
				for (int i = 0; i < setlistsAdapterMySetlists.getCount(); i++) {
    	    		String name = ((HashMap<String, Object>)setlistsAdapterMySetlists.getItem(i)).get("name").toString();
    	    		// The comparison ignores case. For example, an existing "Road Trip" rejects
    	    		// the input "road trip".
    	    		if (name.toLowerCase().equals(qSetlistName.toLowerCase())) {
    	    			return false;
    	    		}
    	    	}
				
				return true;    			
			}			
		});
        
        qCreateCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				qCreateSetlistDialog.dismiss();				
			}
		});
        
        // Applied just before show so the full-width layout params take effect.
        qCreateSetlistDialog.getWindow().setAttributes(lp);
        qCreateSetlistDialog.show();
	}
	
	/**
	 * Deletes one setlist on a background thread, then removes it from the My Setlists adapter
	 * using the helper's cached list.
	 */
	class DeleteSetlist extends AsyncTask< Void, Void, Void > {

    	private String setlistName,setlistId;
    	private boolean success;
    	
    	public DeleteSetlist(String theSetlistId,String theSetlistName) {
			setlistId = theSetlistId;
			setlistName = theSetlistName;
		}
    	
    	@Override
    	protected Void doInBackground( Void... params )
    	{         		
			// Any exception is treated as a failed delete.
			try {
				success = setlists.deleteSetlist(setlistId,R.string.web_services,R.string.secure_web_services);
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}						
			
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void value) {
    		if (!FenberenActivity.isFragmentAlive(SetlistBrowseFragmentConcerts.this)) {
    			return;
    		}
    		
    		((NavDrawerActivity) getActivity()).dismissProgressDialog();
    		// On success the adapter is updated, and the empty layout is shown if the helper's
    		// cache now holds no setlists; on failure an alert is shown and the list is left as it
    		// was.
    		if (success) { 
    			// TRACK ACTIVITY
    			((SetlistBrowseHandsetFragment)getParentFragment()).trackActivityEvent("Deleted Setlist","from setlist browse", "setlist id - " + setlistId, 1);

    			// The adapter receives the deleted id together with the helper's updated cache. It
    			// is not null here because deletion is only reachable from the My Setlists long
    			// press.
    			setlistsAdapterMySetlists.deleteWithUpdate(new String[] { setlistId }, setlists.getCachedSetlists(), true);
    			
    			// show no setlists layout
    			if (setlists.getCachedSetlists().length < 1) {
    				// The list is hidden and the empty-state message is shown in its place.
    				showNoSetlistsLayout(setlistsListView);
    			}
    		}
    		else {
	    		new AlertFactory().alert(getActivity(),getString(R.string.General_NetworkUnavailable),getString(R.string.SetlistBrowseDeleteFail));
    		}
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
    		// The progress dialog names the setlist being deleted, and the loading overlay's text
    		// is switched to the deleting message.
    		super.onPreExecute();
    		
    		((NavDrawerActivity) getActivity()).showProgressDialog(true,getString(R.string.SetlistViewHandset_Setlist),getString(R.string.General_Deleting).replace("[NAME]", setlistName));
    		
			((TextView)loadingLayout.getChildAt(1)).setText(getString(R.string.SetlistBrowse_Deleting));
		} 
    }

}
