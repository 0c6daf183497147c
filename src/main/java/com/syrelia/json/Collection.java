/*
 * Sends requests that add or remove a concert or a track from the WatchLater collection, and reads
 * or changes that membership in an item's deserialized hash. Both public add/remove entry points
 * go through one private method, which builds the request body, picks an endpoint from the action
 * code and passes a parameter map to FenberenApiAsync together with the caller's listener. The
 * check and update methods work on the item's collections entry, an Object array of collection
 * names.
 */
package com.syrelia.json;

import android.content.Context;

import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Collection
{
    // 0 = concert's add to myQ
    public static final int ADD_TO_MY_Q_CONCERTS = 0;
    // 1 = concert's remove from myQ
    public static final int REMOVE_FROM_MY_Q_CONCERTS = 1;
    // 2 = track's add to myQ
    public static final int ADD_TO_MY_Q_TRACKS = 2;
    // 3 = track's remove from myQ
    public static final int REMOVE_FROM_MY_Q_TRACKS = 3;
    // On track, means we are dealing with a concert
    public static final int NO_TRACK = -1;

    /**
     * This one value is used in the endpoint paths, in the request body and in the membership
     * checks, so changing it changes all three.
     */
    public static final String WATCH_LATER = "WatchLater";

    /**
     * CONSTANTS
     * API_URL should not be user facing. It just dynamically specify which webservice links to get
     */
    private static final String API_URL_ADD_TO_MY_Q_CONCERTS = "collections/addconcert/" + WATCH_LATER;
    private static final String API_URL_REMOVE_FROM_MY_Q_CONCERTS = "collections/removeconcert/" + WATCH_LATER;
    private static final String API_URL_ADD_TO_MY_Q_TRACKS = "collections/addtrack/" + WATCH_LATER;
    private static final String API_URL_REMOVE_FROM_MY_Q_TRACKS = "collections/removetrack/" + WATCH_LATER;

    public static void addOrRemoveMyQConcert(final Context context, final int add_or_remove, final String concert_data, final int concert_id, final int webService, final int secureWebService , FenberenApiSyncListener fenberenApiSyncListener)
    {
        // Passing NO_TRACK keeps track_number out of the request body.
        addOrRemoveMyQConcertOrTrack(context, add_or_remove, concert_data, concert_id, NO_TRACK, webService, secureWebService, fenberenApiSyncListener);
    }
    private static void addOrRemoveMyQConcertOrTrack(final Context context, final int add_or_remove, final String track_or_concert_data, final int concert_id, final int track_number, final int webService, final int secureWebService, FenberenApiSyncListener fenberenApiSyncListener)
    {
        // The caller's fragment is joined as is, so it must already fit the format wrapJSONArgs
        // expects; for concert 12, track 3 the text
        // ,collection:"WatchLater",concert_id:12,track_number:3 is appended.
        String stWrappedJsonData = JSONHandlers.wrapJSONArgs(track_or_concert_data + ",collection:\""+ WATCH_LATER +"\",concert_id:"+ concert_id + ((track_number != NO_TRACK) ? (",track_number:" + track_number) : ""));
        String API_URL = null;
        switch (add_or_remove)
        {
            case ADD_TO_MY_Q_CONCERTS:
                API_URL = API_URL_ADD_TO_MY_Q_CONCERTS;
                break;
            case REMOVE_FROM_MY_Q_CONCERTS:
                API_URL = API_URL_REMOVE_FROM_MY_Q_CONCERTS;
                break;
            case ADD_TO_MY_Q_TRACKS:
                API_URL = API_URL_ADD_TO_MY_Q_TRACKS;
                break;
            case REMOVE_FROM_MY_Q_TRACKS:
                API_URL = API_URL_REMOVE_FROM_MY_Q_TRACKS;
                break;
            // A code outside 0 to 3 leaves API_URL null, and the null still goes into the map.
            default:
                break;
        }

        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("FenberenApiSyncListener", fenberenApiSyncListener);
        hashMap.put("Context", context);
        hashMap.put("ApiService", API_URL);
        hashMap.put("wrappedJsonString",stWrappedJsonData);
        hashMap.put("isSecure", true);
        hashMap.put("webService", webService);
        hashMap.put("secureWebService", secureWebService);
        hashMap.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());
        // The method returns nothing, so the outcome can only reach the caller through the
        // listener stored in the map.
        FenberenApiAsync.START_API_REQUEST(hashMap);
    }
    public static void addOrRemoveMyQTrack(final Context context, final int add_or_remove, final String track_data, final int concert_id, final int track_number, final int webService, final int secureWebService, FenberenApiSyncListener fenberenApiSyncListener)
    {
        // The switch does not tie codes to item types, so a concert code given here still picks a
        // concert endpoint.
        addOrRemoveMyQConcertOrTrack(context, add_or_remove, track_data, concert_id, track_number, webService, secureWebService, fenberenApiSyncListener);
    }


    public static boolean isThisConcertInsideMyQConcerts(HashMap complete_hash)
    {
        return isThisConcertOrTrackInsideMyQ(complete_hash);
    }
    /**
     * Concerts and tracks share this test because both keep membership in the same collections
     * array.
     */
    private static boolean isThisConcertOrTrackInsideMyQ(HashMap complete_hash)
    {
        boolean myQStatus = false;
        // A missing collections entry counts as not in WatchLater instead of failing.
        if(complete_hash.get("collections") != null)
        {
            Object[] collections = (Object[])complete_hash.get("collections");
            // contains uses equals, so only an entry equal to WATCH_LATER counts.
            myQStatus = Arrays.asList(collections).contains(WATCH_LATER);
        }
        return myQStatus;
    }
    public static boolean isThisTrackInsideMyQTracks(HashMap complete_hash)
    {
        return isThisConcertOrTrackInsideMyQ(complete_hash);
    }

    /**
     * Requires a collections array in the hash; it is copied into an ArrayList because the list
     * from Arrays.asList has a fixed size and would throw on add or remove.
     */
    public static HashMap updateTrackMyQData(int add_or_remove, HashMap hashMap)
    {
        // CREATE A CLONE LIST
        List<Object> myQList = new ArrayList<Object>(Arrays.asList((Object[])hashMap.get("collections")));

        switch (add_or_remove)
        {
            // remove from track
            case REMOVE_FROM_MY_Q_TRACKS:
                // Removes only the first matching entry.
                myQList.remove(WATCH_LATER);
                break;

            // add to track
            case ADD_TO_MY_Q_TRACKS:
                // Adds without checking for an existing entry, so adding twice leaves two entries
                // and one remove leaves one.
                myQList.add(WATCH_LATER);
                break;

            default:
                break;
        }
        // UPDATE
        Object[] myQString = new Object[myQList.size()];
        // Concert codes fall to default, so the array is rebuilt with the same contents.
        for (int i=0;i<myQString.length;i++) myQString[i] = myQList.get(i);
        // The map passed in is changed in place and is the same object returned.
        hashMap.put("collections", myQString);

        // SET
        return hashMap;
    }
}
