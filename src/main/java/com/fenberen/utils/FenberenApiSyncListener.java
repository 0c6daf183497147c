package com.fenberen.utils;

import java.util.HashMap;

/**
 * Interface to attach the asynchronous method call to. Can be used to notify an activiy/service
 * when some data being loading async has been completed.
 *
 */
public interface FenberenApiSyncListener {
    /**
     * @param responseReturned - HashMap returned from the API
     * @param api - the String name of the API that was used to generate the returned HashMap
     * @param jsonUpString - the String API call that was sent to get the returned HashMap
     * @param jsonReturnString - the raw json String returned by the API
     */
    public void onResponseReceived(HashMap<String, Object> responseReturned, String api, String jsonUpString, String jsonReturnString);
}
