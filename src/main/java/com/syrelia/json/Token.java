/*
 * Holds the session token string, makes it Parcelable and renews it when a server reply shows the
 * token expired. regenTokenFromExpiredTokenRequest inspects a reply. On error "103", for services
 * not on the ignore list, it runs refreshToken on the app profile's token. refreshToken logs in
 * again with the profile's login type, then updates the profile and the subscription fields on the
 * application. A static flag under the Token class lock lets only one refresh run at a time.
 */
package com.syrelia.json;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.MalformedJsonException;

import com.facebook.AccessToken;
import com.google.gson.JsonSyntaxException;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.AmazonLoginHelper;
import com.fenberen.utils.GooglePlusHelper;
import com.fenberen.utils.Logging;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Token implements Parcelable {
	public static final String TAG = Token.class.getSimpleName();
	
	/**
	 * The only state written to and read from a Parcel.
	 */
	private String token;

	/**
	 * A static guard shared across all tokens to block recursive refreshes. A second call while
	 * this is set returns null. It is cleared when the refresh finishes.
	 */
	public static boolean qRefreshOnApiRequestInProgress = false;
	
	/**
	 * A service whose path contains any of these texts never triggers a refresh.
	 */
	public static final String [] TOKEN_REFRESH_IGNORE_ARRAY = new String [] {
		"video/ping"
	};

	public Token(String token) {
		this.token = token;
	}
	
	public void setToken(String newToken){
		token = newToken;
	}
	
	public String getToken(){
		return token;
	}
	
	/**
	 * Posts {"token": value} to users/validate, passing webServices as both the plain and secure
	 * service ids. Returns the parsed reply, or null if the call or parsing throws.
	 */
	public static HashMap getTokenInfo(int webServices, String tokenToValidate){
		JSONObject JSONdata =  new JSONObject();
		try {
			JSONdata.put("token", tokenToValidate);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		HashMap tokenResponse = null;
		
		try{
			String jsonRet = JSONHandlers.getJSONData(FenberenApplication.Fenberen,"users/validate" , JSONdata, true, webServices, webServices, FenberenApplication.Fenberen.getProfile().getDeviceAgent());
			tokenResponse = (HashMap) GeneralObjectDeserializer.fromJson(jsonRet);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return tokenResponse;
	}
	
	/**
	 * Runs with the same application for any Token instance, since it reads the profile from the
	 * context, which must be the FenberenApplication. Returns the new token text on success, else
	 * null.
	 */
	private String refreshToken(Context context){
		
		boolean refreshSucess = false;
			
		// A refresh that finds the flag already set is refused. The refresh that set the flag
		// clears it when it finishes, whether it succeeds or fails.
		synchronized(Token.class){
			// Testing and setting the flag in one locked block stops two threads from both
			// starting a refresh.
			if(qRefreshOnApiRequestInProgress){
				return null;
			}else{
				qRefreshOnApiRequestInProgress = true;
			}
		}

		try {
		UserProfile up = ((FenberenApplication)context).getProfile();
		
		try {
			// The default and the three social login types are handled. Any other value leaves
			// refreshSucess false, so this returns null.
			switch(up.getLoginType()){
			// Guest sessions pass the current app profile's token along with the fresh credential,
			// so the server can continue that guest session.
			case UserProfile.DEFAULT_FENBEREN_LOGIN: // Normal Login
				if(UserProfile.isGuest()){
					refreshSucess = up.NormalLoginGuest(context,FenberenApplication.Fenberen.getProfile().getToken().getToken(), R.string.web_services, R.string.secure_web_services);
				}else{
					refreshSucess = up.NormalLogin(context, R.string.web_services, R.string.secure_web_services);
				}
				break;
			case UserProfile.SOCIAL_LOGIN_FACEBOOK: // Facebook login
				if(UserProfile.isGuest()){
					// Needs a current Facebook access token; when there is none, the exception is
					// caught below and the refresh returns null.
					refreshSucess = up.doSocialLoginGuest(context, UserProfile.SOCIAL_LOGIN_FACEBOOK, AccessToken.getCurrentAccessToken().getToken(), FenberenApplication.Fenberen.getProfile().getToken().getToken(),R.string.web_services, R.string.secure_web_services);
				}else{
					refreshSucess = up.doSocialLogin(context, UserProfile.SOCIAL_LOGIN_FACEBOOK, AccessToken.getCurrentAccessToken().getToken(), R.string.web_services, R.string.secure_web_services);
				}
				break;
			case UserProfile.SOCIAL_LOGIN_GOOGLEPLUS: // Google Login
				// The Google helper is set up before its ID token is read; Amazon below does the
				// same with its login manager.
				GooglePlusHelper gHelper = GooglePlusHelper.initGooglePlusHelper(FenberenApplication.getApplication());
				gHelper.initGoogleSignInOptions();
				if(UserProfile.isGuest()){
					refreshSucess = up.doSocialLoginGuest(context, UserProfile.SOCIAL_LOGIN_GOOGLEPLUS, gHelper.getGoogleIdToken(), FenberenApplication.Fenberen.getProfile().getToken().getToken(),R.string.web_services, R.string.secure_web_services);
				}else{
					refreshSucess = up.doSocialLogin(FenberenApplication.Fenberen, UserProfile.SOCIAL_LOGIN_GOOGLEPLUS, gHelper.getGoogleIdToken(), R.string.web_services, R.string.secure_web_services);
				}
				break;
			case UserProfile.SOCIAL_LOGIN_AMAZON: // Amazon Login
				AmazonLoginHelper aHelper = new AmazonLoginHelper(context);
				aHelper.initAmazonLoginManager();
				String token = aHelper.getTokenExplicit();
				if(UserProfile.isGuest()){
					refreshSucess = up.doSocialLoginGuest(context, UserProfile.SOCIAL_LOGIN_AMAZON, token, FenberenApplication.Fenberen.getProfile().getToken().getToken(),R.string.web_services, R.string.secure_web_services);
				}else{
					refreshSucess = up.doSocialLogin(context, UserProfile.SOCIAL_LOGIN_AMAZON, token, R.string.web_services, R.string.secure_web_services);
				}
				break;
			}
		} catch (Exception e){
			// TODO: What if throws exception?
			e.printStackTrace();
		}
		
		// On success the application gets the profile object that logged in. For a full account,
		// up is then replaced by the updated profile, which supplies the token for the
		// subscription checks and the result.
		if(refreshSucess){
			FenberenApplication.Fenberen.setProfile(up);
			
			{
				if(UserProfile.isGuest()){
					// guest login type
					up.setLoginType(UserProfile.GUEST_LOGIN);
				}else{
					up = up.GetUpdatedProfile(context, up, R.string.web_services, R.string.secure_web_services);
				}
			}
				
			try {
				// Account and subscription failures are printed and ignored; the refresh still
				// counts as a success and returns the token.
				UserProfile.checkAccount(context, R.string.web_services, R.string.secure_web_services);
				HashMap subscriptionRef = UserProfile.checkSubscription(context, up.getToken(), R.string.web_services, R.string.secure_web_services);
				HashMap billingApiRef = UserProfile.checkSubscriptionWithBillingApi(context, up.getToken());
				try{
					// Reading from a null subscription reply throws into the inner catch, leaving
					// all three subscription fields on the application unchanged.
					FenberenApplication.Fenberen.subscriptionNotify = (Boolean)subscriptionRef.get("notify");
					
					final long subscriptionTime = UserProfile.getExpirationTime(subscriptionRef, billingApiRef);
					
					// The expiration time is taken as epoch milliseconds and formatted as a medium
					// date in the device locale.
					final Date date = new Date(subscriptionTime);
					final DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
					final String subscriptionDate = df.format(date);


					FenberenApplication.Fenberen.subscriptionDate = subscriptionDate;
					FenberenApplication.Fenberen.subscriptionTime = subscriptionTime;
					Logging.logInfoIfEnabled(TAG,"SubscriptionNotify = " + Boolean.toString(FenberenApplication.Fenberen.subscriptionNotify), 3);
				}catch(Exception e){
					// TODO: What if unnable to determine subscription status?
					e.printStackTrace();
				}
			} catch(Exception e){
				// TODO: What if throws exception?
				e.printStackTrace();
			}
			return up.getToken().getToken();
		}
		
		return null;
		} finally {
			// Clears the flag on every exit, including the early null returns and exceptions, so a
			// failed refresh can't block later ones.
			synchronized(Token.class){
				qRefreshOnApiRequestInProgress = false;
			}
		}
	}
	
	/*
	 * Logic here is as follows...
	 * 1st Check Error Tag 
	 * 2nd Check > Refresh Token
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String regenTokenFromExpiredTokenRequest(String apiService, String jsonReturn){

		try{
			HashMap <String, Object>jsonResponse = (HashMap<String, Object>)GeneralObjectDeserializer.fromJson(jsonReturn);
			// Only the error value "103" leads to a refresh; other errors and replies without one
			// return null.
			if(jsonResponse.containsKey("error") && jsonResponse.get("error").toString().equals("103")) {
				for(int i = 0; i < TOKEN_REFRESH_IGNORE_ARRAY.length; i++){
					if(apiService.contains(TOKEN_REFRESH_IGNORE_ARRAY[i])){
						Logging.logInfoIfEnabled(TAG,"regenTokenFromExpiredTokenRequest :: Ignoring token refresh request on service call to " + apiService, 5);
						return null;
					}
				}
				Logging.logInfoIfEnabled(TAG,"regenTokenFromExpiredTokenRequest :: Refreshing token on API call " + apiService, 5);
				// Returns the new token for the caller to retry with, or null if another refresh
				// is running or this one fails.
				return FenberenApplication.Fenberen.getProfile().getToken().refreshToken(FenberenApplication.Fenberen);
			}
		}catch(JsonSyntaxException | NullPointerException e){
			e.printStackTrace();
		}

		return null;
	}
	
	//Reads expiration date from a json response.
	//-1 signifies that a problem occurred reading in this value
	public static int getTokenExpireTime(HashMap tokenResponse){
		
		// The expiration text must be a whole number; "12.5" throws NumberFormatException to the
		// caller instead of returning -1.
		if(tokenResponse != null){
			if(tokenResponse.containsKey("expiration")){
				return Integer.parseInt(tokenResponse.get("expiration").toString());
			}
		}
		
		return -1;
	}

	/**
	 * Gives a bare key-value fragment without braces, so it can be joined with other fields before
	 * wrapJSONArgs. The token abc yields token:"abc".
	 */
	public String getJsonString() {
		return "token:\"" + token + "\"";
	}

	protected Token(Parcel in) {
		this.token = in.readString();
	}

	public Token() {

	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the one field that the Parcel constructor reads back.
		dest.writeString(this.token);
	}

	public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
		@Override
		public Token createFromParcel(Parcel source) {
			return new Token(source);
		}

		@Override
		public Token[] newArray(int size) {
			return new Token[size];
		}
	};
}
