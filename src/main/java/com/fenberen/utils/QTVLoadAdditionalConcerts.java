package com.fenberen.utils;

import android.app.Service;
import android.content.Context;
import android.net.ParseException;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;

import com.syrelia.json.Concerts;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads additional QTV concerts in the background and merges them with the remaining current concerts.
 * 
 */
public class QTVLoadAdditionalConcerts extends AsyncTask<Void, Void, Boolean> {
    private QTVLoadAdditionalConcerts.OnAdditionalConcertsLoadedListener	mOnAdditionalConcertsLoadedListener;
    private static final String	                                        					TAG								= "QTVLoadAdditionalConcerts";
    private Concerts		                                                										concerts;
    private Context																							context;
    private String																							requestedChannel;
    private Fragment																						callingFragment;
    private boolean																							isService						= false,
															                                                noMoreConcertsToLoadFromApi		= false,
															                                                isLoggingOn 					= false;

    /**
     * bufferArray holds the newly loaded concerts, newlyMashedArray holds the remaining current
     * ones followed by those.
     */
    private Object[]																						bufferArray,
																                                            newlyMashedArray,
																                                            currentConcertArray;
    
    private int																								currentlySelectedTrack;
    
    public QTVLoadAdditionalConcerts(final Service initService, final Object[] currentConcerts, final String currentChannel, final int currentTrack, final OnAdditionalConcertsLoadedListener listener) {
        context = initService;
        isService = true;
        init(currentChannel, currentTrack, currentConcerts, listener);
    }
    
    public QTVLoadAdditionalConcerts(final Fragment initFragment, final Object[] currentConcerts, final String currentChannel, final int currentTrack, final OnAdditionalConcertsLoadedListener listener) {
        context = initFragment.getActivity();
        callingFragment = initFragment;
        init(currentChannel, currentTrack, currentConcerts, listener);
    }
    
    private void init(final String currentChannel, final int currentTrack, final Object[] currentConcerts, final OnAdditionalConcertsLoadedListener listener) {
        mOnAdditionalConcertsLoadedListener = listener;
        currentConcertArray = currentConcerts;
        requestedChannel = currentChannel;
        currentlySelectedTrack = currentTrack;
        // Tracks from currentlySelectedTrack to the end are the ones not yet played; the same
        // range is kept in doInBackground.
        final int numberRemaining = currentConcertArray.length - currentlySelectedTrack;
        final int size = currentConcertArray.length;
        // The last argument is the previous array length plus 30 minus the tracks still left to
        // play, which reduces to 30 plus currentTrack; with 20 concerts and track 5 selected it is
        // 20 and 35. A currentTrack above the array length makes numberRemaining negative.
        concerts = new Concerts(context, FenberenApplication.Fenberen.getProfile(), currentChannel, size, 30 + size - numberRemaining);
    }
    
    /**
     * Simple method to Log the contents of the Arrays that were added/merged. This method only executes if the Log Flag is set to true...
     * 
     * @param originalConcerts - the older Array of Concerts.
     * @param newConcerts - the newly loaded Array of Concerts
     * @param mashedConcerts - the merged Array of Concerts
     */
    private void logMashup(final Object[] originalConcerts, final Object[] newConcerts, final Object[] mashedConcerts) {
        if (isLoggingOn) {
            try {
                Logging.logInfoIfEnabled(TAG, "Additional Concert loaded from API...", 4);
                Logging.logInfoIfEnabled(TAG, "logMashup :: Is from service :: " + Boolean.toString(isService), 4);
                Logging.logInfoIfEnabled(TAG, "logMashup :: Original Array size :: " + Integer.toString(originalConcerts.length) + " newData size :: " + Integer.toString(newConcerts.length) + " concatenated data size :: " + Integer.toString(mashedConcerts.length), 3);
                for (int x = 0; x < originalConcerts.length; x++) {
                    // Every entry is expected to be a HashMap with a "title" key; a missing title
                    // throws, and the catch below keeps that from stopping the load.
                    Logging.logInfoIfEnabled(TAG, "logMashup :: OriginalData :: " + ((HashMap<?, ?>) originalConcerts[x]).get("title").toString(), 3);
                }
                for (int y = 0; y < newConcerts.length; y++) {
                    Logging.logInfoIfEnabled(TAG, "logMashup :: NewData :: " + ((HashMap<?, ?>) newConcerts[y]).get("title").toString(), 3);
                }
                for (int z = 0; z < mashedConcerts.length; z++) {
                    Logging.logInfoIfEnabled(TAG, "logMashup :: MashedData :: " + ((HashMap<?, ?>) mashedConcerts[z]).get("title").toString(), 3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // "Random" selects the call without a channel; any other name is passed on as the
            // channel to load.
            if(requestedChannel.equals("Random")){
            	concerts.getConcertsRandom(R.string.web_services, R.string.secure_web_services);
            }else{
            	concerts.getConcertsRandom(requestedChannel, R.string.web_services, R.string.secure_web_services);
            }
        if (concerts.length() > 0) {
        	//the next track is being played, so the array shifts!
        	//keep the tracks from the selected one onward and
        	//get the newly loaded shuffled array
        	bufferArray = concerts.getShuffledConcerts();
        	
        	ArrayList<Object> temp  = new ArrayList<Object>();
        	// Copies the selected track and everything after it, so the merged array starts at
        	// index 0 with the track now playing and the earlier tracks drop out.
        	for(int c=currentlySelectedTrack; c<currentConcertArray.length; c++){
        		temp.add(currentConcertArray[c]);
        	}
        	//combine the shuffled array with the remaining 
        	//currently shuffled tracks and store in 
        	//global array
        	newlyMashedArray = FenberenActivity.concat(temp.toArray(), bufferArray);        	
        	logMashup(currentConcertArray, bufferArray, newlyMashedArray);
        }else{
        	// An empty result is still reported as success; newlyMashedArray then stays null, and
        	// the caller tells this case apart through the noMoreConcerts flag.
        	noMoreConcertsToLoadFromApi = true;
        }
            
        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse or IO failure newlyMashedArray stays null and the listener still gets
            // called, with success false.
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        //the Fragment calling this AsyncTask may already have been destroyed; in that case
        //the callback is skipped so the task can be garbage collected.
        if (isService || FenberenActivity.isFragmentAlive(callingFragment)) {
        	mOnAdditionalConcertsLoadedListener.onAdditionalConcertsLoaded(newlyMashedArray, result, noMoreConcertsToLoadFromApi);
        }
    }


    /**
     * Interface to allow the parent Activity to hook into and get notified of when the load of the 
     * additional concerts has completed.
     *
     */
    public interface OnAdditionalConcertsLoadedListener {
        /**
         * Callback from the AsyncTask that is loading additional Concerts, so that the parent Activity
         * knows when the concerts have been loaded.  
         * @param updatedConcertArray - the updated concert array.
         * @param success - boolean for the success status of the AsyncTask
         * @param noMoreConcerts - true when the API returned no further concerts
         */
        public void onAdditionalConcertsLoaded(Object[] updatedConcertArray, boolean success, boolean noMoreConcerts);
    }

}
