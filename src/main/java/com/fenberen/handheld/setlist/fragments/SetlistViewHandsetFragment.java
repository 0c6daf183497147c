/*
 * Displays a setlist of concert tracks in a drag-and-drop list and plays them through the
 * inherited video player, either locally or on a cast session. GetSetlist fetches the setlist on a
 * background thread and hands the tracks to refreshData, which keeps the inherited tracks array,
 * setlistTracksArrayList and the setlist map's "tracks" entry in step. runInitialSetup then picks
 * the loaded, empty, cast-sync or failed-network layout. Selecting, dropping or deleting a row
 * moves currentlySelectedTrack and calls loadConcertFromSetlist, whose LoadConcert callback
 * (mLoadConcertListener) fills the info views and may start playback. Reorders stay local until
 * the save button posts them with UpdateSetlist, deletions go to DeleteFromSetlist at once, and
 * shared setlists can only be copied; any change sets setlistBrowseNeedsRefresh, which finish and
 * onDestroy report back.
 */
package com.fenberen.handheld.setlist.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.Setlist;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.RemoveListener;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FireBaseDeepLinker;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.handheld.fragments.ConcertViewFragmentInfo;
import com.fenberen.handheld.fragments.FenberenFragmentConverter;
import com.fenberen.handheld.fragments.VideoPlayingFragment;
import com.fenberen.handheld.fragments.VideoPlayingFragmentCast;
import com.fenberen.handheld.setlist.AddToSetlistDialog;
import com.fenberen.handheld.setlist.DeleteFromSetlist;
import com.fenberen.handheld.setlist.OnUpdateSetlistsListener;
import com.fenberen.handheld.setlist.SetlistTrackAdapter;
import com.fenberen.utils.LoadConcert;
import com.fenberen.utils.LoadConcert.LoadConcertListener;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * onCreate registers this fragment through setOnUpdateCurrentTrackAdapterListener, and onDestroy
 * sets that listener back to null.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SetlistViewHandsetFragment extends VideoPlayingFragmentCast implements VideoPlayingFragmentCast.OnUpdateLocalFenberenDataFromCastFenberenData{
	
	//Member Vars
	private static final String TAG = "SetlistViewHandsetFragment";
	/**
	 * Created in onCreateOptionsMenu and null until the menu is built; onUpdateSetlistUIForCast
	 * hides it while casting.
	 */
	private MenuItem addTracksMenuItem;
	private TextView trackListTextView;
	private ProgressBar saveSetlistProgressBar;
    /**
     * Hidden until a drop reorders the list; doSaveSetlistToServer swaps it for
     * saveSetlistProgressBar, and UpdateSetlist shows it again, with retry text, only on failure.
     */
    private Button saveSetlistImageButton;
    /**
     * Request code for the AddToSetlistDialog activity; onActivityResult compares the result code
     * against this same value, 116.
     */
    public static final int ADD_TO_SETLIST_REQUEST_CODE = 116;
    private LinearLayout ruleBelowVideo;
    private LinearLayout emptySetlistRelativeLayout;
    private RelativeLayout loadingRelativeLayout;
    private LinearLayout setlistViewLoadedLinearLayout;
    private LinearLayout setlistViewCurrentlyPlayingDetails;
    /**
     * Set by the delete dialog's OK button so that its dismiss listener refreshes from the edited
     * list rather than from tracks; that listener clears it again.
     */
    private boolean wasTrackRemoved;
    private boolean deleteMode = false;
    /**
     * Read from the setlist's "shared" entry in setNetworkQuerySuccessLayout; when true, dragging
     * is disabled and the add-tracks action becomes a copy prompt.
     */
    private boolean isShared = false;
    private SetlistTrackAdapter setlistTrackAdapter;
	/**
	 * Setlist map from the web service or the cast data. refreshData replaces its "tracks" entry.
	 * Null means nothing has been fetched yet, which onActivityCreated uses to decide whether to
	 * fetch.
	 */
	private HashMap setlist;
	/**
	 * Set after a saved reorder, a deletion or added tracks; finish returns it in the result
	 * intent and onDestroy passes this setlist id to qOnUpdateSetlistsListener, and each clears it
	 * afterwards.
	 */
	public boolean setlistBrowseNeedsRefresh = false;
    private DragSortListView dragSortListView;
    /**
     * List form of the tracks used for row lookups. refreshData rebuilds it from the same array it
     * passes to updateVideoPlayingFragmentBackingData, so its indexes line up with tracks.
     */
    private ArrayList<Object> setlistTracksArrayList;
    private OnUpdateSetlistsListener qOnUpdateSetlistsListener;
    /**
     * True while the AddToSetlistDialog activity is in front. In that state onPause leaves
     * playback running and onStop pauses it; onActivityResult clears it.
     */
    protected boolean awaitingReturnFromAddToSetlist = false;
	
    //Listeners
	private DropListener onDrop =
            new DropListener() {
                // Moves the row inside the adapter, publishes the new order through refreshData,
                // reveals the save button and keeps currentlySelectedTrack on the same song.
                // Example: row 3 is playing and row 1 is dragged to 4; the middle branch applies
                // and the playing row becomes 2. When from equals to nothing happens, so a row
                // dropped back on its own slot neither shows the save button nor touches the
                // selection.
                @Override
                public void drop(int from, int to) {
                	Logging.logInfoIfEnabled(TAG,"Drop From : "+Integer.toString(from)+"Drop To : "+Integer.toString(to), Log.INFO);
                	if(from!=to) {
	                	 SetlistTrackAdapter adapter = setlistTrackAdapter;
	                     Object item = adapter.getItem(from);

	                     adapter.remove(from);
	                     adapter.insert(to, item);
	                     
	                     // Rebuilds tracks, setlistTracksArrayList and the setlist map from the
	                     // adapter's new order, so later index lookups see the moved row.
	                     refreshData(setlistTrackAdapter.getArrayList().toArray());
	                     // The reorder exists only on the device until this button is pressed and
	                     // UpdateSetlist posts it.
	                     saveSetlistImageButton.setText(getString(R.string.SetlistViewHandset_SaveSetlist)); saveSetlistImageButton.setVisibility(View.VISIBLE);  
	                     if(from == currentlySelectedTrack) {
	                    	Logging.logInfoIfEnabled(TAG, "Track playing has been moved.",Log.INFO);
	                    	currentlySelectedTrack = to;
	                     }
	                     else if(from < currentlySelectedTrack && to >= currentlySelectedTrack) {
	                    	// A row moved from above the playing row to its slot or below it, so
	                    	// the playing row shifts up by one.
	                     	currentlySelectedTrack--;
	                     }
	                     else if(from > currentlySelectedTrack && to <= currentlySelectedTrack) {
	                    	// A row moved from below the playing row to its slot or above it, so
	                    	// the playing row shifts down by one.
	                     	currentlySelectedTrack++;
	                     }
	                     
	                     // When a row lands at the top while nothing is playing or paused, the
	                     // selected track's concert is loaded without auto play. If no row is
	                     // selected, the first row's concert is used.
	                     if(to==0) {
                    		 //If the video is not playing...launch it!
                    		if(!videoView.isPlaying() && !isPaused) {
                    			setLoadingVideoLayout(true);
                    			//Load the concert for this track
                     			loadConcertFromSetlist((((HashMap)tracks[getReformedTrack()]).get("concert_id").toString()),false,false,mLoadConcertListener);                    		
	                    	}
	                     }
	                     
	                     // Redraws the highlight at the adjusted index.
	                     updateTrackAdapterSelectedRow(currentlySelectedTrack);
                	}
                }
            };
            
    /**
     * Receives the index of the row the list removed, looks that track up in
     * setlistTracksArrayList, and leaves the deletion to the confirmation dialog. No list item is
     * passed for highlighting.
     */
    private RemoveListener onRemoveListener = new RemoveListener() {
        @Override
        public void remove(int which) {
            HashMap track = (HashMap)(setlistTracksArrayList.get(which));
            showDeleteListviewItemDialog(track,setlistTrackAdapter.getArrayList(), mVideoSessionId, null);                        
        }
    };
    
	/**
	 * Save button handler; onCreateView attaches it and onDestroyView detaches it.
	 */
	private OnClickListener saveSetlistClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) { doSaveSetlistToServer(v); }
	};
	
	/**
	 * Built in onCreate; every loadConcertFromSetlist call in this class passes it as the
	 * LoadConcert callback.
	 */
	private LoadConcertListener mLoadConcertListener;
    
	/**
	 * Index to read when no row is selected: -1 becomes 0, so lookups into tracks fall back to the
	 * first track.
	 */
	private final int getReformedTrack(){
		return (currentlySelectedTrack != -1)? currentlySelectedTrack:0;
	}
	
	/**
	 * This method is useful for checking whether or not the currently playing setlist track needs to be modified when a track has been removed.
	 * Because of the shift in the Setlist arrays, we should check to see if we need to do anything...i.e. deleted video is currently playing, use
	 * next video in list, replace 'currentlySelectedTrack' with new setlist array position of current song name and update listview.
	 */
	private void checkCurrentlyPlayingNeedsModification(String songName, Object[] data)
	{
        // Song that was current before the deletion, read from tracks before refreshData replaces
        // it. Songs are matched by name, so another track with the same name counts as this one.
        String currentSongName = ((HashMap)tracks[getReformedTrack()]).get("song_name").toString();
        int n = 0; boolean needsRestart = false;
        if(currentSongName.equals(songName)) {
        	Logging.logInfoIfEnabled(TAG, "checkCurrentlyPlayingNeedsModification :: Currently playing track has been deleted!",Log.DEBUG);
        	// The whole test reduces to isPlaying being true and isPaused being false.
        	if(   (videoView.isPlaying() || isPlaying || isPaused)    &&   !isPaused   &&   isPlaying){
        		//Video Playing...logic tree below determines whether we should restart it 
        		needsRestart = true;
        	}
        	else{
        		//Video Not Playing...just reload the concert info for the current track
        		n = 1;
        	}
        }
        
        // Publishes the shortened list first, so the search below and later lookups in tracks use
        // the new indexes.
        refreshData(data);
        
        //Here we find the new setlist position for the currently playing video...so we do not need to restart playback if resume needed
    	for(int i=0;i<data.length;i++)
    	{
    		// Points currentlySelectedTrack at the first entry with the remembered song name. If
    		// that song was deleted, nothing matches and the index keeps its old value.
    		if(((HashMap)(data[i])).get("song_name").toString().equals(currentSongName)) 
    		{
    			//Update current setlist index and tell the SetlistTrackAdapter to re-draw
    			currentlySelectedTrack = i;
    			updateTrackAdapterSelectedRow(currentlySelectedTrack);
    			break;
    		}
    	}
        
    	/** User has deleted the currently playing video! **/
    	/** n==1 means that there was a current video selected, it is just not playing anything right now  **/
        if(n==1){
        	// The deleted song is no longer in data, so currentlySelectedTrack still holds its old
        	// index. That index now points at the song that followed it; if the deleted song was
        	// last, it is moved to the new last track.
        	if(currentlySelectedTrack >= tracks.length) { currentlySelectedTrack = tracks.length - 1; updateTrackAdapterSelectedRow(currentlySelectedTrack); }
        	//Make sure spinner on, then load concert info for track
        	setLoadingVideoLayout(true);
        	// Example: three tracks, no row selected (-1), first track deleted while stopped.
        	// getReformedTrack read index 0, the name matched so n is 1, the search found nothing
        	// and -1 stays. This line then loads the new first track's concert without auto play,
        	// because needsRestart is always false in this branch.
        	loadConcertFromSetlist((((HashMap)tracks[getReformedTrack()]).get("concert_id").toString()),false,needsRestart,mLoadConcertListener);
        }
        else if(needsRestart) {
        	//Deleted track was playing...stop it and play the next one
        	cancelVideoPlayback(true);
        	// After the removal the old index already holds the track that followed the deleted
        	// one, so the index is stepped back by one before autoPlayNextVideo is called.
        	currentlySelectedTrack--;
        	autoPlayNextVideo();
        }
    }
	
	/**
	 * Fills the currently-playing header from a concert map: a small image from the "image2x2"
	 * link, the artist and concert names, and the play-arrow container, which is shown only when
	 * not in portrait.
	 */
	private void initializeSetlistFullScreenOverlay(HashMap concertHash){ 
		ImageView setlistCurrentlyPlayingImageView = (ImageView)getView().findViewById(R.id.currentlyPlayingImageView);
		TextView setlistCurrentlyPlayingArtistTextView = (TextView)getView().findViewById(R.id.currentlyPlayingArtistTextView);
		TextView setlistCurrentlyPlayingConcertTextView = (TextView)getView().findViewById(R.id.currentlyPlayingConcertTextView);
		LinearLayout playArrowAndImageContainerLayout = (LinearLayout)getView().findViewById(R.id.playArrowAndImageContainerLayout);
		// Appends fixed path segments to the image link; the same string is stored as the view's
		// tag and loaded as its URI.
		String concertImageLink = (String)concertHash.get("image2x2")+"/height/100/quality/30/";
		setlistCurrentlyPlayingImageView.setTag(concertImageLink);
		setlistCurrentlyPlayingImageView.setImageURI(Uri.parse(concertImageLink));
		setlistCurrentlyPlayingArtistTextView.setVisibility(View.VISIBLE);
		setlistCurrentlyPlayingConcertTextView.setVisibility(View.VISIBLE);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{ playArrowAndImageContainerLayout.setVisibility(View.GONE); }
		else
			{ playArrowAndImageContainerLayout.setVisibility(View.VISIBLE); }
		// A missing name makes toString throw; the catch blanks both labels instead of failing the
		// whole update.
		try{
			setlistCurrentlyPlayingArtistTextView.setText(concertHash.get("artist_name").toString());
			setlistCurrentlyPlayingConcertTextView.setText(concertHash.get("concert_name").toString());
		}catch(Exception e){
			setlistCurrentlyPlayingArtistTextView.setText("");
			setlistCurrentlyPlayingConcertTextView.setText("");
			e.printStackTrace();
		}
	}
	
	/**
	 * getBundleData must run first, because GetSetlist reads mVideoSessionId when it executes.
	 */
	private void loadSetlistFromIntentExtras(Bundle bundle){
	    //Get the setlist id from the bundle
		getBundleData(bundle);

		//GET the SETLIST from the webservice
		new GetSetlist().execute();
	}
	
	/**
	 * Chooses the screen after a fetch. With tracks present it shows the list and loads a concert;
	 * an empty list shows the empty layout; a flagged cast join with a matching cast session syncs
	 * from cast data; anything else shows the failed-network layout.
	 */
	private void runInitialSetup(boolean flagCheckChromecastSession) {
		//Got the Setlist GREAT SUCCESS!!....get the data..do some more setup
        if(setlist != null && setlistTracksArrayList != null && setlistTracksArrayList.size()>0){
        	// Shows the spinner only when nothing is already playing, so a running video is not
        	// covered.
        	if(!isPlaying()){ setLoadingVideoLayout(true); }
            //Load the concert for this track
            if(concertHash!=null){ 
            	//If displaying the singleton topbanner activity, we can transfer data loaded there to this fragment
            	initializeFragmentInfo(concertHash);
            	//Need to load the image
	        	downloadConcertActionImage(concertHash.get("image4x3").toString(), concertImage); 
	        	initializeSetlistFullScreenOverlay(concertHash);
            }
            else{
            	// No concert is loaded yet, so the selected track's concert is loaded; when the
            	// index is 0 or -1, the first track's concert is used.
            	int track = 0;
            	if(currentlySelectedTrack > 0) { track = currentlySelectedTrack; }
             	loadConcertFromSetlist((((HashMap)setlistTracksArrayList.get(track)).get("concert_id").toString()),false,false,mLoadConcertListener);                    		

            }
            // tracks holds the array that refreshData set from the same fetch.
            setNetworkQuerySuccessLayout(tracks);
        }
        else if(setlistTracksArrayList != null && setlistTracksArrayList.size()==0){ showEmptySetlistLayout(); }
        else if(flagCheckChromecastSession && checkFenberenCastSessionIdMatch()){ syncLocalDataFromCastData(mSelectedMedia); }
        else{ prepareFailedNetworkLayout(); }
	}
	
	/**
	 * Builds the title as the setlist name followed by result2 and then venueStr, each after a
	 * white " | " separator in inline font markup, and skips null parts. setNewSongText passes the
	 * concert name and then the artist name; other callers pass nulls to show the name alone.
	 */
	private void setActionBarTextWithSetlistData(String result2, String venueStr) { 
		boolean isShared = this.isShared;
		//Setup the setlistName and other details in the actionbar title
		String actionBarString = setlist.get("name").toString();
		if(result2!=null) { 
			actionBarString += "<font color='#ffffff'> | </font>"+result2;
		}
		if(venueStr!=null) { actionBarString += "<font color='#ffffff'> | </font>"+venueStr; }
		setCustomActionBarTextView(actionBarString);
	}
	
	
	/**
	 * CopySetlist reports failure as the string "0". That value selects the not-saved wording, and
	 * OK then only closes the dialog.
	 */
	private void showSetlistCopiedDialog(final String returnedCustomSetlistId) {
		String titleString, contentString;
		final boolean error = Integer.toString(0).equals(returnedCustomSetlistId);
		titleString = (error)? getString(R.string.SetlistViewHandset_SetlistNotSaved) : getString(R.string.SetlistViewHandset_SetlistCopied);
		contentString = (error)? getString(R.string.General_SorryPleaseTryAgainLater) : getString(R.string.SetlistViewHandset_GoToPersonalSetlists);
		
		(new FenberenFragmentConverter.AlertFactory()).alertWithOptions(SetlistViewHandsetFragment.this, 
																	     titleString,
																	     contentString,
																	     getString(R.string.General_OK),
																	     getString(R.string.General_Cancel),
				   new DialogInterface.OnClickListener() {
					             @Override
					             public void onClick(DialogInterface dialog, int which) {
					                 switch (which){
						                 case DialogInterface.BUTTON_POSITIVE:
											 //Got OK for the dialog...go to the personal setlists
					                	 	 if(!error) {
							                 		// OK after a successful copy opens the setlist
							                 		// browser on the personal setlists and points it at
							                 		// the new copy's id.
							                 		Bundle bundle = new Bundle();
							                 		bundle.putString("featured", "false");
							                 		bundle.putString("goToCustomSetlistId", returnedCustomSetlistId);
							                 		((NavDrawerActivity)getActivity()).selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.SETLISTBROWSE,0,bundle);
					                	 	}
						                     break;
						                 case DialogInterface.BUTTON_NEGATIVE:
						                     break;
					                  }
					                  dialog.dismiss();
					              }
				                 }
										 );
	}
	
	@Override
	public void cancelVideoPlayback(boolean killPlayer) {
		super.cancelVideoPlayback(killPlayer);
	}
	
	
	
	/**
	 * Auto play for the selected row. A getTrackLockedStatus result of 0 hands over to
	 * autoPlayNextVideo. Any other result loads that row's concert with auto play on, so the
	 * LoadConcert callback starts it. The last argument is true for setlists not marked shared.
	 */
	@Override
	public void doFragmentAutoPlay()
	{
		//first check to see if track selectable
		if(getTrackLockedStatus((HashMap)tracks[currentlySelectedTrack], FenberenActivity.isUserSubscribed(), !(Boolean)setlist.get("shared")) == 0)
			autoPlayNextVideo();	
		else{ 
			//Call the background loading method
			setNewSongText(currentlySelectedTrack);
			//Set the loading video layout...start the spinner
			HashMap track = (HashMap)setlistTracksArrayList.get(currentlySelectedTrack); setLoadingVideoLayout(true);
			loadConcertFromSetlist(track.get("concert_id").toString(), false, true, mLoadConcertListener);
			updateTrackAdapterSelectedRow(currentlySelectedTrack);
		}
	}
	
	/**
	 * Hides the save button behind a progress bar and posts the current row order; UpdateSetlist
	 * brings the button back only on failure.
	 */
	public void doSaveSetlistToServer(View v) {
		Log.d(TAG,"Attempting to save re-ordered setlist to server");
		saveSetlistImageButton.setVisibility(View.GONE); saveSetlistProgressBar.setVisibility(View.VISIBLE);
		// The order is copied into a new array before the background task starts.
		Object[] setlist = new Object[setlistTracksArrayList.size()];
		for(int i=0; i<setlistTracksArrayList.size(); i++) { setlist[i] = setlistTracksArrayList.get(i); }		
		new UpdateSetlist(setlist).execute();
	}
		
	/**
	 * Returns result code 117 with the refresh flag and this setlist id before closing. Clearing
	 * the flag here also stops onDestroy from notifying qOnUpdateSetlistsListener a second time.
	 */
	@Override
	public void finish()
    { 
		
		Log.d(TAG,"SetlistViewHandset onFinish() Called");
		/** Here we do cleanup stuffs for the VideoPlayingFragment **/
		Intent data = new Intent();
		data.putExtra("refresh",setlistBrowseNeedsRefresh);
		data.putExtra("featuredSetlistId",	mVideoSessionId);
		setResult(117,data);
		setlistBrowseNeedsRefresh	=	false;
        super.finish();
    }

	/**
	 * After login, restarts the subscription flow with this fragment as the source and reports the
	 * case as handled.
	 */
	@Override
	public boolean fragmentConversionGoBackToSubscriptionAfterLogin(){
		doSubscribe(null, SetlistViewHandsetFragment.this, TAG);
		return true;
	}	
	/**
	 * A new intent reloads the setlist. If a video is playing or paused, the user must confirm
	 * first, because the reset stops playback.
	 */
	@Override
	public void fragmentConversionOnNewIntent(final Intent intent) {
		if(isPlaying ||isPaused){
			(new FenberenFragmentConverter.AlertFactory()).alertWithOptions(SetlistViewHandsetFragment.this,
																		this.getString(R.string.General_Reload) + " Setlists",  
																		this.getString(R.string.General_VideoIsPlaying) + " " +
																		this.getString(R.string.General_ReloadWillStopPlayback), 
																		this.getString(R.string.General_OK), 
																		this.getString(R.string.General_Cancel),  
					new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                switch (which){
				                case DialogInterface.BUTTON_POSITIVE:
									//Got OK to reload fragment...reset it and reload the setlist
				                	SetlistViewHandsetFragment.this.resetVideoPlayingFragment();
				                	loadSetlistFromIntentExtras(intent.getExtras());
				                    break;
				                case DialogInterface.BUTTON_NEGATIVE:
				                 break;
			                  }
			                  dialog.dismiss();
			        }});
		}
		else loadSetlistFromIntentExtras(intent.getExtras());
	}	
	@Override
	public boolean fragmentConversionReinitializeBilling()
	{
		// Billing is set up unless the package name contains the marker string tested here; the
		// method returns true either way.
		if (!getPackageName().contains("amazon") )
			setBillingHandler(TAG);
		return true;
	}
	@Override
	public void fragmentConversionUpdateUI(boolean reinitializeUI) {
		super.fragmentConversionUpdateUI(reinitializeUI);
		// Only a full UI reinitialisation fetches the setlist again from the fragment arguments.
		if(reinitializeUI){	loadSetlistFromIntentExtras(getArguments()); }
	}
	
	/**
	 * Reads the setlist id into mVideoSessionId from the nested "fenberenDataBundle". "setlist_id"
	 * wins; otherwise "id" is used when no deep-link parameters are present; otherwise the deep
	 * link's "filter" value is used. A null, empty or unwrapped bundle, or one with none of these
	 * keys, leaves mVideoSessionId unchanged.
	 */
	public void getBundleData(Bundle b){
		//get the bundle from which to extract all the intentExtras
            if (b != null && !b.isEmpty() && b.containsKey("fenberenDataBundle")) {
            	b = b.getBundle("fenberenDataBundle");
            	//standard activity launch
                if (b.containsKey("setlist_id")) {
                    mVideoSessionId = b.getString("setlist_id");
                    Logging.logInfoIfEnabled(TAG,"getIntentData : setlist id retrieved from standard activity launch :: ID = "+mVideoSessionId,Log.DEBUG);
                }

                else if (b.getStringArray("deepLinkParams") == null) {
                    if (b.getString("id") != null) {mVideoSessionId = b.getString("id"); }
                }
                else{
                	//deeplink
                    String[] deepLinkParams = b.getStringArray("deepLinkParams");
                    // FireBaseDeepLinker turns the deep-link parameters into a map; its "filter"
                    // entry holds the setlist id.
                    HashMap deepLinkHashMap = FireBaseDeepLinker.getDeepLinkHashMap(deepLinkParams);
                    mVideoSessionId = (String)deepLinkHashMap.get("filter");
                    Logging.logInfoIfEnabled(TAG,"getIntentData : setlist id retrieved from deep-link launch :: ID = "+mVideoSessionId,Log.DEBUG);
                }
            }
            Logging.logInfoIfEnabled(TAG,"getIntentData : setlist id :: "+mVideoSessionId,Log.DEBUG);
	}
	
	
	/** *********************************************************
	 *  Class Specific Getters                                 **
	 * *********************************************************/
	public HashMap getSetlist() { return setlist; }
	
	
	/**
	 * Helper method for communicating with LoadConcert
	 */
	public void loadConcertFromSetlist(String concertHash, boolean skipConcertImage, boolean autoPlay, LoadConcertListener callback){
		// The concertHash parameter is a concert id. When it matches the concert already loaded
		// and the image is wanted, no request is made. With auto play, the current track plays
		// directly; otherwise an idle player that is not casting gets the default layout.
		if(this.concertHash != null && this.concertHash.get("concert_id").toString().equals(concertHash) && !skipConcertImage)
		{ 
			if(autoPlay){ playVideo(((HashMap)tracks[getReformedTrack()]).get("play_URL").toString(),videoView,0, true); } 
			else if(!isPlaying() && !checkFenberenCastSessionIdMatch() ) { setDefaultVideoLayout(); } 
		}
		else { 
			// Otherwise the old image is cleared so it does not show while LoadConcert fetches the
			// new concert and reports through callback. skipConcertImage always takes this path.
			if(!skipConcertImage && this.concertImage != null){ this.concertImage.setImageDrawable(null); }
			(new LoadConcert(this,  concertHash,  skipConcertImage, autoPlay, callback)).execute(); 
		}
		
	}
	
	/**
	 * *************************************************************
	 *  Fragment Lifecycle, Activity and Prefs Result handling   **
	 * *************************************************************
	 */
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs once the view exists. A null setlist triggers a fetch from the arguments. A setlist
		// still held goes straight to runInitialSetup, without the cast-session check.
		super.onActivityCreated(savedInstanceState);
		//If the singleton application has been destroyed, do not bother running the initialization...let the onCreate take care of things
		if(FenberenApplication.amIDead()){ finish(); return;	}
		/** Get the setlist ID (mVideoSessionId) and then populate the fragment UI! **/
		if(setlist == null) { loadSetlistFromIntentExtras(getArguments()); }
		else { 
			//We already have retrieved the setlist from the server, just run the initial setup
			runInitialSetup(false);
		}
		//Track that the Activity has been viewed
		trackActivityView("/fenberenSetlistView/");
		
		setActionBarLayout();
		/** Call the onConfigurationChanged() method for initialization */
		onConfigurationChanged(getResources().getConfiguration());
	}
		
    /**
     * Handles the return from the AddToSetlistDialogActivity
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	//See if we are returning from the AddToSetlistDialog Activity (indicated by the resultCode) and that it returned 'ok'
    	if(resultCode == ADD_TO_SETLIST_REQUEST_CODE){ 
    		Logging.logInfoIfEnabled(TAG,"onActivityResult :: Returned OK from AddToSetlistDialog",Log.DEBUG);
    		// Only a result that added tracks fetches the setlist again and marks the browser for
    		// refresh.
    		if(data.getBooleanExtra("added", false)){
    			//NEED TO REFRESH THE SETLIST
    			new GetSetlist().execute();
    			Logging.logInfoIfEnabled(TAG,"onActivityResult :: Setlist has been updated...refreshing ListView data",Log.DEBUG);
    			setlistBrowseNeedsRefresh = true;
    		}
    	}
    	else{
    		//Not coming from AddToSetlistDialog
    		Logging.logInfoIfEnabled(TAG,"onActivityResult :: onActivityResult called from something other than AddToSetlistDialogActivity",Log.DEBUG);
    	}
    	// Cleared for every result, so onPause and onStop go back to normal pausing.
    	awaitingReturnFromAddToSetlist = false;
    	super.onActivityResult(requestCode, resultCode, data); 
    }
    
    @Override
    public void onCodecChanged(HashMap<String,Boolean> reloadData){
    	super.onCodecChanged(reloadData);
    	Logging.logInfoIfEnabled(TAG,"onCodecChanged :: ...",Log.DEBUG);
    	// Missing keys count as false. With a codec already chosen and no change reported, nothing
    	// is fetched. Otherwise GetSetlist reloads in codec mode, so its onPostExecute resets the
    	// codecs instead of running setup again.
    	boolean codecChanged 		= (reloadData.get("codecChanged") != null)? (Boolean)reloadData.get("codecChanged"):false;
    	boolean autoPlayAfterReload = (reloadData.get("autoPlayAfterReload") != null)? (Boolean)reloadData.get("autoPlayAfterReload"):false;
    	if(Fenberen.preferredVideoCodec != null && !codecChanged){ Logging.logInfoIfEnabled(TAG,"onCodecChanged :: Not Changing codec...this is the current one!",Log.DEBUG);return; }
		//Get the setlist from the webservice with the new codec - set the codecReload flag so that the return will go to the codec reinitialization
		new GetSetlist(codecChanged,autoPlayAfterReload).execute(); 
    }	
    
	@Override
	public void onCodecPickerDismissed() {
		Logging.logInfoIfEnabled(TAG,"onCodecPickerDismissed :: ...",Log.DEBUG);
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// On success the callback fills the backing data, the info view, the action image (unless
		// skipped) and the overlay; a failure is only logged. Either way, when autoPlay was
		// requested it plays tracks[currentlySelectedTrack], so that index must be a valid row at
		// that point. With no auto play and no selected row, it shows the default layout.
		mLoadConcertListener = new LoadConcertListener() {
			@Override
			public void onLoadConcertRequestFinished(boolean bSuccess,
					boolean autoPlay, boolean skipConcertImage,
					String playURL, HashMap<Object, Object> resultHash,
					Object[] trackReturn) {
				networkFailure = !bSuccess;
				if(resultHash != null && !networkFailure) {
					//Update the fullscreen video layout data
					updateVideoPlayingFragmentBackingData(resultHash, null, playURL);
					initializeFragmentInfo(resultHash);
					if(!skipConcertImage) { 
						//Need to load the image
			        	downloadConcertActionImage(resultHash.get("image4x3").toString(), concertImage); 
					}
					initializeSetlistFullScreenOverlay(resultHash);
				}
				else
				{
					Logging.logInfoIfEnabled(TAG, "LoadConcert :: Could not retrieve the concert hash!", Log.WARN);					
				}
				if(autoPlay) { playVideo(((HashMap)tracks[currentlySelectedTrack]).get("play_URL").toString(),videoView,0, true); }
				else{ if(currentlySelectedTrack == -1) { setDefaultVideoLayout(); } }
			}
		};
		// Paired with the null assignment in onDestroy.
		this.setOnUpdateCurrentTrackAdapterListener(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Adds the add-tracks action with id Menu.FIRST + 10, always shown in the action bar.
		addTracksMenuItem = menu.add(Menu.NONE, Menu.FIRST +  10, 0, getString(R.string.AddToSetlistDialog_AddTracks)).setIcon(R.drawable.ic_add_white_48dp);
		setShowAsAction(menu.findItem(Menu.FIRST + 10), MenuItem.SHOW_AS_ACTION_ALWAYS);
		searchShowAction = 0;
		super.onCreateOptionsMenu(menu, inflater);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
    	// Inflates the setlist layout and binds its views. fragmentInfo is new on a fresh start;
    	// on re-creation it is the child fragment found under the tag that onPause saved. The
    	// inflated layout is then handed to the superclass in the container position, and the
    	// superclass's result is returned.
    	ViewGroup view = (ViewGroup)inflater.inflate(R.layout.setlistview, container, false);
    	//If we just clicked a fragment from the navigation drawer, savedInstanceState is now null during configuration handling with the tabbed view.
		//Really, though..we still need it, we just call it from the FragmentManager if the parentActivity leveraged it for tab state configuration handling
		if(savedInstanceState==null){ fragmentInfo = new ConcertViewFragmentInfo(); }
		else{ fragmentInfo = (ConcertViewFragmentInfo)getChildFragmentManager().findFragmentByTag(childFragmentsTags[0]);}
		
		ruleBelowVideo  				= (LinearLayout)view.findViewById(R.id.ruleBelowVideo);
		setlistCurrentlyPlaying			= (RelativeLayout)view.findViewById(R.id.currentlyPlayingView);
		setlistViewCurrentlyPlayingDetails = (LinearLayout)view.findViewById(R.id.currentlyPlayingDetailsLayout);
		trackListTextView				= (TextView)view.findViewById(R.id.trackListTextView);
		saveSetlistImageButton 			= (Button)view.findViewById(R.id.saveSetlistImageButton);
		saveSetlistImageButton.setOnClickListener(saveSetlistClickListener);
		
		saveSetlistProgressBar 			= (ProgressBar)view.findViewById(R.id.saveSetlistProgressBar);
		loadingRelativeLayout 			= (RelativeLayout)view.findViewById(R.id.loadingRelativeLayout);
		setlistViewLoadedLinearLayout 	= (LinearLayout)view.findViewById(R.id.setlistViewLoadedLinearLayout);
		dragSortListView 				= (DragSortListView)view.findViewById(R.id.setlistListView);
		emptySetlistRelativeLayout 		= (LinearLayout)view.findViewById(R.id.emptySetlistLinearLayout);
		
		//Tapping the empty setlist view opens the add tracks dialog
		emptySetlistRelativeLayout.setOnClickListener(new OnClickListener(){ @Override
																			 public void onClick(View v) { startAddToSetlistDialogActivity(v); }
	 																		}
													 );
		// Drop gestures go to onDrop and removal gestures to onRemoveListener.
		dragSortListView.setDropListener    (onDrop);
        dragSortListView.setRemoveListener  (onRemoveListener);
		
    	return super.onCreateView(inflater, view, savedInstanceState);
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.setOnUpdateCurrentTrackAdapterListener(null);
		// Reports a pending browser refresh with this setlist id, then drops the listener and
		// resets the selection to -1.
		if(setlistBrowseNeedsRefresh) { 
			if(qOnUpdateSetlistsListener != null) {
				qOnUpdateSetlistsListener.onSetlistsUpdateRequested(new ArrayList<String>(Arrays.asList(mVideoSessionId))); 
			}
			setlistBrowseNeedsRefresh = false;
		}
		qOnUpdateSetlistsListener = null;	
		currentlySelectedTrack = -1;
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		saveSetlistImageButton.setOnClickListener(null);
	}
	
	@Override
    public void onPause() { 
		super.onPause(); 
		// Playback keeps running while the AddToSetlistDialog activity covers the screen; onStop
		// handles that case instead.
		if(!awaitingReturnFromAddToSetlist)
		{
			if(videoView != null && videoView.isPlaying()) { pauseVideo(false); }
		}
		// Saves the info fragment's tag so onCreateView can find it again through the child
		// fragment manager.
		if(fragmentInfo!=null && fragmentInfo.getTag() != null) {
			childFragmentsTags[0] = fragmentInfo.getTag();
		}
    }
	
	@Override
	public void onPostRequestVideoPlayback() 
	{
		//Scroll the listview to the track about to be played...adjust for setlists
		if(currentlySelectedTrack != -1){
			// Scrolls to the row about to play and logs an analytics event labelled "concert_id /
			// track"; nothing happens when no row is selected.
			dragSortListView.smoothScrollToPosition(currentlySelectedTrack);
			trackActivityEvent("Concert Track Play","from setlist view",((HashMap)tracks[currentlySelectedTrack]).get("concert_id").toString()+ " / "+((HashMap)tracks[currentlySelectedTrack]).get("track").toString(),1);
		}
	}
	
	@Override
    public void onStop() {
    	// Reached only when the add-tracks dialog covered the fragment. Pauses now, and clears the
    	// flag only if something was playing.
    	if(awaitingReturnFromAddToSetlist)
		{
			if(videoView != null && videoView.isPlaying()) { 
	    		awaitingReturnFromAddToSetlist = false; pauseVideo(false); 
			}
    	}
    	super.onStop();
    }

	  /**
	     * Updates the track list edit views depending on whether we are casting the video to a remote screen or playing the
	     * video locally.
	     */
	    @Override
	    public void onUpdateSetlistUIForCast() {
	    	Logging.logInfoIfEnabled(TAG, "onUpdateSetlistUIForCast :: Invoked...",Log.DEBUG);
	    	// Local playback means there is no cast helper or it is not connected. Edit views, the
	    	// add action (for the standard row layout) and dragging follow that choice, except
	    	// that shared setlists never allow dragging.
	    	boolean userChoseLocalPlayback = mCastHelper == null || !mCastHelper.isConnected();
	    	Logging.logInfoIfEnabled(TAG, "Show views ? :: "+Boolean.toString(userChoseLocalPlayback),Log.INFO);
	        if(setlistTrackAdapter != null) {
		    	setlistTrackAdapter.setShowEditViews(userChoseLocalPlayback);
		        setlistTrackAdapter.notifyDataSetChanged();
		        if(addTracksMenuItem != null && setlistTrackAdapter.getLayoutResId() == R.layout.setlistviewitem) { 
		        	addTracksMenuItem.setVisible(userChoseLocalPlayback); 
		        }	
	        }
	        if(dragSortListView != null){
	        	if(this.isShared) dragSortListView.setDragEnabled(false);
	        	else dragSortListView.setDragEnabled(userChoseLocalPlayback);
	        }
	    }

	/**
	 * Play the video fully or at the selected position
	 */
	@Override
    public void playVideo(String videoURL, View view, int seekPos, boolean sessionMatch)
    {
		// The superclass gets the URL as passed; this override then resolves the row. With no
		// selection or a null URL, it takes the first row whose getTrackLockedStatus is 1.
		// Example: rows 0 and 1 give 0 and row 2 gives 1, so row 2's play_URL is used and
		// currentlySelectedTrack becomes 2.
		super.playVideo(videoURL, view, seekPos, sessionMatch);
		//If curSelTrack wasn't set or the URL is null, play the first playable track
	    if(currentlySelectedTrack==-1 || videoURL == null )
		{
	    	//Go through and find the first track we can play and then break
	    	for(int i = 0; i<setlistTracksArrayList.size(); i++){
				//Get track lock status and if unlocked, play it!
				if(getTrackLockedStatus((HashMap)setlistTracksArrayList.get(i), FenberenActivity.isUserSubscribed(), false) == 1)
				{
					videoURL = ((HashMap)(setlistTracksArrayList.get(i))).get("play_URL").toString(); currentlySelectedTrack = i;
					break;   
				}
			}
		}
	    
	    // With a row chosen, the seek position is kept and SetVideoURL runs. If every row is
	    // locked, the index stays -1, and the default layout and a message are shown.
	    if(currentlySelectedTrack>=0){ 
	    	this.currentVideoPosition = seekPos;
	    	setNewSongText(currentlySelectedTrack); new SetVideoURL(videoURL).execute();
	    }
	    else { //All videos in list locked...play none.
	    	setDefaultVideoLayout();
	    	Toast.makeText(getApplicationContext(), "Sorry, could not find a playable Setlist track!", Toast.LENGTH_LONG).show();
	    }

	}

	@Override
	public void prepareFailedNetworkLayout() {
		super.prepareFailedNetworkLayout();
        //Hide the loading layout
		loadingRelativeLayout.setVisibility(View.GONE);
        // Tapping the network-lost overlay shows the reconnecting spinner. It then fetches again
        // when no setlist data exists, or replays the selected track from currentVideoPosition.
        networkLostOverlay.setOnClickListener(new OnClickListener(){ @Override 
																     public void onClick(View v) {
																    	 spinningProgressOverlay.setVisibility(View.VISIBLE);
														                 spinningProgressOverlay.bringToFront(); 
														                 spinningProgressText.setVisibility(View.VISIBLE); 
														                 spinningProgressText.setText(getString(R.string.General_Reconnecting));
														                 if(tracks==null || setlistTracksArrayList==null){ new GetSetlist().execute(); }
														                 else{ playVideo(((HashMap)setlistTracksArrayList.get(getReformedTrack())).get("play_URL").toString(), videoView, currentVideoPosition, true); }
																	 }});
	}

	/**
	 * The one place where track data is replaced. The superclass backing data gets the array with
	 * the preferred codec, setlistTracksArrayList becomes a new list over it, and the setlist
	 * map's "tracks" entry is replaced only if it already exists.
	 */
	public void refreshData(Object[] data) {
		//Refresh all the necessary pieces of the VideoPlayingFragment
		updateVideoPlayingFragmentBackingData(null,data,Fenberen.preferredVideoCodec);
		setlistTracksArrayList = new ArrayList<Object>(Arrays.asList(data));
		if(setlist!=null && setlist.get("tracks") != null) { setlist.remove("tracks"); setlist.put("tracks", data); }
		Logging.logInfoIfEnabled(TAG, "refreshData :: New object[] data set :: "+tracks.toString(),Log.DEBUG);
		Logging.logInfoIfEnabled(TAG, "refreshData :: New arrayList data set :: "+setlistTracksArrayList.toString(),Log.INFO);
	}

	/**
	 * Call the resetVideoPlayingFragment() method in the super - do any cleanup here
	 */
	@Override
	public void resetVideoPlayingFragment(){ 
		// After the superclass reset, playback is stopped, the spinner shown and the first track's
		// concert loaded, so tracks must hold at least one entry. The list is then scrolled back
		// to the top.
		super.resetVideoPlayingFragment();
		updateTrackAdapterSelectedRow(currentlySelectedTrack);
		cancelVideoPlayback(true); concertImage.setVisibility(View.INVISIBLE); 
		setLoadingVideoLayout(true); 
		loadConcertFromSetlist((((HashMap)tracks[0]).get("concert_id").toString()),false,false,mLoadConcertListener);
		dragSortListView.setSelection(currentlySelectedTrack); dragSortListView.smoothScrollToPosition(0);
	}
	
	
	@Override
	protected void setDefaultVideoLayout() {
		super.setDefaultVideoLayout();
		// The concert image, hidden during resets and loading, comes back with the default layout.
		concertImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void setFullScreenVideoUI(Configuration newConfig){
		// Full screen hides the rule and stacks the playing details vertically with the image and
		// play arrow; setPortraitOrientationUI reverses each of these.
		super.setFullScreenVideoUI(newConfig);
		ruleBelowVideo.setVisibility(View.GONE);
		setlistViewCurrentlyPlayingDetails.setOrientation(LinearLayout.VERTICAL);
		findViewById(R.id.currentlyPlayingImageView).setVisibility(View.VISIBLE);
		findViewById(R.id.playArrowAndImageContainerLayout).setVisibility(View.VISIBLE);
	}
	@Override
	protected void setLoadingVideoLayout(boolean showSpinner) {
		// Sets the title and loading text for the selected row before the superclass shows the
		// spinner.
		setNewSongText(currentlySelectedTrack);
		super.setLoadingVideoLayout(showSpinner);
	}
    
	@Override
	public void setNetworkQuerySuccessLayout(Object[] tracks) {
		/** Set the Current Setlist Data for this fragment **/
        isShared = ((Boolean)setlist.get("shared"));
		// Each call builds a new adapter over the current list, with the shared flag and selected
		// row. onUpdateSetlistUIForCast runs before setAdapter, so edit views and dragging already
		// match local or cast playback.
		setlistTrackAdapter = new SetlistTrackAdapter(this,setlistTracksArrayList,getDrawableResourceId("icon"),R.layout.setlistviewitem,mVideoSessionId);
		setlistTrackAdapter.setSharedSetlist(isShared); setlistTrackAdapter.setSelectedRow(currentlySelectedTrack);
		dragSortListView.setVisibility(View.VISIBLE); 
		onUpdateSetlistUIForCast();
		dragSortListView.setAdapter(setlistTrackAdapter);
		//Set the Click Event for the Track Selected in the list
		dragSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
																				@Override
																				public void onItemClick(AdapterView<?> a, View v, int position, long id) 
																				{
									   											    //load the selected video
																					boolean allowTrackListSelection = VideoPlayingFragment.checkAllowTrackListSelection(videoView, currentlySelectedTrack, position);
								   													// A tap on the paused current row resumes it. A tap
								   													// on any other row checks that row's lock status,
								   													// and a locked row goes to the subscription flow
								   													// before anything is stopped.
								   													if(allowTrackListSelection){
								   														if(isPaused && position==currentlySelectedTrack){ 
								   															startVideoPlayback(true);
								   														}
																						else{
								   															HashMap track = (HashMap)a.getItemAtPosition(position);
								   															//Check if the track is selectable -> 1) Subscribed, 2)First Track....
								   															if(VideoPlayingFragment.getTrackLockedStatus(track, FenberenActivity.isUserSubscribed(), !isShared) != 1)
								   															{
								   																( (NavDrawerActivity)getActivity()).doSubscribe(v, getActivity(), "SetlistView");
								   																return;
								   															}
								   															// Stops the old video, selects the row, shows its
								   															// loading text and loads its concert with auto play,
								   															// so the LoadConcert callback starts it.
								   															cancelVideoPlayback(true);
								   															currentlySelectedTrack = position;
								   															updateTrackAdapterSelectedRow(currentlySelectedTrack);
								   															setLoadingVideoLayout(true);
								   															loadConcertFromSetlist((track.get("concert_id").toString()),false,true,mLoadConcertListener);
								   														}																				
																					}
																				}
		                                         });
		//Hide the loading layout
		loadingRelativeLayout.setVisibility(View.GONE); 
		setlistViewLoadedLinearLayout.setVisibility(View.VISIBLE);
		/** Set the Current Setlist and Track Number for the VideoView **/
		setActionBarTextWithSetlistData(null,null);
		// The title shows only the setlist name here; the count comes from the tracks array passed
		// in.
		trackListTextView.setText(Integer.toString(tracks.length)+" "+getResources().getString(R.string.General_Tracks));
		super.setNetworkQuerySuccessLayout(tracks);
	}

	/**
	 * Set the New Song/Artist data into the action bar and the loading textview
	 */
	protected void setNewSongText(int track)
	{
		// A -1 selection shows the first track's names.
		if(track <=-1){ track = 0;}
		HashMap concert = (HashMap)setlistTracksArrayList.get(track);
		setActionBarTextWithSetlistData(concert.get("concert_name").toString(),concert.get("artist_name").toString());
		spinningProgressText.setVisibility(View.VISIBLE);
		//Make sure we are not currently in a codec Reload sequence ... then set the text as it might have been blown away
		if(!allThingsVideo.mVideoCodecs.getIsCodecReloadInProgress())
		{
 		   	// Reached only outside a codec reload; the text reads the loading word, the song name
 		   	// and the artist.
 		   	String loadingString = getString(R.string.General_Loading) + " "+concert.get("song_name")+" by "+concert.get("artist_name").toString();
			Logging.logInfoIfEnabled(TAG, "setNewSongText :: Setting spinningProgressText textview with "+loadingString, Log.INFO);
			spinningProgressText.setText(loadingString);
		}
		else { Logging.logInfoIfEnabled(TAG, "setNewSongText :: Not setting spinningProgressText....a codec reload is in progress", Log.WARN); }
	}
	
	/**
	 * Only one listener is kept; onDestroy tells it which setlist changed.
	 */
	public void setOnUpdateSetlistsListener(OnUpdateSetlistsListener listener) { qOnUpdateSetlistsListener = listener; }
	
	@Override
	public void setPortraitOrientationUI(Configuration newConfig)
	{ 
		super.setPortraitOrientationUI(newConfig); 
		ruleBelowVideo.setVisibility(View.VISIBLE);
		// On tablets the info fragment is placed in portrait too; tablet landscape always places
		// it.
		if(FenberenApplication.isTablet(getApplicationContext()))	{ addInfoFragmentToInfoView(fragmentInfo); }
		setlistViewCurrentlyPlayingDetails.setOrientation(LinearLayout.HORIZONTAL);
		findViewById(R.id.currentlyPlayingImageView).setVisibility(View.GONE);
		findViewById(R.id.playArrowAndImageContainerLayout).setVisibility(View.GONE);
	}
	
	@Override
	protected void setResumeVideoLayout(){
		super.setResumeVideoLayout();
		// The tap prompt reads Resume instead of the superclass text.
		tapToPlayTextView.setText(getResources().getString(R.string.General_Resume));
	}
	
	@Override
	public void setTabletLandscapeOrientationUI(Configuration newConfig)
	{ 
		super.setTabletLandscapeOrientationUI(newConfig); 
		addInfoFragmentToInfoView(fragmentInfo);
	}
	
	@Override
	protected CharSequence setTapToPlayText(HashMap<Object,Object> concert) {
		// Appends the setlist label to the superclass prompt, or shows nothing when no concert is
		// given.
		return (concert != null ? (super.setTapToPlayText(concert) + " " + getString(R.string.SetlistViewHandset_Setlist)):"");
	}
	
	@Override
	protected void setVideoIsPlayingLayout(){ super.setVideoIsPlayingLayout(); }
	
	/**
	 * Confirms deletion of one track. data is the adapter's list and vsid is the setlist id;
	 * itemListener, when given, stays selected while the dialog is open. OK starts
	 * DeleteFromSetlist and closes the dialog, while cancel only closes it.
	 */
	public void showDeleteListviewItemDialog(final HashMap track, final ArrayList<Object> data, final String vsid, final View itemListener){  
		final FenberenFragmentConverter.Dialog dialog = new FenberenFragmentConverter.Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.customalertdialog);
        dialog.setCancelable(true);
       
        //Setup the window
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the dialog window's own attributes, then sets match-parent width and content
        // height; these are applied just before show.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //Get the TextView
        LinearLayout deleteView = (LinearLayout)dialog.findViewById(R.id.deleteSetlistSongView);
        TextView songName = (TextView)dialog.findViewById(R.id.songNameTextView);
        Button okButton = (Button)dialog.findViewById(R.id.deleteSongOkButton);
        Button cancelButton = (Button)dialog.findViewById(R.id.deleteSongCancelButton);
        songName.setText(getString(R.string.SetlistTrackAdapter_DeleteTrack)+" : "+track.get("song_name")+"?");
        deleteView.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new OnClickListener(){ 
        	@Override 
        	public void onClick(View view) {
        		
        		// The flag is set first, so the dismiss listener uses data rather than tracks.
        		wasTrackRemoved = true;
        		DeleteFromSetlist deleteFromSetlist = new DeleteFromSetlist((FenberenActivity)getActivity(), 
						   	 					vsid, 
						   	 					track.get("song_name").toString(),
						   				 		track.get("concert_id").toString(),
						   						track.get("track").toString(),
												new DeleteFromSetlist.DeleteFromSetlistListener() {
														@Override
														public void onDeleteFromSetlistListener(boolean done) {
															if(done){
															   
																// On a completed delete, removes the first entry
																// equal to the track by concert id, track and song
																// name, ignoring case, then updates the view from
																// what remains. A track with no match leaves the
																// list unchanged.
																for(int i=0; i<data.size(); i++) {
										    						HashMap hashMap = (HashMap)data.get(i);
										    						if(	hashMap.get("concert_id").toString().equalsIgnoreCase(track.get("concert_id").toString()) &&
										    							hashMap.get("track").toString().equalsIgnoreCase(track.get("track").toString()) &&
										    							hashMap.get("song_name").toString().equalsIgnoreCase(track.get("song_name").toString())){
										    							data.remove(i);
										    							break;
										    						}
										    					}

															   	updateTracksAfterTrackDeletion(data.toArray(), track.get("song_name").toString()); 
																setlistBrowseNeedsRefresh = true; 
															}
														}});
         	   	deleteFromSetlist.execute();
         	   	
	        dialog.dismiss();
	        Log.d(TAG,"Deleting song "+track.get("song_name").toString());
	   	}});
        cancelButton.setOnClickListener(new OnClickListener(){ @Override public void onClick(View view) { 
						dialog.dismiss();
	   	}});
        // Runs after OK or cancel. It refreshes from data after OK and from tracks otherwise,
        // redraws, and clears the flag. A delete that later completes refreshes again through
        // updateTracksAfterTrackDeletion.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){ @Override public void onDismiss(DialogInterface dialog) { 
	   	 	if(itemListener!=null){
	   	 		itemListener.setSelected(false);
	   	 	}
	   	 	Object[] value = (wasTrackRemoved) ? data.toArray():tracks;
	   	 	refreshData(value);
            setlistTrackAdapter.notifyDataSetChanged();
            wasTrackRemoved = false;
		}});
        if(itemListener!=null){
            itemListener.setSelected(true);
        }
        //Display the dialog
        dialog.getWindow().setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * Leaves only the tap-to-add prompt. The info view is reset; player overlays, the list and the
	 * concert image are hidden; concert-image clicks are removed; and the title and count are
	 * reset. tracks must not be null here.
	 */
	public void showEmptySetlistLayout() {
        Logging.logInfoIfEnabled(TAG, "showEmptySetlistLayout :: Showing empty setlist layouts", Log.DEBUG);
        resetInfoFragment();
		emptySetlistRelativeLayout.setVisibility(View.VISIBLE);
		playIconImageView.setVisibility(View.INVISIBLE);
		tapToPlayTextView.setVisibility(View.INVISIBLE);
		playerControlsContainer.setVisibility(View.INVISIBLE);
		spinningProgressOverlay.setVisibility(View.INVISIBLE);
		spinningProgressText.setVisibility(View.INVISIBLE);
		loadingRelativeLayout.setVisibility(View.GONE); 
		setlistViewLoadedLinearLayout.setVisibility(View.GONE);
		dragSortListView.setVisibility(View.GONE);
		spinningProgressOverlay.setVisibility(View.GONE);
		concertImage.setVisibility(View.GONE);
		networkLostOverlay.setVisibility(View.GONE);
		concertImage.setOnClickListener(null);
		setActionBarTextWithSetlistData(null,null);
		trackListTextView.setText(Integer.toString(tracks.length)+" "+getResources().getString(R.string.General_Tracks));
	}
	
	public void startAddToSetlistDialogActivity(View v)
	{
		// A shared setlist cannot be edited, so the action offers to copy it with CopySetlist. An
		// owned setlist opens AddToSetlistDialog for this setlist id and waits for its result.
		if(isShared) {
			//Confirm copying the shared setlist
			 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			 builder.setTitle(getString(R.string.General_Copy)+" "+getString(R.string.SetlistViewHandset_Setlist));
			 builder.setMessage(getString(R.string.SetlistViewHandset_Copy));
			 builder.setPositiveButton(getString(R.string.General_OK), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { 
				 	//They hit OK...copy!
				 	(new CopySetlist(mVideoSessionId)).execute();
			  }});
			 builder.setNegativeButton(getString(R.string.General_Cancel), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
			    // Do nothing
			 }});
			 builder.show();
		}
		else {
			Logging.logInfoIfEnabled(TAG, "startAddToSetlistDialogActivity :: "+"Starting AddToSetlistDialog Activity", Log.INFO);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(getPackageName(), AddToSetlistDialog.class.getName()));
			intent.putExtra("currentSetlistId",mVideoSessionId);
			startActivityForResult(intent,ADD_TO_SETLIST_REQUEST_CODE);
			// Set during this call, before the fragment's next onPause, so that pause keeps the
			// video running.
			awaitingReturnFromAddToSetlist = true;
		}
	}
	
	
	/**
	 * Call the parent startVideoPlayback(), then start the seekbar listener thread unless it is already running for the current track
	 */
	@Override
	public void startVideoPlayback(boolean continueCurrentTrack) {
		// Refreshes the row highlight, then starts the seek-bar thread for the selected track,
		// unless the current track continues and the monitor already reports its seek bar as
		// running.
		super.startVideoPlayback(continueCurrentTrack);
		updateTrackAdapterSelectedRow(currentlySelectedTrack);
		if(!(continueCurrentTrack && videoView.getVideoPlaybackMonitor().getSeekbarStatus()) )
			
		videoView.getVideoPlaybackMonitor().startSeekBarListenerThread(  isPlaying, 	/**Start/Pause seek thread**/ 
																  ((HashMap)tracks[currentlySelectedTrack]).get("track").toString(),
																  ((HashMap)tracks[currentlySelectedTrack]).get("concert_id").toString());
	}	
	
	public void toggleDelete(View v){
		deleteMode = !deleteMode;
	}

	@Override
	public void trackActivityEvent(String category, String action, String label,int videoDuration) {		
	      AnalyticsUtils.getInstance(this).trackEvent(category, action, label, videoDuration);
	}
	
	@Override
	public void trackActivityView(String firstPartUrl)
	{
		// The page path is the given prefix plus the setlist id, or plus the fixed suffix when the
		// id is null or empty.
		if(mVideoSessionId != null && !mVideoSessionId.equals(""))
		{
			//Track that a valid setlist has been opened
			AnalyticsUtils.getInstance(this,FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(firstPartUrl+mVideoSessionId);
		}
		else
		{
			//Track that an empty setlist has been opened
			AnalyticsUtils.getInstance(this,FenberenApplication.getGoogleAnalyticsUACode(this)).trackPageView(firstPartUrl+"idEmtpy");
		}
	}
	
	/**
	 * The FenberenFragmentListener interface requires this method since the videoview must be updated from the tracklistadapter
	 */
	@Override
	public void updateCurrentlySelectedTrack(int selectedTrack) {
		// Acts only on a change of row: it updates the highlight and text and loads the concert
		// without auto play.
		if(currentlySelectedTrack != selectedTrack){
			currentlySelectedTrack = selectedTrack;
			updateTrackAdapterSelectedRow(currentlySelectedTrack);
			setNewSongText(currentlySelectedTrack);
 		   	loadConcertFromSetlist((((HashMap)tracks[getReformedTrack()]).get("concert_id").toString()),false,false,mLoadConcertListener);                    		
			return;
		}
	}
	/**
	 * Posts the given order without touching the save button or progress bar, unlike
	 * doSaveSetlistToServer.
	 */
	public void updateSetlist(Object[] setlist) { new UpdateSetlist(setlist).execute(); }
	
	/**
	 * Update anything in the local data from the CastData
	 * @param fenberenCastData
	 */
	@Override
	public void updateSetlistLocalData(HashMap<Object, Object> fenberenCastData) {
		Logging.logInfoIfEnabled(TAG,"updateSetlistLocalData :: "+"Invoked...", Log.DEBUG);
		// Cast data is used only when it has "fenberen_video_session_data". Identical local and
		// remote track arrays mean nothing needs doing; no local data means the list layout must
		// be built.
		if(fenberenCastData.containsKey("fenberen_video_session_data")){
			HashMap fenberenSetlistData = (HashMap)fenberenCastData.get("fenberen_video_session_data");
			Object[] data = (Object[])fenberenSetlistData.get("tracks");
			boolean needsRefresh = true; boolean needsLayout = false;
			//Check to see if have a local Concert
			if(tracks!=null && setlistTracksArrayList!=null) { 
				//Check to see if local == remote
				if(tracks==null || Arrays.equals(tracks,data))
				{
					//Don't need to do anything!
					needsRefresh = false;
				}
			}
			else { needsLayout = true; }
			
			// A subscribed user with local data keeps the local setlist but still syncs the cast
			// UI and reloads the concert; otherwise the cast setlist replaces it. Example: with no
			// local data, needsLayout is true, so the cast data is adopted and
			// setNetworkQuerySuccessLayout builds the list.
			if(needsRefresh){ 
		        //If local user is subscribed and has local data, no need to do anything. Local data trumps remote data for subscribed accounts
				if(!FenberenActivity.isUserSubscribed() || needsLayout) { setlist = fenberenSetlistData; refreshData(data); }
		        //If local data is null, we need to set up the UI
		        if(needsLayout) { setNetworkQuerySuccessLayout(data); }
		        //If local data is not null, regardless, we should still make sure to sync the UI
		        else
		        {
		        	this.onUpdateSetlistUIForCast(); 
		        }
		        //Load a Concert
		        loadConcertFromSetlist( ((HashMap)tracks[getReformedTrack()]).get("concert_id").toString(), false,false,mLoadConcertListener);
			}
		}
	}

	@Override
	public void updateFenberenTVLocalData(String fenberenTVSessionId, HashMap<Object, Object> mFenberenTVSessionData) {
		//NOOP
	}

	@Override
	public void updateTrackAdapterSelectedRow(int selectedRow) {
		Logging.logInfoIfEnabled(TAG,"updateTrackAdapterSelectedRow :: Invoked....", Log.DEBUG);
		// The adapter row comes from currentlySelectedTrack; selectedRow appears only in the log
		// text. Before setNetworkQuerySuccessLayout creates the adapter, this only logs.
		if(setlistTrackAdapter != null){
		   setlistTrackAdapter.setSelectedRow(currentlySelectedTrack);
		   setlistTrackAdapter.notifyDataSetChanged();
		   Logging.logInfoIfEnabled(TAG,"updateTrackAdapterSelectedRow :: Tracks adapter has been updated with new track number " + Integer.toString(selectedRow), Log.DEBUG);
		}
		else{
			Logging.logInfoIfEnabled(TAG,"updateTrackAdapterSelectedRow :: Not updating current track adapter.  Either fragmentTracks or fragmentTracks.trackAdapter is null!", Log.WARN);
		}		
	}
	
	/**
	 * Runs after a completed delete and updates the count. An empty list clears the loaded concert
	 * and shows the empty layout; otherwise the current track is checked again.
	 */
	public void updateTracksAfterTrackDeletion(Object[] data, String songName) {
		setlistTrackAdapter.notifyDataSetChanged();			
		trackListTextView.setText(Integer.toString(data.length)+" "+getResources().getString(R.string.General_Tracks));
		if(data.length == 0){ 
			Logging.logInfoIfEnabled(TAG, "updateTracksAfterTrackDeletion :: No more tracks...", Log.DEBUG);
			concertHash = null;  
			refreshData(data);
			showEmptySetlistLayout(); 
		}
		else{ checkCurrentlyPlayingNeedsModification(songName, data); }
	}
	
	/**
	 * Copies a shared setlist on a background thread and then shows the result dialog. Any
	 * exception becomes the id "0", which the dialog treats as failure.
	 */
	class CopySetlist extends AsyncTask<Void,Void,Void>{
		private String featuredSetlistId;
		private String returnedCustomSetlistId;
		
		public CopySetlist(String featuredSetlistId){
			this.featuredSetlistId = featuredSetlistId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
		
			Setlist setlist = new Setlist(SetlistViewHandsetFragment.this,Fenberen.getProfile());
			try 
			{ 
				returnedCustomSetlistId = setlist.copySetlistForId(featuredSetlistId, R.string.web_services, R.string.secure_web_services); 
			} 
			catch (Exception e) { returnedCustomSetlistId = Integer.toString(0); e.printStackTrace(); }

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showSetlistCopiedDialog(returnedCustomSetlistId);
		}		
	}
	
	/**
	 * Fetches the setlist for mVideoSessionId. After the default constructor it runs full setup.
	 * After the codec constructor it reloads data for the new codec, then either auto plays or
	 * restores the resume or default layout.
	 */
	public class GetSetlist extends AsyncTask<Void,Void,Void>{
		final String TAG = " :: "+GetSetlist.class.getSimpleName()+" :: ";
		boolean codecReload = false; boolean autoPlayAfterCodecReload = false;
		boolean flagCheckChromecastSession = false;
		
		public GetSetlist(){ 
			//Default constructor
		}
		public GetSetlist(Boolean codecReload, Boolean autoPlay){
			this.codecReload = codecReload;
			this.autoPlayAfterCodecReload = autoPlay;
		}		
		
		@Override
		protected Void doInBackground(Void... params) {
			try 
			{  
				/** Get the Setlist from the REST web service **/
	        	Setlist setlist = new Setlist(getActivity(),FenberenApplication.Fenberen.getProfile());
	        	// A response with "tracks" is applied at once through refreshData. An "error" of
	        	// -1 flags a cast session that may be joined. Any other response leaves the data
	        	// as it was, and runInitialSetup decides from that.
	        	SetlistViewHandsetFragment.this.setlist = setlist.getSetlist(SetlistViewHandsetFragment.this, Fenberen.getProfile(), mVideoSessionId , false, R.string.web_services, R.string.secure_web_services);
	        	//Check for error
	        	if(SetlistViewHandsetFragment.this.setlist.containsKey("tracks")){  refreshData((Object[])(SetlistViewHandsetFragment.this.setlist).get("tracks")); }
	        	//Check if the user needs to be auto-logged into chromecast if we are joining an individuals current session
	        	else if(SetlistViewHandsetFragment.this.setlist.containsKey("error") && SetlistViewHandsetFragment.this.setlist.get("error").toString().equals(Integer.toString(-1))){
	        		flagCheckChromecastSession = true;
	        	}
	        	networkFailure = false;
	        } 
			catch (Exception e) { networkFailure = true; Logging.logInfoIfEnabled(SetlistViewHandsetFragment.TAG, TAG+"Error retrieving setlist!", Log.WARN);
								  Logging.logInfoIfEnabled(SetlistViewHandsetFragment.TAG, TAG+e.getMessage(), Log.WARN); }
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			// The task can finish after the fragment is gone, so a detached fragment skips all UI
			// work.
			if(!FenberenActivity.isFragmentAlive(SetlistViewHandsetFragment.this)){ Logging.logInfoIfEnabled(SetlistViewHandsetFragment.TAG+TAG, "Not executing...the fragment is no longer attached!",Log.DEBUG); return; }
			//If I was reloading because of a new Codec :-)
			if(!codecReload){
				if(networkFailure){	prepareFailedNetworkLayout(); } 
				else{ runInitialSetup(flagCheckChromecastSession); }
			}
			else{
				//Reset all the bitrates and update reset the qualitiesMenu
				allThingsVideo.mVideoCodecs.reset();
				// Codec reload: the adapter gets the refreshed list. Auto play restarts the
				// selected row from currentVideoPosition; without auto play, the resume layout is
				// used when the saved position is resumable.
				setlistTrackAdapter.setNewData(setlistTracksArrayList);
				setlistTrackAdapter.notifyDataSetChanged();
				//Automatically start video playing
				if(autoPlayAfterCodecReload){
					String videoURL = ((HashMap)(setlistTracksArrayList.get(currentlySelectedTrack))).get("play_URL").toString();
					playVideo(videoURL, videoView, currentVideoPosition, false);
				}
				else 
					if(isVideoPlaybackResumeable(tracks, currentVideoPosition,currentVideoTotalTime))
					{ setResumeVideoLayout(); }
					else{ setDefaultVideoLayout(); }
				
			}
		}
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        Logging.logInfoIfEnabled(TAG,"Getting setlist from server...", Log.DEBUG);
			//Don't do anything visually if we are going to auto-play after a codec reload
			if(!autoPlayAfterCodecReload) 
			{	
				// With more than one track already loaded, the list stays visible during the
				// fetch. With one track or none, the loading layout and spinner replace it.
				// Example: adding tracks to a two-track setlist keeps the list on screen.
				if(setlistTracksArrayList!=null && setlistTracksArrayList.size() > 1) 
				{
					setlistViewLoadedLinearLayout.setVisibility(View.VISIBLE); loadingRelativeLayout.setVisibility(View.GONE);
				}
				else
				{
					loadingRelativeLayout.setVisibility(View.VISIBLE); setlistViewLoadedLinearLayout.setVisibility(View.GONE);
					spinningProgressOverlay.setVisibility(View.VISIBLE); concertImage.setVisibility(View.INVISIBLE);
				}
			}
		}
			
	}	

	/**
	 * Posts a track order to the web service as two parallel arrays, concert ids and track
	 * numbers, in row order.
	 */
	class UpdateSetlist extends AsyncTask<Void,Void,Void>{
		private boolean success = false;
		private Object[] setlist;
		
		public UpdateSetlist(Object[] tracks){
			setlist = tracks;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			/** Send the reordered Setlist to the REST web service **/
			Setlist setlist = new Setlist(SetlistViewHandsetFragment.this,Fenberen.getProfile());
			try
			{
				// Each entry needs "concert_id" and "track"; a missing one throws and counts as
				// failure.
				String[] ids 	 = new String[this.setlist.length];
				String[] tracks = new String[this.setlist.length];
				for(int i=0; i<this.setlist.length; i++){
					HashMap track = (HashMap)this.setlist[i];
					ids[i] 		= track.get("concert_id").toString();
					tracks[i] 	= track.get("track").toString();
				}
				success = setlist.updateSetlist(mVideoSessionId, ids, tracks, R.string.web_services, R.string.secure_web_services);
			} catch (Exception e) { success = false; e.printStackTrace(); }
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			// The progress bar always goes away. Success marks the browser for refresh and keeps
			// the button hidden; failure shows the button again with retry text.
			saveSetlistProgressBar.setVisibility(View.GONE); saveSetlistImageButton.setVisibility(View.GONE);
			if(success) {
				Toast.makeText(getActivity(), getString(R.string.SetlistViewHandset_SetlistSaved), Toast.LENGTH_LONG).show();
				Log.d(TAG,"Setlist updated successfully to server!");
				setlistBrowseNeedsRefresh = true;
			}
			else {
				Toast.makeText(getActivity(), getString(R.string.General_Error)+"! "+getString(R.string.SetlistViewHandset_SetlistNotSaved), Toast.LENGTH_LONG).show();
				saveSetlistImageButton.setText(getString(R.string.SetlistViewHandset_TryAgain)); saveSetlistImageButton.setVisibility(View.VISIBLE);
				Log.d(TAG,"Setlist update to server failed!");
			}
		}		
	}
}
