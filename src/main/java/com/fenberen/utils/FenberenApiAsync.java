package com.fenberen.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.syrelia.json.GeneralObjectDeserializer;
import com.syrelia.json.JSONHandlers;
import com.google.gson.JsonSyntaxException;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.ParseException;

/**
 * Class that is responsible for interacting with the FenberenApi on a separate thread. The doInBackground() method of the AsyncTask
 * makes the api call and deserializes the returned json. Then we are able to get notified of the result by implementing the
 * listener interface FenberenApiSyncListener which is supplied in the Data hashmap
 * 
 */
public class FenberenApiAsync extends AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> {
    private static final String	    TAG	     = "FenberenApiAsync";
    private String	                mApiService;
    private FenberenApiSyncListener	apiRequestListener;
    
    private String jsonUpString;
    private String jsonReturnString;
    
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void START_API_REQUEST(final HashMap<String, Object> data)
    {
        // From Honeycomb on, execute() runs tasks one after another, so the thread pool lets
        // several API requests run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            new FenberenApiAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        }
        else
        {
            new FenberenApiAsync().execute(data);
        }
    }

    @Override
    protected HashMap<String, Object> doInBackground(final HashMap<String, Object>... params) {
        // Only the first map passed in is read; any further maps are ignored.
        mApiService = (String) params[0].get("ApiService");
        apiRequestListener = (FenberenApiSyncListener) params[0].get("FenberenApiSyncListener");
        jsonUpString = (String) params[0].get("wrappedJsonString");
      
        jsonReturnString = null;
        try {
            // The merchant services take no secure web service id, so they use the getJSONData
            // overload without one. The casts unbox, so a missing "webService" entry throws.
            if((Integer) params[0].get("webService") == R.string.merchant_web_services || (Integer) params[0].get("webService") == R.string.merchant_packages_web_services )
            {
                jsonReturnString = JSONHandlers.getJSONData(FenberenApplication.Fenberen, (String) params[0].get("ApiService"), (String) params[0].get("wrappedJsonString"), (Boolean) params[0].get("isSecure"), (Integer) params[0].get("webService"), (String) params[0].get("UserAgent") );
            }
            else {
                jsonReturnString = JSONHandlers.getJSONData(FenberenApplication.Fenberen, (String) params[0].get("ApiService"), (String) params[0].get("wrappedJsonString"), (Boolean) params[0].get("isSecure"),
                                                                               (Integer) params[0].get("webService"), (Integer) params[0].get("secureWebService"), (String) params[0].get("UserAgent"));
                
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A failed request or a parse error both give a null result, so a listener must handle
        // null and can tell the two apart through jsonReturnString.
        if (jsonReturnString != null) {
        	//return the deserialized hashmap to onPostExecute()...
            try {
            	return (HashMap<String, Object>) GeneralObjectDeserializer.fromJson(jsonReturnString);
            }catch(JsonSyntaxException exception){

        		Logging.logInfoIfEnabled(TAG, "There was an error parsing the json string...", 6);
        		Logging.logInfoIfEnabled((TAG), jsonReturnString, 5);
        		exception.printStackTrace();
        	}
        }
        return null;
    }
    
    
	@Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
    
    @Override
    protected void onPostExecute(HashMap<String, Object> responseData)
    {
        super.onPostExecute(responseData);
        // Runs on the UI thread; the listener is taken from the "FenberenApiSyncListener" entry of
        // the data map and must be present, or this throws.
        apiRequestListener.onResponseReceived(responseData, mApiService, jsonUpString, jsonReturnString);
    }
    
}
