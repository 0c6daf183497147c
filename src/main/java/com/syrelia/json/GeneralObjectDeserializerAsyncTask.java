/*
 * Runs GeneralObjectDeserializer on a background thread and reports the result to a listener. The
 * static deserialize method builds a task that stores the listener and three strings.
 * doInBackground parses the JSON text, and onPostExecute passes the map and the stored strings to
 * the listener on the main thread.
 */
package com.syrelia.json;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

public class GeneralObjectDeserializerAsyncTask extends AsyncTask<String, Object, HashMap<Object, Object>> {
	FenberenApiSyncListener qCallback;
	String qApiService, qJsonUp, qJsonReturn;

	public GeneralObjectDeserializerAsyncTask(FenberenApiSyncListener callback, String apiService, String jsonUp, String jsonRet) {
		this.qCallback = callback;
		this.qApiService = apiService;
		this.qJsonUp = jsonUp;
		this.qJsonReturn = jsonRet;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void deserialize(String json, String apiService, String jsonUp, FenberenApiSyncListener callback) {
		// From API 11 the thread pool lets several parses run at once; older versions fall back to
		// plain execute.
		if (Build.VERSION.SDK_INT >= 11)
			new GeneralObjectDeserializerAsyncTask(callback, apiService, jsonUp, json).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);
		else
			new GeneralObjectDeserializerAsyncTask(callback, apiService, jsonUp, json).execute(json);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected HashMap<Object, Object> doInBackground(String... params) {
		// The top-level JSON must be an object, because only objects deserialize to a HashMap.
		return (HashMap<Object, Object>) GeneralObjectDeserializer.fromJson(params[0]);
	}

	@Override
	protected void onPostExecute(HashMap<Object, Object> result) {
		this.qCallback.onResponseReceived((HashMap) result, this.qApiService, this.qJsonUp, this.qJsonReturn);
	}
}
