/*
 * Reads and changes the Facebook link and the Facebook sharing settings for the user whose session
 * token the UserProfile holds. The read methods block on JSONHandlers.getJSONData and parse the
 * reply with GeneralObjectDeserializer. The two setters build a parameter map and hand it to
 * FenberenApiAsync.START_API_REQUEST, so their result arrives later through the caller's listener.
 * Each request starts from the token's JSON string, and extra "name:value" pairs are appended
 * after a comma before the arguments are wrapped.
 */
package com.syrelia.json;

import android.content.Context;

import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

public class FacebookConnect {
    public static int REQUEST_TYPE_CHECK_FB_LINKED = 20;
    public static int REQUEST_TYPE_FB_UNLINK = 21;
    private UserProfile up;
    private Context context;

    public FacebookConnect(Context context, UserProfile up) {
        this.up = up;
        this.context = context;
    }

    public boolean checkFacebookLinked() {
        String jdata = JSONHandlers.getJSONData(context, "users/profile_extended", up.getToken().getJsonString(), R.string.web_services, R.string.secure_web_services, FenberenApplication.getFenberenPackageUserAgent());
        HashMap user = (HashMap) GeneralObjectDeserializer.fromJson(jdata);
        Object[] profiles = (Object[]) user.get("profile_providers");
        // Returns true at the first provider entry whose name equals "Facebook", ignoring case,
        // and false when no entry matches or the array is empty.
        for (Object p : profiles) {
            HashMap ph = (HashMap) p;
            String provider = (String) ph.get("provider");
            if (provider.equalsIgnoreCase("Facebook")) {
                return true;
            }

        }
        return false;
    }

    public boolean checkIfConcertSharingOn() {
        boolean check = false;
        // A null response counts as 0, so sharing reads as off. Only a publish_watched value of
        // exactly 1 turns it on; for example, 2 leaves check false.
        HashMap hm = getFacebookVariables();

        //if turned on
        if ((hm != null ? ((Number) ((HashMap) hm.get("vars")).get("publish_watched")).intValue() : 0) == 1)
            check = true;

        return check;
    }

    public HashMap getFacebookVariables() {
        HashMap response = null;
        String key = up.getToken().getJsonString();
        // The parsed map is expected to hold a "vars" map, which checkIfConcertSharingOn reads.
        String jdata = JSONHandlers.getJSONData(context, "fbconnect/getvariables/", JSONHandlers.wrapJSONArgs(key), R.string.web_services, R.string.secure_web_services, FenberenApplication.getFenberenPackageUserAgent());
        response = (HashMap) GeneralObjectDeserializer.fromJson(jdata);
        return response;
    }

    public void setFenberenFBLinked(String access_token, int web_server, int secure_server, FenberenApiSyncListener listener) { //sends access token to Fenberen, or unlinks if none
        String apiService;
        String key = up.getToken().getJsonString();
        String wrappedJsonString;

        // A null token selects the unlink service and sends only the session token. Otherwise the
        // call links, sending key + ",access_token:abc" for a token of "abc".
        if (access_token == null)
            apiService = "fbconnect/unlink/";
        else {
            apiService = "fbconnect/link/";
            key += "," + "access_token" + ":" + access_token;
        }

        wrappedJsonString = JSONHandlers.wrapJSONArgs(key);

        // The map keys are the names FenberenApiAsync reads, and the listener receives the
        // response asynchronously.
        HashMap reqParams = new HashMap();
        reqParams.put("FenberenApiSyncListener", listener);
        reqParams.put("Context", context);
        reqParams.put("ApiService", apiService);
        reqParams.put("wrappedJsonString", wrappedJsonString);
        reqParams.put("isSecure", true);
        reqParams.put("webService", web_server);
        reqParams.put("secureWebService", secure_server);
        reqParams.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

        FenberenApiAsync.START_API_REQUEST(reqParams);
    }

    public void setFenberenFBPublishWatchedVariables(boolean enable, int web_server, int secure_server, FenberenApiSyncListener listener) {
        String key = up.getToken().getJsonString();
        String wrappedJsonString;
        String varValues;

        int value1, value2;
        // Both variables always get the same value, so enable=true sends
        // ",var[publish_watched]:1,var[publish_watched_notify]:1".
        if (enable) {
            value2 = value1 = 1;
        } else {
            value2 = value1 = 0;
        }

        varValues = "," + "var[publish_watched]:" + value1;
        varValues += "," + "var[publish_watched_notify]:" + value2;
        wrappedJsonString = JSONHandlers.wrapJSONArgs(key + varValues);

        HashMap reqParams = new HashMap();
        reqParams.put("FenberenApiSyncListener", listener);
        reqParams.put("Context", context);
        reqParams.put("ApiService", "fbconnect/setvariables/");
        reqParams.put("wrappedJsonString", wrappedJsonString);
        reqParams.put("isSecure", true);
        reqParams.put("webService", web_server);
        reqParams.put("secureWebService", secure_server);
        reqParams.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

        FenberenApiAsync.START_API_REQUEST(reqParams);
    }
}
