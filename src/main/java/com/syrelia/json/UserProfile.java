/*
 * Holds one user's account details, device identity and session token, and makes the web-service
 * calls that register, log in, update, look up and check the subscription of that account. Fields
 * marked @Expose form the request body that gson writes for registering, password login and
 * password retrieval, while gson2 writes every field and is used for Token payloads and for
 * reading token responses. Most login methods build a JSON object and pass it to
 * processLoginWithPartnerProgramParams, which adds any partner program data and posts it. A
 * returned token is stored in tokenref, which later subscription and profile calls read. Profile
 * responses write name, email and gender back into an instance, and the object moves between
 * Android components as a Parcelable in one fixed field order.
 */
package com.syrelia.json;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Parcelable {

    private static final String TAG = "UserProfile";

    /**
     * Endpoints chosen by getOrRefreshGuestToken: the create path when no old guest token is
     * given, the regenerate path when one is.
     */
    private static final String SESSION_CREATE_GUEST_TOKEN = "sessions/createGuestToken";
    private static final String SESSION_REGEN_GUEST_TOKEN = "sessions/regenerateGuestToken";


    /**
     * These codes are the cases of the switch in doSocialLogin, which picks the endpoint and the
     * name of the token parameter from them, and after a successful social login the code is kept
     * as loginType.
     */
    public static final int SOCIAL_LOGIN_FACEBOOK = 0;
    public static final int SOCIAL_LOGIN_GOOGLEPLUS = 1;
    public static final int SOCIAL_LOGIN_AMAZON = 2;

    public static final int THIRD_PARTY_LOGIN = 3;

    /**
     * Negative values keep these apart from the provider codes 0 to 3; getEmail and isGuest test
     * for GUEST_LOGIN, and DEFAULT_FENBEREN_LOGIN is the starting loginType.
     */
    public static final int GUEST_LOGIN = -2;
    public static final int DEFAULT_FENBEREN_LOGIN = -1;


    @Expose
    private String app_name;
    @Expose
    private String app_build;
    @Expose
    private String email;
    @Expose
    private String password;
    @Expose
    private String name;
    @Expose
    private String gender;
    @Expose
    private String token;
    @Expose
    private String device_id;
    @Expose
    private String device_agent;
    /**
     * Not exposed, so gson output never contains it; login methods store the session here, and
     * UpdateProfile carries it from the old profile to the new one.
     */
    private Token tokenref;
    /**
     * Set by failed calls and read through getError; only Register resets it to null before
     * parsing its response.
     */
    private String error;
    private Device qDevice;
    private Gson gson, gson2;
    /**
     * Starts as an empty object so its length() check works before any params are set; when it has
     * entries it is sent as publisher_data with each login request.
     */
    private JSONObject mPartnerProgramParams = new JSONObject();

    /**
     * Taken from the new_user field of a successful social login response.
     */
    private boolean mSocialLoginIsNewUser = false;

    //add 'loginType' value with persistence
    private int loginType = DEFAULT_FENBEREN_LOGIN;


    // Parcelable Methods
    protected UserProfile(Parcel in) {
        // Reads follow exactly the order writeToParcel writes; adding or moving a field in one
        // method but not the other shifts every later value.
        app_name = in.readString();
        app_build = in.readString();
        email = in.readString();
        password = in.readString();
        name = in.readString();
        gender = in.readString();
        token = in.readString();
        device_id = in.readString();
        device_agent = in.readString();
        // The Token class loader is passed so the nested Parcelable can be found when it is read
        // back.
        tokenref = in.readParcelable(Token.class.getClassLoader());
        // add Gson member vars
        initGsons();
        error = in.readString();
        qDevice = in.readParcelable(Device.class.getClassLoader());

        try {
            // The params were written as JSON text; if parsing fails the field keeps the empty
            // object from its initializer, which runs before this constructor body.
            mPartnerProgramParams = new JSONObject(in.readString());

        } catch (JSONException jsone) {

            jsone.printStackTrace();
        }

        // The boolean travels as a byte, 1 for true and 0 for false.
        mSocialLoginIsNewUser = in.readByte() != 0;

        loginType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor field for field; the two Gson instances are not
        // written and are recreated on read.
        dest.writeString(app_name);
        dest.writeString(app_build);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(name);
        dest.writeString(gender);
        dest.writeString(token);
        dest.writeString(device_id);
        dest.writeString(device_agent);
        dest.writeParcelable(tokenref, flags);
        dest.writeString(error);
        dest.writeParcelable(qDevice, flags);
        // Written as JSON text, which the Parcel constructor parses back into an object.
        dest.writeString(mPartnerProgramParams.toString());

        dest.writeByte((byte) (mSocialLoginIsNewUser ? 1 : 0));

        dest.writeInt(loginType);
    }

    /**
     * Android uses this creator to rebuild UserProfile objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {

        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
    // END Parcelable Methods

    private void initGsons() {
        // Excluding fields without @Expose keeps tokenref, error, qDevice and the partner params
        // out of request bodies built with gson.
        gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .create();

        // A plain Gson that handles every non-transient field, used for Token objects.
        gson2 = new GsonBuilder().create();
    }

    public UserProfile(String Email, String Password, String Name,
                       String Gender, String app_name, String app_build, Device qDevice) {

        // Device, app name and build are set first by the three-argument constructor, then the
        // credentials and personal fields are filled in.
        this(app_name, app_build, qDevice);

        email = Email;
        password = Password;
        name = Name;
        gender = Gender;
    }

    public UserProfile(String app_name, String app_build, Device qDevice) {
        // Must run before any serialization, since gson and gson2 are not otherwise set on this
        // path.
        initGsons();

        this.app_name = app_name;
        this.app_build = app_build;

        // Keeps its own Device built from the given one and takes the device id from it.
        this.qDevice = new Device(qDevice);

        device_id = this.qDevice.getDeviceID();
        // The agent combines the application's app_name string resource with the given app name
        // and build.
        device_agent = Device.buildDeviceAgent(
                FenberenApplication.Fenberen.getString(R.string.app_name), app_name,
                app_build);
    }

    /**
     * Posts the exposed fields to users/register/ and returns the parsed success flag; on failure
     * error holds the response's error text, or "Error" when neither success nor error can be read
     * or no object came back.
     */
    public boolean Register(Context c, int webService, int secureWebService)
            throws JSONException {
        String json = gson.toJson(this);
        String jsonString = JSONHandlers.getJSONData(c, "users/register/",
                new JSONObject(json), true, webService, secureWebService,
                FenberenApplication.getFenberenPackageUserAgent());

        boolean result = false;
        // The response is expected to be a JSON object deserialized into a HashMap; a null result
        // is treated as no response.
        Object apiResponse = GeneralObjectDeserializer.fromJson(jsonString);
        error = null;
        if (apiResponse != null) {
            HashMap p = (HashMap) apiResponse;

            try {
                // Boolean.parseBoolean is true only for the text "true" in any case, so a success
                // value such as 1 gives false without setting error; a missing success key throws
                // and reaches the fallback below.
                result = Boolean.parseBoolean((p.get("success")).toString());
            } catch (Exception ex) {

                // fall back to the error message of the response, if any
                try {
                    ex.printStackTrace();
                    error = (p.get("error")).toString();
                } catch (Exception exex) {
                    ex.printStackTrace();
                    error = "Error";
                }
            }

        } else {
            // no JSON object received
            error = "Error";
        }

        return result;
    }

    public UserProfile UpdateProfile(Fragment f, UserProfile oldProfile, UserProfile newProfile, int webService, int secureWebService) {
      // Uses the fragment's host activity as the context for the overload below.
      return UpdateProfile(f.getActivity(), oldProfile, newProfile, webService, secureWebService);
    }

    /**
     * Sends newProfile's exposed fields to users/update/ using this instance's gson; when the
     * response reports success it returns newProfile with the old session token attached,
     * otherwise null.
     */
    public UserProfile UpdateProfile(Context c, UserProfile oldProfile, UserProfile newProfile, int webService, int secureWebService) {

        // If serialization throws, the empty string is sent as the body.
        String jsonString = "";
        try {
            jsonString = gson.toJson(newProfile);

        } catch(Exception ex) {
            // do nothing
        }
        String json = JSONHandlers.getJSONData(c,
            "users/update/",
            jsonString,
            true,
                webService,
                secureWebService,
                FenberenApplication.getFenberenPackageUserAgent());

        HashMap p = (HashMap) GeneralObjectDeserializer.fromJson(json);

            boolean setProfile = Boolean.parseBoolean((p.get("success").toString()));
         if (setProfile) {
             // No copy is made: the returned object is newProfile itself, so the caller's
             // newProfile also gains oldProfile's tokenref.
             UserProfile profile = newProfile;
             // tokenref is not serialized, so carry it over from the old profile
             profile.tokenref = oldProfile.tokenref;

             return profile;
         }


        return null;
    }

    /**
     * Synchronous profile lookup: posts the given profile's Token as gson2 JSON to users/profile/,
     * then writes the returned fields into this instance and returns it, or null on failure.
     */
    @Deprecated
    public UserProfile GetUpdatedProfile(Context c, UserProfile profile, int webService, int secureWebService) {

        String json = JSONHandlers.getJSONData(c,
                "users/profile/",
                gson2.toJson(profile.getToken()), true, webService,
                secureWebService,
                FenberenApplication.getFenberenPackageUserAgent());

        //getProfile
        return createProfileFromApiResponse(this, json);
    }


    /**
     * Copies the email, gender and name values from the response map into profileToUpdate,
     * ignoring other keys and null values, and returns that same object; any exception makes the
     * result null.
     */
    private UserProfile createProfileFromApiResponse(UserProfile profileToUpdate, String jsonProfileResponse) {

        try {

            Object apiResponse = GeneralObjectDeserializer.fromJson(jsonProfileResponse);

            HashMap p = (HashMap) apiResponse;
            Iterator it = p.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                String key = (String) pairs.getKey();
                // Each value is cast to String, so a non-string value such as a number throws and
                // the method returns null, while fields copied before it stay changed.
                String value = (String) pairs.getValue();
                if (key.equals("email") && value != null) {
                    profileToUpdate.email = value;
                } else if (key.equals("gender") && value != null) {
                    profileToUpdate.gender = value;
                } else if (key.equals("name") && value != null) {
                    profileToUpdate.name = value;
                }

            }
            // setToken(Token) copies tokenref's string into token; with no tokenref this throws
            // and the whole update returns null.
            profileToUpdate.setToken(profileToUpdate.tokenref);
            profileToUpdate.setPassword(profileToUpdate.password);
            profileToUpdate.setLoginType(profileToUpdate.loginType);

            return profileToUpdate;

        } catch(Exception ex) {
            //nothing to do here
            return null;
        }
    }

    /**
     * Adds the partner program params, if any, to the request and calls the given login service.
     */
    private String processLoginWithPartnerProgramParams(Context context, String apiServiceToCall, JSONObject jsonObject, boolean isSecure) throws JSONException{
        // The params are added only when at least one entry exists, under the key publisher_data,
        // which changes the caller's jsonObject.
        if(mPartnerProgramParams.length() > 0){
            Logging.logInfoIfEnabled(TAG, "processLoginWithPartnerProgramParams :: "
                    + "partnerProgramParamsAsArray has data..." , 3);
            Logging.logInfoIfEnabled(TAG, "processLoginWithPartnerProgramParams :: "
                    + mPartnerProgramParams.toString() , 3);
            jsonObject.put("publisher_data", mPartnerProgramParams);
        }
        Logging.logInfoIfEnabled(TAG, "processLoginWithPartnerProgramParams :: calling login api : " +
                apiServiceToCall, 3);
        // The service ids are fixed to the web_services pair, so the webService and
        // secureWebService arguments given to the login methods do not reach this request.
        return JSONHandlers.getJSONData(context,
                apiServiceToCall,
                jsonObject,
                isSecure,
                R.string.web_services,
                R.string.secure_web_services,
                FenberenApplication.getFenberenPackageUserAgent());
    }

    /**
     * Builds the body from the exposed fields, including email and password, and hands it to the
     * overload that does the request.
     */
    public Boolean NormalLogin(Context c, int webService, int secureWebService)
            throws JSONException {
        return NormalLogin(c, new JSONObject(gson.toJson(this)), webService, secureWebService);
    }

    /**
     * Returns true only when the response has a token other than "false", which is stored through
     * setToken(Token) so tokenref and token match; a null response sets a network error, and any
     * other failure returns false with error unchanged.
     */
    public Boolean NormalLogin(Context c, JSONObject jsonObject, int webService, int secureWebService)
            throws JSONException{
        String json = processLoginWithPartnerProgramParams(c, "users/login/", jsonObject, true);

        if (json != null) {

            try {
                HashMap p = (HashMap) GeneralObjectDeserializer.fromJson(json);
                // For example a response of {"token":"false"} gives false, while {"token":"abc"}
                // stores a Token built from abc and gives true.
                if(p.get("token") != null) {
                    String token = (p.get("token")).toString();
                    if (token.equals("false")) {
                        return false;
                    } else {
                        setToken(new Token(token));
                        return true;
                    }
                }else{
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            error = c.getString(R.string.General_NetworkError);
        }

        return false;
    }

    /**
     * Sends the profile fields plus guest_token to the normal login path; unlike the gson body,
     * token and device_agent are left out, and org.json drops any key whose value is null.
     */
    public Boolean NormalLoginGuest(Context c, String guestToken, int webService, int secureWebService)
            throws JSONException {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("app_build", app_build);
        jsonObject.put("app_name", app_name);
        jsonObject.put("device_id", device_id);
        jsonObject.put("email", email);
        jsonObject.put("gender", gender);
        jsonObject.put("name", name);
        jsonObject.put("password", password);
        jsonObject.put("guest_token", guestToken);

        return NormalLogin(c,
                jsonObject,
                webService,
                secureWebService
        );

    }

    /**
     * Same request as NormalLogin with the exposed fields, but the result is handled by the
     * overload below.
     */
    public Boolean loginAfterRegistering(Context c, int webService, int secureWebService) throws JSONException {
        return loginAfterRegistering(c, new JSONObject(gson.toJson(this)), webService, secureWebService);
    }


    /**
     * Returns true when a token other than "false" comes back and null in every other case, never
     * false; the response is read by gson2 straight into tokenref, so the string token field is
     * not updated.
     */
    public Boolean loginAfterRegistering(Context c, JSONObject jsonObject, int webService, int secureWebService) throws JSONException {
        String json = processLoginWithPartnerProgramParams(c, "users/login/", jsonObject, true);

        try {
            // gson2 maps the response JSON onto a new Token; any failure after this line,
            // including a missing response, ends in the catch with tokenref possibly already
            // replaced.
            tokenref = gson2.fromJson(json, Token.class);
            return tokenref.getToken().equals("false") ? null : true;
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Guest variant: builds the same field set as NormalLoginGuest, including guest_token, and
     * uses the tri-state result of loginAfterRegistering.
     */
    public Boolean loginAfterRegisteringGuest(Context c, String guestToken, int webService, int secureWebService) throws JSONException {

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("app_build", app_build);
        jsonObject.put("app_name", app_name);
        jsonObject.put("device_id", device_id);
        jsonObject.put("email", email);
        jsonObject.put("gender", gender);
        jsonObject.put("name", name);
        jsonObject.put("password", password);
        jsonObject.put("guest_token", guestToken);

        return loginAfterRegistering(c,
                jsonObject,
                webService,
                secureWebService
        );
    }

    /**
     * Set the json params required by the Fenberen Partner Program and external parties
     * @param jsonObject Object containing partner program data
     */
    public void setPartnerProgramParams(JSONObject jsonObject){
        Logging.logInfoIfEnabled(TAG, "Setting Partner Program params :: " + jsonObject.toString(), 3);
        // Only the reference is kept; later login calls add this object to their request body
        // while it has entries.
        mPartnerProgramParams = jsonObject;
    }

    /**
     * Sends the text "code:" followed by the promo code to users/promocode_check and returns the
     * success flag; a null or unreadable response throws inside the try and yields false.
     */
    public boolean checkPromoCode(Context c, String PromoCode, int webService, int secureWebService) {
        String json = JSONHandlers.getJSONData(c,
                "users/promocode_check", "code:" + PromoCode, true, webService,
                secureWebService,
                FenberenApplication.getFenberenPackageUserAgent());

        HashMap p = (HashMap) GeneralObjectDeserializer.fromJson(json);
        boolean setProfile = false;

        try {
            setProfile = Boolean.parseBoolean((p.get("success").toString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return setProfile;
    }

    /**
     * Like checkPromoCode but static and with the token appended, e.g. code ABC and token xyz give
     * the body "code:ABC,token:xyz"; the user agent is built with the given context.
     */
    public static boolean assignPromoCodeToUser(Context c, String PromoCode, String Token, int webService, int secureWebService) {
        String json = JSONHandlers.getJSONData(c,
                "users/promocode/", "code:" + PromoCode + ",token:" + Token, true, webService, secureWebService,
                FenberenApplication.getFenberenPackageUserAgent(c));
        //{"success": true}
        boolean setProfile = false;

        HashMap p = (HashMap) GeneralObjectDeserializer.fromJson(json);

        try {
            setProfile = Boolean.parseBoolean((p.get("success").toString()));

        } catch (Exception ex) {
            // See if there was an error parsing the json object
            ex.printStackTrace();
        }

        return setProfile;
    }

    /**
     * Perform a common social login process sequence for all social login types.
     *
     * @param context Context of this invocation
     * @param loginType can be one of the following:
     *                     UserProfile.SOCIAL_LOGIN_AMAZON
     *                     UserProfile.SOCIAL_LOGIN_FACEBOOK
     *                     UserProfile.SOCIAL_LOGIN_GOOGLEPLUS
     * @param token String value of the social login token
     * @param webService web service resource id
     * @param secureWebService secure web service resource id
     * @return true if successful, false otherwise. In the case of a false return value, the error
     * member variable may be set with an error message.
     * @throws JSONException possibly thrown while creating a JSON object to pass to the Fenberen API.
     */
    public boolean doSocialLogin(Context context, int loginType, String token,
                                 int webService, int secureWebService) throws JSONException{

        // The base body carries only app and device identity; the overload below adds the provider
        // token and performs the request.
        JSONObject data = new JSONObject();

        data.put("app_name", app_name);
        data.put("app_build", app_build);
        data.put("device_id", device_id);

        return doSocialLogin(context, loginType, token, data.toString(),
                webService, secureWebService);
    }

    /**
     * Only for guest user upgrades to a non guest with a social login
     */
    public boolean doSocialLoginGuest(Context context, int loginType, String token, String guestToken,
                                      int webService, int secureWebService) throws JSONException {

        // Same base body as doSocialLogin, plus the device's guest token.
        JSONObject data = new JSONObject();

        data.put("app_name", app_name);
        data.put("app_build", app_build);
        data.put("device_id", device_id);
        //If you are a guest user you will pass along your device guest token
        data.put("guest_token", guestToken);
        return doSocialLogin(
                context, loginType, token, data.toString(),
                webService, secureWebService
        );
    }

    /**
     * Calls the login service of the given social provider with the access token added to the
     * JSON formatted request data.
     */
    public boolean doSocialLogin(Context context, int socialCode, String accessToken, String jsonFormated, int webService, int secureWebService) throws JSONException{


        // The caller's JSON text is parsed back into an object; text that is not a JSON object
        // throws JSONException to the caller.
        JSONObject jsonObject = new JSONObject(jsonFormated);

        String endPoint = null;
        String paramsName = null;

        // Maps the provider code to an endpoint prefix and token parameter name; for example
        // SOCIAL_LOGIN_GOOGLEPLUS posts id_token to google/login/.
        switch(socialCode){

            case UserProfile.SOCIAL_LOGIN_FACEBOOK:
                endPoint = "fbconnect";
                paramsName = "access_token";

                break;
            case UserProfile.SOCIAL_LOGIN_GOOGLEPLUS:
                endPoint = "google";
                paramsName = "id_token";

                break;
            case UserProfile.SOCIAL_LOGIN_AMAZON:
                endPoint = "amazon";
                paramsName = "access_token";

                break;
        }

        jsonObject.put(paramsName, accessToken);

        // The path is the prefix plus "/login/", e.g. "fbconnect/login/".
        String json = processLoginWithPartnerProgramParams(context,
                endPoint + "/login/",
                jsonObject,
                true);

        boolean doLogin = false;

        try{
            Object apiResponse = (Object)GeneralObjectDeserializer.fromJson(json);
            HashMap p = (HashMap) apiResponse;



            Logging.logInfoIfEnabled(TAG, TAG +  "apiResponse" + p.keySet().toString(), 4);

            // A missing token key throws here and is handled by the catch below, which sets error.
            String token = p.get("token").toString();


            // A token of "false" or an empty token means rejection, and false is returned without
            // an error message.
            if (token.equals("false") || token.equals("")) {
                doLogin =  false;
            } else {
                // tokenref and loginType are set before new_user is read, so a response without
                // new_user still changes them even though the catch returns false; the string
                // token field is not updated here.
                tokenref = new Token(p.get("token").toString());
                this.loginType = socialCode;

                mSocialLoginIsNewUser = Boolean.valueOf(p.get("new_user").toString());
                doLogin =  true;
            }

        }catch(Exception ex){

            ex.printStackTrace();
            // The message depends on connectivity: the try-later text when a network is available,
            // the network error text otherwise.
            error = context.getString(FenberenApplication.Fenberen.isNetworkAvailable() ? R.string.General_SorryPleaseTryAgainLater : R.string.General_NetworkError  );
            doLogin =  false;
        }

        return doLogin;
    }




    /**
     * Asynchronous: the exposed fields, wrapped by wrapJSONArgs, go to users/retrievepassword/,
     * and the result is delivered to the listener rather than returned; the request is described
     * entirely by this map of named values.
     */
    public void forgotPassword(Context c, int webService, int secureWebService, FenberenApiSyncListener listener) {
        String json = gson.toJson(this);
        String jsonString =  JSONHandlers.wrapJSONArgs(json);

        HashMap<String, Object> methodParams = new HashMap<>();

        methodParams.put("FenberenApiSyncListener", listener);
        methodParams.put("Context", c);
        methodParams.put("ApiService", "users/retrievepassword/");
        methodParams.put("wrappedJsonString", jsonString);
        methodParams.put("isSecure", true);
        methodParams.put("webService", webService);
        methodParams.put("secureWebService", secureWebService);
        methodParams.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

        FenberenApiAsync.START_API_REQUEST(methodParams);
    }

    /**
     * Asynchronous billing status check for this profile's session; tokenref must be set, and the
     * billing service id is used for both the plain and the secure service.
     */
    public void checkSubscriptionWithBillingApi(FenberenApiSyncListener listener){
        Logging.logInfoIfEnabled(TAG, "Calling billing API general/status to see if the user has a recurring subscription...", 4);
        HashMap<String, Object> methodParams = new HashMap<>();
        methodParams.put("FenberenApiSyncListener", listener);
        methodParams.put("Context", FenberenApplication.Fenberen);
        methodParams.put("ApiService", "general/status");
        methodParams.put("wrappedJsonString", JSONHandlers.wrapJSONArgs(tokenref.getJsonString()));
        methodParams.put("isSecure", true);
        methodParams.put("webService", R.string.merchant_packages_web_services);//Billing API
        methodParams.put("secureWebService", R.string.merchant_packages_web_services);
        methodParams.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());
        FenberenApiAsync.START_API_REQUEST(methodParams);
    }


    /**
     * Synchronous form of the same status request for any token; the map is cast unchecked to
     * arrays per key, which is the form getExpirationTime reads from active_packages.
     */
    public static HashMap<String, Object[]> checkSubscriptionWithBillingApi(Context c, Token token){
        String json = JSONHandlers.getJSONData(c,
                "general/status",
                JSONHandlers.wrapJSONArgs(token.getJsonString()),
                true,
                R.string.merchant_packages_web_services,//Billing API
                R.string.merchant_packages_web_services,
                FenberenApplication.getFenberenPackageUserAgent()
        );

        return (HashMap<String, Object[]>)GeneralObjectDeserializer.fromJson(json);
    }

    /**
     * Returns the raw users/subscribecheck response map, or whatever the deserializer gives when
     * no object can be read.
     */
    public static HashMap checkSubscription(Context c, Token token, int webService, int secureWebService) {

       String jsonString = JSONHandlers.wrapJSONArgs(token.getJsonString());
        String json = JSONHandlers.getJSONData(c,
                "users/subscribecheck",
                jsonString,
                true,
                webService,
                secureWebService,
                FenberenApplication.getFenberenPackageUserAgent()
        );

        HashMap p = (HashMap) GeneralObjectDeserializer.fromJson(json);

        return p;
    }



    /**
     * Uses the token of the application's current profile, so the context's application must be
     * the app's own FenberenApplication or the cast throws; the response status is stored in
     * accountStatus, and a missing map or non-string status is silently ignored.
     */
    public static void checkAccount(Context c, int webService, int secureWebService) {
        FenberenApplication fenberenApplicationInstance = FenberenApplication.class.cast(c.getApplicationContext());
        String json = JSONHandlers.getJSONData(c,
                "users/accountcheck",
                JSONHandlers.wrapJSONArgs(fenberenApplicationInstance.getProfile().getToken().getJsonString()),
                true,
                webService,
                secureWebService,
                FenberenApplication.getFenberenPackageUserAgent()
        );
        HashMap p = (HashMap) GeneralObjectDeserializer.fromJson(json);
        try{
            fenberenApplicationInstance.accountStatus = ((String) p.get("status"));
        }catch (Exception e){
        }

    }

    /**
     * Expiration time in milliseconds. The first active billing package with an expiration wins,
     * otherwise the subscription's expiration (in seconds) is used.
     */
    public static long getExpirationTime(HashMap<String, Object> subscription, HashMap<String, Object[]> billingStatus) {
        // Returns milliseconds: the first active billing package with an expiration wins,
        // otherwise the subscription's expiration in seconds is scaled, and 0 means neither source
        // has one.
        if (billingStatus != null && billingStatus.containsKey("active_packages")) {
            Object[] activePackages = billingStatus.get("active_packages");
            if (activePackages.length > 0) {
                String expiration = null;
                // Packages without an expiration are skipped and the loop stops at the first that
                // has one.
                for (Object activePackage : activePackages) {
                    HashMap p = (HashMap) activePackage;
                    if (p.containsKey("expiration")) {
                        expiration = ((String) p.get("expiration")).toString();
                        break;
                    }
                }
                if (expiration != null) {
                    // Parsed in the device's default time zone; a parse failure only logs and
                    // falls through to the subscription value.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    Date date = null;
                    try {
                        date = sdf.parse(expiration);
                    } catch (ParseException pe) {
                        Logging.logInfoIfEnabled(TAG, "Error parsing expiration from Billing", 5);
                    }
                    if (date != null) {
                        return date.getTime();
                    }
                }
            }
        }
        if (subscription != null && subscription.containsKey("expiration")) {
            // The subscription stores seconds, e.g. an expiration of 1500 returns 1500000.
            return Long.parseLong(subscription.get("expiration").toString()) * 1000L;
        }
        return 0L;
    }

    /**
     * Posts the wrapped token to android/getFirebaseApiKey through the overload without an
     * isSecure flag and returns the firebase_api_key value, or an empty string after any failure
     * such as a missing key or response.
     */
    public static String getFirebaseApiKey(Context c, Token token, int webService, int secureWebService) {
        String jsonString = JSONHandlers.wrapJSONArgs(token.getJsonString());
        try {
            FenberenApplication fenberenApplicationInstance = FenberenApplication.Fenberen;
            String json = JSONHandlers.getJSONData(c,
                    "android/getFirebaseApiKey",
                    jsonString,
                    webService,
                    secureWebService,
                    FenberenApplication.getFenberenPackageUserAgent()
            );
            Logging.logInfoIfEnabled(TAG, "getFirebaseApiKey :: json returned", 3);
            HashMap p = (HashMap) GeneralObjectDeserializer.fromJson(json);
            return p.get("firebase_api_key").toString();
        } catch (Exception ex) {
            Logging.logInfoIfEnabled(TAG, "getFirebaseApiKey :: Unable to get firebase key :: " + ex.getMessage(), 6);
            return "";
        }
    }

    public String getAppName() {
        return app_name;
    }

    public String getBuildVersion() {
        return app_build;
    }

    /**
     * Guests get a fixed placeholder instead of the stored email.
     */
    public String getEmail() {
        if(getLoginType() == GUEST_LOGIN) {
            return "Guest User";
        }
        return email;
    }

    public String getPassword() {
        return password;
    }

    public boolean getIsSocialLoginNewUser() {
        boolean retVal = false;
        retVal = mSocialLoginIsNewUser;

        return retVal;
    }

    public String getError() {
        return error;
    }

    /**
     * Null until a login or setToken stores a session token.
     */
    public Token getToken() {
        return tokenref;
    }

    public String getDevice() {
        return device_id;
    }

    public String getDeviceAgent() {
        return device_agent;
    }

    public void setEmail(String Email) {
        email = Email;
    }

    public void setPassword(String Pass) {
        password = Pass;
    }

    public int getLoginType() {
        return loginType;

    }

    /**
     * Returns more easily readable login option
     * @return String representation
     */
    public String getLoginTypeAsString(){
        // Only guest and the three provider codes have names; DEFAULT_FENBEREN_LOGIN,
        // THIRD_PARTY_LOGIN and any other value give "Unknown".
        String loginOption = "Unknown";

        switch (getLoginType()) {
            case UserProfile.GUEST_LOGIN:
                loginOption = "Guest";
                break;
            case UserProfile.SOCIAL_LOGIN_FACEBOOK:
                loginOption = "Facebook";
                break;
            case UserProfile.SOCIAL_LOGIN_GOOGLEPLUS:
                loginOption = "Google Plus";
                break;
            case UserProfile.SOCIAL_LOGIN_AMAZON:
                loginOption = "Amazon Login";
                break;
            default:
                break;
        }

        return loginOption;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
        Logging.logInfoIfEnabled("UserProfile", "setLoginType: " + loginType, 3);
    }

    /**
     * Keeps tokenref and the exposed token string in step; the argument must not be null.
     */
    public void setToken(Token token) {
        tokenref = token;
        this.token = token.getToken();
    }

    public void setToken(String token) {
        // Changes the existing Token object, so tokenref must already be set.
        tokenref.setToken(token);
        this.token = token;
    }

    public void setDevice(String id) {
        device_id = id;
    }

    /**
     * Reads the profile held by the application; any exception, for example when no profile is
     * set, is treated as not a guest.
     */
    public static boolean isGuest(){
        try {
            return FenberenApplication.Fenberen.getProfile().getLoginType() == UserProfile.GUEST_LOGIN;
        } catch (Exception e) {
            //This should probably log something
        }

        return false;
    }

    /**
     * Requests the profile asynchronously, stores the updated profile in the application and
     * then hands the response on to the given callback.
     */
    public void getUpdatedProfile(final FenberenApiSyncListener callback) {
        // Wraps the caller's callback: the response is written into this object, which is stored
        // as the application's profile when parsing succeeds, and the callback is then called
        // whether or not it did.
        FenberenApiSyncListener profileListener = new FenberenApiSyncListener() {
            @Override
            public void onResponseReceived(HashMap params, String value1, String value2, String json) {
                UserProfile updatedProfile = createProfileFromApiResponse(UserProfile.this, json);
                if (updatedProfile != null) {
                    FenberenApplication.Fenberen.setProfile(updatedProfile);
                }
                callback.onResponseReceived(params, value1, value2, json);
            }
        };

        JSONObject jsonObject = new JSONObject();
        try {
            // Only JSONException is caught, so a profile without a token throws from here.
            jsonObject.put("token", getToken().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, Object> methodParams = new HashMap<>();
        methodParams.put("FenberenApiSyncListener", profileListener);
        methodParams.put("Context", FenberenApplication.Fenberen);
        methodParams.put("ApiService", "users/profile/");
        // Unlike the other asynchronous requests, the body is the raw JSON object and is not
        // passed through wrapJSONArgs.
        methodParams.put("wrappedJsonString", jsonObject.toString());
        methodParams.put("isSecure", true);
        methodParams.put("webService", R.string.web_services);
        methodParams.put("secureWebService", R.string.secure_web_services);
        methodParams.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());
        FenberenApiAsync.START_API_REQUEST(methodParams);
    }

    /**
     * Creates a new guest token, or regenerates it when an old guest token is given.
     *
     * @param c Current application's context
     * @param customParams additional params copied into the request
     * @param oldGuestToken the guest token to regenerate, or null to create a new one
     *
     * @return the guest token, or null if none was received
     */
    public String getOrRefreshGuestToken(Context c, JSONObject customParams,
                                         String oldGuestToken,
                                         int webService, int secureWebService)
            throws JSONException{

        // Returns the token from the response, or null when the response has no token, cannot be
        // parsed, or is missing, the last case also setting a network error.
        String jsonString = null;

        JSONObject jsonUp = new JSONObject();

        jsonUp.put("app_name", app_name);

        // An old token both goes in the body and selects the regenerate endpoint below.
        if(oldGuestToken != null){
            jsonUp.put("old_guest_token", oldGuestToken);
        }



        // Custom params are copied after the fixed keys, so a custom app_name or old_guest_token
        // replaces the value set above.
        if(customParams != null && customParams.length() > 0){


            @SuppressWarnings("unchecked") Iterator<String> iterator = customParams.keys();

            while(iterator.hasNext()){
                String key = iterator.next();

                jsonUp.put(key, customParams.get(key));
            }
        }

        jsonString = jsonUp.toString();
        String endPoint;
        Logging.logInfoIfEnabled(TAG, "createGuestToken :: jsonUp = " + jsonString, 3);

        if(oldGuestToken != null){
            endPoint = SESSION_REGEN_GUEST_TOKEN;
        }else{
            endPoint =  SESSION_CREATE_GUEST_TOKEN;
        }

        // The JSONObject itself is sent; jsonString serves only the log line above.
        String json = JSONHandlers.getJSONData(c,
                endPoint,
                jsonUp,
                true,
                webService,
                secureWebService,
                FenberenApplication.getFenberenPackageUserAgent());

        String guestToken = null;

           if (json != null) {


               Logging.logInfoIfEnabled(TAG, "createGuestToken :: json returned", 3);

               try {

                   HashMap p = (HashMap) GeneralObjectDeserializer.fromJson(json);
                   if (p.get("token") != null) {
                       String token = ((p.get("token")).toString());
                       if (token != null) {
                           guestToken = token;
                       }

                   }
               } catch (Exception ex) {
                   ex.printStackTrace();
               }

           } else {
               error = c.getString(R.string.General_NetworkError);
           }

        return guestToken;

    }
}
