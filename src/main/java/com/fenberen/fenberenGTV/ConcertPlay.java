/*
 * Plays either a concert fetched by id or a setlist handed over in the launch extras. onPostCreate
 * passes the intent extras to initLoadActivityData. The setlist path takes its data straight from
 * the extras and goes to setNetworkQuerySuccessLayout. The concert path runs LoadData in the
 * background to fill the inherited h and songs fields, then calls the same method on success.
 * There, concert songs are converted to track maps and playback starts, either directly or after a
 * recently-watched lookup that may offer a resume dialog. Each asynchronous callback checks
 * mIsActivityDestroyed before touching the UI.
 */
package com.fenberen.fenberenGTV;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.syrelia.json.Concert;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession.FenberenSessionTypeEnum;
import com.fenberen.coreGTV.R;
import com.fenberen.recentlywatched.RecentlyWatched;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

public class ConcertPlay extends VideoPlayingActivity {
	private final static String TAG = ConcertPlay.class.getSimpleName();
	protected boolean mLogging = false;
	private String concertId;
	private RecentlyWatched recentlyWatched;
	
	protected void initLoadActivityData(Bundle initialInfo) {
		// The promo flag defaults to false when the extra is missing.
		videolayout.videoview.setPromoTrackPlaying(initialInfo.getBoolean("promo",false));
		if(initialInfo.containsKey("setlistTracks")){
			Logging.logInfoIfEnabled(TAG,"initLoadActivityData ::  Playing Setlist",3);
			mVideoPlayingActivityType = FenberenSessionTypeEnum.SETLIST;
			// Setlist data is read from the extras only when songs is still empty, so tracks
			// already present are kept.
			if(songs == null || songs.length < 1){
				h = (HashMap)initialInfo.get("setlistData");
				songs = (Object []) initialInfo.get("setlistTracks");
				if(initialInfo.containsKey("initArgCurrentTrack"))
					currentlySelectedTrack = (Integer)initialInfo.get("initArgCurrentTrack");
			}
			this.setNetworkQuerySuccessLayout();
		} else {
			Logging.logInfoIfEnabled(TAG,"initLoadActivityData ::  Playing Concert",3);
			mVideoPlayingActivityType = FenberenSessionTypeEnum.CONCERT;
			// An id or track already set is not overwritten; -1 means no track has been chosen
			// yet.
			if(concertId == null)concertId = (String)initialInfo.get("id");
			if (currentlySelectedTrack == -1 && initialInfo.containsKey("initArgCurrentTrack")) {
				currentlySelectedTrack = (Integer) initialInfo.get("initArgCurrentTrack");
			}
			trackActivityView("/fenberenConcertPlay");
			new LoadData(mVideoPlayingActivityType).execute();
		}
	}
	
	/**
	 * Fetches the concert map off the UI thread and reports success or one of two failure kinds on
	 * the UI thread.
	 */
	class LoadData extends AsyncTask<Void,Integer,Void>{
		private boolean failed;
		private boolean isApiError = false;
		private FenberenSessionTypeEnum concertType = FenberenSessionTypeEnum.NONE;

		LoadData(FenberenSessionTypeEnum type){
			concertType = type;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				switch(concertType){
					case CONCERT: {
						h = Concert.getConcert(ConcertPlay.this, FenberenApplication.Fenberen.getProfile(), concertId, true,R.string.web_services,R.string.secure_web_services);
						// An "error" key marks an API failure, so the user sees the
						// content-unavailable message instead of the network one.
						if(h.containsKey("error")){
							this.isApiError =true;
							this.failed =true;
						}
						songs = (Object []) h.get("songs");
					} break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.failed = true;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The activity may have been destroyed while the request ran, so no dialog or layout
			// work is done then.
			if (mIsActivityDestroyed) {
                logMessage("onPostExecute :: Activity is destroyed.  Exiting!", 5);
                return;
            }
			
			if(!failed){
				setNetworkQuerySuccessLayout();
			} else {
				dismissProgressDialog();
				String errorTitle = "";
				String errorText = "";
				if(this.isApiError){
					errorTitle = getString(R.string.ConcertView_ContentUnavailableTitle);
					errorText = getString(R.string.ConcertView_ContentUnavailableText);
				} else {
					errorTitle = getResources().getString(R.string.General_NetworkUnavailable);
					errorText = getResources().getString(R.string.General_NetworkError);
				}
				// The spinner is hidden before the alert, whose button finishes the activity.
				videolayout.spinningProgressOverlay.setVisibility(View.GONE);
				af.alert(ConcertPlay.this, errorTitle, errorText, 
		    			new DialogInterface.OnClickListener(){ @Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					finish();
		    				}}
		    			);
			}
		}		
	}
	
	@Override
	protected void setNetworkQuerySuccessLayout() {
		super.setNetworkQuerySuccessLayout();
		logMessage("setNetworkQuerySuccessLayout :: Invoked...",3);
		
		if (mIsActivityDestroyed) {
            logMessage("setNetworkQuerySuccessLayout :: Activity has been destroyed.  Exiting!",5);
            return;
        }
        // Only the concert path needs conversion; setlist tracks are used as they came in the
        // extras.
        switch(mVideoPlayingActivityType){
        	case CONCERT: {
        		songs = concertToTracks(h);
        	} break;
        	default:
        		break;
        }
        
        // The server is asked for a resume point only for subscribed users starting from the
        // beginning with no chosen track; otherwise playback starts at currentVideoPosition.
        if (FenberenActivity.isUserSubscribed() && currentVideoPosition <1 && currentlySelectedTrack == -1) {
			recentlyWatched = new RecentlyWatched();
			checkResumeVideoPlaybackFromServer(0);
        }else{
        	playVideo("",null,currentVideoPosition,false);
        }
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	    Bundle extras = getIntent().getExtras();
	    initLoadActivityData(extras);
	}
	
	/**
	 * Asks the server for the last watched position and offers to resume from it.
	 */
	private void checkResumeVideoPlaybackFromServer(int trackIndex) {
		// concert_duration must parse as an int, or Integer.parseInt throws before the request is
		// made.
		recentlyWatched.getRecentlyWatchedVideos(new FenberenApiSyncListener() {
			final String TAG = " :: " + FenberenApiSyncListener.class.getSimpleName() + " :: ";			
			@SuppressWarnings("rawtypes")
			@Override
			public void onResponseReceived(HashMap response, String requestURI, String requestTag, String errorMessage) {
				if (!mIsActivityDestroyed) {
					// A null response or a non-resumable track starts playback at the current
					// position without asking.
					if (response != null && recentlyWatched.getIsTrackResumable()) {
						showResumeVideoDialog();
					} else {
					   playVideo("",null,currentVideoPosition,false);
					}
				} else {
					logMessage(TAG + "onResponseReceived :: Activity has been destroyed.  Exiting.", 5);
				}
			}
		}, concertId, String.valueOf(trackIndex), Integer.parseInt(h.get("concert_duration").toString()));
	}

	@SuppressWarnings("rawtypes")
	private Object[] concertToTracks(HashMap container) {
		Object[] newTracks = new Object[songs.length];
		Object[] tracks = songs;
		int i=0;
		for (Object track : tracks) {
			HashMap t = (HashMap) track;
			t.put("play_URL", t.get("song_URL").toString());
			t.put("name", t.get("song_name").toString());
			t.put("artist", container.get("artist_name").toString());
			t.put("concert_id", container.get("concert_id").toString());
			newTracks[i]=t;
			i+=1;
		}
		return newTracks;
	}
	
	@Override
	public void logMessage(String message, int logLevel){
		// mLogging starts false, so these messages are dropped unless a subclass or caller enables
		// it.
		if(mLogging)
			Logging.logInfoIfEnabled(TAG,message,logLevel);
	}

	private void showResumeVideoDialog() {
		af.alertWithOptions(this, getResources().getString(R.string.app_name),
				getResources().getString(R.string.Dialog_recently_watched_concert), 
				getResources().getString(R.string.General_ResumePlaying),
				getResources().getString(R.string.General_StartFromBeginning),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int pos = 0;
						// Only the positive button resumes; any other choice restarts from
						// position 0.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							pos = recentlyWatched.getLastStreamPosition();
							break;
						}
						setCurrentVideoPosition(pos);
						af.getAlertDialog().dismiss();
						playVideo("",null,currentVideoPosition,false);
					}
				});
	}
	
	@Override
    public void onBackPressed() {
		// Back first closes the player controls when the video layout reports it handled that, and
		// leaves the activity only otherwise.
		if (videolayout.checkHideVideoUIPlayerControlsOverride(false)) {
			return;
		}
		else {
			super.onBackPressed();
		}
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copies the launch extras into the saved state alongside what the superclass saves.
		outState.putAll(getIntent().getExtras());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//VideoLayout adjustment
		videolayout.setFocusable(false);
		// Shrinks the video by two pixels each way, then derives the height from the aspect ratio.
		// For example, 1920x1080 gives 1918 wide and about 1078 high, and float truncation can
		// lower that by one.
		int videoWidth = fullScreenImageWidth - 2;
		int videoHeight = fullScreenImageHeight - 2;
    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videolayout.getLayoutParams();
    	float aspectRatio = (float) videoWidth / (float) videoHeight;
    	params.width = videoWidth;
    	params.height = (int)((params.width / aspectRatio));
    	videolayout.qVisibleInfoBlocks = new int[]{R.id.infoBlockLayout1, R.id.infoBlockLayout2};
    	videolayout.spinningProgressOverlay.setVisibility(View.VISIBLE);
    	// Video errors show the app name as title and a cannot-play message.
    	VideoLayoutGTV.FenberenAndroidTVMediaPlayerOnErrorListener videoViewOnErrorListener = videolayout.new FenberenAndroidTVMediaPlayerOnErrorListener();
    	videoViewOnErrorListener.setErrorFragmentTitle(getString(R.string.app_name));
    	videoViewOnErrorListener.setErrorFragmentMessage(getString(R.string.General_SorryCantPlayVideo));
    	setVideoViewCustomErrorListener(videoViewOnErrorListener); 
	}
}
