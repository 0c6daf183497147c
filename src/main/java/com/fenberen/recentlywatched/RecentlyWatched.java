package com.fenberen.recentlywatched;

import android.util.Log;

import com.syrelia.json.JSONHandlers;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

/**
 * Fetches recent playback for the user and decides whether the requested concert track can be
 * resumed.
 */
public class RecentlyWatched extends FenberenApiAsync implements FenberenApiSyncListener
{
    private static final String TAG = RecentlyWatched.class.getSimpleName();
    /**
     * Seconds a track must have been played before resume is offered.
     */
    private final float resumableWatchedThreshold = 30;
    private FenberenApiSyncListener mRecentlyWatchedListener;
    private  HashMap<String, String> matchedRecentlyWatchedConcert = null;
    
    public static final String RESULTS = "results";
    public static final String CONCERT_ID = "concert_id";
    public static final String TIME_PLAYED = "time_played";
    public static final String CURRENT_STREAM_POSITION = "current_stream_position";
    public static final String TRACK_ID = "track_id";
    public static final String FULL_CONCERT = "-1";
    
    
    public static final int RESULTS_LIMIT = 40;

    private String mCurrentConcertId;
    private String mCurrentTrackId;
    private int mCurrentTrackTotalTimeInSeconds = -1;
    private boolean mIsTrackResumable = false;
    private boolean mSkipCheck = false;
    
    public static final String apiService = "video/recent";

    private HashMap<Object, Object> mRecentlyWatchedDataset;

    /**
     * Sets matchedRecentlyWatchedConcert and mIsTrackResumable; the concert and track ids compared
     * come from fields, not the id parameter.
     */
    private void checkRecentlyWatched(HashMap apiResponse, String currentConcertId, String currentTrackId, int currentTrackTimeInSec)
    {
        if (apiResponse != null && apiResponse.containsKey(RESULTS) && ((Object[]) apiResponse.get(RESULTS)).length > 0)
        {
            // apiResponse IS NOT null and has results
            Object[] recentResponseList = (Object[]) apiResponse.get(RESULTS);
            
            // Resume is only offered if more than this many seconds remain, e.g. a 300 s track
            // stopped at 290 s is not resumable.
            final float fudgeFactorInSeconds = 15; //some tracks start way at the end of the file.  Want to give a factor for pre-rolls, etc.

            
            //we're looking to match against the passed in concertId
            for (int i = 0; i < recentResponseList.length; i++)
            {
                HashMap<String, String> recentlyWatchedConcert = (HashMap<String, String>) recentResponseList[i];
                String tempConcertId = recentlyWatchedConcert.get(CONCERT_ID);
                // Assumes every result carries a concert_id; a missing one throws here.
                if (tempConcertId.equals(mCurrentConcertId))
                {
                    // Only the first matching entry is kept, so result order decides which one
                    // wins.
                    matchedRecentlyWatchedConcert = recentlyWatchedConcert;
                    break;
                }
            }

            if (matchedRecentlyWatchedConcert != null)
            {
                // The current concert Id matches a concert in the Recently Watched dataset
                Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: The current concert Id matches a concert in the Recently Watched dataset", Log.DEBUG);

                // Check to see if the user has watched at least the
                // minimum threshold in order for them to resume playback.
                if (!mSkipCheck)
                {
                    if (matchedRecentlyWatchedConcert.get(TRACK_ID).equals(currentTrackId))
                    {
                        float timePlayed = 0;
                        float weHaveEnoughPlaybackCoverage = 0;
                        float notTooCloseToEnd = 0;
                        
                        try
                        {
                            // An unparsable time_played leaves timePlayed at 0, which always fails
                            // the threshold.
                            timePlayed = Float.parseFloat(matchedRecentlyWatchedConcert.get(TIME_PLAYED));
                        }
                        catch (NumberFormatException e)
                        {
                           e.printStackTrace();
                        }
                        
                        if (timePlayed >= resumableWatchedThreshold)
                        {
                            weHaveEnoughPlaybackCoverage = 1; //we have coverage.  woo ha!
                        }
                        
                        // Example: 600 s track, played 500 s gives 100 > 15, so not too close to
                        // the end.
                        if(currentTrackTimeInSec - timePlayed > fudgeFactorInSeconds)
                        {
                            //playback stopped far enough from the end of the track
                            notTooCloseToEnd = 1;
                        }
                        
                        
                        if (weHaveEnoughPlaybackCoverage == 1 && notTooCloseToEnd == 1)
                        {
                            // The track IS RESUMABLE because the user
                            // watched *some* part of the track.
                            Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: Resumeable video found!  Alert the user and ask if he wants to resume playback or start from the beginning.", Log.INFO);
                            
                            // Set a flag to indicate we need to ask user if he wants to resume
                            mIsTrackResumable = true;
                        }
                        else
                        {
                            // The track IS NOT RESUMABLE because the user
                            // did not watch more than the minimum
                            // resumableWatchedThreshold, or stopped too
                            // close to the end of the track
                            Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: Track IS NOT RESUMABLE!", Log.WARN);
                            
                            if(weHaveEnoughPlaybackCoverage == 0)
                            {
                                Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: User was previously watching this concert/track, but did not watch more than " + Float.toString(resumableWatchedThreshold) + " seconds of the video.", Log.WARN);
                            }
                            
                            if(notTooCloseToEnd == 0)
                            {
                                Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: User watched too closely to the end of this track!", Log.WARN);
                            }
                        }
                    }
                    else
                    {
                        // User was watching a different track
                        Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: The requested track doesn't match the track the user was previously watching.", Log.INFO);
                    }
                }
                else
                {
                    // The check for resumability has been skipped
                    Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: Not checking if video needs to be resumed.  This instance of the RecentlyWatched object was constructed with mSkipCheck as true.", Log.DEBUG);
                }
            }
            else
            {
                // The current concert Id doesn't match any concerts in the Recently Watched dataset
                Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: The current concert Id doesn't match any concerts in the Recently Watched dataset", Log.DEBUG);
            }

            // Note when the track was not flagged as resumable
            if (!mIsTrackResumable)
            {
                Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: Not flagging track as resumable!", Log.DEBUG);
            }
        }
        else
        {
            // bad apiResponse was returned
            Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: worry check failed....logging response...", Log.DEBUG);
            String activityLog = "apiResponse was null!";
            
            if (apiResponse != null)
            {
                activityLog = apiResponse.toString();
            }

            Logging.logInfoIfEnabled(TAG, "checkRecentlyWatched :: " + activityLog, Log.INFO);
        }
    }

    /**
     * Only meaningful after onResponseReceived has run checkRecentlyWatched.
     */
    public boolean getIsTrackResumable()
    {
        return mIsTrackResumable;
    }
    
    /**
     * Returns milliseconds, or 0 when no match, no position or an unparsable value.
     */
    public int getLastStreamPosition()
    {
    	String lastStreamPosition = "0";
    	float finalStreamPos = 0;
    	
    	if (matchedRecentlyWatchedConcert != null && matchedRecentlyWatchedConcert.containsKey(CURRENT_STREAM_POSITION))
    	{
    		lastStreamPosition = matchedRecentlyWatchedConcert.get(CURRENT_STREAM_POSITION);
    	}
    	
    	try
        {
            finalStreamPos = Float.parseFloat(lastStreamPosition);
        }
        catch (NumberFormatException e)
        {
           e.printStackTrace();
        }
    	
    	// The cast truncates to whole seconds before multiplying, e.g. 12.7 becomes 12000.
    	return (int) finalStreamPos * 1000; //convert seconds into milliseconds
    }

    public HashMap<Object, Object> getRecentlyWatchedDataset()
    {
        return mRecentlyWatchedDataset;
    }

    /**
     * Must be called before a response arrives; resets the resumable flag and any previously
     * matched concert.
     */
    public void getRecentlyWatchedVideos(FenberenApiSyncListener listener, String concertId, String trackId, int currentTrackTotalTimeInSeconds)
    {
        mIsTrackResumable = false;
        matchedRecentlyWatchedConcert = null;
        mRecentlyWatchedListener = listener;
        mCurrentConcertId = concertId;
        mCurrentTrackTotalTimeInSeconds = currentTrackTotalTimeInSeconds;

        // If the requested track is the full
        // film, revert to track 0 because that's
        // what the API defines as the full film.
        // mTrackId of -1 indicates
        // the player should play the full film.
        mCurrentTrackId = trackId.equals(FULL_CONCERT) ? "0" : trackId;

        // Build the params for the request
        String wrappedJsonString = JSONHandlers.wrapJSONArgs("token:" + FenberenApplication.Fenberen.getProfile().getToken().getToken() + "," + "limit:" + RESULTS_LIMIT + "," + "track:" + mCurrentTrackId);

        HashMap<String, Object> arguments = new HashMap<String, Object>();
        // This object receives the raw response and forwards it to the caller's listener.
        arguments.put("FenberenApiSyncListener", this);
        arguments.put("Context", FenberenApplication.getApplication().getApplicationContext());

        // What service endpoint are we requesting?
        arguments.put("ApiService", apiService);

        // Put in the wrapped JSON object
        arguments.put("wrappedJsonString", wrappedJsonString);

        // The api request is going to be secure
        arguments.put("isSecure", true);

        // put in the base web services url id
        arguments.put("webService", R.string.web_services);

        // Put in the secure web services baseID.
        // Most use the default webservices but some need to go secure
        arguments.put("secureWebService", R.string.secure_web_services);

        arguments.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

        // Attempt to make the API request for recently watched videos
        FenberenApiAsync.START_API_REQUEST(arguments);

    } // end of getRecentlyWatchedVideos()

    @Override
    public void onResponseReceived(HashMap dataSet, String serviceAPI, String errorId, String errorMessage)
    {
        // Dataset is stored even when no listener is set, but the resume check only runs with one.
        mRecentlyWatchedDataset = dataSet;
        if (mRecentlyWatchedListener != null)
        {
            checkRecentlyWatched(mRecentlyWatchedDataset, mCurrentConcertId, mCurrentTrackId, mCurrentTrackTotalTimeInSeconds);
            
            // if the listener has been set, then we want to check
            // if the current concert has already been played before,
            // if so, we need to ask the user if he wants to resume
            // playback.

            // We have our answer!
            mRecentlyWatchedListener.onResponseReceived((HashMap) mRecentlyWatchedDataset, serviceAPI, errorId, errorMessage);
        }
    } // end of onResponseReceived()

    /**
     * When true, a matched concert is never checked for resumability.
     */
    public void setSkip(boolean doSkip)
    {
        mSkipCheck = doSkip;
    }

    public boolean skipResumePlaybackCheck()
    {
        return mSkipCheck;
    }

}
