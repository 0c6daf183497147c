package com.fenberen.utils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.auth.qelloauth.FenberenLoginAndReg;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Drives Login with Amazon: looks for a cached token first, falls back to the authorize dialog,
 * then hands the token to the Fenberen login task. Retry counters are per instance, so one helper
 * should serve one login flow.
 */
public class AmazonLoginHelper implements Logging.MessageLogger {
	
	private static final String TAG = AmazonLoginHelper.class.getSimpleName();
    /**
     * The counters are checked with <= before the next attempt, so up to four authorize or logout
     * calls run before giving up.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
	
	/** Contains the value to pass into AmazonAuthorizationManager for sandboxing. */
	private static final boolean IS_SANDBOX_LOGIN = false;
	/** The scope of the app. */
	private static final String[] APP_SCOPES = new String[] {"profile"};
	
    /** Log out attempts counter */
	private int logoutAttemptsCount = 0;
	
    /** Auth attempts counter */
	private int authorizeAttemptsCount = 0;
	
    /** Controls whether messages are locally logged or not */
    protected boolean qLogging = false;	
	/**
	 * Shared-preferences key; when true, a failed or cancelled Amazon login logs out, resets
	 * stored login data and falls back to guest login.
	 */
	public static final String AMAZONLOGIN_SHARED_PREF_AUTOLOGIN = "autologinAmazonLogin";
	
	/** The {@link AmazonAuthorizationManager}. */
	private AmazonAuthorizationManager mAuthManager;
	
	private Context context;
	
	public AmazonLoginHelper(Context c){
		context = c;
	}

	/** Callback for the response of a getToken call. */
	private class TokenListener implements APIListener {

		private static final String tag = "TokenListener: ";
		
		/** {@inheritDoc} */
		public void onSuccess(final Bundle response) {
			/*
			 * We have the token, and we can forward it to our own web service.
			 */
			final String amazonAuthToken = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
		    
			if (!TextUtils.isEmpty(amazonAuthToken)) {
				logMessage(tag + "Token received.", Log.DEBUG);
				authorizeAttemptsCount = 0;
				
				// Only an Activity can post to the UI thread; the cast to AuthActivity below also
				// assumes the context is an AuthActivity, not just a FenberenActivity.
				if(context instanceof FenberenActivity){
					//This is where we proceed to contact Fenberen API and then log the user in
					((FenberenActivity) context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							logMessage(tag + "Proceed to Fenberen API and log the user in!", Log.DEBUG);
							FenberenLoginAndReg mFenberenLoginAndRegHelper = ((AuthActivity) context).mFenberenLoginAndRegHelper;
							FenberenLoginAndReg.LoginTask lt = mFenberenLoginAndRegHelper.new LoginTask();
							lt.amazonAuthToken = amazonAuthToken;
							// Amazon login type
							lt.loginType = 2;
							
							lt.execute(new Void[0]);
						}
					});
					
				} else {
					logMessage(tag + "Not proceeding to Fenberen login.  The calling context is not an Activity context!", Log.WARN);
				}
				
			} else {
				/*
				 * The token is empty 
				 */
				logMessage(tag + "Token empty. App is not authorized.", Log.DEBUG);
				//Trigger /authorize to get an authentication token
				retryAuthorizeOrGiveUp(tag);
			}
		}

        /** {@inheritDoc} */
        public void onError(final AuthError ae) {
        	//Trigger /authorize to get an authentication token
        	logMessage(tag + "Token request failed! , error:" + ae.toString(), Log.DEBUG);
        	
        	// Any token failure is treated like a missing token and restarts authorization; the
        	// authorize counter limits the loop.
        	retryAuthorizeOrGiveUp(tag);
        }
	}
	
	/**
	 * Listens for the result of the {@link AmazonAuthorizationManager#authorize}
	 * call.
	 */
	private class AuthListener implements AuthorizationListener {
				
		private static final String tag = "AuthListener: ";

		/** {@inheritDoc} */
		public void onSuccess(final Bundle response) {
			// The counter is reset only once a token is received, so repeated token failures stay limited.
			
			logMessage(tag + "AmazonLogin authorization received!", Log.DEBUG);			
			getToken();
		}

        /** {@inheritDoc} */
        public void onError(final AuthError ae) {
        	logMessage(tag + "AmazonLogin authorization ERROR! , error:" + ae.toString(), Log.DEBUG);
        	
        	// The counter was already incremented in authorize(), so attempts 1 to 3 retry and the
        	// failure after attempt 4 gives up.
        	retryAuthorizeOrGiveUp(tag);
        }
        
        /** {@inheritDoc} */
        public void onCancel(final Bundle cause) {
        	logMessage(tag + "AmazonLogin authorization cancelled! , cause:" + cause.toString(), Log.DEBUG);
        	// Cancelling is a user choice, not an error, so no toast is shown, but auto-login
        	// still falls back to guest.
        	authorizeAttemptsCount = 0;
        	
        	//if auto-login is enabled and the user cancels the amazon login dialog, guest login is used, otherwise nothing happens
			giveUpAmazonLogin(false);
        }
	}
	
	/**
	 * After this, login(), authorize() and logout() only log and do nothing until
	 * initAmazonLoginManager() runs again; getTokenExplicit() would throw on the null manager.
	 */
	public void closeAmazonLoginManager(){
		mAuthManager = null;
	}
	
	/** Retries authorization while attempts remain, otherwise gives up. */
	private void retryAuthorizeOrGiveUp(String tag) {
		if(authorizeAttemptsCount<=MAX_RETRY_ATTEMPTS){
			logMessage(tag + "Retry to authorize, attempt:" + authorizeAttemptsCount, Log.DEBUG);
			authorize();
		} else {
			logMessage(tag + "Retry to authorize...max attempts limit reached!", Log.DEBUG);
			authorizeAttemptsCount = 0;

			//show toast and fall back to guest login if auto-login is enabled
			giveUpAmazonLogin(true);
		}
	}

	/**
	 * Increments the retry counter only when a request is actually sent.
	 */
	private void authorize() {

		logMessage("authorize() invoked." , Log.DEBUG);
		
		if(mAuthManager!=null){
			authorizeAttemptsCount++;
			mAuthManager.authorize(APP_SCOPES, Bundle.EMPTY, new AuthListener());
		} else {
			logMessage("Unable to connect. AmazonAuthorizationManager is null!" , Log.DEBUG);
		}
	}

	/** Calls getToken and provides a listener to be called back with the result. */
	private void getToken() {
		
		logMessage("getToken() invoked" , Log.DEBUG);
		
		// Without a manager there is nothing to retry, so it gives up straight away and shows the
		// error toast.
		if(mAuthManager==null){
		
			logMessage("getToken() cannot proceed! - AmazonAuthorizationManager is null" , Log.DEBUG);
			//proceed to guest login cause probably auth error
			giveUpAmazonLogin(true);
			
			return;
		}
		
		mAuthManager.getToken(APP_SCOPES, new TokenListener());
	}

    /**
     * Synchronously get the access token
     */
    public String getTokenExplicit() {
        // Passing a null listener and blocking on the Future; calling this on the UI thread would
        // freeze it until the token arrives.
        final Future<Bundle> f = mAuthManager.getToken(APP_SCOPES, null);
        try {
			Bundle tokenResult = f.get();
		    return tokenResult.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
        
        // Returned on interruption or failure; callers must handle null.
        return null;
    }
	
	/** Initializes the AmazonAuthorizationManager. */
	public void initAmazonLoginManager() {
        logMessage("AmazonAuthorizationManager init...SANDBOX:" + IS_SANDBOX_LOGIN + ", Note:Use sandbox mode on dev.", Log.DEBUG);		

		// On failure mAuthManager stays at its previous value, which is null unless an earlier
		// init succeeded.
		boolean errorOfInit = false;
		
		try {
			mAuthManager = new AmazonAuthorizationManager(context, Bundle.EMPTY);
		} catch (IllegalArgumentException e) {

	        logMessage("Unable to create AmazonAuthorizationManager. APIKey is incorrect or does not exist.", Log.DEBUG);		
	        errorOfInit = true;
			
		} catch (Exception e) {
	        logMessage("Unable to create AmazonAuthorizationManager. Unknown Error!, maybe APIKey is empty?", Log.DEBUG);		
	        errorOfInit = true;
		}
        
        logMessage("AmazonAuthorizationManager created:" + !errorOfInit, Log.DEBUG);		
	}
	
	@Override
	public void logMessage(String msg, int logVerbosity) {
    	// Messages are dropped unless qLogging is set, whatever the global logging level.
    	if(qLogging){
    		Logging.logInfoIfEnabled(TAG, msg, logVerbosity);    		
    	}
	}
	
	/**
	 * Invokes loginWithAmazon functionality
	 * */
	public void login(){
		logMessage("login() invoked" , Log.DEBUG);
		// Starts with getToken so a returning user skips the dialog; the authorize dialog is shown
		// only if no token exists.
		getToken();
	}	
	
    /**
     * Clears the authorization state.
     */
    public void logout() {
    	
        logMessage("logout: Logging out..." , Log.DEBUG);
        
        // Incremented before the request so recursive retries in onError count up; reset to 0 on
        // success or after the last attempt.
        logoutAttemptsCount++;
        
        if(mAuthManager!=null){
			mAuthManager.clearAuthorizationState(new APIListener() {        				
				@Override
				public void onSuccess(Bundle response) {
					logMessage("logout: User successfully logged out." , Log.DEBUG);                                    	
					logoutAttemptsCount = 0;                                    	
				}
				
				@Override
				public void onError(AuthError ae) {
					logMessage("logout: User logout ERROR! Cannot log out!, error:" + ae.toString() , Log.DEBUG);
					
					if(logoutAttemptsCount<=MAX_RETRY_ATTEMPTS){
						logMessage("logout: Retry logout attempt:"+logoutAttemptsCount , Log.DEBUG);           		
						logout();
		            } else {
		            	logoutAttemptsCount = 0;
		            }
					
				}
			});
        } else {
			logMessage("logout: Logging out cannot proceed. AmazonAuthorizationManager is null" , Log.DEBUG);
		}

    }
    
    /** Falls back from Amazon login: with auto-login on, logs out and uses guest login; optionally shows an error toast. **/
    private void giveUpAmazonLogin(boolean authError) {
    	// Falling back to guest needs the login helper held by AuthActivity; other contexts only
    	// get the toast.
    	if(context instanceof AuthActivity){

		   	boolean amazonLoginAuto  = FenberenApplication.Fenberen.getSharedPrefs().getBoolean(AMAZONLOGIN_SHARED_PREF_AUTOLOGIN, false);
	    	
	    	if(amazonLoginAuto){
	    		//If autologinAmazonLogin is turned on, we need to disable it if auth error fails, and also log out existing @ amazon end.

	    		//we only need to log out here
				logout();

				//neutralize all data @ sharedpref
				boolean loggingOut = true;
				((AuthActivity) context).mFenberenLoginAndRegHelper.doSharedPrefLoginDataReset(loggingOut);
	    		
				//use guest login to get into fenberen app.
				((AuthActivity) context).mFenberenLoginAndRegHelper.doGuestLogin();
	    	} 
	    }
    	
    	// The toast uses the application context, so it shows even when the context is not an
    	// AuthActivity.
    	if(authError){
    		Toast.makeText(FenberenApplication.getApplication(), R.string.Login_LoginWithAmazon_AuthError, Toast.LENGTH_SHORT).show();
    	}
	}
}
