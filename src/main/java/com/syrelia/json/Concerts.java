package com.syrelia.json;

import android.content.Context;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Concerts object. Handle all concert content requests.
 */
public class Concerts implements Cloneable {
    private static final String TAG = "Concerts";

    private static final String GET_CONCERTS_LIST = "concerts/getlist/";
    private static final String GET_RELATED_CONCERTS_LIST = "concerts/related";

    public static final int CONCERTS_ARRAY_SIZE = 30;
    public static final int NO_LIMIT = 0;

    public static final int REQUEST_TYPE_PROPERTY_VALUE = 0;
    public static final int REQUEST_TYPE_FILTER_VALUE = 1;
    public static final int REQUEST_TYPE_SEARCH = 2;
    public static final int REQUEST_TYPE_MY_Q_CONCERTS = 3;

    private HashMap mConcertsHash;
    private Object[] concerts;
    private Gson gson;
    private UserProfile up;
    private Context context;
    private String searchText;
    private int totalrecords;
    public int startRecord;
    public int endRecord;

    /**
     * Are we currently looking at a subset of concerts with the given filter
     */
    private int qCurrentRequestType;
    private String qCurrentFilter;
    private String qCurrentFilterValue;

    /**
     * Callback to return results to
     */
    private ConcertsFenberenApiSyncListener concertsObjectApiListener;

    /**
     * Flag to identify if api call failed
     */
    private boolean qNetworkError;

    /**
     * Error mesage in case of Fenberen api error
     */
    private String qApiErrorMessage;

    /**
     * Constructor
     *
     * @param context Activity context or Application context
     * @param up      UserProfile object containing valid session
     */
    public Concerts(Context context, UserProfile up) {
        gson = new GsonBuilder().create();
        this.up = up;
        this.context = context;
        this.searchText = "";
        this.concerts = null;
        startRecord = 0;
        endRecord = 0;
    }

    /**
     * Constructor with a callback that receives the results of asynchronous api calls.
     *
     * @param context               Activity context or Application context
     * @param up                    UserProfile object containing valid session
     * @param objectApiListener     Object to implement the onResponseReceived method
     */
    public Concerts(Context context, UserProfile up, FenberenApiSyncListener objectApiListener) {
        gson = new GsonBuilder().create();
        this.up = up;
        this.context = context;
        this.searchText = "";
        this.concerts = null;
        startRecord = 0;
        endRecord = 0;
        concertsObjectApiListener = new ConcertsFenberenApiSyncListener(objectApiListener);
    }

    /**
     * Constructor
     *
     * @param context    Activity context or Application context
     * @param up         UserProfile object containing valid session
     * @param searchText Text to use by searching concerts via the search api
     */
    public Concerts(Context context, UserProfile up, String searchText) {
        gson = new GsonBuilder().create();
        this.up = up;
        this.context = context;
        this.searchText = searchText;
        startRecord = 0;
        endRecord = 0;
    }

    /**
     * Constructor
     *
     * @param context     Activity context or Application context
     * @param up          UserProfile object containing valid session
     * @param searchText  Text to use by searching concerts via the search api
     * @param startRecord starting record
     * @param endRecord   ending record
     */
    public Concerts(Context context, UserProfile up, String searchText, int startRecord, int endRecord) {
        gson = new GsonBuilder().create();
        this.up = up;
        this.context = context;
        this.searchText = searchText;
        this.startRecord = startRecord;
        this.endRecord = endRecord;
    }

    /**
     * Constructor
     *
     * @param context  Activity context or Application context
     * @param concerts Object array of existing concert jsonstrings
     */
    public Concerts(Context context, Object[] concerts) {
        // Only the array is set; gson, up, context and searchText stay null, so any method that
        // builds a request fails on this instance.
        this.concerts = concerts;
    }

/**
	 * This method is to load all concerts
	 * @param context
	 * @param token
	 *            JSON object containing valid session token
	 * @param webService
	 * @param secureWebService
	 * @return HashMap
	 */
	public static HashMap<String, Object[]> getConcertsAll(
            Context context, Token token, int webService, int secureWebService) {
		String data = JSONHandlers.getJSONData(context, GET_CONCERTS_LIST, JSONHandlers.wrapJSONArgs(token.getJsonString()), true, webService, secureWebService, FenberenApplication.getFenberenPackageUserAgent());
		return (HashMap<String, Object[]>) GeneralObjectDeserializer.fromJson(data);
	}

    /**
     * Based on input parameters type and value, check what method api will be calling
     *
     * @param type  type param value
     * @param sort  sort param value
     * @param value value param
     * @return request type
     */
    public static final int getConcertsRequestType(String type, String sort, String value) {
        // A non-empty value always selects search, whatever type and sort hold. Otherwise type and
        // sort must be non-null, since equalsIgnoreCase is called on them directly.
        int requestType;
        if (value != null && !value.isEmpty()) {
            requestType = REQUEST_TYPE_SEARCH;
        } else if (type.equalsIgnoreCase("tag") == true || sort.equalsIgnoreCase("createddesc") == true || sort.equalsIgnoreCase("watch_rank") == true) {
            requestType = REQUEST_TYPE_PROPERTY_VALUE;
        } else {
            requestType = REQUEST_TYPE_FILTER_VALUE;
        }

        return requestType;
    }

    /**
     * Based on input parameters type and value, check what method api will be calling
     *
     * @param type  type param value
     * @param sort  sort param value
     * @param value value param
     * @return maximum number of concerts
     */
    public static final int getMaxConcertsValue(String type, String sort, String value) {
        int max;
        if (value != null && !value.isEmpty()) {
            // A search value lifts the cap, so a search returns every match.
            max = Concerts.NO_LIMIT;
        } else {
            if (sort.equalsIgnoreCase("createddesc") == true || sort.equalsIgnoreCase("watch_rank") == true) {
                // These sorts are capped at one less than the array size, giving 29 when
                // CONCERTS_ARRAY_SIZE is 30.
                max = Concerts.CONCERTS_ARRAY_SIZE - 1;
            } else {
                max = Concerts.NO_LIMIT;
            }
        }

        return max;
    }

    /**
     * Shared by every async request. Each request gets its own listener holding its cache key,
     * so the response is cached under the key of the request that produced it. A null key turns
     * caching off for that response.
     */
    private void requestApi(@Nullable String cacheKey, String api, String jsonString) {
        String wrappedJsonString = JSONHandlers.wrapJSONArgs(jsonString);
        // Throws if the object was built without a listener, because only the listener constructor
        // creates concertsObjectApiListener.
        ConcertsFenberenApiSyncListener requestListener = new ConcertsFenberenApiSyncListener(concertsObjectApiListener.qOriginalRequestCallback);
        requestListener.setCacheKey(cacheKey);
        HashMap reqParams = new HashMap();
        reqParams.put("FenberenApiSyncListener", requestListener);
        reqParams.put("ApiService", api);
        reqParams.put("wrappedJsonString", wrappedJsonString);
        reqParams.put("isSecure", true);
        reqParams.put("webService", R.string.web_services);
        reqParams.put("secureWebService", R.string.secure_web_services);
        reqParams.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

        FenberenApiAsync.START_API_REQUEST(reqParams);
    }

    /**
     * Clone existing Concerts object to retrieve a new copy of Concerts object.
     *
     * @return Cloned Concerts object.
     */
    @Override
    public Object clone() {
        try {
            // The copy is shallow: it shares the concerts array, the hash and the listener with
            // the original.
            return super.clone();
        } catch (Exception ex) {
            return null;
        }
    }

    public String getApiErrorMessage() {
        return qApiErrorMessage;
    }

    public Object[] getConcerts() {
        return concerts;
    }

    /**
	 * This method is to get specific concerts based on the passed keyword
	 * @Deprecated use getFilteredConcerts instead
	 * @param filter        property to filter on
	 * @param filtervalue   keyword to filter on
	 * @param webService
	 * @param secureWebService
	 * @return HashMap
	 */
    @Deprecated
	public HashMap getConcertsByFilter(String filter, String filtervalue, int webService, int secureWebService) {
		String searchQuery = "";
        String codecQuery = Utils.getCodec(FenberenApplication.Fenberen); //obtain user's codec settings
        String key;
        SoftReference<String> savedRef;

        // Paging is sent only when endRecord is positive; with endRecord 0 the server default
        // range applies.
        if (endRecord > 0)
            searchQuery = "," + "start_record:" + Integer.toString(startRecord) + ",end_record:" + Integer.toString(endRecord);

        String data = null;
        if (up != null && up.getToken() != null) {
            // The filter key leaves out the paging range. Filter results therefore share one cache
            // entry across pages.
            if (filter != null && filtervalue != null && codecQuery != null) {
                // Search Mode
                key = up.getToken().getJsonString() + "," + "filters[" + filter + "]:"
                        + filtervalue + codecQuery;
            } else {
                // Default Mode
                key = up.getToken().getJsonString() + searchQuery + codecQuery;
            }

            // The cached string sits behind a SoftReference, so get() can return null after the
            // collector runs. That case falls through to a fresh API call.
            if (FenberenApplication.Fenberen.loadedconcertslists.get(searchText + "/" + key) != null) {
                savedRef = FenberenApplication.Fenberen.loadedconcertslists.get(searchText + "/" + key);
                data = savedRef.get();
            }

            if (data == null) {
                // Fresh data, hit API
                data = JSONHandlers.getJSONData(context, GET_CONCERTS_LIST + searchText, JSONHandlers.wrapJSONArgs(key), webService, secureWebService, FenberenApplication.getFenberenPackageUserAgent());
            }

            try {
                mConcertsHash = (HashMap) GeneralObjectDeserializer.fromJson(data);

                // Keep data in cache
                if (mConcertsHash != null 
                		&& mConcertsHash.containsKey("concerts") 
                		&& ((Object[]) mConcertsHash.get("concerts")).length > 0) {
                    savedRef = new SoftReference<>(data);
                    FenberenApplication.Fenberen.loadedconcertslists.put(searchText + "/" + key, savedRef);
                }

                concerts = (Object[]) mConcertsHash.get("concerts");
                // A missing total_records throws here and lands in the catch, which clears
                // concerts and reports failure as null.
                totalrecords = Integer.parseInt(mConcertsHash.get("total_records").toString());

                return mConcertsHash;
            } catch (Exception ex) {
                totalrecords = 0;
                concerts = null;
                return null;
            }
        }
        return null;
    }

    /**
     * Get concerts by property and value.
     * @Deprecated
     * Use getFilteredConcerts instead
     * @param property      property
     * @param value         value
     * @param webService
     * @param secureWebService
     * @return concerts in a hash map
     */
    @Deprecated
    public HashMap getConcertsByPropertyValue(String property, String value, int webService, int secureWebService) {
        String key;
        String endRecord = "";

        if (this.endRecord > 0)
            endRecord = "," + "end_record:" + Integer.toString(this.endRecord);

        String codecQuery = Utils.getCodec(FenberenApplication.Fenberen); //obtain user's codec settings
        SoftReference<String> savedRef;

        // Here up and its token are used without a null check, unlike getConcertsByFilter.
        key = up.getToken().getJsonString() + endRecord + codecQuery;
        if (!TextUtils.isEmpty(property) && !TextUtils.isEmpty(value))
            key += "," + property + ":" + value;


        String data = null;

        if (FenberenApplication.Fenberen.loadedconcertslists.get(searchText + "/" + key) != null) {
            savedRef = FenberenApplication.Fenberen.loadedconcertslists.get(searchText + "/" + key);
            data = savedRef.get();
        }

        if (data == null) {
            data = JSONHandlers.getJSONData(context, GET_CONCERTS_LIST + searchText, JSONHandlers.wrapJSONArgs(key), webService, secureWebService, FenberenApplication.getFenberenPackageUserAgent());
        }

        try {
            mConcertsHash = (HashMap) GeneralObjectDeserializer.fromJson(data);

            savedRef = new SoftReference<>(data);
            FenberenApplication.Fenberen.loadedconcertslists.put(searchText + "/" + key, savedRef);

            concerts = (Object[]) mConcertsHash.get("concerts");
            totalrecords = Integer.parseInt(mConcertsHash.get("total_records").toString());
            qNetworkError = false;

            return mConcertsHash;
        } catch (Exception ex) {
            totalrecords = 0;
            concerts = null;
            // Only a null response counts as a network error. A response that fails to parse
            // returns null with the flag left false.
            if (data == null)
                qNetworkError = true;
            return null;
        }
    }

    public HashMap getConcertsHash() {
        return mConcertsHash;
    }

    /**
     * Gets random concerts
     *
     * @param webService       url
     * @param secureWebService secure url
     * @return HashMap of concerts
     */
    public HashMap getConcertsRandom(int webService, int secureWebService) {
        return getConcertsRandom("", webService, secureWebService);
    }

    /**
     * Gets random concerts
     *
     * @param filterAdd        send qellotv path if available
     * @param webService       url
     * @param secureWebService secure url
     * @return HashMap of concerts
     */
    public HashMap getConcertsRandom(String filterAdd, int webService, int secureWebService) {
        String searchQuery;

        // Both bounds must be non-zero to be used. Otherwise the range is 0 to 30, so startRecord
        // 0 with endRecord 10 still asks for 0 to 30.
        if (startRecord != 0 && endRecord != 0)
            searchQuery = "," + "start_record:" + Integer.toString(startRecord) + ",end_record:"
                    + Integer.toString(endRecord);
        else
            searchQuery = "," + "start_record:" + Integer.toString(0) + ",end_record:"
                    + Integer.toString(CONCERTS_ARRAY_SIZE);

        String codecQuery = Utils.getCodec(FenberenApplication.Fenberen); //obtain user's codec settings

        String key = up.getToken().getJsonString() + searchQuery + codecQuery;

        String data = JSONHandlers.getJSONData(context, "concerts/qellotv/" + filterAdd, JSONHandlers.wrapJSONArgs(key), webService, secureWebService, FenberenApplication.getFenberenPackageUserAgent());
        try {
            mConcertsHash = (HashMap) GeneralObjectDeserializer.fromJson(data);

            concerts = (Object[]) mConcertsHash.get("concerts");
        } catch (Exception ex) {
            totalrecords = 0;
            concerts = null;
            return null;
        }

        return mConcertsHash;
    }

    public String getCurrentFilter() {
        return qCurrentFilter;
    }

    public String getCurrentFilterValue() {
        return qCurrentFilterValue;
    }

    public int getCurrentRequestType() {
        return qCurrentRequestType;
    }

    public void getFilteredConcerts(int requestType, String filterName, String filterValue) {
        // State is cleared first so the callback never mixes old results or errors with this
        // request.
        resetConcertsValues();
        setConcertFilters(requestType, filterName, filterValue);

        String searchQuery = "";
        String codecQuery = Utils.getCodec(FenberenApplication.Fenberen); //obtain user's codec settings
        String key = null;
        String jsonString = null;
        String apiService = GET_CONCERTS_LIST;

        if (endRecord > 0)
            searchQuery = "," + "start_record:" + Integer.toString(startRecord) + ",end_record:" + Integer.toString(endRecord);

        jsonString = up.getToken().getJsonString();
        switch (requestType) {
            case REQUEST_TYPE_PROPERTY_VALUE:
                key = jsonString + searchQuery + codecQuery + "," + filterName + ":" + filterValue;
                jsonString = key;
                break;
            case REQUEST_TYPE_FILTER_VALUE:
                key = jsonString + "," + "filters[" + filterName + "]:" + filterValue + codecQuery;
                jsonString = key;
                break;
            case REQUEST_TYPE_SEARCH:
                // Search appends the value to the endpoint path and sends the bare token. The
                // cache key puts the search value first, so different searches get different
                // entries.
                apiService += filterValue; //special case for search
                key = filterValue + "/" + jsonString;	//the search value is included in the key, not just searchText
                break;
            case REQUEST_TYPE_MY_Q_CONCERTS:
                // No cache key for this request type
                jsonString = jsonString + "," + "collection:" + "WatchLater" + codecQuery;
                break;
        }

        SoftReference<String> savedRef;
        String data = null;

        if (FenberenApplication.Fenberen.loadedconcertslists.containsKey(key)) {
            savedRef = FenberenApplication.Fenberen.loadedconcertslists.get(key);
            data = savedRef.get();
        }

        // A cached hit is still deserialized off-thread and delivered through the same listener,
        // so callers see one callback path for cached and fresh data.
        if (data != null) {
            Logging.logInfoIfEnabled(TAG, "getFilteredConcerts :: Returning cached data for request " + key, 4);
            ConcertsFenberenApiSyncListener cachedListener = new ConcertsFenberenApiSyncListener(concertsObjectApiListener.qOriginalRequestCallback);
            cachedListener.setCacheKey(key);
            GeneralObjectDeserializerAsyncTask.deserialize(data, apiService, jsonString, cachedListener);
        } else {
            Logging.logInfoIfEnabled(TAG, "getFilteredConcerts :: Data is not cached for " + key + ".  Calling Fenberen API.", 4);

            requestApi(key, apiService, jsonString);
        }
    }

    /**
	 * This method is to get related concerts to the passed concert id
	 * @param concertId
	 * @param end_record
	 * @param webService
	 * @param secureWebService
	 * @return HashMap
	 */
	public HashMap getRelatedConcerts(String concertId, int end_record, int webService, int secureWebService) {
		String searchQuery = "";

		// end_record is always sent, including 0.
		searchQuery = "," + "end_record:" + Integer.toString(end_record);

        String key = up.getToken().getJsonString() + searchQuery;
        
		String data = JSONHandlers.getJSONData(context, GET_RELATED_CONCERTS_LIST + "/" + concertId, JSONHandlers.wrapJSONArgs(key), webService, secureWebService, FenberenApplication.getFenberenPackageUserAgent());
		try {
			mConcertsHash = (HashMap) GeneralObjectDeserializer.fromJson(data);

			concerts = (Object[]) mConcertsHash.get("concerts");
		} catch (Exception ex) {
			totalrecords = 0;
			concerts = null;
			return null;
		}
		
		return mConcertsHash;
	}

    public void getRelatedConcerts(String concertId, String remoteOrigins, String codecQuery, int end_record, int webService, int secureWebService) {
        String searchQuery = "";
        String newApiString = "concerts/related/";
        String key;

        // The caller's remoteOrigins string is sent as the token value instead of the session
        // token. A null cache key means no caching.
        searchQuery = "token:" + remoteOrigins + ",end_record:" + Integer.toString(end_record);

        key = searchQuery + codecQuery;

        requestApi(null, newApiString + concertId, key);
    }

    /**
     * Get shuffled array of concerts
     *
     * @return array of shuffled concerts
     */
    public Object[] getShuffledConcerts() {
        // Arrays.asList is backed by the concerts array, so the shuffle also reorders concerts in
        // place. This throws when concerts is null.
        List<Object> concertList = Arrays.asList(concerts);
        Collections.shuffle(concertList);
        return concertList.toArray();
    }

    public boolean isNetworkError() {
        return qNetworkError;
    }

    public int length() {
        if (concerts != null)
            return concerts.length;
        else
            return 0;
    }

    public void resetConcertsValues() {
        mConcertsHash = null;
        concerts = null;
        qNetworkError = false;
        qApiErrorMessage = null;
        totalrecords = 0;
    }

    public void setConcertFilters(int requestType, String filterName, String filterValue) {
        qCurrentRequestType = requestType;
        qCurrentFilter = filterName;
        qCurrentFilterValue = filterValue;
    }

    public void setConcerts(Object[] concerts) {
        this.concerts = concerts;

        if (mConcertsHash == null) {
            mConcertsHash = new HashMap();
        } else {
            mConcertsHash.remove("concerts");
            mConcertsHash.remove("total_records");
        }

        mConcertsHash.put("concerts", concerts);
        // total_records is stored as a string to match the parsed API form, which callers read
        // with toString and parseInt.
        mConcertsHash.put("total_records", Integer.toString(concerts.length));
    }

    /**
     * Callback for handling network requests from the Concerts object.
     */
    private class ConcertsFenberenApiSyncListener implements FenberenApiSyncListener {
        /**
         * Callback to return results to
         */
        private FenberenApiSyncListener qOriginalRequestCallback;

        /**
         * Unique cache key used to save concert data
         */
        private String qCacheKey;

        public ConcertsFenberenApiSyncListener(FenberenApiSyncListener originalRequestCallback) {
            qOriginalRequestCallback = originalRequestCallback;
        }

        @Override
        public void onResponseReceived(HashMap resHashMap, String key, String data, String jsonStr) {
            // Success means a map with no "error" key. A null map marks a network failure. A map
            // with "error" sets the message from that entry, replacing the generic text.
            if (resHashMap != null && resHashMap.containsKey("error") == false) {
                mConcertsHash = resHashMap;
                // Caching happens only when total_records is positive, and uses the key set for
                // this listener's request.
                totalrecords = Integer.parseInt(mConcertsHash.get("total_records").toString());
                if (totalrecords > 0) {
                    // Only cache data if result is not empty
                    if (qCacheKey != null)
                        FenberenApplication.Fenberen.loadedconcertslists.put(qCacheKey, new SoftReference(jsonStr));
                }
                concerts = (Object[]) mConcertsHash.get("concerts");
            } else {
                if (resHashMap == null) {
                    qNetworkError = true;
                } else {
                    qApiErrorMessage = FenberenApplication.Fenberen.getString(R.string.General_Processing_Error);
                    if (resHashMap.containsKey("error")) {
                        qApiErrorMessage = resHashMap.get("error").toString();
                    }
                }
            }

            // The original callback always runs, on success and on failure, with the unmodified
            // response.
            qOriginalRequestCallback.onResponseReceived(resHashMap, key, data, jsonStr);
        }

        public void setCacheKey(String key) {
            qCacheKey = key;
        }
    }
}
