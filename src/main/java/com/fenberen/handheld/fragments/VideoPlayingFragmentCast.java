/*
 * Plays a fragment's video on a connected Cast device instead of the local video view, and falls
 * back to the inherited local player whenever CastHelper is missing or not connected.
 * initVideoPlayback and launchVideoUponCastConnection build a MediaInfo whose custom data carries
 * the fragment's session id and track, and load it through CastHelper. The inner consumer,
 * registered in onResume and removed in onPause and cleanup, receives connection and remote-status
 * events. Those events update the shared mPlaybackState, mCastSuspendedState, mSelectedMedia and
 * mPlaybackLocation, which then drive setPlaybackStatus and the overlay layouts. Remote media
 * counts as this fragment's only when its "currentFenberenVideoSessionId" equals mVideoSessionId.
 * While media is loading or playing, a Timer polls the remote position every 500 ms and updates
 * the seek bar through the activity handler.
 */
package com.fenberen.handheld.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrelia.json.GeneralObjectDeserializer;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.fenberen.cast.CastActivity;
import com.fenberen.cast.CastHelper;
import com.fenberen.cast.callbacks.VideoCastConsumerImpl;
import com.fenberen.cast.exceptions.CastException;
import com.fenberen.cast.exceptions.NoConnectionException;
import com.fenberen.cast.exceptions.TransientNetworkDisconnectionException;
import com.fenberen.cast.player.IVideoCastController;
import com.fenberen.cast.player.OnVideoCastControllerListener;
import com.fenberen.cast.utils.Utils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenVideoSession;
import com.fenberen.core.R;
import com.fenberen.handheld.setlist.fragments.SetlistViewHandsetFragment;
import com.fenberen.utils.Logging;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the local playback hooks of VideoPlayingLiveFragment so that each one checks the cast
 * connection first. The class is also its own IVideoCastController and
 * OnVideoCastControllerListener: onCreate registers it as mListener, so the cast click and seek
 * listeners call back into this instance.
 */
public abstract class VideoPlayingFragmentCast extends VideoPlayingLiveFragment implements IVideoCastController, OnVideoCastControllerListener {
	private static final String TAG = "VideoPlayingFragmentCast";
	/**
	 * Assigned three times: CastHelper.getInstance() in onAttach (left null if that throws),
	 * FenberenApplication.getCastHelper() in onActivityCreated, and getInstance() again in every
	 * onResume.
	 */
	protected CastHelper mCastHelper;
	/**
	 * REMOTE once media is sent to or recovered on the device, and LOCAL after a disconnect or a
	 * local fallback; cleanup sets it to null. isVideoPlaybackResumeable reads it to tell whether
	 * the last playback it can resume was on the cast device.
	 */
	private PlaybackLocation 				mPlaybackLocation;
	/**
	 * The two negative sentinels below are stored in mPlaybackState next to MediaStatus
	 * player-state values. DEFAULT means no cast playback has started, and ERROR marks a failed or
	 * suspended cast session that checkShowCastInterruptedLayout reports.
	 */
	private final int 						MEDIA_STATUS_STATE_DEFAULT = -100;
	private final int 						MEDIA_STATUS_STATE_ERROR = -200;
	/**
	 * Shares the value -100 with MEDIA_STATUS_STATE_DEFAULT but is compared only with
	 * mCastSuspendedState. Any other value there means a suspension or an error code is on record.
	 */
	private final int 						CAST_SUSPENDED_STATE_DEFAULT = -100;
	
	/**
	 * The MediaInfo this fragment treats as its cast media. launchCastVideo sets it (except while
	 * connecting during local playback), remote metadata updates and a matching session check
	 * overwrite it, and resets clear it to null.
	 */
	protected MediaInfo 					mSelectedMedia;
	/**
	 * True only while the consumer's onDisconnected runs, or until setResumeVideoLayout clears it.
	 * cancelVideoPlayback and setTapToPlayText read it to keep the error state and to skip the
	 * cast-only tap text during teardown.
	 */
	private boolean 						mIsDisconnecting = false;
	/**
	 * Set in onDeviceSelected when local video was playing or paused as the device was chosen. It
	 * tells onApplicationConnected to relaunch that video on the device, stops launchCastVideo
	 * from replacing mSelectedMedia, and keeps the loading layout up until the first PLAYING
	 * status clears it.
	 */
	private boolean 						mIsConnectingDuringLocalPlayback = false;
	private OnVideoCastControllerListener 	mListener;
	/**
	 * Holds CAST_SUSPENDED_STATE_DEFAULT, the constant 7 from a connection suspension, 13 for a
	 * null MediaInfo, or an error or status code passed to onApplicationDisconnected or onFailed.
	 * showCastDisconnectedInErrorLayout shows this value as the status code.
	 */
	private int								mCastSuspendedState = CAST_SUSPENDED_STATE_DEFAULT;
	private VideoPlayingFragmentCastConsumer mCastConsumer;
    /**
     * Replaced on each restartCastPlayingTimer. stopCastPlayingTimer cancels it but keeps the
     * reference.
     */
    private Timer 							mCastPlayingTimer;
    protected boolean 						mIgnoreSpinnerItemSelection = false;
    /**
     * Holds a MediaStatus player state mirrored from the device, one of the two sentinels, or 0
     * after cancel, pause or destroy. togglePlayback, setPlaybackStatus and the status-update
     * filters all switch on it.
     */
    protected int							mPlaybackState = MEDIA_STATUS_STATE_DEFAULT;
    /**
     * Written by setStreamType from the loaded MediaInfo. updateControllersStatus reads it to tell
     * whether the stream is live.
     */
    private int 							mStreamType;
    /**
     * The three views below are created by addCastTextViews and detached and set to null by
     * removeCastTextViewsLayout. Code that uses them checks them for null first, because they
     * exist only while the cast overlay is attached.
     */
    private TextView 						mCastingToTextView;
    private LinearLayout 					mCastTextViewsLayout;
    private TextView 						mCastingContentTextView;
    /**
     * The activity's handler, taken in onAttach. UpdateSeekbarTask posts to it so that seek-bar
     * updates leave the Timer thread.
     */
    private Handler 						mHandler;
	
    /**
     * Callbacks that push data read from the device's custom data back into the local fragment
     * state. They are reached through mOnUpdateLocalFenberenDataFromCastFenberenData by
     * syncLocalDataFromCastData, updateCurrentlySelectedTrack and the consumer's connect and
     * disconnect handlers.
     */
    public interface OnUpdateLocalFenberenDataFromCastFenberenData {
    	public void updateCurrentlySelectedTrack(final int chromeCastMediaCurrentTrack);
    	public void updateFenberenTVLocalData(String currentFenberenTVChannel, HashMap<Object, Object> customFenberenCastSessionData);
    	public void updateSetlistLocalData(HashMap<Object,Object> customFenberenCastSessionData);
    	public void onUpdateSetlistUIForCast();
    }
    
    /**
     * Where playback last ran. Only isVideoPlaybackResumeable branches on it.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }
    
    /**
     * Reports true when the playback state is the error sentinel or any suspension or error code
     * is stored. For example, after onConnectionSuspended both mPlaybackState == -200 and
     * mCastSuspendedState == 7 hold, so onDisconnected takes its error branch.
     */
    private boolean checkShowCastInterruptedLayout() {
    	Logging.logInfoIfEnabled(TAG, "checkShowCastInterruptedLayout :: Checking if fragment is in an 'cast interrupted' state....", Log.INFO);
    	boolean result = false;
    	
    	if(mPlaybackState == MEDIA_STATUS_STATE_ERROR || mCastSuspendedState != CAST_SUSPENDED_STATE_DEFAULT) {
    		result = true;
    	}
    	
    	Logging.logInfoIfEnabled(TAG, "checkShowCastInterruptedLayout :: Interrupted state check returned " + Boolean.toString(result), Log.DEBUG);

    	return result;
    }

	/**
	 * While a cast connection exists the codec-reload interruption does nothing, so the remote
	 * playback keeps running. Otherwise the superclass interrupts local playback.
	 */
	@Override
	protected void doInterruptVideoPlaybackForCodecReload() {

    	if(mCastHelper == null || !mCastHelper.isConnected()) {
    		super.doInterruptVideoPlaybackForCodecReload();
    	}
    	
    	return;
    }
    
    /**
     * A loaded remote media decides the result by itself: a match also copies the remote MediaInfo
     * into mSelectedMedia, and a mismatch returns false without looking at the local copy. Network
     * and connection exceptions are logged and give false.
     */
    protected boolean checkFenberenCastSessionIdMatch() {
    	
    	//The session ID is read from the remote MediaInfo first, then from the local copy in mSelectedMedia
    	
		if(mCastHelper == null) {
			Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionIdMatch :: CastHelper is null!", Log.WARN);
			return false;
		}
		
		try {
	    	// isRemoteMediaLoaded and getRemoteMediaInformation can throw the two CastHelper
	    	// exceptions caught below, which end the check with false.
	    	if(mCastHelper.isRemoteMediaLoaded()) {
	    		Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionIdMatch :: Checking cast playback session match from remote MediaInfo data", Log.INFO);
				MediaInfo remoteMediaInfo = mCastHelper.getRemoteMediaInformation();
				if(checkFenberenCastSessionDataForIdMatch(getCustomFenberenCastSessionData(remoteMediaInfo))) {
					mSelectedMedia = remoteMediaInfo;
					return true;
				}
				return false;
    		} else {
    			Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionIdMatch :: No media is reported to be loaded on the remote media player.", Log.WARN);
    		}
				
			Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionIdMatch :: Checking cast playback session match from local MediaInfo data", Log.INFO);
			// Falls back to the local copy only when nothing is loaded remotely.
			if(mSelectedMedia != null) {
				return checkFenberenCastSessionDataForIdMatch(getCustomFenberenCastSessionData(mSelectedMedia));
			}
			
			Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionIdMatch :: No locally stored copy of MediaInfo....", Log.WARN);
			
		} catch (TransientNetworkDisconnectionException e) {
			Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionIdMatch :: " + e.getMessage(), Log.WARN);
		} catch (NoConnectionException e) {
			Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionIdMatch :: " + e.getMessage(), Log.WARN);
		}
		
		//if the sessionID does not match exactly...or the customFenberenCastSessionData
		//is not present in either the remote or locally stored SessionID...return false
		return false;
    }
    
	/**
	 * Returns null when the MediaInfo or its custom data is absent or the
	 * "fenberen_cast_session_data" object cannot be read or parsed.
	 */
	private HashMap<Object,Object> getCustomFenberenCastSessionData(MediaInfo mediaInfo) {
		HashMap<Object, Object> result = null;
		
		if(mediaInfo != null) {
			if(mediaInfo.getCustomData() != null) {
				try {
					// getJSONObject throws JSONException when "fenberen_cast_session_data" is
					// missing or is not an object; that exception is caught below and leaves the
					// result null.
					result = (HashMap<Object, Object>) GeneralObjectDeserializer.fromJson(mediaInfo.getCustomData().getJSONObject("fenberen_cast_session_data").toString());
				} catch (JsonParseException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} 
		}
		
		return result;
	}

    
    private boolean checkFenberenCastSessionDataForIdMatch(HashMap<Object, Object> customFenberenCastSessionData) {
    	// A null map, a missing id key or a different id all log and return false. For example,
    	// custom data with currentFenberenVideoSessionId "-1000" matches only a fragment whose
    	// mVideoSessionId is "-1000".
    	if(customFenberenCastSessionData != null) {
    		if(customFenberenCastSessionData.containsKey("currentFenberenVideoSessionId")) {
    			// The stored id is compared as a string with this fragment's mVideoSessionId;
    			// FenberenTV fragments use "-1000", set in onCreate.
    			if(customFenberenCastSessionData.get("currentFenberenVideoSessionId").toString().equals(mVideoSessionId)) {
    				Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionDataForIdMatch :: Chromecast media is playing and matches this fragment's video session ID", Log.DEBUG);
    				return true;
    			} else {
    				Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionDataForIdMatch :: Chromecast is playing media, but it doesn't match this fragment's ID", Log.DEBUG);
    			}
    		} else {
    			Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionDataForIdMatch :: Could not find the FenberenVideoSessionId in the custom Cast Session Data!", Log.ERROR);
    		}
		} else {
			Logging.logInfoIfEnabled(TAG, "checkFenberenCastSessionDataForIdMatch :: Could not derive the customFenberenCastSessionData from Local MediaInfo object", Log.WARN);
		}
		
		return false;
	}
    
    /**
     * Acts as the listener to Video Cast Consumer events where those events can/should affect the UI!
     */
    private class VideoPlayingFragmentCastConsumer extends VideoCastConsumerImpl {
    	
    	/**
    	 * Ends with " :: " so log lines read as "<class> :: <method> :: ...". onDeviceSelected
    	 * logs under the outer TAG and puts this text first in its message.
    	 */
    	final String TAG = VideoPlayingFragmentCastConsumer.class.getSimpleName() + " :: ";
    	
    	/**
    	 * Any cause becomes the constant 7 through convertSuspendedCauseForCast. The playback
    	 * state is set to the error sentinel, so checkShowCastInterruptedLayout and
    	 * checkSuspendedConnection both report true until recovery or a fresh start.
    	 */
    	@Override
        public void onConnectionSuspended(int cause) {
    		Logging.logInfoIfEnabled(TAG, "onConnectionSuspended :: called...cause = " + Integer.toString(cause), Log.INFO);
    		
    		int convertedCastSuspendedState = convertSuspendedCauseForCast(cause);
    		mPlaybackState = MEDIA_STATUS_STATE_ERROR;
    		mCastSuspendedState = convertedCastSuspendedState;
    		
    		// The cause argument is only logged there; the overlay shows the buffering spinner
    		// with a reconnecting message that names the device.
    		setCastConnectionSuspendedOverlay(mCastSuspendedState);
        }
    	
        /**
         * Clears only the suspension code. mPlaybackState stays at the error sentinel unless
         * checkResumeFenberenCastPlayback reaches updatePlayerStatus, which writes the device's
         * current player state.
         */
        @Override
        public void onConnectivityRecovered() {
        	Logging.logInfoIfEnabled(TAG, "onConnectivityRecovered :: called...", Log.INFO);
        	
        	mCastSuspendedState = CAST_SUSPENDED_STATE_DEFAULT;
        	mPlaybackLocation = PlaybackLocation.REMOTE;
        	
        	checkResumeFenberenCastPlayback();
        }

        /**
         * Handles both a normal disconnect and one that follows a suspension or error, choosing
         * between them with checkShowCastInterruptedLayout. mIsDisconnecting is true for the whole
         * call, so cancelVideoPlayback keeps an error state instead of resetting it, and the
         * method ends by switching back to LOCAL.
         */
        @Override
        public void onDisconnected() {
        	Logging.logInfoIfEnabled(TAG, "onDisconnected :: called...", Log.INFO);

        	mIsDisconnecting = true;
        	
        	if(checkShowCastInterruptedLayout()) {
        		Logging.logInfoIfEnabled(TAG, "Not proceeding with onDisconnected...playbackState is in error state indicating cast disconnected in error.", Log.WARN);
        		mPlaybackState = MEDIA_STATUS_STATE_ERROR;
                // Error code 0 keeps the resource from the status-code mapping; for the suspension
                // code 7 the shown message becomes R.string.failed_status_request.
                showCastDisconnectedInErrorLayout(0, mCastSuspendedState);
        	} else {
        		Logging.logInfoIfEnabled(TAG, "onDisconnected :: Proceeding with normal onDiscconected logic.  Device disconnected normally.", Log.DEBUG);
                // On a normal disconnect both states go back to their sentinels and the cast
                // overlay is detached before local playback is cancelled. The fragment then shows
                // either the local resume layout or the default one.
                mPlaybackState = MEDIA_STATUS_STATE_DEFAULT;
                mCastSuspendedState = CAST_SUSPENDED_STATE_DEFAULT;
                removeCastLayout();
                cancelVideoPlayback(false);
                
                // During a codec reload the spinner stays up with a "Disconnecting..." caption in
                // place of a layout change. The cast branches of the layouts need a connection,
                // which is gone at this point.
                if(!allThingsVideo.mVideoCodecs.getIsCodecReloadInProgress()) {
	                if(!checkSetResumePreviousVideoPlayback(tracks)) {
	                	setDefaultVideoLayout();
	                }
                } else {
                	spinningProgressText.setText(getString(R.string.Genearl_Disconnecting) + "...");
                }
                
                // Posted with a 300 ms delay on the inherited handler, not on mHandler, so the
                // setlist UI refresh runs after the layout work above.
                handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mOnUpdateLocalFenberenDataFromCastFenberenData.onUpdateSetlistUIForCast();
					}
				}, 300L);
        	}  
        	
            mIsDisconnecting = false;
            mPlaybackLocation = PlaybackLocation.LOCAL;
        }
    	
        /**
         * Runs when the user picks a device but before it connects. If local video is playing or
         * paused, its position and duration are saved and local playback is cancelled.
         * mIsConnectingDuringLocalPlayback is then set, so onApplicationConnected relaunches the
         * same video on the device from that position.
         */
        @Override
        public void onDeviceSelected(final CastDevice device) {
            super.onDeviceSelected(device);
            
            Logging.logInfoIfEnabled(VideoPlayingFragmentCast.TAG, TAG + "onDeviceSelected :: onDeviceSelected :: Invoked...", Log.DEBUG);
            
            if(device != null) {
            	Logging.logInfoIfEnabled(VideoPlayingFragmentCast.TAG, TAG + "onDeviceSelected :: CastDevice is not null...proceeding with onDeviceSelected logic.", Log.DEBUG);
            	
                if(!mCastHelper.isConnected() && (isPlaying() || isPaused())) {
        	    	videoView.pause();
        	    	
        	    	// currentVideoPosition saved here is the start point that
        	    	// launchVideoUponCastConnection passes to loadMedia.
        	    	currentVideoPosition = videoView.getCurrentPosition();
        	        currentVideoTotalTime = videoView.getDuration();
        	        
        	        cancelVideoPlayback(false);
        	    	
        	        VideoPlayingFragmentCast.this.stopPlayerControlsAnimation(0);
        	    	getSupportActionBar().show(); 
        	    	spinningProgressOverlay.setVisibility(View.VISIBLE);	
        	    	
        	    	mIsConnectingDuringLocalPlayback = true;
        	    	mPlaybackLocation = PlaybackLocation.REMOTE;
                }
            	
                // When a suspension is on record the reconnecting overlay stays, and the
                // "connecting to <device>..." loading layout is not shown.
                if(!checkSuspendedConnection()) {
                   	setLoadingVideoLayout(true);
                   	spinningProgressText.setText(getString(R.string.connecting_to) +  mCastHelper.getDeviceName() + "...");
                }
            } else {
            	Logging.logInfoIfEnabled(VideoPlayingFragmentCast.TAG, TAG + "onDeviceSelected :: CastDevice is null.  Not proceeding with onDeviceSelected logic (device may have disconnected)", Log.DEBUG);
            }
        }

		/**
		 * mSelectedMedia takes the remote MediaInfo even when the session check that follows
		 * fails. Local data and the title line are refreshed only for this fragment's own session.
		 */
		@Override
        public void onRemoteMediaPlayerMetadataUpdated() {
        	Logging.logInfoIfEnabled(TAG, "onRemoteMediaPlayerMetadataUpdated :: Invoked...", Log.INFO);
        	
            try {
            	mSelectedMedia = mCastHelper.getRemoteMediaInformation();
            	if(checkFenberenCastSessionIdMatch()) {
            		syncLocalDataFromCastData(mCastHelper.getRemoteMediaInformation());
            		updateMetadata();
            	}
                
            } catch (TransientNetworkDisconnectionException e) {
            	Logging.logInfoIfEnabled(TAG, "onRemoteMediaPlayerMetadataUpdated :: Failed to update the metadata due to network issues\n" + e.toString(), Log.ERROR);
            } catch (NoConnectionException e) {
            	Logging.logInfoIfEnabled(TAG, "onRemoteMediaPlayerMetadataUpdated :: Failed to update the metadata due to network issues" + e, Log.ERROR);
            }
        }		

		/**
		 * Filters device status updates before they reach the UI. A status equal to the current
		 * mPlaybackState is ignored, and so is a PAUSED status that arrives while the local state
		 * is BUFFERING. For example, local BUFFERING with remote PLAYING passes both filters,
		 * mPlaybackState becomes PLAYING, and updatePlayerStatus switches to the playing layout.
		 */
		@Override
        public void onRemoteMediaPlayerStatusUpdated() {
			Logging.logInfoIfEnabled(TAG, "onRemoteMediaPlayerStatusUpdated :: called...", Log.INFO);
			// Any status update means the connection is working again, so a stored suspension code
			// is cleared here, even when the session does not match.
			mCastSuspendedState = CAST_SUSPENDED_STATE_DEFAULT;

			if(checkFenberenCastSessionIdMatch()) {

				int remoteMediaPlaybackStatus = mCastHelper.getPlaybackStatus();
	            mPlaybackLocation = PlaybackLocation.REMOTE;
	            Logging.logInfoIfEnabled(TAG, "onRemoteMediaPlayerStatusUpdated :: Current mPlaybackState = " + Integer.toString(mPlaybackState) + " RemoteMediaStatusState = " + Integer.toString(remoteMediaPlaybackStatus), Log.WARN);
	            
	            Boolean updateLocalPlaybackStatus = checkUpdateLocalPlaybackStatus(remoteMediaPlaybackStatus);
	            Boolean bufferingToPausedFalsePositive = checkBufferingToPausedFalsePositive(remoteMediaPlaybackStatus);
	            
	            if(!updateLocalPlaybackStatus || bufferingToPausedFalsePositive) {
	            	Logging.logInfoIfEnabled(TAG, "Ignoring request to update local media player UI/status!", Log.WARN);
	            	Logging.logInfoIfEnabled(TAG, "updateLocalPlaybackStatus = " + Boolean.toString(updateLocalPlaybackStatus) + " :: bufferingToPausedFalsePositive = " + Boolean.toString(bufferingToPausedFalsePositive), Log.WARN);
		            return;
		        }

	            mPlaybackState = mCastHelper.getPlaybackStatus();
	            updatePlayerStatus();
            } else {
            	//The remote media belongs to another session, so this instance may need to be reset
            	
            	Logging.logInfoIfEnabled(TAG, "onRemoteMediaPlayerStatusUpdated :: Invoked....but the remote media doesn't match the current fragments session id", Log.INFO);
            	Logging.logInfoIfEnabled(TAG, "onRemoteMediaPlayerStatusUpdated :: Checking if this instance of VideoPlayingFragmentCast needs to be reset...", Log.DEBUG);
            	
            	// No reset when this fragment is connecting during local playback, is in the error
            	// sentinel, or never started cast playback. Otherwise it was showing its own cast
            	// session, and another session has since taken over the device.
            	if(mIsConnectingDuringLocalPlayback || mPlaybackState == MEDIA_STATUS_STATE_ERROR || (mPlaybackState == MEDIA_STATUS_STATE_DEFAULT)) {
            		Logging.logInfoIfEnabled(TAG, "onRemoteMediaPlayerStatusUpdated :: Not upating this instance of VideoPlayingFragmentCast", Log.WARN);
            	} else {
            		Logging.logInfoIfEnabled(TAG, "Criteria for reset satisfied...calling resetVideoPlayingFragmentCast(true)", Log.INFO);
            		resetVideoPlayingFragmentCast(true);
            	}
            } 
        }
        
        @Override
        public void onApplicationDisconnected(int errorCode) {
        	Logging.logInfoIfEnabled(TAG, "onApplicationDisconnected :: called...errorCode = " + Integer.toString(errorCode), Log.WARN);
           	
           	// Codes 0 and 2005 leave the UI unchanged. Any other code is stored as the suspension
           	// state, which both marks the error and supplies the status code to the error layout.
           	if(errorCode != 0 && errorCode != 2005) {
	        	
           		mPlaybackState = MEDIA_STATUS_STATE_ERROR;
	           	mCastSuspendedState = errorCode;
	           	showCastDisconnectedInErrorLayout(0, mCastSuspendedState);
           	}
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
        	super.onFailed(resourceId, statusCode);
        	
        	Logging.logInfoIfEnabled(TAG, "onFailed :: invoked...resourceId = " + Integer.toString(resourceId) + "....statusCode = " + Integer.toString(statusCode), Log.WARN);
        	
        	// 2101 and 2103 only log. Every other status code moves the fragment into the error
        	// state and shows the error layout with the failing resource id.
        	switch(statusCode) {
        		case 2103:
        		case 2101: {
        			Logging.logInfoIfEnabled(TAG, "onFailed :: Not showing Cast error UI....this is a replace failure", Log.WARN);
        			break;
        		}
        		default: {
        			mPlaybackState = MEDIA_STATUS_STATE_ERROR;
        			mCastSuspendedState = statusCode;
        			showCastDisconnectedInErrorLayout(resourceId, statusCode);
        			break;
        		}
        	}
        }
        
        /**
         * Picks the first layout after the cast application connects. A pending local-to-cast
         * handover is launched first; otherwise an in-progress cast session for this fragment
         * shows the resume layout, and anything else shows the default layout. During a codec
         * reload no layout is set, so the spinner stays up.
         */
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata,
                String sessionId, boolean wasLaunched) {

        	Logging.logInfoIfEnabled(TAG, "onApplicationConnected :: Invoked...", Log.INFO);
        	Logging.logInfoIfEnabled(TAG, "onApplicationConnected :: Checking if a codec reload is in progress or it's time to set the non-loading (Default or resume) type layout....", Log.DEBUG);
        	
        	if(!allThingsVideo.mVideoCodecs.getIsCodecReloadInProgress()) {
        		Logging.logInfoIfEnabled(TAG, "onApplicationConnected :: Codec reload is not in progress....", Log.INFO);
	        	
	        	if(mIsConnectingDuringLocalPlayback) {
	        		launchVideoUponCastConnection();
	        	} else if(checkCastPlaybackInProgress()) {
	        		Logging.logInfoIfEnabled(TAG, "onApplicationConnected :: Setting 'Resume' type layout for cast playback in progress", Log.INFO);
	        		setResumeVideoLayout();
	        	} else {
	        		Logging.logInfoIfEnabled(TAG, "onApplicationConnected :: Setting 'Default' type layout.  Playback is not in porgress and in default state", Log.INFO);
	        		setDefaultVideoLayout();
	        	}
        	} else {
        		Logging.logInfoIfEnabled(TAG, "onApplicationConnected :: A codec reload is in progress....leaving spinner/progress bar visbile until new dateset returns!", Log.WARN);
        	}
        	
            // The expand/shrink button is hidden whenever CastHelper reports a connection.
            checkSetVideoExpandShrinkButtonVisibility();
            
            mOnUpdateLocalFenberenDataFromCastFenberenData.onUpdateSetlistUIForCast();
        }
    }
    
    /**
     * Ignores cause and always returns 7. In showCastDisconnectedInErrorLayout, 7 maps to
     * R.string.failed_status_request, so every suspension ends with that message.
     */
    public int convertSuspendedCauseForCast(int cause) {
    	int returnValue = 0;
    	
    	returnValue = 7; //every suspension cause is treated as the same error
    	
    	return returnValue;
    }
    
    /**
     * The cause is only logged. The caption is R.string.General_AttemptingReconnect with every "."
     * removed by replace, followed by General_To, the device name and "...".
     */
    public void setCastConnectionSuspendedOverlay(int cause) {
    	
    	Logging.logInfoIfEnabled(TAG, "setCastConnectionSuspendedLayout :: Invoked....cause is " + Integer.toString(cause), Log.WARN);
    	
    	showCastBufferOverlay();
    	spinningProgressText.setVisibility(View.VISIBLE);
    	spinningProgressText.setText(getString(R.string.General_AttemptingReconnect).replace(".", "") + " " + getString(R.string.General_To) + " " + mCastHelper.getDeviceName() + "...");
    }
	
	@Override
	public void toggleActionBarVisibility(Configuration newConfig) {
		
		// During this fragment's cast playback a configuration change keeps the action bar shown
		// instead of applying the superclass's toggle.
		if(!checkCastPlaybackInProgress()) {
			Logging.logInfoIfEnabled(TAG, "Chromecast playback is not in progress...chaining to superclass", Log.DEBUG);
			super.toggleActionBarVisibility(newConfig);
		} else {
			Logging.logInfoIfEnabled(TAG, "toggleActionBarVisibility :: Cast playback is in progress....ensuring ActionBar/Toolbar is visible", Log.INFO);
			getSupportActionBar().show();
		}
	}
	
	/**
	 * The expand/shrink control is shown for local playback and hidden while connected, because
	 * the video is rendered on the device.
	 */
	private void checkSetVideoExpandShrinkButtonVisibility() {
		
		int visibility = View.VISIBLE;
		
		if(mCastHelper != null && mCastHelper.isConnected()) {
			visibility = View.GONE;
		}
		
		setVideoExpandShrinkButtonVisibility(visibility);
	}
    
	private void setVideoExpandShrinkButtonVisibility(int visibility) {
		// Null checks on the container and the button make this a no-op before the player controls
		// are inflated.
		if(playerControlsContainer != null) {
			ImageButton videoExpandShrinkButton = (ImageButton)playerControlsContainer.findViewById(R.id.videoExpandShrinkButton);
			
			if(videoExpandShrinkButton != null) {
				videoExpandShrinkButton.setVisibility(visibility);
			}
		}
	}
	
	/**
	 * True only when the device has media loaded and that media carries this fragment's session
	 * id. Either Cast exception counts as no playback in progress.
	 */
	protected boolean checkCastPlaybackInProgress() {
		boolean castPlaybackInProgress = false;
		
        try {
			if(mCastHelper != null && mCastHelper.isRemoteMediaLoaded() && checkFenberenCastSessionIdMatch()) {
				castPlaybackInProgress = true;
			}
		} catch (TransientNetworkDisconnectionException e) {
		} catch (NoConnectionException e) {
		}
		
		return castPlaybackInProgress;
	}

	/**
	 * A null listener is ignored, so the previous mListener stays. onCreate registers this
	 * fragment itself.
	 */
	@Override
	public void setOnVideoCastControllerChangedListener(OnVideoCastControllerListener listener) {
		Logging.logInfoIfEnabled(TAG, "setOnVideoCastControllerChangedListener :: setOnVideoCastControllerChangedListener called...", Log.INFO);
		
		if (null != listener) {
            mListener = listener;
        }
	}
	
	@Override
	public void onPlayPauseClicked(View v) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
		Logging.logInfoIfEnabled(TAG, "onPlayPauseClicked :: Invoked...", Log.INFO);
		togglePlayback();
	}
	
	/**
	 * Acts on the local mPlaybackState, not on a fresh device query, then pushes the resulting
	 * state through setPlaybackStatus. Any state other than IDLE, PLAYING or PAUSED (the
	 * sentinels, BUFFERING, 0) changes nothing but still refreshes the layout.
	 */
	private void togglePlayback() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {

        switch (mPlaybackState) {
            case MediaStatus.PLAYER_STATE_IDLE:
            	// A live stream that went idle because it was cancelled is resumed with play();
            	// any other idle media is loaded again from mSelectedMedia at position 0 with
            	// autoplay.
            	if (mSelectedMedia.getStreamType() == MediaInfo.STREAM_TYPE_LIVE
                        && (mCastHelper.getIdleReason() == MediaStatus.IDLE_REASON_CANCELED)) {
                    mCastHelper.play();
                	mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
                	restartCastPlayingTimer();
                } else {
                    
                    mCastHelper.loadMedia(mSelectedMedia, true, 0);
                	mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
                	restartCastPlayingTimer();
                }
                break;

            case MediaStatus.PLAYER_STATE_PLAYING:
                
            	// The PLAYING branch sets the flags and delegates to pauseVideo, which pauses the
            	// device and stores PAUSED when the call succeeds.
            	isPlaying = false;
            	isPaused = true;
            	
            	pauseVideo(true);
            	
                break;

            case MediaStatus.PLAYER_STATE_PAUSED:
            	
            	// Both flags are cleared and the state becomes BUFFERING until the device reports
            	// PLAYING.
            	isPlaying = false;
            	isPaused = false;
            	
            	mCastHelper.play();
            	mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
            	restartCastPlayingTimer();
            	break;
            	
            default:
                break;
        }
        
        setPlaybackStatus(mPlaybackState);
    }
	
	/**
	 * Only one polling timer runs at a time, because the previous one is cancelled first. The new
	 * one fires after 100 ms and then every 500 ms.
	 */
	private void restartCastPlayingTimer() {
		stopCastPlayingTimer();
    	mCastPlayingTimer = new Timer();
    	mCastPlayingTimer.scheduleAtFixedRate(new UpdateSeekbarTask(), 100L, 500L);
		Logging.logInfoIfEnabled(TAG, "Restarted Cast Playing Timer", Log.INFO);
	}
	
	private void stopCastPlayingTimer() {
		Logging.logInfoIfEnabled(TAG, "Stopped Cast Playing Timer", Log.INFO);
		
		if(mCastPlayingTimer != null) {
			mCastPlayingTimer.cancel();
		}
	}
    
	/**
	 * Both state fields return to their sentinels first, so leftovers from an earlier error or
	 * suspension don't block the new session. When connected, the MediaInfo is built from the
	 * current session and track and loaded with autoplay from currentVideoPosition.
	 */
	@Override
	public void initVideoPlayback(String url) {
		
		Logging.logInfoIfEnabled(TAG, "initVideoPlayback :: Called.... url = " + url, Log.INFO);
		
		Logging.logInfoIfEnabled(TAG, "Attempting to cast video...", Log.INFO);
		
    	mPlaybackState = MEDIA_STATUS_STATE_DEFAULT;
        mCastSuspendedState = CAST_SUSPENDED_STATE_DEFAULT;
    	
        if(mCastHelper != null && mCastHelper.isConnected()) {
        	Logging.logInfoIfEnabled(TAG, "initVideoPlayback :: Cast connection to " + mCastHelper.getDeviceName() + " active. Building MediaMetaData and MediaInfo objects to initialize cast session....", Log.INFO);
        	
        	// The session type's enum name is both stored in the custom data and used by
        	// buildFenberenCastMediaInfo to pick the songs key.
        	String currentFenberenSessionType = FenberenVideoSession.getFenberenSessionTypeFromFenberenFragmentEnum(mCurrentFenberenFragmentEnum).name();
        	String currentTrackIndex = Integer.toString(currentlySelectedTrack);
        	String currentFenberenTVChannel = getFenberenTVChannel(this, this.mVideoSessionId);
        	HashMap<Object, Object> currentFenberenVideoSessionData = getFenberenVideoSessionDataForCast();
        	
        	launchCastVideo(buildFenberenCastMediaInfo(currentFenberenSessionType, currentTrackIndex, mVideoSessionId, currentFenberenTVChannel, url, concertHash, currentFenberenVideoSessionData), true, currentVideoPosition, null);
    		onPostRequestVideoPlayback();
        } else {
        	Logging.logInfoIfEnabled(TAG, "initVideoPlayback :: Could not cast video....playing video locally.  The helper is null or the app isn't connected.", Log.WARN);
        	mPlaybackLocation = PlaybackLocation.LOCAL;
        	super.initVideoPlayback(url);
        }
    }
	
	/**
	 * Reached from onApplicationConnected after onDeviceSelected recorded a local handover. The
	 * URI of the local video view is sent to the device, and playback starts only if the local
	 * video was not paused, from the position saved in onDeviceSelected.
	 */
	private void launchVideoUponCastConnection() {
		Logging.logInfoIfEnabled(TAG, "launchVideoUponCastConnection :: Invoked...", Log.DEBUG);
		Logging.logInfoIfEnabled(TAG, "launchVideoUponCastConnection :: isConnectingDuringPlayback = " + Boolean.toString(mIsConnectingDuringLocalPlayback), Log.INFO);
		
		if(mIsConnectingDuringLocalPlayback) {
			Logging.logInfoIfEnabled(TAG, "launchVideoUponCastConnection :: Auto-launching locally playing video upon connecting to chromecast...", Log.DEBUG);
			
			Uri currentVideoUri = videoView.getCurrentVideoUri();
			String currentFenberenSessionType = FenberenVideoSession.getFenberenSessionTypeFromFenberenFragmentEnum(mCurrentFenberenFragmentEnum).name();
			String currentTrackIndex = Integer.toString(currentlySelectedTrack);
			String currentFenberenTVChannel = getFenberenTVChannel(this, this.mVideoSessionId);
			HashMap<Object, Object> currentFenberenVideoSessionData = getFenberenVideoSessionDataForCast();
			
			// Because mIsConnectingDuringLocalPlayback is still true, launchCastVideo leaves
			// mSelectedMedia as it was; remote metadata updates fill it in later.
			launchCastVideo(buildFenberenCastMediaInfo(currentFenberenSessionType, currentTrackIndex, mVideoSessionId, currentFenberenTVChannel, currentVideoUri.toString(), concertHash, currentFenberenVideoSessionData), !isPaused(), currentVideoPosition, null);
		} else {
			Logging.logInfoIfEnabled(TAG, "launchVideoUponCastConnection :: isConnectingDuringPlayback flag is false.  Not launching cast video.", Log.WARN);
		}
	}
	
    /**
     * Builds the MediaInfo that every cast launch in this class sends. The custom data holds the
     * object "fenberen_cast_session_data" with the track, session id, session type, optional
     * channel, codec, ownership flag and user token, plus "fenberen_video_session_data" with the
     * full session map. Both are serialized with Gson and then parsed again into JSONObject.
     * Returns null if that parsing throws.
     */
    public static MediaInfo buildFenberenCastMediaInfo(String currentFenberenSessionType, String currentTrackIndex, String currentFenberenVideoSessionId, String currentFenberenTVChannel, String mediaUrl, HashMap<Object, Object> currentFenberenVideoSession, HashMap<Object, Object> currentFenberenVideoSessionData) {
    	Logging.logInfoIfEnabled(TAG, "buildFenberenCastMediaInfo :: " + "Invoked....", Log.DEBUG);
        
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        
        // The title comes from the Object[] stored in the session data under CastHelper's songs
        // key for this session type, at the track index parsed from the string. For example, the
        // index "2" picks entry 2.
        String currentTrackTitle = getCurrentTrackTitle(currentFenberenVideoSession, (Object[]) currentFenberenVideoSessionData.get(CastHelper.getSessionSongsKey(currentFenberenSessionType)), Integer.parseInt(currentTrackIndex));
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, currentTrackTitle);

        String currentTrackArtist = getCurrentTrackArtist(currentFenberenVideoSession);
        // The same artist string fills both the subtitle and the artist field.
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, currentTrackArtist);
        mediaMetadata.putString(MediaMetadata.KEY_ARTIST, currentTrackArtist);
        
        // Two images are added in a fixed order, the "image2x2" URL before the "image3x4" URL.
        mediaMetadata.addImage(new WebImage(Uri.parse(currentFenberenVideoSession.get("image2x2").toString())));
        mediaMetadata.addImage(new WebImage(Uri.parse(currentFenberenVideoSession.get("image3x4").toString())));
        
        HashMap<String, Object> fenberenCastSessionCustomData = new HashMap<String, Object>();
        // The track index is stored as a string, for example "2"; updateCurrentlySelectedTrack
        // later reads it back with Integer.parseInt.
        fenberenCastSessionCustomData.put("currentTrack", currentTrackIndex);
        // The key that checkFenberenCastSessionDataForIdMatch compares against mVideoSessionId, so
        // it decides which fragment treats this media as its own.
        fenberenCastSessionCustomData.put("currentFenberenVideoSessionId", currentFenberenVideoSessionId);
        fenberenCastSessionCustomData.put("currentFenberenCastSessionType", currentFenberenSessionType);
        // The FenberenTV channel is included only for FenberenTV sessions; other session types leave it
        // out.
        if(currentFenberenTVChannel != null) {
        	fenberenCastSessionCustomData.put("currentFenberenTVChannel", currentFenberenTVChannel);
        }
        fenberenCastSessionCustomData.put("currentFenberenCodec", FenberenApplication.Fenberen.preferredVideoCodec);
        fenberenCastSessionCustomData.put("ownershipStatus", FenberenActivity.isUserSubscribed());
        fenberenCastSessionCustomData.put("userToken", FenberenApplication.Fenberen.getProfile().getToken().getToken());

        JSONObject customData = new JSONObject();
        
        try {
        	customData.put("fenberen_cast_session_data", new JSONObject(new Gson().toJson(fenberenCastSessionCustomData)));
        	customData.put("fenberen_video_session_data", new JSONObject(new Gson().toJson(currentFenberenVideoSessionData)));
        	
        	// Declared as a buffered stream with the HLS MIME type. updateMetadata and
        	// togglePlayback still read the stream type from whatever MediaInfo later replaces
        	// mSelectedMedia.
        	MediaInfo mediaInfo = new MediaInfo.Builder(mediaUrl)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType("application/vnd.apple.mpegurl")
            .setMetadata(mediaMetadata)
            .setCustomData(customData).build();
        	
        	return mediaInfo;
        	
        } catch (JSONException e) {
        	Logging.logInfoIfEnabled(TAG, "Failed to deserialize the custom data!!", Log.ERROR);
        }
        
        // A null return reaches launchCastVideo, which handles it by showing the error layout with
        // code 13.
        return null;
    }

    /**
     * Compares the id with == against the literal "-1000"; onCreate assigns that same literal to
     * FenberenTV fragments. Every other caller gets null, which keeps the channel key out of the
     * custom data.
     */
    private static String getFenberenTVChannel(VideoPlayingFragment caller, String currentFenberenVideoSessionId) {
		String result = null;
		
		if(caller instanceof FenberenTVFragmentController && currentFenberenVideoSessionId == "-1000") {
			result = ((FenberenTVFragmentController)caller).currentlySelectedChannel; 
		}
		
		return result;
	}

	/**
	 * Casts to SetlistViewHandsetFragment for any fragment that is neither a
	 * FenberenTVFragmentController nor a ConcertViewFragment.
	 */
	private HashMap<Object,Object> getFenberenVideoSessionDataForCast() {
		
		HashMap<Object,Object> result = null;
        
        // The session data source depends on the fragment type: FenberenTV concerts, the concert
        // hash, or otherwise the setlist.
        if(!(this instanceof FenberenTVFragmentController)) {
        	if(this instanceof ConcertViewFragment){
        		result = concertHash;
        	} else {
        		result = ((SetlistViewHandsetFragment)this).getSetlist();
        	}
        } else {
        	FenberenTVFragmentController fenberenTVFragment = ((FenberenTVFragmentController)this);
        	result = fenberenTVFragment.getFenberenTVConcerts().getConcertsHash();
        }  
        
		return result;
	}
    
    /**
     * Copies the device's custom data back into the local fragment for each of the three fragment
     * kinds. Concert and TV fragments update the selected track first, and the setlist fragment
     * updates its data first. The TV and setlist callbacks receive the whole custom data, with
     * both JSON objects. The cast text views are refreshed even when no update listener is set. A
     * missing "fenberen_cast_session_data" key raises JSONException, which is logged and skips the
     * rest.
     */
    protected void syncLocalDataFromCastData(MediaInfo info) {
        JSONObject customData;
		try {
			customData = info.getCustomData();
	        
	        if(mOnUpdateLocalFenberenDataFromCastFenberenData != null) {
	        	HashMap<Object, Object> fenberenCastSessionData = (HashMap<Object, Object>) GeneralObjectDeserializer.fromJson((customData.get("fenberen_cast_session_data")).toString());
	        	
		        if(this instanceof ConcertViewFragment) {
		        	updateCurrentlySelectedTrack(fenberenCastSessionData);
		        } else if(this instanceof FenberenTVFragmentController) {
		        	updateCurrentlySelectedTrack(fenberenCastSessionData);
		        	// The TV branch reads "currentFenberenTVChannel", which
		        	// buildFenberenCastMediaInfo writes only when a channel was found.
		        	String currentFenberenTVChannel = fenberenCastSessionData.get("currentFenberenTVChannel").toString();
		        	mOnUpdateLocalFenberenDataFromCastFenberenData.updateFenberenTVLocalData(currentFenberenTVChannel, (HashMap<Object, Object>) GeneralObjectDeserializer.fromJson(customData.toString()));
		        } else if(this instanceof SetlistViewHandsetFragment) {
		        	mOnUpdateLocalFenberenDataFromCastFenberenData.updateSetlistLocalData((HashMap<Object, Object>) GeneralObjectDeserializer.fromJson(customData.toString()));
		        	updateCurrentlySelectedTrack(fenberenCastSessionData);
		        }
	        }
	        
	        updateCastTextViewsText(mPlaybackState);
	        
		} catch (JSONException e) {
			Logging.logInfoIfEnabled(TAG, "updateLocalDataFromCastData :: Could not update local data from cast data!", Log.ERROR);
		}
    }

	/**
	 * Converts the string index from the custom data, for example "5", into 5 for the local track
	 * selection. Logs and does nothing when the key or the map is missing.
	 */
	private void updateCurrentlySelectedTrack(HashMap<Object,Object> fenberenCastSessionData) {
		if(fenberenCastSessionData != null && fenberenCastSessionData.containsKey("currentTrack")) {
			mOnUpdateLocalFenberenDataFromCastFenberenData.updateCurrentlySelectedTrack(Integer.parseInt(fenberenCastSessionData.get("currentTrack").toString()));
		} else {
			Logging.logInfoIfEnabled(TAG, "updateCurrentlySelectedTrack :: Not updating the current track....I can't find it.", Log.WARN);
		}
		
	}

	/**
	 * Loads mediaInfo on the device and sets the matching local state. A null MediaInfo instead
	 * sets the error sentinel with code 13 and shows General_SorryCantPlayVideo. Code 13 is not in
	 * the remap list, so that message is kept. Metadata and the polling timer are updated
	 * afterwards even if loading throws.
	 */
	private void launchCastVideo(MediaInfo mediaInfo, boolean shouldStartPlayback, int startPoint, JSONObject customData) {
		Logging.logInfoIfEnabled(TAG, "lauchCastVideo :: Invoked...", Log.DEBUG);
		
		if (mediaInfo == null) {
			Logging.logInfoIfEnabled(TAG, "lauchCastVideo :: Attempting to launch video to cast with a null MediaInfo object!", Log.ERROR);
			mPlaybackState = MEDIA_STATUS_STATE_ERROR;
			mCastSuspendedState = 13;
			showCastDisconnectedInErrorLayout(R.string.General_SorryCantPlayVideo, mCastSuspendedState);
			return;
		}

		// During a local-to-cast handover mSelectedMedia is left as it was; remote metadata
		// updates supply it later.
		if (!mIsConnectingDuringLocalPlayback) {
			mSelectedMedia = mediaInfo;
		} 
		
		mPlaybackLocation = PlaybackLocation.REMOTE;
		
		try {
            setStreamType(mediaInfo.getStreamType());
            
            if (shouldStartPlayback) {
                // need to start playback
                mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
            	setPlaybackStatus(mPlaybackState);
            	mCastHelper.loadMedia(mediaInfo, true, startPoint, customData);
            	mCastHelper.toggleCastNotificationVisibility(false);
            } else {
            	
            	// Without autoplay the local state follows the device: PLAYING if a movie is
            	// already playing remotely, otherwise PAUSED.
            	mCastHelper.loadMedia(mediaInfo, false, startPoint, customData);
                if (mCastHelper.isRemoteMoviePlaying()) {
                	mPlaybackState = MediaStatus.PLAYER_STATE_PLAYING;
                } else {
                	mPlaybackState = MediaStatus.PLAYER_STATE_PAUSED;
                }
                setPlaybackStatus(mPlaybackState);
            }
            
        } catch (Exception e) {
        	Logging.logInfoIfEnabled(TAG, "lauchCastVideo :: Failed to get playback and media information..." + e, Log.ERROR);
            Utils.showToast(getActivity(), "Failed to get playback and media information...");
        }
		
		updateMetadata();
        restartCastPlayingTimer();
	}
	
	/**
     * Updates the metadata and Cast status 
     */
    private void updateMetadata() {
    	
    	Logging.logInfoIfEnabled(TAG, "updateMetadata :: Invoked....", Log.INFO);
    	
    	if(mSelectedMedia == null) {
    		Logging.logInfoIfEnabled(TAG, "updateMetadata :: Current mSelectedMedia object is null.  Halting!", Log.WARN);
    		return;
    	}
    	
        MediaMetadata metadata = mSelectedMedia.getMetadata();

        String title = metadata.getString(MediaMetadata.KEY_TITLE) != null ? metadata.getString(MediaMetadata.KEY_TITLE) : "";
        setLine1(title);
        
        boolean isLive = (mSelectedMedia.getStreamType() == MediaInfo.STREAM_TYPE_LIVE);
        adjustControllersForLiveStream(isLive);
    }
    
    /**
     * Maps the device's current player state onto mPlaybackState and the layout. An IDLE device is
     * handled by idle reason: a finished track moves on to the next playable track or resets the
     * fragment, a cancelled live stream shows the idle layout, and an interrupted one shows
     * buffering.
     */
    private void updatePlayerStatus() {
    	Logging.logInfoIfEnabled(TAG, "updatePlayerStatus :: Invoked...", Log.INFO);
    	
        int castDeviceMediaStatusState = mCastHelper.getPlaybackStatus();
        Logging.logInfoIfEnabled(TAG, "updatePlayerStatus :: cast device mediaStatus state: " + castDeviceMediaStatusState, Log.INFO);

        if (mSelectedMedia != null) {
            setStreamType(mSelectedMedia.getStreamType());
        }
            
        // The second line reads "loading" while the device buffers and "casting to <device>"
        // otherwise; in this class setLine2 only logs it.
        String castVideoLoadingString = castDeviceMediaStatusState == MediaStatus.PLAYER_STATE_BUFFERING ? getString(R.string.loading) : getString(R.string.casting_to_device, mCastHelper.getDeviceName());
        setLine2(castVideoLoadingString);
        
        switch (castDeviceMediaStatusState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
            	mPlaybackState = MediaStatus.PLAYER_STATE_PLAYING;
            	setPlaybackStatus(mPlaybackState);
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
            	mPlaybackState = MediaStatus.PLAYER_STATE_PAUSED;
            	setPlaybackStatus(mPlaybackState);
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
            	int idleReason = mCastHelper.getIdleReason();
            	Logging.logInfoIfEnabled(TAG, "updatePlayerStatus :: idleReason " + Integer.toString(idleReason), Log.DEBUG);
            	// Every idle reason starts by showing the buffering overlay and clearing both
            	// local flags; the reason cases below can change that.
            	mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
            	setPlaybackStatus(mPlaybackState);
            	isPlaying = isPaused = false;
                switch (mCastHelper.getIdleReason()) {
	                case MediaStatus.IDLE_REASON_FINISHED:{
	                	boolean tracksRemaining = false;
	                	
	                	try {
	                		// The helper's result map carries "autoAdvance" as a string.
	                		// Boolean.parseBoolean treats a missing value or any text other than
	                		// "true" as false, and an exception leaves tracksRemaining false,
	                		// which leads to the full reset below.
	                		HashMap<String, String> checkResults = mCastHelper.checkChromecastHasMoreTracks(mSelectedMedia);
	                		tracksRemaining = Boolean.parseBoolean(checkResults.get("autoAdvance"));
	                		
	                		String customFenberenCastMessage = checkResults.get("message");
	                		
	                	} catch (Exception e) {
	                		e.printStackTrace();
	                	}
	                	
	                	if(tracksRemaining) {
	                		cancelVideoPlayback(true);
	                		
	                		HashMap<String, String> nextPlayableTrackData = mCastHelper.getNextPlayableChromecastTrack(mSelectedMedia);
	                		
	                		//"-1" means no playable track follows
		            		if(!nextPlayableTrackData.get("nextPlayableTrack").equalsIgnoreCase("-1")) {
		            			int nextPlayableTrackIndex = Integer.parseInt(nextPlayableTrackData.get("nextPlayableTrack"));
		            			Logging.logInfoIfEnabled(TAG, "updatePlayerStatus :: Next unlocked track found is " +  Integer.toString(nextPlayableTrackIndex), Log.DEBUG);
		            			
		            			HashMap<String, String> loadingTrackMetaData = new HashMap<String, String>();
		            			loadingTrackMetaData.put("trackTitle", getCurrentTrackTitle(this.concertHash, this.tracks, nextPlayableTrackIndex));
		            			loadingTrackMetaData.put("artistName", getCurrentTrackArtistName(this instanceof ConcertViewFragment ? this.concertHash : null, this.tracks, nextPlayableTrackIndex));
		            			displayLoadingTrackText(loadingTrackMetaData);
		            			updateTrackAdapterSelectedRow(nextPlayableTrackIndex);
		            			
		            			return;
		            		}
	                	}
	                	
	                	// No next track, or none playable, resets the fragment to its cast-ready
	                	// default state.
	                	resetVideoPlayingFragmentCast(true);
	                	break;
	                }
	                case MediaStatus.IDLE_REASON_CANCELED:{
	                	
	                	try {
	                		// mPlaybackState was set to BUFFERING just above, so the != IDLE test
	                		// always passes here and the live-stream check alone decides.
	                		if(mCastHelper.isRemoteStreamLive() && mPlaybackState != MediaStatus.PLAYER_STATE_IDLE) {
	                			mPlaybackState = MediaStatus.PLAYER_STATE_IDLE;
	                			setPlaybackStatus(mPlaybackState);
	                		}
	                	} catch (TransientNetworkDisconnectionException e) {
	                		Logging.logInfoIfEnabled(TAG, "updatePlayerStatus :: Failed to determine if stream is live...." + e, Log.ERROR);
	                	} catch (NoConnectionException e) {
	                		Logging.logInfoIfEnabled(TAG, "updatePlayerStatus :: Failed to determine if stream is live..." + e, Log.ERROR);
	                	}
	                	break;
	                }
	                case MediaStatus.IDLE_REASON_INTERRUPTED: {
	                	Logging.logInfoIfEnabled(TAG, "updatePlayerStatus :: IdleReason interrupted...", Log.DEBUG);
	                	mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
	                	setPlaybackStatus(mPlaybackState);
	                	break;
	                }
	                default:
	                	break;
                }
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            	mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
            	setPlaybackStatus(mPlaybackState);
                break;
            default:
            	break;
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    	Logging.logInfoIfEnabled(TAG, "onStartTrackingTouch :: Invoked...", Log.INFO);
        stopCastPlayingTimer();
    }

    /**
     * Seeks the device to where the thumb was released. While playing, the state becomes BUFFERING
     * and play(position) resumes from there. While paused, only seek(position) is sent. The
     * polling timer restarts unless a call throws.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    	Logging.logInfoIfEnabled(TAG, "onStopTrackingTouch :: ", Log.INFO);
    	
        try {
            if (mPlaybackState == MediaStatus.PLAYER_STATE_PLAYING) {
            	mPlaybackState = MediaStatus.PLAYER_STATE_BUFFERING;
            	setPlaybackStatus(mPlaybackState);
                mCastHelper.play(seekBar.getProgress());

            } else if (mPlaybackState == MediaStatus.PLAYER_STATE_PAUSED) {
                mCastHelper.seek(seekBar.getProgress());

            }
            restartCastPlayingTimer();
            
        } catch (Exception e) {
        	Logging.logInfoIfEnabled(TAG, "onStopTrackingTouch :: Failed to complete seek" + e, Log.WARN);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }
	
	/**
	 * Runs on the Timer's own thread and posts the real work to mHandler, so the seek bar and text
	 * views are changed on the handler's thread.
	 */
	private class UpdateSeekbarTask extends TimerTask {
        @Override
        public void run() {
        	
        	mHandler.post(new Runnable() { 
        			
    			@Override
    			public void run() {
    			
    				// No update while buffering or disconnected. A duration of 0 or less also
    				// skips the update, so the seek bar keeps its last values.
    				if(mPlaybackState == MediaStatus.PLAYER_STATE_BUFFERING){
    					return;
    				}
    				
    				if(!mCastHelper.isConnected()) {
    					return;
    				}
    				
		        	try {
						int mediaDuration = (int) mCastHelper.getMediaDuration();
						
						 if (mediaDuration > 0) {
			                     try {
			                    	// Adds 500 ms, the timer period, to the reported position. For
			                    	// example, a device position of 60000 ms is shown as 60500 ms.
			                    	int currentMediaPosition = (int) mCastHelper.getCurrentMediaPosition() + 500;
					                updateSeekbar(currentMediaPosition, mediaDuration);
			                     } catch (Exception e) {
			                    	 Logging.logInfoIfEnabled(TAG, "Failed to get current media position..." + e, Log.ERROR);
			                     }
						 }
					} catch (TransientNetworkDisconnectionException e) {
						Logging.logInfoIfEnabled(TAG, "Failed to update the progress bar due to network issues" + e, Log.ERROR);
					} catch (NoConnectionException e) {
						Logging.logInfoIfEnabled(TAG, "Failed to update the progress bar due to network issues" + e, Log.ERROR);
					}
    			}
        	});
        }
    }

	/**
	 * A duration over 36,000,000 ms (ten hours) calls onMediaSeekableToggled(true) and stores only
	 * the position. Otherwise position and duration are stored only when both are non-zero, so a
	 * (0, 200000) update redraws the bar with the values already stored. The elapsed position
	 * always goes to timeRemainingTextView.
	 */
	@Override
	public void updateSeekbar(int position, int duration) {
		//durations over ten hours are not shown on the seek bar
		if(duration > 0 && duration > 36000000) {
			onMediaSeekableToggled(true);
			currentVideoPosition = position;
		} else {
			if(position != 0 && duration != 0) {
				currentVideoPosition = position;
				currentVideoTotalTime = duration;
			}
			videoPlayerSeekBar.setMax(currentVideoTotalTime);
			videoPlayerSeekBar.setProgress(currentVideoPosition);
			videoPlayerSeekBar.setSecondaryProgress(0);
			totalTimeTextView.setText(Utils.formatMillis(currentVideoTotalTime));
		}
		timeRemainingTextView.setText(Utils.formatMillis(currentVideoPosition));
	}

	/**
	 * Every call first makes sure the cast overlay exists and the seek bar uses the cast listener.
	 * Then it picks the layout for state. PLAYING also ends a local-to-cast handover, restarts
	 * polling and clears the codec-reload flag.
	 */
	@Override
	public void setPlaybackStatus(int state) {
		Logging.logInfoIfEnabled(TAG, "setPlaybackStatus :: state = " + state, Log.INFO);
		
		checkInitializeCastControlsAndUi();
		
		switch (state) {
			case MediaStatus.PLAYER_STATE_PLAYING: {
					mIsConnectingDuringLocalPlayback = false;
					restartCastPlayingTimer();
					setCastVideoIsPlayingLayout();
					allThingsVideo.mVideoCodecs.setIsCodecReloadInProgress(false);
					break;
			}
			
			case MediaStatus.PLAYER_STATE_PAUSED: {
				// During a handover a PAUSED status can arrive while the video is still loading or
				// seeking, so the paused layout waits for the first PLAYING status.
				if(!mIsConnectingDuringLocalPlayback) {
					setCastVideoIsPausedLayout();
				} else {
					//still connecting during local playback, so the loading layout stays visible
					Logging.logInfoIfEnabled(TAG, "Not showing the Paused layout.  The video is either still loading or seeking to start playback", Log.WARN);
				}
				break;
			}
			
			case MediaStatus.PLAYER_STATE_BUFFERING: {
				showCastBufferOverlay();
				break;
			}
			
			case MediaStatus.PLAYER_STATE_IDLE: {
				setDefaultVideoLayout();
				break;
			}
			
			default: {

				break;
			}
		}
	}

	@Override
	public void setStreamType(int streamType) {
		Logging.logInfoIfEnabled(TAG, "setStreamType :: setStreamType called.  streamType = " + Integer.toString(streamType), Log.INFO);
		mStreamType = streamType;
	}
	
	/**
	 * The live-stream check is run only when controls are enabled; disabling does nothing here.
	 */
	@Override
    public void updateControllersStatus(boolean enabled) {
        
    	if (enabled) {
            adjustControllersForLiveStream(mStreamType == MediaInfo.STREAM_TYPE_LIVE);
        }
    }
	
	@Override
	public void adjustControllersForLiveStream(boolean isLive) {
		Logging.logInfoIfEnabled(TAG, "adjustControllersForLiveStream :: Invoked...isLive = " + Boolean.toString(isLive), Log.INFO);
    }
	
	/**
	 * Stops polling and resets mPlaybackState before delegating to the superclass, unless
	 * FenberenApplication.amIDead() is true. During a disconnect an error sentinel is kept so the
	 * error layout can still be chosen; otherwise the state goes back to DEFAULT. Outside a
	 * disconnect it becomes 0.
	 */
	@Override
	public void cancelVideoPlayback(boolean fullCancel) {
		if(!FenberenApplication.amIDead()) {
			stopCastPlayingTimer();
			
			if(mIsDisconnecting) {
				if(mPlaybackState != MEDIA_STATUS_STATE_ERROR) {
					mPlaybackState = MEDIA_STATUS_STATE_DEFAULT;
				}
			} else {
				mPlaybackState = 0;
			}
		}
		
		super.cancelVideoPlayback(fullCancel);
	}
	
	/**
	 * When connected, decides resumability without the superclass: only while the local video view
	 * is not playing, and a resumable result marks isResumedLayout and shows the resume layout.
	 */
	@Override
	protected boolean checkSetResumePreviousVideoPlayback(Object[] tracksOrConcerts) {
		boolean resumePlayback = false;
		
		if(mCastHelper != null && mCastHelper.isConnected()) {
			if(!videoView.isPlaying()) {
				resumePlayback = isVideoPlaybackResumeable(tracksOrConcerts, currentVideoPosition, currentVideoTotalTime);
				
				if(resumePlayback) { 
					isResumedLayout = true;
					setResumeVideoLayout();
				} else {
					Logging.logInfoIfEnabled(TAG, "checkSetResumePreviousVideoPlayback :: Returning false....did not pass resumable tests", Log.WARN);
				}
			} else {
				Logging.logInfoIfEnabled(TAG, "checkSetResumePreviousVideoPlayback :: Returning false....videoview is playing!", Log.WARN);
			}
		} else {
			resumePlayback = super.checkSetResumePreviousVideoPlayback(tracksOrConcerts);
		}
		
		return resumePlayback;
	}
	
	@Override
	protected boolean checkShowConcertImage() {
		// The concert image is always shown while the device or the stored media carries this
		// fragment's session id.
		if(!checkFenberenCastSessionIdMatch()) {
			return super.checkShowConcertImage();
		}
		
		return true;
	}
	
	/**
	 * With no cast playback in progress, a last location of REMOTE plus a locally resumable
	 * position means the cast session has ended. In that case the location flips to LOCAL, the
	 * fragment is fully reset and the result is false. With cast playback in progress the session
	 * match is checked again and decides the result.
	 */
	@Override
	protected boolean isVideoPlaybackResumeable(Object[] tracksOrConcerts, int currentVideoPosition, int currentVideoTotalTime) {
		
		if(!checkCastPlaybackInProgress()) {
			if(mPlaybackLocation == PlaybackLocation.REMOTE && super.isVideoPlaybackResumeable(tracksOrConcerts, currentVideoPosition, currentVideoTotalTime)) {
				
				mPlaybackLocation = PlaybackLocation.LOCAL;
				resetVideoPlayingFragmentCast(true);
				return false;
			}
			return super.isVideoPlaybackResumeable(tracksOrConcerts, currentVideoPosition, currentVideoTotalTime);
		} else {
			if(checkFenberenCastSessionIdMatch()) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void startPlayerControlsAnimation() {
		
		// While connected the player controls stay visible, because the fade-out animation never
		// starts.
		if(mCastHelper == null || !mCastHelper.isConnected()) {
			super.startPlayerControlsAnimation();
		} else {
			Logging.logInfoIfEnabled(TAG, "startPlayerControlsAnimation :: Not starting player controls animation....controls should stay visible during all chromecast sessions.", Log.DEBUG);
		}
	}
	
	@Override
	public void startVideoPlayback(boolean fromUserAction) {
		Logging.logInfoIfEnabled(TAG, "startVideoPlayback :: Invoked...", Log.DEBUG);
		
		// Only this fragment's own cast session takes the toggle path; any other state starts
		// local playback through the superclass.
		if(!checkCastPlaybackInProgress()) {
			Logging.logInfoIfEnabled(TAG, "startVideoPlayback :: Cast playback is not in progress for this instance of VideoPlayingFragmentCast...", Log.INFO);
			super.startVideoPlayback(fromUserAction);
		} else {
			Logging.logInfoIfEnabled(TAG, "Cast playback is in progress for this instance of VideoPLayingFragmentCast...togging playback.", Log.INFO);
			
			try {
				togglePlayback();
			} catch (CastException e) {
				e.printStackTrace();
			} catch (TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (NoConnectionException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected CharSequence setTapToPlayText(HashMap<Object, Object> currentFenberenSession) {
		
		CharSequence tapToPlayText = "";
		
		// While connected, and not in the middle of a disconnect, the tap-to-cast text appears
		// only when the session map has an "owned" key; otherwise the text is empty.
		if(mCastHelper != null && mCastHelper.isConnected() && !mIsDisconnecting) {
			
			if(currentFenberenSession != null && currentFenberenSession.containsKey("owned")) {
				tapToPlayText = getResources().getString(R.string.General_TapToCast);
			}
		} else {
			tapToPlayText = super.setTapToPlayText(currentFenberenSession);
		}
		
		return tapToPlayText;
	}
	
	@Override
	protected void setDefaultVideoLayout() {
		
		// The cast default layout is used only when the session id matches but nothing is playing
		// for it on the device, for example when only the stored mSelectedMedia matches. Otherwise
		// the play icon gets the local click listener back before the superclass layout. In both
		// cases the tap text is then set from concertHash.
		if(checkFenberenCastSessionIdMatch() && !checkCastPlaybackInProgress()) {
			setCastDefaultVideoLayout();
		} else {
			//will change the click to play listener if we've just disconnected
			playIconImageView.setOnClickListener(playVideoClickListener);
			
			super.setDefaultVideoLayout();
		}
	
		tapToPlayTextView.setText(setTapToPlayText(concertHash));
	}
	
	@Override
	protected void setResumeVideoLayout() {
		Logging.logInfoIfEnabled(TAG, "setResumeVideoLayout :: Invoked...", Log.INFO);
		
		// For this fragment's own session on the device, the resume layout is built from the
		// remote state, and the cast text views are hidden if that fails. During a disconnect the
		// local resume layout is used and the disconnect flag is cleared. Outside its own session,
		// an error state shows the error layout; otherwise the cast overlay is removed before the
		// local resume layout.
		if(checkFenberenCastSessionIdMatch() && checkCastPlaybackInProgress()) {
			
			if(!mIsDisconnecting) {
				
				if(!checkResumeFenberenCastPlayback()) {
    				if(mCastTextViewsLayout != null) {
    					mCastTextViewsLayout.setVisibility(View.GONE);
    				}
    			}
				
			} else {
				super.setResumeVideoLayout();
				mIsDisconnecting = false;
			}
		} else {
			if(mPlaybackState == MEDIA_STATUS_STATE_ERROR) {
				showCastDisconnectedInErrorLayout(0, mCastSuspendedState);
			} else {
				removeCastLayout();
				super.setResumeVideoLayout();
			}
		}
	}
	
	@Override
	public void setNetworkQuerySuccessLayout(Object[] tracksOrConcerts) {
		// When connected, local data is first synced from the device for a matching session, and
		// then the resume or default layout is chosen with the cast-aware checks of this class.
		if(mCastHelper != null && mCastHelper.isConnected()) {
			if(checkFenberenCastSessionIdMatch()) {
				try {
					syncLocalDataFromCastData(mCastHelper.getRemoteMediaInformation());
				} catch (TransientNetworkDisconnectionException e) {
					e.printStackTrace();
				} catch (NoConnectionException e) {
					e.printStackTrace();
				}
			}
			
			if(isVideoPlaybackResumeable(tracksOrConcerts, currentVideoPosition, currentVideoTotalTime)) {
				setResumeVideoLayout();
			} else {
				setDefaultVideoLayout();
			}
		} else {
			super.setNetworkQuerySuccessLayout(tracksOrConcerts);
		}
	}
	
	/**
	 * Restores the UI from the device in the order sync, metadata, player status, so the status
	 * layout sees the synced track data. Returns true only when remote info is available and
	 * matches this fragment's session.
	 */
	private boolean checkResumeFenberenCastPlayback() {
		MediaInfo remoteMediaInfo = null;
		
		try {
			remoteMediaInfo = mCastHelper.getRemoteMediaInformation();
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
		} catch (NoConnectionException e) {
			e.printStackTrace();
		}
		
		if(remoteMediaInfo != null) {
				
			if(checkFenberenCastSessionIdMatch()) {
				syncLocalDataFromCastData(remoteMediaInfo);
				updateMetadata();
				updatePlayerStatus();
				return true;
			} else {
				Logging.logInfoIfEnabled(TAG, "resumeFenberenCastPlayback :: Not resuming session.", Log.WARN);
			}
		}
		
		return false;
	}

	protected void setCastDefaultVideoLayout() {
		
		videoView.setVisibility(View.GONE);
		hideAllVideoPlayerControlsAndButtons();
	}
	
	/**
	 * Detaches the inflated cast overlay from videoOverlayContainer and returns true only if both
	 * views were found. The text views, the spinner background and the expand button are reset in
	 * every case, so the method is safe to call when no overlay is attached.
	 */
	public boolean removeCastLayout() {
		
		boolean removedCastLayout = false;
		
		RelativeLayout castVideoLayout = (RelativeLayout)findViewById(R.id.videoViewRelativeLayoutCast);
		
		if(castVideoLayout != null) {
			RelativeLayout videoOverlayContainer = (RelativeLayout)findViewById(R.id.videoOverlayContainer);
			if(videoOverlayContainer != null) {

				videoOverlayContainer.removeView(castVideoLayout);
				Logging.logInfoIfEnabled(TAG, "removeCastLayout :: Successfully remove videoViewRelativeLayoutCast from the videoOverlayContainer ViewGroup", Log.INFO);
				removedCastLayout = true;
			} else {
				Logging.logInfoIfEnabled(TAG, "removeCastLayout :: Not removing Cast Layout....I can't find it's parent in the current view hierarchy.", Log.WARN);
			}
		} else {
			Logging.logInfoIfEnabled(TAG, "removeCastLayout :: Not removing Cast Layout....I can't find it in the current view hierarchy.", Log.WARN);
		}
	
		removeCastTextViewsLayout();
		setSpinningProgressBackground(R.color.transparent50percent);
		setVideoExpandShrinkButtonVisibility(View.VISIBLE);
		
		return removedCastLayout;
	}
	
	/**
	 * Each view is removed from its parent and its field set to null, so the next addCastTextViews
	 * looks the views up again in a freshly inflated layout.
	 */
	private void removeCastTextViewsLayout() {
		if(mCastingToTextView != null) {
			((ViewGroup)mCastingToTextView.getParent()).removeView(mCastingToTextView);
			mCastingToTextView = null;
		}
		if(mCastingContentTextView != null) {
			((ViewGroup)mCastingContentTextView.getParent()).removeView(mCastingContentTextView);
			mCastingContentTextView = null;
		}
		
		if(mCastTextViewsLayout != null) {
			((ViewGroup)mCastTextViewsLayout.getParent()).removeView(mCastTextViewsLayout);
			mCastTextViewsLayout = null;
		}
	}

	/**
	 * When connected, the device is paused and the state becomes PAUSED only if the call did not
	 * throw. displayLayout is used only by the local fallback, and no layout change happens in the
	 * cast branch.
	 */
	@Override
	public void pauseVideo(boolean displayLayout) {

		Logging.logInfoIfEnabled(TAG, "pauseVideo :: Invoked...", Log.INFO);
		
		if(mCastHelper != null && mCastHelper.isConnected()) {
			
			isPlaying = false;
			isPaused = true;
			
			try {
				mCastHelper.pause();
				mPlaybackState = MediaStatus.PLAYER_STATE_PAUSED;
			} catch (CastException e) {
				e.printStackTrace();
			} catch (TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (NoConnectionException e) {
				e.printStackTrace();
			}
			
		} else {
			Logging.logInfoIfEnabled(TAG, "pauseVideo :: Could not pause cast video....pausing video locally.  The helper is null or the app isn't connected.", Log.WARN);
			super.pauseVideo(displayLayout);
		}
	}

	/**
	 * Overridden with an empty body, so fragments of this class never start playback
	 * automatically.
	 */
	@Override
	protected void doFragmentAutoPlay() {
	}

	/**
	 * Like setLine1, setLine2 and showLoading below, this IVideoCastController callback only logs
	 * its argument.
	 */
	@Override
	public void setImage(Bitmap bitmap) {
		Logging.logInfoIfEnabled(TAG, "setImage :: setImage called...", Log.INFO);
	}

	@Override
	public void setLine1(String text) {
		Logging.logInfoIfEnabled(TAG, "setLine1 :: setLine1 called...", Log.INFO);
	}

	@Override
	public void setLine2(String text) {
		Logging.logInfoIfEnabled(TAG, "setLine2 :: setLine2 called...", Log.INFO);
	}

	@Override
	public void showLoading(boolean visible) {
		Logging.logInfoIfEnabled(TAG, "showLoading :: showLoading called.  Visible = " + Boolean.toString(visible), Log.INFO);
	}
	
	@Override
	public void closeActivity() {
		finish();
	}
	
	@Override
	public void onConfigurationChanged() {
		Logging.logInfoIfEnabled(TAG, "onConfigurationChanged :: ", Log.INFO);
	}
	
	/**
	 * While in the error state the reconnecting overlay is shown again (the passed value is only
	 * logged) before the superclass handles the codec change.
	 */
	@Override
	public void onCodecChanged(HashMap<String, Boolean> codecs) {
		if(mPlaybackState == MEDIA_STATUS_STATE_ERROR) {
			setCastConnectionSuspendedOverlay(mPlaybackState);
		}
		
		super.onCodecChanged(codecs);
	}
	
	@Override
	public void onCodecPickerDismissed() {
	}
	
	public boolean getIsConnectingDuringLocalPlayback() {
		return mIsConnectingDuringLocalPlayback;
	}
	
	/**
	 * Requires the host activity to be a FenberenActivity for its handler. A CastException from
	 * getInstance is swallowed and leaves mCastHelper null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mHandler = ((FenberenActivity)activity).getFenberenActivityHandler();
		
		try {
			mCastHelper = CastHelper.getInstance();
		} catch (CastException e) {
		}
	}
	
	/**
	 * FenberenTV fragments share the fixed session id "-1000", so any FenberenTV fragment accepts
	 * a FenberenTV session already on the device. The consumer is created here once, and onResume
	 * and onPause register and remove it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//FenberenTV sessions always use the same session id
		if(this instanceof FenberenTVFragmentController) {
			mVideoSessionId = "-1000";
		}
		
		mCastConsumer = new VideoPlayingFragmentCastConsumer();
		setOnVideoCastControllerChangedListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCastHelper = FenberenApplication.getCastHelper();
	}

	/**
	 * The consumer is registered before super.onResume, so cast events can reach it while the
	 * superclass resumes. A CastException skips registration and the button update.
	 */
	@Override
	public void onResume() {
		
		try {
			mCastHelper = CastHelper.getInstance();
			mCastHelper.addVideoCastConsumer(mCastConsumer);
			checkSetVideoExpandShrinkButtonVisibility();
		} catch (CastException e) {
			Logging.logInfoIfEnabled(TAG, "onResume :: CastException has occured..." + e, Log.ERROR);
		}
		
		super.onResume();
	}

	@Override
    public void onPause() {
		
		// A running cast session for this fragment has its polling stopped and its state set to 0,
		// which matches neither sentinel.
		if(checkCastPlaybackInProgress()) {
			stopCastPlayingTimer();
			mPlaybackState = 0;
		}
		
        // The consumer is removed on every pause, so the fragment gets no cast events until the
        // next onResume.
        mCastHelper.removeVideoCastConsumer(mCastConsumer);
        
        super.onPause();
    }
	
	@Override
	public void onDestroyView(){
		try {
            // Detaches the cast views and clears the selected media and state; a
            // NullPointerException from view teardown is logged and the superclass still runs.
            removeCastLayout();
            
            mSelectedMedia = null;
            mPlaybackState = 0;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        } 
		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		Logging.logInfoIfEnabled(TAG, "onDestroy :: called....", Log.INFO);
		cleanup();
		super.onDestroy();
	}
	
	/**
	 * Returns early when mCastHelper is null. Otherwise clears the location and the cast click
	 * listener and removes the consumer, which onPause may already have done.
	 */
	private void cleanup() {
		
		if(mCastHelper == null) {
			Logging.logInfoIfEnabled(TAG, "cleanUp :: Can't perform cleanup....the CastHelper object is null!", Log.WARN);
			return;
		}
    	
		mPlaybackLocation = null;
		mCastResumeOrPauseClickListener = null;
		mCastHelper.removeVideoCastConsumer(mCastConsumer);
    }
	
	/**
     * Updates the custom text fields (ie: "Now Playing Track", "Casting to Device X") on the cast video rendering
     */
    private void updateCastTextViewsText(int mediaStatusPlaybackState) {
    	
    	if(mCastingToTextView != null) {
	    	String currentTrackDevice = getString(R.string.casting_to_device, mCastHelper.getDeviceName());
			mCastingToTextView.setText(" - " + currentTrackDevice);
	    }
    	
    	if(mCastingContentTextView != null) {
	    	String currentTrackAndArtistInformation = getCurrentTrackTitle(this.concertHash, this.tracks, this.currentlySelectedTrack)
	    												+ getString(R.string.General_By)
	    												+ getCurrentTrackArtistName(this.concertHash, this.tracks, this.currentlySelectedTrack);
	    	
	    	if(mediaStatusPlaybackState == MediaStatus.PLAYER_STATE_PAUSED) {
	    		currentTrackAndArtistInformation = getString(R.string.General_Resume) + " " + currentTrackAndArtistInformation;
	    	}
	    	
	    	mCastingContentTextView.setText(currentTrackAndArtistInformation);
	    	if(mediaStatusPlaybackState == MediaStatus.PLAYER_STATE_PLAYING || mediaStatusPlaybackState == MediaStatus.PLAYER_STATE_PAUSED) {
	    		((View)mCastingContentTextView.getParent()).setVisibility(View.VISIBLE);
	    	}
    	}
    }

	/**
	 * fullReset = true returns this fragment to its initial cast-ready state (layout, playback state and
	 * playback cancelled); false only clears the selected media, the timer and the connecting flag.
	 * The playback location is left untouched either way.
	 */
	protected void resetVideoPlayingFragmentCast(boolean fullReset) {
		// mSelectedMedia is cleared on both kinds of reset. With fullReset false, mPlaybackState
		// and the layout are left alone, which is what showCastVideoPlaybackErrorLayout relies on
		// to keep the error state.
		mSelectedMedia = null;

		if(fullReset) {
			mPlaybackState = MEDIA_STATUS_STATE_DEFAULT;
			
			removeCastLayout();
			
			// The default layout is applied only when the play icon is hidden or the resume layout
			// is showing. The local fragment reset runs only if a track is selected (not -1) or a
			// position is stored.
			if(playIconImageView.getVisibility() != View.VISIBLE || isResumedLayout) {
				setDefaultVideoLayout();
			}
			
			if(currentlySelectedTrack != -1 || currentVideoPosition != 0) { 
				resetVideoPlayingFragment();
			}
		}
		
		if(fullReset) {
			cancelVideoPlayback(fullReset);
		}
		
		// Both kinds of reset stop polling, end any handover and clear the codec-reload flag.
		stopCastPlayingTimer();
		mIsConnectingDuringLocalPlayback = false;
		allThingsVideo.mVideoCodecs.setIsCodecReloadInProgress(false);
	}

	@Override
	public boolean checkHideUIDuringVideoPlayback() {
		boolean shouldHide = false;
		
		// While connected, neither the UI nor the action bar (in the next method) is ever hidden
		// during playback.
		if(mCastHelper == null || !mCastHelper.isConnected()) {
			shouldHide = super.checkHideUIDuringVideoPlayback();
		}
		
		return shouldHide;
	}
	
	@Override
	public boolean checkHideActionBarDuringVideoPlayback() {
		boolean shouldHide = false;
		
		if(mCastHelper == null || !mCastHelper.isConnected()) {
			shouldHide = super.checkHideActionBarDuringVideoPlayback();
		}
		
		return shouldHide;
	}
	
	/**
	 * Moves the cast text views below the given icon. Under the play icon (paused layout) the
	 * "casting to" line is hidden, and under the paused icon (playing layout) it is shown.
	 */
	private void setupCastTextViewsLayout(View castIconImageView) {
		if(mCastTextViewsLayout != null) {
			
			mCastTextViewsLayout.setLayoutParams(getNowCastTextViewsLayoutParams(castIconImageView));
	    	mCastTextViewsLayout.setVisibility(View.VISIBLE);
	    	
	    	if(castIconImageView.equals(playIconImageView)) {
		    	mCastingToTextView.setVisibility(View.GONE);
	    	} else {
	    		mCastingToTextView.setVisibility(View.VISIBLE);
	    	}
		} else {
			Logging.logInfoIfEnabled(TAG, "setupCastTextViewsLayout :: Could not setup cast text views layout...the layout is null.", Log.WARN);
		}
	}

	/**
	 * Looks up the given color resource and applies it as the spinner overlay's background.
	 */
	private void setSpinningProgressBackground(int transparent50percentBackgroundId) {
		spinningProgressOverlay.setBackgroundColor(getActivity().getResources().getColor(transparent50percentBackgroundId));
	}
	
	/**
     * Click listener for the cast play/pause icons; forwards to the registered cast controller listener.
     */
    private View.OnClickListener mCastResumeOrPauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// mListener is this fragment after onCreate, so the click reaches togglePlayback.
				// Each failure type gets its own toast.
				mListener.onPlayPauseClicked(v);
			} catch (TransientNetworkDisconnectionException e) {
				Logging.logInfoIfEnabled(TAG, "Failed to toggle playback due to temporary network issue" + e, Log.WARN);
				Utils.showToast(getActivity(), R.string.failed_no_connection_trans);
			} catch (NoConnectionException e) {
				Logging.logInfoIfEnabled(TAG, "Failed to toggle playback due to network issues" + e, Log.WARN);
				Utils.showToast(getActivity(), R.string.failed_no_connection);
			} catch (Exception e) {
				Logging.logInfoIfEnabled(TAG, "Failed to toggle playback due to other issues" + e, Log.WARN);
				Utils.showToast(getActivity(), R.string.failed_perform_action);
			}
		}
	};
	
	/**
	 * Shows the dragged position at once, then forwards each event to mListener. For this class
	 * onProgressChanged is empty, and start/stop tracking stop and restart polling and send the
	 * seek.
	 */
	protected SeekBar.OnSeekBarChangeListener seekBarChangedListenerCastVideo = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			timeRemainingTextView.setText(Utils.formatMillis(progress));
			
			try {
				if(mListener != null) {
					mListener.onProgressChanged(seekBar, progress, fromUser);
				}
			} catch (Exception e) {
				Logging.logInfoIfEnabled(TAG, "onProgressChanged :: Failed to set teh progress result..." + e, Log.ERROR);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			try {
				if(mListener != null) {
					mListener.onStartTrackingTouch(seekBar);
				}
			} catch (Exception e) {
				Logging.logInfoIfEnabled(TAG, "onStartTrackingTouch :: Failed to start seek..." + e, Log.ERROR);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				if(mListener != null) {
					mListener.onStopTrackingTouch(seekBar);
				}
			} catch (Exception e) {
				Logging.logInfoIfEnabled(TAG, "Failed to complete seek..." + e, Log.ERROR);
			}
		}
	};
	
	/**
	 * Sets the CastActivity override flag first. The local pause-for-share runs only when not
	 * casting loaded media, or when the check throws, so remote playback continues during a share.
	 */
	@Override
	protected void checkPauseVideoForShareIntent() {
		((CastActivity)getActivity()).setOverrideRemoveCastConsumer(true);

		try {
			if((mCastHelper == null) || 
					!(mCastHelper.isConnected() && mCastHelper.isRemoteMediaLoaded())) { 
				super.checkPauseVideoForShareIntent();
			}
		} catch (TransientNetworkDisconnectionException e) {
			e.printStackTrace();
			super.checkPauseVideoForShareIntent();
		} catch (NoConnectionException e) {
			e.printStackTrace();
			super.checkPauseVideoForShareIntent();
		}
	}
	
	/**
	 * Uses "artist_name" when present and otherwise "artist". A map with neither key makes the
	 * toString call fail.
	 */
	public static String getCurrentTrackArtist(HashMap<Object, Object> sessionData) {
		return sessionData.get(sessionData.containsKey("artist_name") ? "artist_name" : "artist").toString();
	}

	/**
	 * Counts as playing when the local flag is set or the cast state is PLAYING.
	 */
	@Override
	public boolean isPlaying() {
		return isPlaying || mPlaybackState == MediaStatus.PLAYER_STATE_PLAYING;
	}
	
	/**
	 * True when the device's state differs from mPlaybackState. onRemoteMediaPlayerStatusUpdated
	 * ignores updates for which this is false.
	 */
	public boolean checkUpdateLocalPlaybackStatus(int remoteMediaPlaybackStatus){
		boolean statusChanged = false;
		
		statusChanged = remoteMediaPlaybackStatus != mPlaybackState;
		
		return statusChanged;
	}
	
	/**
	 * In some cases we will receive a remoteMediaPlaybackStatus flag indicating that
	 * the video player is in the PLAYER_STATE_PAUSED state, even though we are receiving
	 * a legitimate BUFFERING event from the player on the Chromecast device side.  This
	 * is simply a timing mismatch at times and we want to flag it as such and avoid changing
	 * our local state mapping in that case.
	 */
	public boolean checkBufferingToPausedFalsePositive (int remoteMediaPlaybackStatus) {
		return remoteMediaPlaybackStatus == MediaStatus.PLAYER_STATE_PAUSED && mPlaybackState == MediaStatus.PLAYER_STATE_BUFFERING;
	}

	/**
	 * True whenever any suspension or error code is stored, including codes set by onFailed and
	 * onApplicationDisconnected.
	 */
	public boolean checkSuspendedConnection() {
		Logging.logInfoIfEnabled(TAG, "checkSuspendedConnection :: Invoked....current suspended value is " + Integer.toString(mCastSuspendedState), Log.INFO);
		
		boolean result = (mCastSuspendedState != CAST_SUSPENDED_STATE_DEFAULT);
		
		Logging.logInfoIfEnabled(TAG, "checkSuspendedConnection :: Suspended cast connection check....isCurrentlySuspended = " + Boolean.toString(result), Log.WARN);
		
		return result;
	}
	
	/**
	 * Status codes 2, 7, 2004 and 2005 replace the given resource with
	 * R.string.failed_status_request; any other code keeps errorResId. For example, a suspension
	 * stores 7, so its message comes from failed_status_request.
	 */
	public void showCastDisconnectedInErrorLayout(int errorResId, int statusCode) {
		switch(statusCode) {
			case 2:
			case 7:
			case 2004:
			case 2005:
				errorResId = R.string.failed_status_request;
				break;
			default:
				break;
		}
		
		showCastVideoPlaybackErrorLayout(errorResId, statusCode);
	}
	
	/**
	 * Acts only when the playback state is the error sentinel or a suspension code is stored,
	 * which every caller in this class sets first. The superclass resume layout is called
	 * directly, not this class's override, so the cast checks are skipped. The message is
	 * General_Sorry followed by the error resource.
	 */
	public void showCastVideoPlaybackErrorLayout(int errorResId, int statusCode) {
		Logging.logInfoIfEnabled(TAG, "showCastVideoPlaybackError :: " + "Invoked...", Log.DEBUG);
		
		if(mPlaybackState != MEDIA_STATUS_STATE_ERROR && mCastSuspendedState == CAST_SUSPENDED_STATE_DEFAULT) {
			Logging.logInfoIfEnabled(TAG, "showCastVideoPlaybackError :: " + "Now showing the cast error message.  The playbackState is in it's default state.", Log.WARN);
		} else {
			Logging.logInfoIfEnabled(TAG, "showCastVideoPlaybackError :: " + "Showing Cast Video Playback Error layout...", Log.WARN);
			
			resetVideoPlayingFragmentCast(false);
			removeCastLayout();
			super.setResumeVideoLayout();
			
			String errorMessage;
			try {
				errorMessage = getResources().getString(R.string.General_Sorry) + getResources().getString(errorResId);
			} catch (Resources.NotFoundException e) {
				errorMessage = getResources().getString(R.string.General_SorryCantPlayVideo);
				if(statusCode != 0) {
					errorMessage = errorMessage + "\n" + Integer.toString(statusCode);
				}
			}
			
			tapToPlayTextView.setText(errorMessage);
		}
	}
	
	@Override
	protected void setLoadingVideoLayout(boolean showPlayButton) {
		Logging.logInfoIfEnabled(TAG, "setLoadingVideoLayout :: " + "Invoked...", Log.DEBUG);
		
		// While connected, the loading layout keeps the controls and a captioned spinner in front
		// and hides the play, pause and tap-to-play views. Without a connection the superclass
		// layout is used.
		if(mCastHelper != null && mCastHelper.isConnected()) {
			playerControlsContainer.setVisibility(View.VISIBLE);
			playerControlsContainer.bringToFront();
			spinningProgressOverlay.setVisibility(View.VISIBLE);
			spinningProgressText.setVisibility(View.VISIBLE);
			spinningProgressOverlay.bringToFront();
			
			if(mCastTextViewsLayout != null) {
				mCastTextViewsLayout.setVisibility(View.GONE);
			}
					
			networkLostOverlay.setVisibility(View.GONE);
			playIconImageView.setVisibility(View.INVISIBLE);
			pausedImageView.setVisibility(View.INVISIBLE);
			tapToPlayTextView.setVisibility(View.INVISIBLE);
		} else {
			super.setLoadingVideoLayout(showPlayButton);
		}
	}
	
	/**
	 * Fades the pause icon out and the play icon in, and wires the play icon to the cast toggle.
	 * The text views go below the play icon, and the seek bar is redrawn from the stored position
	 * and duration with the cast listener.
	 */
	private void setCastVideoIsPausedLayout() {
		//Set Controls Visibilty and State
		playerControlsContainer.setVisibility(View.VISIBLE);
		runAnimationOnView(pausedImageView,
						   R.anim.abc_fade_out,
						   500,
						   View.GONE,
						   null);
		
		spinningProgressOverlay.setVisibility(View.GONE);
		
		playIconImageView.setOnClickListener(mCastResumeOrPauseClickListener);
		runAnimationOnView(playIconImageView, 
						   R.anim.abc_fade_in,
						   500,
						   View.VISIBLE,
						   null);
		playIconImageView.bringToFront();
		
		setupCastTextViewsLayout(playIconImageView);
		
		updateCastTextViewsText(mPlaybackState);
		
		tapToPlayTextView.setVisibility(View.INVISIBLE);
		
		videoPlayerSeekBar.setMax(currentVideoTotalTime);
		videoPlayerSeekBar.setProgress(currentVideoPosition);
		videoPlayerSeekBar.setOnSeekBarChangeListener(seekBarChangedListenerCastVideo);
	}

    /**
     * Hides the local video view, loading UI and network-error UI, shows the concert image and
     * fades in the paused icon wired to the cast toggle. The text views go below that icon with
     * the "casting to" line visible.
     */
    protected void setCastVideoIsPlayingLayout() {
    	//Hide Spinning progress bar and loading layout
    	playIconImageView.setVisibility(View.GONE);
    	
    	runAnimationOnView(spinningProgressOverlay,
    					   R.anim.abc_fade_out,
    					   500,
    					   View.GONE,
    					   null);
        tapToPlayTextView.setVisibility(View.GONE);
        setSpinningProgressBackground(R.color.transparent);
        spinningProgressOverlay.setVisibility(View.GONE);
        spinningProgressText.setVisibility(View.GONE);
        
        //hide the video view and network error UI
        networkLostOverlay.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE); 
        playerControlsContainer.setVisibility(View.VISIBLE);
        
        concertImage.setVisibility(View.VISIBLE);
        
        runAnimationOnView(pausedImageView,
				           R.anim.abc_fade_in,
						   500,
						   View.VISIBLE,
						   null);
        
        pausedImageView.setOnClickListener(mCastResumeOrPauseClickListener);
        pausedImageView.bringToFront();
        
        setupCastTextViewsLayout(pausedImageView);
		
		updateCastTextViewsText(mPlaybackState);
	}
    
    private void showCastBufferOverlay() {
    	Logging.logInfoIfEnabled(TAG, "showCastBufferOverlay :: " + "Invoked....", Log.DEBUG);
    	
		tapToPlayTextView.setVisibility(View.GONE);
		playIconImageView.setVisibility(View.GONE);
		pausedImageView.setVisibility(View.GONE);
		
		if(mCastTextViewsLayout != null) {
			mCastTextViewsLayout.setVisibility(View.GONE);
		}
		
		// The caption is hidden only for a plain rebuffer: no handover, no codec reload and a
		// stored position above 0. For example, a position of 45000 ms shows the spinner without
		// text, and a position of 0 shows it with text.
		if(mIsConnectingDuringLocalPlayback || (!mIsConnectingDuringLocalPlayback && currentVideoPosition <= 0) || allThingsVideo.mVideoCodecs.getIsCodecReloadInProgress()) {
			spinningProgressText.setVisibility(View.VISIBLE);
		} else {
			spinningProgressText.setVisibility(View.GONE);
		}
		
		spinningProgressOverlay.setVisibility(View.VISIBLE);
    }

	/**
	 * Runs on every setPlaybackStatus call. checkAddCastLayout inflates only when the overlay is
	 * missing, so repeated calls add nothing.
	 */
	private void checkInitializeCastControlsAndUi() {
		checkShowActionBar();
		checkAddCastLayout();
		
		if(videoPlayerSeekBar != null) {
			videoPlayerSeekBar.setOnSeekBarChangeListener(seekBarChangedListenerCastVideo);
		}
	}
	
	/**
	 * Inflates cast_video_view_overlay_layout into videoOverlayContainer only when no
	 * videoViewRelativeLayoutCast is found. The cast text views are added next and the views
	 * reordered, so the controls and icons sit above the new overlay as it fades in.
	 */
	private void checkAddCastLayout() {
		
		if(findViewById(R.id.videoViewRelativeLayoutCast) == null) {
			
			Logging.logInfoIfEnabled(TAG, "checkAddCastLayout :: Adding video_view_layout_cast to the view hierarchy....", Log.DEBUG);
			
			RelativeLayout videoOverlayContainerLayout = (RelativeLayout)findViewById(R.id.videoOverlayContainer);
			View castVideoLayout = LayoutInflater.from(getActivity()).inflate(R.layout.cast_video_view_overlay_layout, videoOverlayContainerLayout, false);
			videoOverlayContainerLayout.addView(castVideoLayout);
			
			addCastTextViews(R.id.videoOverlayContainer);
			checkSetVideoExpandShrinkButtonVisibility();
			reOrderCastVideoUIViews();
			
			runAnimationOnView(castVideoLayout,
							   R.anim.abc_fade_in,
							   500,
							   View.VISIBLE,
							   null);
		} else {
			Logging.logInfoIfEnabled(TAG, "checkAddCastLayout :: Not adding the video_view_layout_cast...it already exists in the view hierarchy.", Log.WARN);
		}
	}
	
	/**
	 * bringChildToFront puts each view on top of the last, so the cast text views end up topmost,
	 * then the spinner, the paused icon, the play icon and the controls.
	 */
	public void reOrderCastVideoUIViews() {
		
		RelativeLayout videoOverlayHolder = (RelativeLayout)findViewById(R.id.videoOverlayContainer);
		videoOverlayHolder.bringChildToFront(playerControlsContainer);
		videoOverlayHolder.bringChildToFront(playIconImageView);
		videoOverlayHolder.bringChildToFront(pausedImageView);
		videoOverlayHolder.bringChildToFront(spinningProgressOverlay);
		videoOverlayHolder.bringChildToFront(mCastTextViewsLayout);

		videoOverlayHolder.invalidate();	
		videoOverlayHolder.requestLayout();
	}

	/**
	 * The container is found through the activity, and the layout params are computed with no
	 * anchor. The text views are looked up only while their fields are null, which
	 * removeCastTextViewsLayout guarantees after a removal.
	 */
	private void addCastTextViews(int containerViewId) {
		ViewGroup castTextContainerView = (ViewGroup)getActivity().findViewById(containerViewId);
		
		mCastTextViewsLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.cast_textviews_layout, castTextContainerView, false);
		castTextContainerView.addView(mCastTextViewsLayout, getNowCastTextViewsLayoutParams(null));
		
		if(mCastingToTextView == null) {
			mCastingToTextView = (TextView) mCastTextViewsLayout.findViewById(R.id.castingToTextView);
		}
		
		if(mCastingContentTextView == null) {
			mCastingContentTextView = (TextView) mCastTextViewsLayout.findViewById(R.id.castVideoContextTextView);
		}
	}
	
	/**
	 * Creates the layout params for the cast text views, placed below the given view
	 * (or below the visible paused/play icon when the view is null).
	 */
	private RelativeLayout.LayoutParams getNowCastTextViewsLayoutParams(View view) {
		
		// With no view given, the paused icon wins over the play icon. When neither is visible the
		// id stays 0, and a failed lookup returns WRAP_CONTENT by MATCH_PARENT params with no
		// placement rules.
		int castIconId = 0;
		
		if(view == null) {
			if(pausedImageView.getVisibility() == View.VISIBLE) {
				castIconId = pausedImageView.getId();
			} else if(playIconImageView.getVisibility() == View.VISIBLE) {
				castIconId = playIconImageView.getId(); 
			}
		} else {
			castIconId = view.getId();
		}
		
		View castIconImageView = getActivity().findViewById(castIconId);
		
		if(castIconImageView == null) {
			return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		RelativeLayout.LayoutParams castingTextViewContainerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Spans the width of the player controls and sits above them and below the chosen icon.
		castingTextViewContainerLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, playerControlsContainer.getId());
		castingTextViewContainerLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, playerControlsContainer.getId());
		castingTextViewContainerLayoutParams.addRule(RelativeLayout.ABOVE, playerControlsContainer.getId());
		castingTextViewContainerLayoutParams.addRule(RelativeLayout.BELOW, castIconImageView.getId());
		
		return castingTextViewContainerLayoutParams;
	}
}
