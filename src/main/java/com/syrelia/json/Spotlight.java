/*
 * Fetches spotlight datasets for one tier and splits them into tracks, concerts, mini stage images
 * and stages for the screens that show them. getSpotlight either starts an asynchronous request
 * with this object as the listener, or replays a map still held in the app-wide soft-reference
 * cache for that tier. Both paths end in onResponseReceived. It fills this object's arrays and a
 * new Stage, then posts the original response to the activity listener on the main thread. The
 * getters return null until a response carrying datasets has been handled.
 */
package com.syrelia.json;

import android.content.Context;
import android.os.Handler;

import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Spotlight implements Logging.MessageLogger, FenberenApiSyncListener{
	private static final String TAG = Spotlight.class.getSimpleName();
	/**
	 * Guards logMessage and logDatasetChange; with it false, neither writes anything.
	 */
	private boolean qLogging = false;


	public static final String SPOTLIGHT_SONG_URL_20s = "song_URL_20s";

	public static final String DATASET_CONCERT_PROMOTRACKS = "promo_tracks";

	private Context mContext;
	private FenberenApiSyncListener mActivityListener;
	private Stage mStageObject;

	/**
	 * The raw dataset array from the last response with datasets; each element is cast to a
	 * HashMap when read.
	 */
	private Object[] mSpotlightData;
	
	/**
	 * These two hold dataset maps whose type is "tracks" and "concerts" (matched ignoring case).
	 * They are replaced as a whole on each response with datasets.
	 */
	private Object[] qSpotlightTracks;
	private Object[] qSpotlightConcerts;

	public Spotlight(Context context, UserProfile up, FenberenApiSyncListener activityListener){
		init(context,up, activityListener);
	}

	public void init(Context context, UserProfile up, FenberenApiSyncListener activityListener){
		this.mContext = context;
		setApiResponseListener(activityListener);
	}

	public static final String GET_SPOTLIGHT = "spotlight/getlist/";

	public static final String SPOTLIGHT_RESULTS_KEY = "results";

	public static final String DATASET_TYPE_TRACKS = "tracks";
	public static final String DATASET_TYPE_STAGES = "stages";
	public static final String DATASET_TYPE_CONCERTS = "concerts";
	public static final String DATASET_TYPE_MINI_STAGE_IMAGES = "miniimages";


	public static final String SPOTLIGHT_DATASET_KEY = "datasets";
	public static final String SPOTLIGHT_TIERTYPE_KEY = "type";

	/**
	 * Logs each old map at level 4 and each new map at level 3, only when logging is on. A
	 * non-HashMap element or a null array throws inside the try; the error is printed and the rest
	 * of the logging is skipped.
	 */
	private void logDatasetChange (Object []oldDataSet, Object [] newDataSet){
		try{
			if(qLogging){
				for(int i = 0; i < oldDataSet.length; i++){
					logMessage("old :: " + ((HashMap) oldDataSet[i]).toString(),4);
				}

				for(int i = 0; i < newDataSet.length; i++){
					logMessage("new :: " + ((HashMap) newDataSet[i]).toString(),3);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new array with every stage whose concert_id text equals "-550" left out, in the
	 * original order. Each stage map must have a non-null concert_id, or toString throws.
	 */
	private Object[] removeIOSStages(Object mStageData []){
		ArrayList <HashMap<String, Object>> processedStages = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < mStageData.length; i++){
			HashMap<String,Object> map = (HashMap<String,Object>)mStageData[i];
			if(!(map.get("concert_id").toString().equals("-550"))){
				processedStages.add(map);
			}
		}

		return processedStages.toArray();
	}

	/**
	 * Runs both for network replies and for cache replays from getSpotlight. A map without the
	 * datasets key skips all the parsing, yet it is still forwarded, so the listener always hears
	 * back. mActivityListener must be set before any reply arrives, since run() calls it directly.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void onResponseReceived(final HashMap hashMap,final String apiService,final String jsonUp,final String jsonReturn) {
		if(hashMap != null){
			if(hashMap.containsKey(SPOTLIGHT_DATASET_KEY)) {
				logMessage("onResponseReceived :: Spotlight dataset has changed...refreshing data local data...",4);

				// Log the previous and the received datasets
				Object [] receivedSpotlightData = (Object[])hashMap.get(SPOTLIGHT_DATASET_KEY);
				Object [] previousSpotlightData = mSpotlightData;

				// Sanity check here in case we're trying to do this early
				if(previousSpotlightData != null){
					logDatasetChange(previousSpotlightData,receivedSpotlightData);
				}

				mSpotlightData = (Object []) hashMap.get(SPOTLIGHT_DATASET_KEY);
				Object [] mStageData = null;
				ArrayList <HashMap<String, Object>>mMiniPromoStages = new ArrayList <HashMap<String, Object>>();
				ArrayList <HashMap<String, Object>>mSpotlightConcertTracks = new ArrayList <HashMap<String, Object>>();
				ArrayList <HashMap<String, Object>>mSpotlightTracks = new ArrayList <HashMap<String, Object>>();

				try{
					// Reads the tier from the request JSON and caches this map under it as a soft
					// reference, so a later getSpotlight can replay it until the garbage collector
					// clears it. Bad JSON is printed and skips only the caching.
					JSONObject temp = new JSONObject(jsonUp);
					FenberenApplication.Fenberen.loadedSpotlights.put(temp.getString(SpotlightTiers.SPOTLIGHT_TIER),
							new SoftReference<HashMap<String,Object>>(hashMap));
				}catch(JSONException e){
					e.printStackTrace();
				}

				// Sorts datasets by their type text, ignoring case. Entries with no type or an
				// unknown type are dropped. Of several stages entries, only the last one's results
				// array is kept.
				for(int i = 0; i < mSpotlightData.length; i++){
					HashMap<String,Object> map = (HashMap<String,Object>)mSpotlightData[i];
					String dataSetType = (String)map.get(SPOTLIGHT_TIERTYPE_KEY);
					
					if(dataSetType != null){
						if(dataSetType.equalsIgnoreCase(DATASET_TYPE_TRACKS)){
							mSpotlightTracks.add(map);
						}else if(dataSetType.equalsIgnoreCase(DATASET_TYPE_MINI_STAGE_IMAGES)){
							mMiniPromoStages.add(map);
						}else if(dataSetType.equalsIgnoreCase(DATASET_TYPE_CONCERTS)){
							mSpotlightConcertTracks.add(map);
						}else if(dataSetType.equalsIgnoreCase(DATASET_TYPE_STAGES)){
							mStageData = (Object[]) map.get(SPOTLIGHT_RESULTS_KEY);
						}
					}
				}

				// Build the Stage object
				mStageObject = new Stage(mContext, FenberenApplication.Fenberen.getProfile());
				// A fresh Stage is built on every response, so settings made on an earlier Stage
				// object are not carried over.
				mStageObject.setIsInsideFragment(true);
				
				if(mMiniPromoStages != null){
					mStageObject.setMiniPromoStageImages(mMiniPromoStages);
				}

				if(mStageData != null){
					mStageObject.setStages(removeIOSStages(mStageData));
				}
				
				// One dataset for Concerts
				qSpotlightConcerts = mSpotlightConcertTracks.toArray().clone();
				
				// One dataset for Tracks
				qSpotlightTracks = mSpotlightTracks.toArray().clone();
				// Empties the local list only; the array taken from it on the line above is a
				// separate copy and keeps its entries.
				mSpotlightConcertTracks.clear();
			}

		}
		// Deliver the response on the main thread
		new Handler(mContext.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Posting through a Handler on the context's main looper lets the listener touch
				// views even when the reply came on a worker thread.
				mActivityListener.onResponseReceived(hashMap,apiService,jsonUp,jsonReturn);
			}
		});
	}
	
	/**
	 * Checks skip the request only when forceRefresh is false and the cache holds a live map for
	 * this tier. A post body with no tier key throws JSONException, which is printed; then nothing
	 * is sent or delivered.
	 */
	public void getSpotlight(JSONObject spotLightPostData, boolean forceRefresh, int webService, int secureWebService){
		try {
			
			if(forceRefresh || FenberenApplication.Fenberen.loadedSpotlights == null ||
					!FenberenApplication.Fenberen.loadedSpotlights.containsKey(spotLightPostData.get(SpotlightTiers.SPOTLIGHT_TIER)) ||
					(FenberenApplication.Fenberen.loadedSpotlights.get(spotLightPostData.get(SpotlightTiers.SPOTLIGHT_TIER)).get() == null)){
				
				// Request parameters for FenberenApiAsync. The application context is passed
				// rather than mContext, and isSecure is always true.
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				hashMap.put("FenberenApiSyncListener", this);
				hashMap.put("Context", mContext.getApplicationContext());
				hashMap.put("ApiService", GET_SPOTLIGHT);
				hashMap.put("wrappedJsonString", spotLightPostData.toString());
				hashMap.put("isSecure", true);
				hashMap.put("webService", webService);
				hashMap.put("secureWebService", secureWebService);
				hashMap.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());
				FenberenApiAsync.START_API_REQUEST(hashMap);
				
			}else{
				// Replays the cached map with the post body as jsonUp, so the tier lookup in
				// onResponseReceived finds the same key and re-caches it. jsonReturn is null here.
				onResponseReceived(FenberenApplication.Fenberen.loadedSpotlights.get(spotLightPostData.get(SpotlightTiers.SPOTLIGHT_TIER)).get(), GET_SPOTLIGHT, spotLightPostData.toString(), null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void logMessage(String message, int level){

		if(qLogging){
			Logging.logInfoIfEnabled(TAG,message,level);
		}
	}

	public Object[] getSpotlightConcerts(){
		return qSpotlightConcerts;
	}
	
	public Object[] getSpotlightData(){
		return mSpotlightData;
	}
	
	public Object[] getSpotlightTracks(){
		return qSpotlightTracks;
	}
	
	public Stage getStageObject(){
		return mStageObject;
	}
	
	public void setApiResponseListener(FenberenApiSyncListener activityListener){
		mActivityListener = activityListener;
	}
}
