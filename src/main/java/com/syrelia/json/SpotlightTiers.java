/*
 * Loads the list of spotlight tiers, keeps an app-wide copy so later calls skip the network, and
 * builds display titles from it. getSpotlightTiers either sends an asynchronous request with this
 * object as listener, or replays the cached map directly on the calling thread. onResponseReceived
 * stores shallow clones, rebuilds titles and forwards the result to the callback listener given at
 * construction. The titles array lines up index for index with the tiers dataset array.
 */
package com.syrelia.json;

import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

public class SpotlightTiers implements Logging.MessageLogger, FenberenApiSyncListener{

	// Log tag
	private static final String TAG = SpotlightTiers.class.getSimpleName();

	// Enables / Disables logging for this class.
	public boolean qLogging = false;

	/**
	 * Receives every reply, whether it carries tiers or not; it must be non-null before any reply
	 * arrives.
	 */
	private FenberenApiSyncListener qDataCallbackListener;

	private UserProfile up;
	/**
	 * The tiers map from the last good reply; its titles are in qSpotlightTierTitles.
	 */
	private HashMap<String,Object> qSpotlightTiers;
	private CharSequence [] qSpotlightTierTitles;

	private int qWebService = 0;
	private int qSecureWebService = 0;

	public static final String SPOTLIGHT_TIERS = "spotlight/gettiers/";

	public static final String SPOTLIGHT_TIERS_DATASET = "spotlight_tiers";
	public static final String SPOTLIGHT_TIER = "tier";

	public static final String SPOTLIGHT_TIERS_TITLE = "title";
	public static final String SPOTLIGHT_TIERS_SYSTEM_LABEL = "system_label";

	/**
	 * The two web service ids are stored for requests and sent unchanged as webService and
	 * secureWebService.
	 */
	public SpotlightTiers(UserProfile up, int webServices, int secureWebServices, FenberenApiSyncListener callBackListner){
		this.up = up;
		this.qWebService = webServices;
		this.qSecureWebService = secureWebServices;
		this.qDataCallbackListener	= callBackListner;
	}

	/**
	 * The cache counts as empty when it is null or has no entries; an empty cached map therefore
	 * starts a new request.
	 */
	public void getSpotlightTiers(){
		if(FenberenApplication.Fenberen.loadedSpotlightTiers == null ||
				FenberenApplication.Fenberen.loadedSpotlightTiers.size() <= 0){
			// Builds the body from the user's token fragment followed by the codec text, then
			// wraps it; up must hold a token.
			final String wrappedJson = JSONHandlers.wrapJSONArgs(up.getToken().getJsonString() + Utils.getCodec(FenberenApplication.Fenberen));
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("FenberenApiSyncListener", this);
			hashMap.put("Context", FenberenApplication.Fenberen);
			hashMap.put("ApiService", SPOTLIGHT_TIERS);
			hashMap.put("wrappedJsonString", wrappedJson);
			hashMap.put("isSecure", true);
			hashMap.put("webService", qWebService);
			hashMap.put("secureWebService", qSecureWebService);
			hashMap.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());
			FenberenApiAsync.START_API_REQUEST(hashMap);
		}else{
			// Replays the cached tiers with null request and reply JSON, synchronously on the
			// caller's thread, unlike Spotlight's main-thread post.
			onResponseReceived(FenberenApplication.Fenberen.loadedSpotlightTiers, SPOTLIGHT_TIERS, null, null);
		}
	}

	/**
	 * HashMap.clone is shallow, so the global cache and this instance hold separate maps that
	 * share the same tiers array and tier maps. A replay from the cache clones again.
	 */
	@SuppressWarnings("unchecked")
	public void onResponseReceived(final HashMap hashMap, final String apiService, final String jsonUp, final String jsonReturn) {
		if(hashMap != null && hashMap.containsKey(SPOTLIGHT_TIERS_DATASET)) {
			FenberenApplication.Fenberen.loadedSpotlightTiers = (HashMap)hashMap.clone();
			this.qSpotlightTiers = (HashMap<String,Object>)hashMap.clone();
			buildSpotlightTierTitles(qSpotlightTiers);
			qDataCallbackListener.onResponseReceived(qSpotlightTiers,apiService,jsonUp,jsonReturn);
		}else{
			// Replies without the tiers dataset, including a null map, are forwarded unchanged;
			// stored tiers and titles stay as they were.
			qDataCallbackListener.onResponseReceived(hashMap,apiService,jsonUp,jsonReturn);
		}
	}

	/**
	 * Also stores the given map as the current tiers map. A non-empty map must contain the tiers
	 * dataset array, or reading its length throws. A null or empty map logs at level 5 and leaves
	 * the old titles in place.
	 */
	public void buildSpotlightTierTitles(HashMap<String, Object> spotlightTiers){

		// Keep the tiers map
		this.qSpotlightTiers = spotlightTiers;

		if(qSpotlightTiers != null && qSpotlightTiers.size() > 0){

			Object [] spotLightTiers = (Object [])qSpotlightTiers.get(SPOTLIGHT_TIERS_DATASET);
			qSpotlightTierTitles = new String[spotLightTiers.length];

			for(int i = 0; i < spotLightTiers.length; i++){
				HashMap spotlightMap = (HashMap<String, Object>)spotLightTiers[i];
				// Every tier must have a "title", or this throws a NullPointerException. Each
				// occurrence of "Fenberen" is removed, so a title like "Fenberen Rock" becomes " Rock",
				// with its leading space kept.
				qSpotlightTierTitles[i] = spotlightMap.get(SPOTLIGHT_TIERS_TITLE).toString().replace("Fenberen", "");
			}

		}else{
			logMessage("buildSpotlightTierTitles :: Couldn't build titles.  Something isn't right!",5);
		}

	}

	public CharSequence [] getSpotlightTierTitles(){
		return qSpotlightTierTitles;
	}

	public HashMap<String, Object> getSpotlightTiersMap(){
		return this.qSpotlightTiers;
	}

	/**
	 * Edits the tiers dataset array in the given map in place.
	 */
	private void modDataSetForDebug(HashMap<String, Object> spotlightTiers, boolean addTiers, boolean addOneTier){
		Object [] spotLightTiers = (Object [])spotlightTiers.get(SPOTLIGHT_TIERS_DATASET);

		if(addTiers){
			// Reads the same key as the array above, so both names point to one array. With 3
			// tiers the result holds 6, in order t0 t1 t2 t0 t1 t2.
			Object [] debugTiers = (Object [])spotlightTiers.get(SPOTLIGHT_TIERS_DATASET);

			int aLen = spotLightTiers.length;
			int bLen = debugTiers.length;
			Object[] result = new Object[aLen + bLen];
			System.arraycopy(spotLightTiers, 0, result, 0         , aLen);
			System.arraycopy(debugTiers,0, result, aLen, bLen);
			spotlightTiers.put(SPOTLIGHT_TIERS_DATASET, result);
		}else{
			if(addOneTier){
				// Keeps the first three tiers, or the first two in the branch below; fewer entries
				// than that throw ArrayIndexOutOfBoundsException.
				spotlightTiers.put(SPOTLIGHT_TIERS_DATASET, new Object[]{spotLightTiers[0],spotLightTiers[1],spotLightTiers[2]});
			}else{
				spotlightTiers.put(SPOTLIGHT_TIERS_DATASET, new Object[]{spotLightTiers[0],spotLightTiers[1]});
			}
		}
	}

	/**
	 * Messages are dropped unless the public qLogging flag is set.
	 */
	public void logMessage(String message, int level){
		if(qLogging)Logging.logInfoIfEnabled(TAG,message,level);
	}


}
