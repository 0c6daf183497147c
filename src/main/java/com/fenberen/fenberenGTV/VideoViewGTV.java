/*
 * Plays one track out of an array of track hashes. fetchVideo stores the array, refreshes
 * concertHash, concertHash2 and concertHash3 around currentTrackNumber, and picks a play URL from
 * the current track, or from the given hash when no track number is set. It then hands that URL to
 * a SetVideoURL task, which resolves the redirect in the background and then calls setVideoPath.
 * currentTrackNumber must be set by the caller before fetchVideo, and the promo flag changes which
 * track counts as the next one.
 */
package com.fenberen.fenberenGTV;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.syrelia.json.JSONHandlers;
import com.fenberen.core.video.LiveVideoView;
import com.fenberen.core.video.VideoViewCustom;
import com.fenberen.utils.Logging;

import java.util.HashMap;

public class VideoViewGTV extends LiveVideoView implements Logging.MessageLogger
{
    private static final String			TAG = "VideoViewGTV";

	private boolean						isPromoTrackPlaying = false;

	private Drawable					mForegroundSelector;

	private Object[]					tracksArray;

    public int                          currentTrackDuration = -1;
	
	public HashMap						concertHash;
	public HashMap						concertHash2;
	public HashMap						concertHash3;
				
	public int                          currentTrackNumber = -1;
	
	public VideoViewGTV(Context context)
	{
		super(context);
		
		init();
	}
	
	public VideoViewGTV(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init();
	}
	
	public VideoViewGTV(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		
		init();
	}
	
	/**
	 * With no promo playing, returns the track right after currentTrack, so the caller must check
	 * that index exists. While a promo plays, scans forward for the next track whose promo flag is
	 * not "0" and returns null if there is none; with flags 0,1,0,1 and currentTrack 1, index 2 is
	 * skipped and index 3 is returned.
	 */
	private Object getNextAvailableTrack(Object[] tracksArray, int currentTrack)
	{
        Object trackObject = null;

        if (!isPromoTrackPlaying()) {
            trackObject = tracksArray[++currentTrack];
        } else {
            while (++currentTrack < tracksArray.length) {
                if ((isThisTrackPromo(tracksArray[currentTrack]))) {
                    trackObject = tracksArray[currentTrack];
                    break;
                }
            }
        }

        return trackObject;
	}
	
	/**
	 * Prefers "play_URL" over "song_URL"; if neither key exists, get returns null and toString
	 * throws.
	 */
	private String getPlayURLFromData(HashMap trackHash)
	{
		String playURLString;
		
		if (trackHash.containsKey("play_URL")) {
			playURLString = trackHash.get("play_URL").toString();
		}
		else {
			playURLString = trackHash.get("song_URL").toString();
		}
		
		return playURLString;
	}
	
	private void init()
	{
		setFocusable(false);
		clearFocus();
	}
	
	/**
	 * Loads the selector only once and caches it; a missing resource prints a stack trace and
	 * returns false, so the caller clears the background instead.
	 */
	private boolean initBackgroundDrawable()
	{
		try {
			if (mForegroundSelector == null) {
				mForegroundSelector = ContextCompat.getDrawable(getContext(), com.fenberen.coreGTV.R.drawable.border_blue_selector);
			}
		} catch (Resources.NotFoundException e) {
	    	e.printStackTrace();
		}
		
		return (mForegroundSelector != null);
	}
	
	/**
	 * A track counts as promo unless its "promo" value equals the string "0"; a missing key throws
	 * on the null.
	 */
	protected static boolean isThisTrackPromo(Object tracksObject)
	{
		HashMap hash = (HashMap) tracksObject;

        return !hash.get("promo").equals("0");	
	}
	
	private void updateVideoViewBackingData()
	{
		// With -1 no track is selected and concertHash keeps what fetchVideo assigned.
		// concertHash2 may skip ahead to a promo, while concertHash3 is always the plain index
		// plus two. With 5 tracks and currentTrackNumber 3, concertHash is index 3, concertHash2
		// is index 4 when no promo plays, and concertHash3 is null because 5 is not below 5.
		if (currentTrackNumber != -1) {
			if ((tracksArray.length > 0) && (currentTrackNumber < tracksArray.length)) {
				// Update the start track
				concertHash = (HashMap) tracksArray[currentTrackNumber];
				
				// Update preloaded video
				if ((currentTrackNumber + 1) < tracksArray.length) {
					concertHash2 = (HashMap) getNextAvailableTrack(tracksArray, currentTrackNumber);
				} else {
					concertHash2 = null;
				}
				
				// Update the track two positions after the start track
				if ((currentTrackNumber + 2) < tracksArray.length) {
					concertHash3 = (HashMap) tracksArray[currentTrackNumber + 2];
				} else {
					concertHash3 = null;
				}
			}
		}
	}
	
	public boolean checkIsLastTrack()
	{
		boolean isLastTrack;
		
		 // True only when currentTrackNumber equals the array length, one past the final index;
		 // for 4 tracks that is 4, while 3 still gives false.
		 if (currentTrackNumber == tracksArray.length) {
			 logMessage("checkIsLastTrack :: Track number " + Integer.toString(currentTrackNumber) + " is the last track in the array of tracks.", Log.INFO);
			 isLastTrack = true;
		 } else {
			 logMessage("checkIsLastTrack :: Track number + " + Integer.toString(currentTrackNumber) + " is not the last track in the array of tracks.", Log.INFO);
			 isLastTrack = false;
		 }
		 
		 return isLastTrack;
	}
	
	public void enableFocus()
	{
		setFocusable(true);
	}
	
	public void fetchVideo(Object[] inputTracksArray, HashMap videoHash)
	{	
        // Update tracks array
		tracksArray = inputTracksArray;
		
		// Assigned first so it stays the given hash when currentTrackNumber is -1 or out of range;
		// otherwise updateVideoViewBackingData replaces it with the current track.
		concertHash = videoHash;
		
		updateVideoViewBackingData();

		// Load the video
		SetVideoURL setVideoURLTask = new SetVideoURL();
		
		String playURLFromData;

		if (currentTrackNumber > -1) {
			playURLFromData = getPlayURLFromData((HashMap) tracksArray[currentTrackNumber]);
		} else {
			playURLFromData = getPlayURLFromData(videoHash);
		}
		
		// Setting url here makes doInBackground resolve this URL rather than concertHash's
		// "play_URL".
		setVideoURLTask.url = playURLFromData;

		// Execute in background
		setVideoURLTask.execute();
	}
	
	@Override
	protected ViewGroup getVideoViewMeasurementView() {
		return (ViewGroup) getParent();
	}

	@Override
	protected int[] getWidthAndHeightForContainer(int containerWidth, int
			containerHeight, int videoWidth, int videoHeight)
	{
		// Always returns -1, -1 for the container size
		return new int[]{ -1, -1};
	}

	public boolean isPromoTrackPlaying()
	{
		return isPromoTrackPlaying;
	}
	
	@Override
	public void logMessage(String message, int logLevel)
	{
		if (mLogging) {
			Logging.logInfoIfEnabled(TAG, message, logLevel);
		}
	}

	public void setPromoTrackPlaying(boolean isPromoTrack)
	{
		isPromoTrackPlaying = isPromoTrack;
	}
	
	@TargetApi(16)
	public void setUseVideoViewSelector(boolean isEnabled)
	{
		if (isEnabled && initBackgroundDrawable()) {
			if (Build.VERSION.SDK_INT >= 16) {
				setBackground(mForegroundSelector);
			} else {
				// Deprecated method for API levels below 16
				setBackgroundDrawable(mForegroundSelector);
			}
		} else {
			setBackgroundResource(0);
		}
	}
	
	public boolean shouldStartPlaybackImmediately(VideoViewCustom.VideoViewPlaybackState viewState)
	{
		// Returns true for load-requested, suspended, idle or buffering, and false for every other
		// state.
		return (viewState.equals(VideoViewCustom.VideoViewPlaybackState.LOAD_REQUESTED) ||
				viewState.equals(VideoViewCustom.VideoViewPlaybackState.SUSPENDED)      ||
				viewState.equals(VideoViewCustom.VideoViewPlaybackState.IDLE)           ||
				viewState.equals(VideoViewCustom.VideoViewPlaybackState.BUFFERING));
	}
	
	@Override
	public void suspend() {
		super.suspend();
        // Puts the duration back to its initial -1 so the suspended track's value is not reused.
        currentTrackDuration = -1;
	}
	  
    /**
     * The redirect is resolved in doInBackground, and the result is applied in onPostExecute,
     * which AsyncTask runs on the main thread.
     */
    private class SetVideoURL extends AsyncTask<Void, Void, Void>
    {
    	
    	private String url;  
    	
    	@Override
        protected Void doInBackground(Void ... params)
    	{
    		try {
    			// If getRedirectURL throws, the assignment never happens, so url keeps its
    			// unresolved value, or null, and that is what setVideoPath receives.
    			url = (url == null) ? JSONHandlers.getRedirectURL((String) concertHash.get("play_URL")) :
    			     JSONHandlers.getRedirectURL(url);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return null;
    	}
	  
    	@Override
    	protected void onPostExecute(Void results)
    	{
            try {
                setVideoPath(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
    	}
    }
}
