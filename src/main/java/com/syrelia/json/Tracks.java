/*
 * Asks the server for the user's WatchLater track collection with a single asynchronous request;
 * the reply goes straight to the listener passed in.
 */
package com.syrelia.json;

import android.content.Context;

import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

public class Tracks {
	
	public static final String WATCH_LATER = "WatchLater";
	private static final String API_URL_GET_MY_Q_TRACKS_LIST = "tracks/getlist/";
	
    public static void getMyQTracks(Context context, String qTrackPostData, int webServices, int secureWebServices, FenberenApiSyncListener listenerReference){
    	// qTrackPostData must be a bare key-value fragment such as token:"abc". The body becomes
    	// token:"abc",collection:"WatchLater" followed by the codec text, then wrapped.
    	final String wrappedJson = JSONHandlers.wrapJSONArgs(qTrackPostData + ",collection:\"" + WATCH_LATER + "\"" + Utils.getCodec(FenberenApplication.Fenberen));
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("FenberenApiSyncListener", listenerReference);
		hashMap.put("Context", context);
		hashMap.put("ApiService", API_URL_GET_MY_Q_TRACKS_LIST);
		hashMap.put("wrappedJsonString", wrappedJson);
		hashMap.put("isSecure", true);
		hashMap.put("webService", webServices);
		hashMap.put("secureWebService", secureWebServices);
		hashMap.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());
		// Returns at once; no caching is done here, so each call sends a new request.
		FenberenApiAsync.START_API_REQUEST(hashMap);
    }

}
