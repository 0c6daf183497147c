/*
 * Runs a genre-based TV channel screen: a genre list on the left, a video player playing a
 * shuffled set of random concerts for the chosen genre, and info blocks for the concerts playing
 * now, up next and up later. onResume starts GetGenreTerms until a concert set has loaded; its
 * result picks the saved or a random genre and calls loadChannelConcerts, which starts
 * GetRandomConcerts, whose success path ends in setNetworkQuerySuccessLayout to start playback.
 * The two tasks share currentChannel, intentChannel and concertsRandom with the activity, so
 * channel choice flows from intent data or settings through those fields. A click on the player or
 * the back key switches between the normal layout and an animated fullscreen mode. onKeyDown moves
 * D-pad focus among the channel list, navigation menu, player, player controls and info blocks.
 */
package com.fenberen.fenberenGTV;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrelia.json.Concerts;
import com.syrelia.json.Terms;
import com.syrelia.json.Utils;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FireBaseDeepLinker;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession;
import com.fenberen.core.video.VideoViewCustom;
import com.fenberen.fenberenGTV.leanback.fragment.FenberenTVPlatErrorFragment;
import com.fenberen.fenberenGTV.uiutils.TVNavigationMenu;
import com.fenberen.utils.Logging;

import java.util.HashMap;
import java.util.Random;

public class FenberenTVGTV extends VideoPlayingActivity {
	
	private static final String TAG = FenberenTVGTV.class.getSimpleName();
	/**
	 * Settings key for the last selected channel. GetGenreTerms reads it, and loadChannelConcerts
	 * writes it only when asked to.
	 */
	private static final String SHARED_PREFS_TAG_QELLOTV_LAST_SELECTED_CHANNEL = "fenberenTvChannel";
	
	/**
	 * logMessage forwards to Logging only while this is true, so with false its calls here are
	 * dropped.
	 */
	protected boolean mLogging = false;
   	/**
   	 * Built on a worker thread in GetRandomConcerts, then read on the main thread in onPostExecute
   	 * and setNetworkQuerySuccessLayout.
   	 */
   	private Concerts concertsRandom;
   	private TermsListFragment fragmentFenberenChannels;
    private TextView currentChannelTitle, nowPlayingConcertTitle, nowPlayingArtist, upNextConcertTitle, upNextArtist, upLaterConcertTitle, upLaterArtist;
    /**
     * Updated each time a concert starts. goToNowPlayingConcert does nothing while it is still
     * null.
     */
    private String nowPlayingConcertId;
    
    RelativeLayout mMainLayout;
    LinearLayout mLeftLayout, mRightLayout, mInfoBlocksMainContainer, mInfoChannelContainer;
    /**
     * The two original layout params are captured in the delayed step of setVideoFullscreen and
     * put back by setDefaultQTVLayout; they stay null until fullscreen has been entered once.
     */
    LinearLayout.LayoutParams mVideoLayoutOriginalParams;
    RelativeLayout.LayoutParams mRightLayoutOriginalParams;
    
    /**
     * Genre the concerts are fetched for. loadChannelConcerts stores it in API form, and
     * GetRandomConcerts sends it.
     */
    private String currentChannel;
    /**
     * Remembers which element the last up or down jump into the player came from, so the next
     * vertical press from the player returns there instead of entering the controls. Example: DOWN
     * from ibtn_text sets it to ibtn_text, so a following UP from the player goes to the
     * navigation menu. -1 means no such jump yet.
     */
    private int qKeyDownUpOverride = -1;
    /**
     * Channel taken from a "filter" extra or deep link. loadChannelConcerts uses it in place of
     * its argument once and then clears it.
     */
    private String intentChannel = null;
    /**
     * Set only by setNetworkQuerySuccessLayout; until then each onResume fetches the genres again.
     */
    private boolean isRandomConcertsLoaded = false;
    
    @Override
    public void onResume() {
    	setCurrentNavigationMenuId(TVNavigationMenu.FENBEREN_NAV_BUTTON_QELLOTV);
    	super.onResume();
    	// After a successful load, resuming keeps the current list instead of picking a new
    	// channel.
    	if(!isRandomConcertsLoaded){
    		new GetGenreTerms().execute();
    	}
    }
    
    @Override
    public void onStop() {
    	// Gives up audio focus before the parent's stop handling runs.
    	afHelper.abandonAudioFocus();
        super.onStop();
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	dismissProgressDialog();
    }
    
    /**
     * AsyncTask to retrieve the list of random concerts
     */
    class GetRandomConcerts extends AsyncTask<Void, Void, Void>{
    	/**
    	 * Set when the fetch throws; onPostExecute treats it like an empty result.
    	 */
    	private boolean failed = false;
    	
    	@Override
    	protected void onPreExecute(){  
    		// Spinner shown while concerts load; the failure branch below hides it again.
    		videolayout.spinningProgressOverlay.setVisibility(View.VISIBLE);
    		super.onPreExecute();
    	}
    	
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// A new Concerts object replaces the previous set on each run, for the profile of
				// the running application.
				concertsRandom = new Concerts(mContext, ((FenberenApplication) getApplication()).getProfile());					
				concertsRandom.getConcertsRandom(currentChannel,
						com.fenberen.coreGTV.R.string.web_services, com.fenberen.coreGTV.R.string.secure_web_services);
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The task can finish after the activity is gone, and its views must not be touched
			// then.
			if (mIsActivityDestroyed){
				logMessage(
						"OnPostExecute :: Activity is destroyed.  Returning!",
						Log.WARN);
				return;
			}
			// Fails on a thrown exception, a null concert array or an empty one. Example: an empty
			// array from the service leads to the error path rather than to playback of nothing.
			if (failed || (concertsRandom.getConcerts() == null || concertsRandom.getConcerts().length < 1)) {
				videolayout.spinningProgressOverlay.setVisibility(View.GONE);
	    		videolayout.playerControlsContainer.setVisibility(View.GONE);
	    		
	    		cancelVideoPlayback(true);
	    		String errorMessage;
	    		// A non-null but empty array means the channel has no concerts, so the unavailable
	    		// and contact-support text is used; a null array or a thrown exception shows the
	    		// network error.
	    		if (concertsRandom.getConcerts() != null && concertsRandom.getConcerts().length < 1 ) {
					errorMessage = getString(com.fenberen.coreGTV.R.string.FenberenTV_ChannelUnavailableDesc) + "\n\n" + getString(com.fenberen.coreGTV.R.string.General_PleaseContactSupport);
				} else {
					errorMessage = getString(com.fenberen.coreGTV.R.string.General_NetworkError);
				}
	    		// On leanback devices the error appears as a fragment over the player; otherwise
	    		// the parent's alert factory shows a dialog.
	    		if(FenberenApplication.isLeanbackSupported()){
		    		showVideoErrorFragment(videolayout.getId(),
		    				new FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener() {
								
								@Override
								public void onDismiss() {
									// Dismissing the error fragment cancels playback again,
									// leaving the player stopped.
									cancelVideoPlayback(true);
								}
							}, getString(com.fenberen.coreGTV.R.string.General_Sorry), errorMessage);
	    		} else{
	    			af.alert(mContext, getString(com.fenberen.coreGTV.R.string.General_Sorry),errorMessage);
	    		}	    		
				
			} else {
				// A non-empty set goes on to start playback and fill the info blocks.
				setNetworkQuerySuccessLayout();
			}
		}
    }
    
    /**
     * AsyncTask to retrieve the list of genres to populate the channels list
     */
    class GetGenreTerms extends AsyncTask<Void, Void, Void>{
    	/**
    	 * Genre terms from the service; each element is turned into a channel name with toString.
    	 */
    	private Object[] genreTerms;
    	private Terms termsObject;
    	private boolean failed = false;
    	
    	@Override
    	protected void onPreExecute(){
    		// Created on the main thread, then used by doInBackground on the worker thread.
    		termsObject = new Terms();
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			try{
				genreTerms = termsObject
						.getTermsArray(
								mContext,
								FenberenApplication.Fenberen
										.getProfile(), "genre",
										com.fenberen.coreGTV.R.string.web_services,
										com.fenberen.coreGTV.R.string.secure_web_services);
			} catch(Exception e){
				// The exception is only recorded; onPostExecute shows the network error alert.
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mIsActivityDestroyed){
				logMessage(
						"OnPostExecute :: Activity is destroyed.  Returning!",
						Log.WARN);
				return;
			}
			if(!failed){
				// A null or empty genre list without a failure loads no channel and shows nothing.
				if(genreTerms != null && genreTerms.length > 0){
					// A saved channel takes priority over a random pick. It was stored in API form
					// and is cleaned again in loadChannelConcerts.
					String lastSelectedChannel =  getSetting(SHARED_PREFS_TAG_QELLOTV_LAST_SELECTED_CHANNEL);
					if(lastSelectedChannel != null){
						currentChannel = lastSelectedChannel;
					} else{
						// Picks a random genre as the starting channel when no last-selected
						// channel is saved. nextInt takes an exclusive bound, so a bound of
						// length lets every genre be picked. Example: with 5 genres, indexes
						// 0 to 4 can come out.
						currentChannel = genreTerms[new Random().nextInt(genreTerms.length)].toString();
					}
					// false so an automatic or restored choice is not written back as a new
					// selection. A pending intentChannel still replaces this value inside
					// loadChannelConcerts.
					loadChannelConcerts(currentChannel, false);
				}
			} else{
				AlertFactory af = new AlertFactory();
				af.alert(mContext, getString(com.fenberen.coreGTV.R.string.app_name), getString(com.fenberen.coreGTV.R.string.General_NetworkError));
			}
		}    	
    }
    
    /**
     * Loads a new set of concerts based on 'channel'
     * @param channel	The concert genre to load
     * @param writeChannelToSettings	boolean whether to store the channel as the last selected one
     */
    protected void loadChannelConcerts(String channel, boolean writeChannelToSettings){
    	// Stops the old channel and resets both track counters, so the new list starts from its
    	// first concert.
    	cancelVideoPlayback(true);
    	currentlySelectedTrack = 0;
    	videolayout.videoview.currentTrackNumber=0;
    	// A pending intent channel overrides the argument and is cleared, so it is applied by only
    	// one load.
    	if(this.intentChannel != null){
    		channel = this.intentChannel;
    		this.intentChannel = null;
    	} 
    	// The API form drives the request and the setting, while the title shows the cleaned
    	// display form.
    	currentChannel = Utils.cleanTermForApiCall(channel);
    	currentChannelTitle.setText(Utils.cleanTerm(channel));
    	// The fetch is asynchronous, so the setting below is written before the concerts arrive,
    	// even if the fetch later fails.
    	new GetRandomConcerts().execute();
    	if(writeChannelToSettings){
    		addSetting(SHARED_PREFS_TAG_QELLOTV_LAST_SELECTED_CHANNEL, currentChannel);
    	}
    }
    
    /**
     * Takes the channel from a "filter" extra first, else from the "filter" entry of the
     * "deepLinkParams" array. A plain filter extra is only stored and takes effect on the next
     * loadChannelConcerts.
     */
    private void getIntentData(Intent intent, boolean loadChannel){
    	if (intent.getExtras() != null && intent.getExtras().get("filter") != null) {
			this.intentChannel = (String)intent.getExtras().get("filter");
		}
    	else if (intent.getStringArrayExtra("deepLinkParams") != null){
    		this.intentChannel = (String)FireBaseDeepLinker.getDeepLinkHashMap(intent.getStringArrayExtra("deepLinkParams")).get("filter");
    		// loadChannel is true only from onNewIntent. loadChannelConcerts then finds
    		// intentChannel set, uses it and clears it.
    		if(loadChannel && this.intentChannel != null){   //load the deep linked channel directly instead of auto-selecting one
    			loadChannelConcerts(this.intentChannel, true);
    		} else{
    			// This branch passes the activity's current intent, not the intent argument, to
    			// the parent.
    			super.getIntentData(getIntent());    			
    		}
    		Logging.logInfoIfEnabled(TAG, "getIntentData :: intentChannel = "+this.intentChannel, Log.DEBUG);
    	}
    }
    
    /**
     * Populates the now playing and up next customized info views
     * @param nowPlaying	HashMap of the currently playing concert
     * @param upNext		HashMap of the next playing concert
     * @param upLater		HashMap of the upcoming concert after upNext
     * 						
     */
    protected void populateInfoBlocks(HashMap nowPlaying, HashMap upNext, HashMap upLater){
    	// Both nowPlaying and upNext must be non-null, since buildInfoBlock reads from the map
    	// directly.
    	buildInfoBlock(nowPlaying, nowPlayingConcertTitle, nowPlayingArtist);
    	buildInfoBlock(upNext, upNextConcertTitle, upNextArtist);
    	//populate the upcoming section with the next one in the upcoming set if available, otherwise reset it to upNext
    	upLater = upLater != null ? upLater : upNext;
    	buildInfoBlock(upLater, upLaterConcertTitle, upLaterArtist);
    	
    }
    
    /**
     * Set the artist name and track title labels
     * @param item		the concert hashMap
     * @param concertTitle		The label to set the concert title
     * @param concertArtistName		The label to set the artist name
     */
    private void buildInfoBlock(HashMap<String, Object> item, TextView concertTitle, TextView concertArtistName){
    	// Requires non-null "concert_name" and "artist_name" values, as toString is called on them
    	// without a check.
    	concertTitle.setText(item.get("concert_name").toString());
    	concertArtistName.setText(item.get("artist_name").toString());
    }

    /**
     * onClick event handler for the video player: triggers the error fragment's button
     * if the error fragment is shown, otherwise toggles full screen mode
     */
    private View.OnClickListener videoViewClickListener = new View.OnClickListener(){
    
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onClick(View v) {
    		// While the error fragment exists, a click on the player presses its button, so the
    		// remote's select key dismisses the error instead of toggling fullscreen.
    		if( getFragmentManager().findFragmentByTag(FenberenTVPlatErrorFragment.TAG) != null){
    			FenberenTVPlatErrorFragment fenberenErrorFragment = (FenberenTVPlatErrorFragment)getFragmentManager().findFragmentByTag(FenberenTVPlatErrorFragment.TAG);
    			if(fenberenErrorFragment.getView()!=null){
    				fenberenErrorFragment.getView().findViewById(FenberenTVPlatErrorFragment.buttonViewId).performClick();    				
    			}
    		}else{
    			toggleFullscreen();			
    		}
		}
    };
    
    /**
     * Activate full screen player mode or return back to standard QTV screen layout
     */
    private void toggleFullscreen(){
    	// The mode is read from getForceFullScreenVideo; this method only chooses which way to
    	// switch.
    	if(videolayout.getAllThingsVideo().getForceFullScreenVideo()){
    		setDefaultQTVLayout();
    	}
    	else{    		
    		setVideoFullscreen();
    	}
    }
    
    /**
     * Set the screen layout to default specs
     */
    private void setDefaultQTVLayout(){
    	setNonVideoUIElementsVisibility(View.VISIBLE);
    	// Puts back the params captured in setVideoFullscreen before the other views reappear
    	// around the player.
    	mRightLayout.setLayoutParams(mRightLayoutOriginalParams);
		videolayout.setLayoutParams(mVideoLayoutOriginalParams);
		videolayout.setOnClickListener(videoViewClickListener);
		// Fullscreen made the player unfocusable; focus is needed again for the D-pad rules in
		// onKeyDown.
		videolayout.setFocusable(true);
		videolayout.qUseInfoBlocks = false;
		// An empty id array hides every info block overlay on the player.
		videolayout.qVisibleInfoBlocks = new int[]{};
		videolayout.setInfoBlocksOverlayVisibility(videolayout.qVisibleInfoBlocks);
		// When paused, the controls are shown and play/pause is focused so the user can resume;
		// otherwise the player UI is hidden and the player itself takes focus.
		if(videolayout.videoview.getCurrentVideoViewPlaybackState().equals(VideoViewCustom.VideoViewPlaybackState.PAUSED)){
			videolayout.playerControlsContainer.setVisibility(View.VISIBLE);
			videolayout.videoPlaybackControlsPlayPause.requestFocus();
		} else{
			videolayout.hideVideoPlayerUIViews();
			videolayout.requestFocus();
			videolayout.setSelected(true);
		}
    }
    
    /**
     * Sets the visibility of view elements supplied in 'visibility'
     * @param visibility 	the visibility action to take for supplied view elements
     */
    private void setNonVideoUIElementsVisibility(int visibility){
    	mLeftLayout.setVisibility(visibility);
    	// mTopMenu comes from the parent; all four views are hidden for fullscreen and shown for
    	// the normal layout.
    	mTopMenu.setVisibility(visibility);
    	mInfoBlocksMainContainer.setVisibility(visibility);
    	mInfoChannelContainer.setVisibility(visibility);
    }
    
    /**
     * Set the video player to full screen mode
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setVideoFullscreen(){    	
    	//hide all of the ui elements
    	
    	LayoutTransition leftTransitioner = new LayoutTransition();
    	// Main-layout transition: only APPEARING animates, for 400 ms; the other durations are 0
    	// and nothing is delayed or staggered.
    	leftTransitioner.enableTransitionType(LayoutTransition.CHANGING);
    	leftTransitioner.disableTransitionType(LayoutTransition.DISAPPEARING);
    	leftTransitioner.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
    	leftTransitioner.setDuration(0);
    	leftTransitioner.setDuration(LayoutTransition.APPEARING, 400);
    	leftTransitioner.setStartDelay(LayoutTransition.CHANGING, 0);
    	leftTransitioner.setStartDelay(LayoutTransition.APPEARING, 0);
    	leftTransitioner.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
    	leftTransitioner.setStagger(LayoutTransition.CHANGING, 0);
    	leftTransitioner.setStagger(LayoutTransition.APPEARING, 0);
    	leftTransitioner.setStagger(LayoutTransition.CHANGE_APPEARING, 0);
    	
    	
    	mMainLayout.setLayoutTransition(leftTransitioner);
    	 // The blackout view is raised above everything and shown to cover the layout while it
    	 // changes.
    	 findViewById(com.fenberen.coreGTV.R.id.blackout_layout).bringToFront();
    	 findViewById(com.fenberen.coreGTV.R.id.blackout_layout).setVisibility(View.VISIBLE);  
    	 // Only hides the player UI when the player is visible.
    	 if (videolayout.getVisibility() == View.VISIBLE) videolayout.hideVideoPlayerUIViews();    	   	 
    	
    	// The delay is the 400 ms APPEARING duration set above plus 150, so the resize starts 550
    	// ms after the blackout is shown.
    	getFenberenActivityHandler().postDelayed(new Runnable(){

			@Override
			public void run() {    	
		    	// Right-layout transition: CHANGING and CHANGE_APPEARING run 500 ms, and
		    	// disappearing animations are off.
		    	LayoutTransition layoutTransitioner = new LayoutTransition();
		    	layoutTransitioner.enableTransitionType(LayoutTransition.CHANGING);
		    	layoutTransitioner.disableTransitionType(LayoutTransition.DISAPPEARING);
		    	layoutTransitioner.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
		    	layoutTransitioner.setDuration(LayoutTransition.CHANGING, 500);
		    	layoutTransitioner.setDuration(LayoutTransition.CHANGE_APPEARING, 500);
		    	layoutTransitioner.setStartDelay(LayoutTransition.CHANGING, 0);
		    	layoutTransitioner.setStartDelay(LayoutTransition.APPEARING, 0);
		    	layoutTransitioner.setStartDelay(LayoutTransition.DISAPPEARING, 0);		    	
		    	
		    	mRightLayout.setLayoutTransition(layoutTransitioner);
		    	mRightLayout.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
		            @Override
		            public void startTransition(LayoutTransition transition, ViewGroup container,
		                    View view, int transitionType) {
		            	logMessage("startTransition() :: container = ["+container.getResources().getResourceEntryName(container.getId())+"], view = ["+view.getResources().getResourceEntryName(view.getId())+"], transitionType = ["+transitionType+"]", Log.DEBUG);
		            	// Only the move of the right layout inside the main layout hides the
		            	// blackout, 100 ms after the move starts, and only if it is not already
		            	// invisible.
		            	if(container.equals(mMainLayout) && view.equals(mRightLayout)){
		            		final View blackoutView = findViewById(com.fenberen.coreGTV.R.id.blackout_layout);
		            		if(blackoutView.getVisibility() != View.INVISIBLE){
		            				            			
		    	    	        getFenberenActivityHandler().postDelayed(new Runnable(){	
		    						@Override
		    						public void run() {
		    							blackoutView.setVisibility(View.INVISIBLE);
		    						}
		    					}, 100);
		            		}
		            	}		            	
		            }

		            @Override
		            public void endTransition(LayoutTransition transition, ViewGroup container,
		                    View view, int transitionType) {
		            	logMessage("endTransition() :: container = ["+container.getResources().getResourceEntryName(container.getId())+"], view = ["+view.getResources().getResourceEntryName(view.getId())+"], transitionType = ["+transitionType+"]", Log.DEBUG);
		            	// The listener removes itself at the right layout's end, so it acts once
		            	// per fullscreen entry, and the main layout loses its transition so later
		            	// changes are not animated.
		            	if(view.equals(mRightLayout)){     
		            		mRightLayout.getLayoutTransition().removeTransitionListener(this);
		            		mMainLayout.setLayoutTransition(null);		                	
		                	
			            	videolayout.qUseInfoBlocks = true;
							// In fullscreen only the first info block is shown as an overlay on
							// the player.
							videolayout.qVisibleInfoBlocks = new int []{com.fenberen.coreGTV.R.id.infoBlockLayout1};
							videolayout.setInfoBlocksOverlayVisibility(videolayout.qVisibleInfoBlocks);
			                mRightLayout.postOnAnimationDelayed(new Runnable(){
			
								@Override
								public void run() {
									// 50 ms later a paused video gets its overlay forced visible;
									// a playing one has its UI refreshed.
									if(videolayout.videoview.getCurrentVideoViewPlaybackState().equals(VideoViewCustom.VideoViewPlaybackState.PAUSED)){
										videolayout.clearAnimationOverride(View.VISIBLE);
									} else{								
										videolayout.refreshVideoPlayerUIViews();
									}
								}
			                }, 50);			                
		                }
		            }
		        });
		    	// The current params must be saved before they are replaced, or
		    	// setDefaultQTVLayout would have nothing to restore.
		    	mVideoLayoutOriginalParams = (LinearLayout.LayoutParams)videolayout.getLayoutParams();
		    	   
		    	mRightLayoutOriginalParams = (RelativeLayout.LayoutParams)mRightLayout.getLayoutParams();
		    	// Size comes from the parent's full-screen fields, with weight 1 in the linear
		    	// layout.
		    	videolayout.setLayoutParams(new LinearLayout.LayoutParams(fullScreenImageWidth, fullScreenImageHeight, 1f));    	
		    	// Hiding the other views changes the layout and starts the transitions set up
		    	// above.
		    	setNonVideoUIElementsVisibility(View.GONE); 
		    	// The player is not focusable in fullscreen.
		    	videolayout.setFocusable(false);
			}    		
    	}, leftTransitioner.getDuration(LayoutTransition.APPEARING) + 150);
    }
    
    
    
    public void goToNowPlayingConcert(View view){
    	// Opens the concert page for the playing concert; nothing happens before the first concert
    	// starts.
    	if(nowPlayingConcertId != null){
    		Intent intent = new Intent(this, ConcertViewGTV.class);
    		intent.putExtra("id", nowPlayingConcertId);
    		startActivity(intent);
    	}    	
    }
    
    public void doReload(View view){
    	// Makes the player visible and moves on to the next concert in the list.
    	videolayout.setVisibility(View.VISIBLE);
    	videolayout.playNext();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Every branch below compares this id of the focused view.
    	int currentFocusedElement = getCurrentFocusedViewId();
		
        switch (keyCode) {
	        case KeyEvent.KEYCODE_DPAD_UP:
	        	// In fullscreen the parent handles UP, RIGHT and LEFT; DOWN has no such check.
	        	if(videolayout.getAllThingsVideo().getForceFullScreenVideo()){
	        		return super.onKeyDown(keyCode, event);
	        	}
	        	// UP on ibtn_text is consumed so focus stays there.
	        	if( currentFocusedElement == com.fenberen.coreGTV.R.id.ibtn_text){
	    			//ignore click
		    		return true;
	    		} else if( currentFocusedElement == com.fenberen.coreGTV.R.id.termlist_linearlayout){
	    			// UP from the channel list goes to the navigation menu only while the sign-in
	    			// text is hidden; otherwise default handling runs.
	    			if(mMainLayout.findViewById(com.fenberen.coreGTV.R.id.regSigninText).getVisibility() != View.VISIBLE){
	    				qTVNavigationMenu.requestFocus();
	    				return true;
	    			}    			
	    		} else if( currentFocusedElement == videolayout.getId()){   
	    			// With the player UI visible, UP enters the seek bar, unless the player was
	    			// reached by DOWN from ibtn_text, in which case it returns to the menu.
	    			if(videolayout.checkVideoPlayerUIVisible() && qKeyDownUpOverride != com.fenberen.coreGTV.R.id.ibtn_text){
	    				// The seek bar can refuse focus, so the controls container takes it
	    				// instead.
	    				if(!videolayout.videoPlayerSeekBar.requestFocus()){
	    					videolayout.videoPlaybackControlsContainer.requestFocus();
	    				}
	    			} else{    				
	    				qTVNavigationMenu.requestFocus();
	    			}
	    			
	    			return true;	    			
	    		} else if (currentFocusedElement == mInfoBlocksMainContainer.getChildAt(0).getId()){
	    			qKeyDownUpOverride = currentFocusedElement;
	    			videolayout.refreshVideoPlayerUIViews();
	    			videolayout.requestFocus();
	    			videolayout.playSoundEffect(SoundEffectConstants.NAVIGATION_UP);	
	    			return true;
	    		} else if(currentFocusedElement == FenberenTVPlatErrorFragment.buttonViewId || videolayout.checkMediaControlWidgetFocused(currentFocusedElement)){
	    			qTVNavigationMenu.requestFocus();
	    			return true;
	    		}
	            break;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        	// DOWN from the sign-in text enters the first channel in the list.
	        	if( currentFocusedElement == com.fenberen.coreGTV.R.id.regSigninText){
	    			fragmentFenberenChannels.requestFocusFirstListItem();
			    	return true;
	    		} else if( currentFocusedElement == com.fenberen.coreGTV.R.id.ibtn_text){
	    			// DOWN from ibtn_text enters the player and records ibtn_text for the UP rule
	    			// above.
	    			qKeyDownUpOverride = currentFocusedElement;
	    			videolayout.refreshVideoPlayerUIViews();
	    			videolayout.requestFocus();
	    			videolayout.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);	
	    			return true;
	    		} else if(currentFocusedElement == videolayout.getId()){
	    			// With the player UI visible, DOWN goes to play/pause unless the player was
	    			// reached by UP from the info block; then it returns to the block.
	    			if(videolayout.checkVideoPlayerUIVisible() && qKeyDownUpOverride != mInfoBlocksMainContainer.getChildAt(0).getId()){
	    				videolayout.refreshVideoPlayerUIViews();
		    			videolayout.videoPlaybackControlsPlayPause.requestFocus();
		    			videolayout.videoPlaybackControlsPlayPause.playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);	
	    			} else{
	    				qKeyDownUpOverride = currentFocusedElement;
	    				mInfoBlocksMainContainer.getChildAt(0).requestFocus();
	    				mInfoBlocksMainContainer.getChildAt(0).playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
	    			}
	    			return true;
	    		} else if (currentFocusedElement == mInfoBlocksMainContainer.getChildAt(0).getId()){
	    			// DOWN on the info block is consumed, as nothing is below it.
	    			return true;
	    		}
	        	break;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        	if(videolayout.getAllThingsVideo().getForceFullScreenVideo()){
	        		return super.onKeyDown(keyCode, event);
	        	}
	        	// RIGHT from the channel list enters the player and refreshes its UI.
	        	if (currentFocusedElement == com.fenberen.coreGTV.R.id.termlist_linearlayout){
	        		videolayout.refreshVideoPlayerUIViews();	        		
	        		videolayout.requestFocus();
	    			videolayout.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
	    			return true;
	        	} else if(currentFocusedElement == videolayout.getId() && videolayout.checkVideoPlayerUIVisible()){
	        			videolayout.refreshVideoPlayerUIViews();
            			videolayout.videoPlaybackControlsRewind.requestFocus();
            			videolayout.videoPlaybackControlsRewind.playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);	
            			return true;
	        	}else if(currentFocusedElement == videolayout.getId() || currentFocusedElement == videolayout.videoPlaybackControlsFastForward.getId()){
	        		//ignore click
		    		return true;
	    		}
	        	break;
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        	if(videolayout.getAllThingsVideo().getForceFullScreenVideo()){
	        		return super.onKeyDown(keyCode, event);
	        	}
	        	// LEFT from the error button, the player, rewind or the first info block goes to
	        	// the last item of the channel list.
	        	if( currentFocusedElement == FenberenTVPlatErrorFragment.buttonViewId || 
	        			currentFocusedElement == videolayout.getId() ||
	        			currentFocusedElement == com.fenberen.coreGTV.R.id.videoPlaybackControlsRewind ||
	        			currentFocusedElement == com.fenberen.coreGTV.R.id.infoBlockLayout1){
	        		fragmentFenberenChannels.requestFocusLastListItem();					        		
		    		return true;	    			
	    		}else if(getWindow().getCurrentFocus() != null && getWindow().getCurrentFocus().getId() == com.fenberen.coreGTV.R.id.ibtn_text && ((TextView)getWindow().getCurrentFocus()).getText().toString().equalsIgnoreCase(getString(com.fenberen.coreGTV.R.string.topmenuText_Spotlight))){
	    			if(findViewById(com.fenberen.coreGTV.R.id.regSigninText).getVisibility() == View.VISIBLE){
	        			findViewById(com.fenberen.coreGTV.R.id.regSigninText).requestFocus();
	        			findViewById(com.fenberen.coreGTV.R.id.regSigninText).playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
	        		} else{
	        			fragmentFenberenChannels.requestFocusFirstListItem();
	        		}
	        		return true;	    			
	    		}
	        	break;
	    	}

	    	// Keys not consumed above, including every other key code, go to the parent.
	    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void setNetworkQuerySuccessLayout(){
    	// Marks the set loaded so later onResume calls do not fetch again.
    	isRandomConcertsLoaded = true;
		songs = concertsRandom.getShuffledConcerts();
		// Starts playback of the shuffled list from currentVideoPosition.
		playVideo("", null, currentVideoPosition, false);  
		// Reads the id from the video view's current concert map right after playVideo.
		nowPlayingConcertId = videolayout.videoview.concertHash.get("concert_id").toString();
		populateInfoBlocks(videolayout.videoview.concertHash, videolayout.videoview.concertHash2, videolayout.videoview.concertHash3);
		// The listener is an inner class of videolayout, so it is created through that instance.
		VideoLayoutGTV.FenberenAndroidTVMediaPlayerOnErrorListener errorListener = videolayout.new FenberenAndroidTVMediaPlayerOnErrorListener();
		errorListener.setErrorFragmentMessage(getString(com.fenberen.coreGTV.R.string.General_SorryCantPlayVideo));
		// After a playback error is dismissed, the spinner shows and the next concert plays, so
		// one bad video does not stop the channel.
		errorListener.setFenberenErrorFragmentDismissListener(new FenberenTVPlatErrorFragment.FenberenErrorFragmentDismissListener() {
			
			@Override
			public void onDismiss() {
				videolayout.spinningProgressOverlay.setVisibility(View.VISIBLE);
				videolayout.playNext();
			}
		});
		setVideoViewCustomErrorListener(errorListener);
		// The parent's success handling runs after this screen's setup.
		super.setNetworkQuerySuccessLayout();
    }
	
	@Override
	protected void onNewIntent(Intent intent){
		// true so a deep-linked channel loads at once, unlike the first intent handled in
		// onCreate.
		getIntentData(intent, true);
	}
	
	@Override
	public void onBackPressed(){
		// In fullscreen, back leaves fullscreen unless
		// checkHideVideoUIPlayerControlsOverride(false) returns true; otherwise default back
		// handling runs.
		if(videolayout.getAllThingsVideo().getForceFullScreenVideo()){
			if(!videolayout.checkHideVideoUIPlayerControlsOverride(false)){			
				toggleFullscreen();
			}
		} else{
			super.onBackPressed();
		}
		
	}

	@Override
	public void logMessage(String messageToLog, int logLevel){
		if (mLogging) {
			Logging.logInfoIfEnabled(TAG, messageToLog, logLevel);
		}
	}
	
	@Override
    public void setContentView(int layoutResId){
		// The argument is ignored; this screen always uses the qellotvgtv layout.
		super.setContentView(com.fenberen.coreGTV.R.layout.qellotvgtv);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The session type is set before super.onCreate, and the view lookups below come after it,
		// as they need the content view in place.
		this.mVideoPlayingActivityType = FenberenVideoSession.FenberenSessionTypeEnum.QELLOTV;
		super.onCreate(savedInstanceState);
		
		mMainLayout = (RelativeLayout)findViewById(com.fenberen.coreGTV.R.id.MainLayout);
		mLeftLayout = (LinearLayout)findViewById(com.fenberen.coreGTV.R.id.left);
		mRightLayout = (LinearLayout)findViewById(com.fenberen.coreGTV.R.id.right);
		mInfoBlocksMainContainer = (LinearLayout)findViewById(com.fenberen.coreGTV.R.id.infoBlocksMainContainer);
		mInfoChannelContainer = (LinearLayout)findViewById(com.fenberen.coreGTV.R.id.infoChannelContainer);
		
		videolayout.setOnClickListener(videoViewClickListener);
		videolayout.setFocusable(true);
		videolayout.qUseInfoBlocks = false;
		nowPlayingConcertTitle = (TextView)findViewById(com.fenberen.coreGTV.R.id.concerttitle);
		nowPlayingArtist = (TextView)findViewById(com.fenberen.coreGTV.R.id.concertartist);
		upNextConcertTitle = (TextView)findViewById(com.fenberen.coreGTV.R.id.infoBlockLayout2text2);
		upNextArtist = (TextView)findViewById(com.fenberen.coreGTV.R.id.infoBlockLayout2text3);
		upLaterConcertTitle = (TextView)findViewById(com.fenberen.coreGTV.R.id.infoBlockLayout3text2);
		upLaterArtist = (TextView)findViewById(com.fenberen.coreGTV.R.id.infoBlockLayout3text3);
		currentChannelTitle = (TextView)findViewById(com.fenberen.coreGTV.R.id.currentChanelTitle);
		trackActivity();
		
		// The genre list is marked as the channel list before it is attached to the left holder.
		fragmentFenberenChannels = TermsListFragment.newInstance("Genre",false);
		fragmentFenberenChannels.isFenberenTvChannelsFragment = true;    	   
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(com.fenberen.coreGTV.R.id.leftFragmentHolder, fragmentFenberenChannels);
        transaction.commit();
        // false stores a deep-linked channel only; GetGenreTerms later passes through
        // loadChannelConcerts, which applies it.
        getIntentData(getIntent(), false);
	}
	
    protected void trackActivity(){
    	// A single part, so the joined path is "/fenberenFenberenTV" unchanged.
    	String[] activityCategoryParts = {"/fenberenFenberenTV"}; 
    	    	
    	trackActivityView(TextUtils.join("/", activityCategoryParts));
    }
	
	@Override
	public void trackActivityView(String activityForAnalyticsTracking) {
	    // Page views pass the application's analytics code to getInstance, while event tracking
	    // below does not.
	    final AnalyticsUtils analyticsInstance = AnalyticsUtils.getInstance(FenberenTVGTV.this, FenberenApplication.getGoogleAnalyticsUACode(FenberenTVGTV.this));
	    analyticsInstance.trackPageView(activityForAnalyticsTracking);
	}
	@Override
	public void trackActivityEvent(String category, String action, String label, int value) {
		final AnalyticsUtils analyticsInstance = AnalyticsUtils.getInstance(FenberenTVGTV.this);
		analyticsInstance.trackEvent(category, action, label, value);		
	}
	
	@Override
	protected void autoPlayNextVideo(){
		// The parent advances the track first; the info blocks then follow the new concert.
		super.autoPlayNextVideo();
		if(!cancelAutoPlay){
			// An index at or past the end has no concert to show. Example: with 10 songs, index 10
			// returns without updating the info blocks.
			if(currentlySelectedTrack >= songs.length) return;
			//update the infoblocks
			nowPlayingConcertId = videolayout.videoview.concertHash.get("concert_id").toString();
			populateInfoBlocks(videolayout.videoview.concertHash, videolayout.videoview.concertHash2, videolayout.videoview.concertHash3);
		}
	}
}
