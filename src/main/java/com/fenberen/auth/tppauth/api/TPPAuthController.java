/*
 * Builds and starts the two provider auth requests: linking a provider to a signed-in account, and
 * logging a guest in through a provider. Each method puts credentials and identity fields into a
 * JSON body, bundles it with the listener, application context, service name, security flag, web
 * service resource ids and user agent into a request map, hands that map to FenberenApiAsync and
 * returns it. The class holds no state, so its Parcel form is empty.
 */
package com.fenberen.auth.tppauth.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrelia.json.UserProfile;
import com.fenberen.auth.tppauth.api.interfaces.TPPAuthRequest;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TPPAuthController implements Parcelable, TPPAuthRequest {

    /* public variables */

    public static final Parcelable.Creator<TPPAuthController> CREATOR = new Parcelable.Creator<TPPAuthController>() {
        public TPPAuthController createFromParcel(Parcel in) {
            return new TPPAuthController(in);
        }

        public TPPAuthController[] newArray(int size) {
            return new TPPAuthController[size];
        }
    };

    /* public constructors */

    public TPPAuthController() {
    }

    /**
     * Nothing is read, matching the empty writeToParcel.
     */
    private TPPAuthController(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public HashMap link(UserProfile pUserProfile, TPP aTPP, FenberenApiSyncListener fenberenApiSyncListener) {
        // The link payload carries the account token plus the provider's stored username, password
        // and label.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", pUserProfile.getToken().getToken());
            jsonObject.put("username", aTPP.getTppUserProfile().getUserName());
            jsonObject.put("password", aTPP.getTppUserProfile().getPassword());
            jsonObject.put("provider", aTPP.getLabel());
        } catch (JSONException e) {
            // A JSONException is only printed; the request is still sent with whichever keys were
            // added before it.
            e.printStackTrace();
        }

        HashMap<String, Object> requestState = new HashMap<>();
        requestState.put("FenberenApiSyncListener", fenberenApiSyncListener);
        requestState.put("Context", FenberenApplication.Fenberen);
        // API_TPP_AUTH_LINK comes from the TPPAuthRequest interface and is stored under ApiService
        // as a string.
        requestState.put("ApiService", API_TPP_AUTH_LINK.toString());
        requestState.put("wrappedJsonString", jsonObject.toString());
        // Both the plain and secure web service resource ids go into the map alongside the
        // isSecure flag.
        requestState.put("isSecure", true);
        requestState.put("webService", R.string.web_services);
        requestState.put("secureWebService", R.string.secure_web_services);
        requestState.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());
        FenberenApiAsync.START_API_REQUEST(requestState);

        // The returned map is the same object given to FenberenApiAsync, not a response.
        return requestState;
    }

    @Override
    public HashMap login(UserProfile pUserProfile, TPP pTPP, ArrayList<String> pPublisherData, FenberenApiSyncListener fenberenApiSyncListener) {
        // The login payload sends the guest's current token as guest_token, along with the
        // provider credentials, publisher data, app name, device id and build.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", pTPP.getTppUserProfile().getUserName());
            jsonObject.put("password", pTPP.getTppUserProfile().getPassword());
            jsonObject.put("provider", pTPP.getLabel());
            jsonObject.put("guest_token", pUserProfile.getToken().getToken());
            jsonObject.put("publisher_data", pPublisherData);
            jsonObject.put("app_name", pUserProfile.getAppName());
            jsonObject.put("device_id", pUserProfile.getDevice());
            jsonObject.put("app_build", pUserProfile.getBuildVersion());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same request map layout as link, differing only in service name and payload.
        HashMap<String, Object> requestState = new HashMap<>();
        requestState.put("FenberenApiSyncListener", fenberenApiSyncListener);
        requestState.put("Context", FenberenApplication.Fenberen);
        requestState.put("ApiService", API_TPP_AUTH_LOGIN.toString());
        requestState.put("wrappedJsonString", jsonObject.toString());
        requestState.put("isSecure", true);
        requestState.put("webService", R.string.web_services);
        requestState.put("secureWebService", R.string.secure_web_services);
        requestState.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());
        FenberenApiAsync.START_API_REQUEST(requestState);

        return requestState;
    }

    @Override
    public HashMap unLink(UserProfile pUserProfile, TPP aTPP, FenberenApiSyncListener fenberenApiSyncListener) {
        return null;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
