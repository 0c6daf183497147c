/*
 * Builds and starts the third-party web-cast API calls. Each request method wraps its arguments in
 * a JSON object and packs that with the listener, the application context, a service name, a
 * secure flag, the two web-service resource ids and the user agent into a map. It hands the map to
 * FenberenApiAsync.START_API_REQUEST and returns the same map. The controller holds no fields, so
 * its parcel form is empty.
 */
package com.fenberen.auth.tppauth.api;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.fenberen.auth.tppauth.api.interfaces.TPPWebCastsRequest;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TPPWebCastsController implements TPPWebCastsRequest {
    public final String TAG = TPPWebCastsController.class.getSimpleName();

    public TPPWebCastsController() {
        Log.d(TAG, "TPPWebCastsController() created");
    }

    /**
     * Reads nothing because writeToParcel writes nothing. If fields are ever parcelled, both sides
     * must read and write them in the same order.
     */
    private TPPWebCastsController(Parcel in) {

    }

    /**
     * All this does is specify that we don't have any special data types to specify.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This controller holds no state, so nothing is written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

    }

    public static final Parcelable.Creator<TPPWebCastsController> CREATOR
            = new Parcelable.Creator<TPPWebCastsController>() {
        public TPPWebCastsController createFromParcel(Parcel in) {
            return new TPPWebCastsController(in);
        }

        public TPPWebCastsController[] newArray(int size) {
            return new TPPWebCastsController[size];
        }
    };

    public HashMap getProviders(String token, FenberenApiSyncListener listener) {
        // Only a JSONException is caught. The request is still sent with whatever keys were put
        // before the failure.
        JSONObject objDocument = new JSONObject();
        try {
            objDocument.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, Object> hashMapApi = new HashMap<>();
        hashMapApi.put("FenberenApiSyncListener", listener);
        hashMapApi.put("Context", FenberenApplication.Fenberen);
        // The service constant's toString() value is the only entry that tells the three request
        // methods apart. Every other map entry is built the same way in each.
        hashMapApi.put("ApiService", API_TPP_WEB_CASTS_GET_PROVIDERS.toString());
        hashMapApi.put("wrappedJsonString", objDocument.toString());
        hashMapApi.put("isSecure", true);
        // These are int resource ids, not the resolved URL strings.
        hashMapApi.put("webService", R.string.web_services);
        hashMapApi.put("secureWebService", R.string.secure_web_services);
        hashMapApi.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

        FenberenApiAsync.START_API_REQUEST(hashMapApi);
        // Returns the same map object that was passed to START_API_REQUEST.
        return hashMapApi;
    }

    public HashMap getlist(TPP tpp, FenberenApiSyncListener listener) {
        JSONObject objDocument = new JSONObject();
        try {
            // Only JSONException is caught here. Any other exception thrown by the tpp accessors
            // propagates to the caller, and no request is started.
            objDocument.put("token", tpp.getTppAuthResponse().getMixedToken());
            objDocument.put("provider", tpp.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, Object> hashMapApi = new HashMap<>();
        hashMapApi.put("FenberenApiSyncListener", listener);
        hashMapApi.put("Context", FenberenApplication.Fenberen);
        hashMapApi.put("ApiService", API_TPP_WEB_CASTS_GET_LIST.toString());
        hashMapApi.put("wrappedJsonString", objDocument.toString());
        hashMapApi.put("isSecure", true);
        hashMapApi.put("webService", R.string.web_services);
        hashMapApi.put("secureWebService", R.string.secure_web_services);
        hashMapApi.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

        FenberenApiAsync.START_API_REQUEST(hashMapApi);
        return hashMapApi;
    }

    public HashMap ping (@Nullable String strEvent, String strToken, int intWebcastId, int intWebcastTypeId, float floatTimePlayed, float floatCurrentPosition, FenberenApiSyncListener listener) {
        JSONObject objDocument = new JSONObject();
        try {
            // TextUtils.isEmpty is true for both null and "", so the "event" key is left out
            // entirely rather than sent empty.
            if ( !TextUtils.isEmpty(strEvent) ) {
                objDocument.put("event", strEvent);
            }
            objDocument.put("token", strToken);
            objDocument.put("webcast_id", intWebcastId);
            objDocument.put("webcast_type_id", intWebcastTypeId);
            // The float widens to a double. A NaN or infinite value makes put throw JSONException,
            // so current_position is skipped while the rest of the request still goes out.
            objDocument.put("time_played", floatTimePlayed);
            objDocument.put("current_position", floatCurrentPosition);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, Object> hashMapApi = new HashMap<>();
        hashMapApi.put("FenberenApiSyncListener", listener);
        hashMapApi.put("Context", FenberenApplication.Fenberen);
        hashMapApi.put("ApiService", API_TPP_WEB_CASTS_PING.toString());
        hashMapApi.put("wrappedJsonString", objDocument.toString());
        hashMapApi.put("isSecure", true);
        hashMapApi.put("webService", R.string.web_services);
        hashMapApi.put("secureWebService", R.string.secure_web_services);
        hashMapApi.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

        FenberenApiAsync.START_API_REQUEST(hashMapApi);
        return hashMapApi;
    }

}
