package com.fenberen.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenberen.utils.Logging;

import java.util.HashMap;

/**
 * The FireBaseDeepLinker class.
 * 
 * This class is responsible for handling deep linking in the App through
 * FireBase and Google App Invites.
 */
public class FireBaseDeepLinker implements Logging.MessageLogger
{
    public static final String TAG = FireBaseDeepLinker.class.getSimpleName();
    
    /**
     * Query parameter names read from an incoming deep link; each maps onto a
     * FENBEREN_API_PARTNER_PROGRAM_* key below.
     */
    public static final String DEEP_LINK_PUB_NAME = "pub_name";
    public static final String DEEP_LINK_PUB_SUB_ID = "pub_sub_id";
    public static final String DEEP_LINK_PUB_SUB_NAME = "pub_sub_name";
    
    public static final String FENBEREN_API_PARTNER_PROGRAM_PUB_NAME = "publisher_name";
    public static final String FENBEREN_API_PARTNER_PROGRAM_PUB_SUB_ID = "publisher_sub_id";
    public static final String FENBEREN_API_PARTNER_PROGRAM_SUB_NAME = "publisher_sub_ad_name";
    
    /**
     * Filled by populatePartnerProgramParams with the publisher_* keys; it stays null when no
     * complete partner link has been seen.
     */
    private HashMap<String, Object> qFenberenCastPartnerProgramDataHash;

    
    private GoogleApiClient qGoogleApiClient; 

    
    /**
     * Custom callback interface
     * that we can pass to register with this request
     */
    public interface OnDeepLinkRequested {
        /**
         * Callback that returns the data gathered about a deep link once it is ready.
         * 
         * @return <code>HashMap</code> of data we were able to glean about a given deep link link
         */
        public HashMap<String, Object> onDeepLinkReady();
    }
    
    /**
     * Constructor.
     * 
     * Builds the GoogleApiClient for App Invites and obtains the FirebaseAnalytics instance.
     *
     * @param context a {@link Context} value that provides access to app specific resources and system stuff;
     *                must be a {@link FragmentActivity}
     * @param connectionListener listener notified when the GoogleApiClient fails to connect
     */
    public FireBaseDeepLinker(Context context, GoogleApiClient.OnConnectionFailedListener connectionListener)
    {   
        // The cast throws ClassCastException unless the context is a FragmentActivity. Auto-manage
        // ties connect and disconnect of the client to that activity's lifecycle.
        qGoogleApiClient = new GoogleApiClient.Builder(context)
                .enableAutoManage((FragmentActivity)context, connectionListener)
                .addApi(AppInvite.API)
                .build();
        
        // Obtain the FirebaseAnalytics instance...init it, basically
        FirebaseAnalytics.getInstance(context);
    }

    
    /**
     * Little utility method to provide a simple way to create a HashMap of String to String that is to be 
     * formated an consumed in any deep linking.  Just feed it an array of alternating keys and values and it will 
     * populate the HashMap appropriately and return your result in the HashMap.  It
     * can't hurt to stick to the convention and use one of the static params defined in this class too. ;)
     * 
     * @param keyValuePairs alternating keys and values
     * @return the populated HashMap
     */
    public static HashMap<String, String> getDeepLinkHashMap(String[] keyValuePairs)
    {
        // Little method to help build the desired kind of Deep Link Hash Map Object
        HashMap<String, String> deepLinkHash = new HashMap<String, String>();
        
        // Populate the the KV pairs here for convenience sake.
        for (int i = 0; i < keyValuePairs.length; i+=2)
        {
            // An odd-length array throws ArrayIndexOutOfBoundsException on the last key, since i+1
            // runs past the end. A repeated key keeps only its last value. For example
            // {"pub_name", "a", "pub_sub_id", "7"} yields two entries.
            deepLinkHash.put(keyValuePairs[i], keyValuePairs[i+1]);
        }
        
        return deepLinkHash;
    }
    
    
    /**
     * Method to take in a URI and pick off the query values 
     * 
     * @param deepLinkURI the deep link to read the partner program parameters from
     */
    private void populatePartnerProgramParams(Uri deepLinkURI)
    {
        logMessage("populatePartnerProgramParams :: " + "Invoked...", Log.DEBUG);
        
        String pubName = deepLinkURI.getQueryParameter(DEEP_LINK_PUB_NAME);
        String pubSubID = deepLinkURI.getQueryParameter(DEEP_LINK_PUB_SUB_ID);
        String pubSubName = deepLinkURI.getQueryParameter(DEEP_LINK_PUB_SUB_NAME);
        
        // All three parameters must be present and non-empty; if any is missing, nothing is stored
        // for this link.
        if ((!TextUtils.isEmpty(pubName)) && (!TextUtils.isEmpty(pubSubID)) && (!TextUtils.isEmpty(pubSubName)) )
        {
            // All values were received. Store the received values into the data hash
            qFenberenCastPartnerProgramDataHash = new HashMap<String, Object>();
            qFenberenCastPartnerProgramDataHash.put(FENBEREN_API_PARTNER_PROGRAM_PUB_NAME, pubName);
            qFenberenCastPartnerProgramDataHash.put(FENBEREN_API_PARTNER_PROGRAM_PUB_SUB_ID, pubSubID);
            qFenberenCastPartnerProgramDataHash.put(FENBEREN_API_PARTNER_PROGRAM_SUB_NAME, pubSubName);
        }

        // This can be non-null even when the check above failed, because a map built by an earlier
        // link is kept and never cleared here.
        if (qFenberenCastPartnerProgramDataHash != null)
        {
            logMessage("populatePartnerProgramParams :: " + "derived hash created with : " +  qFenberenCastPartnerProgramDataHash.toString(), Log.DEBUG);
            logMessage("populatePartnerProgramParams :: " + "Ended...", Log.DEBUG);
        }
        else
        {
            logMessage("populatePartnerProgramParams :: " + "PartnerProgramDataHash is empty", Log.DEBUG);
        }   
    }
    
    /**
     * Call this method from the host activity
     * 
     * @param activity the host activity
     */
    public void getInvitation(Activity activity)
    {
        // The false argument asks App Invites not to launch the deep link itself; the link is only
        // read here. The result arrives asynchronously, so the partner map stays unset until the
        // callback runs.
        AppInvite.AppInviteApi.getInvitation(qGoogleApiClient, activity, false)
        .setResultCallback(new ResultCallback <AppInviteInvitationResult>() {
                @Override
                public void onResult(@NonNull AppInviteInvitationResult result) {
                    
                    if (result.getStatus().isSuccess()) {
                        // Extract information from the intent
                        String deepLink = AppInviteReferral.getDeepLink(result.getInvitationIntent());

                        logMessage("deepLink = " + deepLink, Log.INFO);

                        // parse the query string that contains the app partner program parameters
                        Uri deepURI = Uri.parse(deepLink);
                        // The parameter names are collected only for logging.
                        String paramNames = deepURI.getQueryParameterNames().toString();

                        logMessage("deep link params = " + paramNames, Log.INFO);

                        populatePartnerProgramParams(deepURI);
                        
                    } else {
                        logMessage("Oops, looks like there was no deep link found!", Log.DEBUG);
                    }

                }
        });
    }
    
    /**
     * When the app launches...if there was a FireBase Deep Link used to come in contact with the app 
     * then we will have deep linking data available for use.
     *  
     * @return the partner program data gathered from the deep link, or null if there is none
     */
    public HashMap<String,Object> getPartnerProgramDeepLinkHash()
    {
        logMessage(" getPartnerProgramDeepLinkHash() called", Log.DEBUG);
        // Returns null until a link carrying all three partner parameters has been processed. The
        // live map is handed out, not a copy.
        return qFenberenCastPartnerProgramDataHash;
    }
    
    @Override
	public void logMessage(String message, int level) 
	{
    	Logging.logInfoIfEnabled("FIREBASE " + TAG, message, level);
	}
}
