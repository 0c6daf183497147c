package com.syrelia.json;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenApplication;
import com.fenberen.utils.Logging;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class Concert
{
	public static final String TAG = Concert.class.getSimpleName();


	public static final int TRACK_FLAG_LOCKED = 0;
	public static final int TRACK_FLAG_UNLOCKED = 1;

	public static HashMap getConcert(Context context, UserProfile userProfile, String concertId, boolean showSimulatedUnlock, int webService, int secureWebService)
	{
		String codecStr = Utils.getCodec(FenberenApplication.Fenberen);
		Logging.logInfoIfEnabled(TAG, "Codec selected: " + codecStr , 3);
		String concertInfoService = "concerts/info/";
		// The cache key is the endpoint path plus the concert id, so different concerts are cached
		// separately.
		String concertInfoPath = concertInfoService + concertId;

		String returnString = null;
		// consult the cache
		if(FenberenApplication.Fenberen.loadedconcerts.get(concertInfoPath) != null)
			returnString= FenberenApplication.Fenberen.loadedconcerts.get(concertInfoPath).get();

		// showSimulatedUnlock always skips the cached copy and fetches again, so the cache is
		// refreshed even on a hit.
		if(returnString==null || showSimulatedUnlock)
		{
			// Wrap the sign in auth hash and include the codec
			String upString = JSONHandlers.wrapJSONArgs(userProfile.getToken().getJsonString() + codecStr );
			returnString = JSONHandlers.getJSONData(context, concertInfoPath, upString, webService, secureWebService, FenberenApplication.getFenberenPackageUserAgent());
			FenberenApplication.Fenberen.loadedconcerts.put(concertInfoPath, new SoftReference<>(returnString));
		}

		// Deserialize JSON string into hash map
		HashMap complete_hash = (HashMap) GeneralObjectDeserializer.fromJson(returnString);
		return complete_hash;
	}

	/**
	 * For purchasing with a credit card
	 * @param context
	 * @param concertID
	 * @param strJsonData
	 * @param webService
	 * @param secureWebService
	 * @return Hash map with the server's response
	 */
	public static HashMap purchaseConcert(Context context,  String concertID, String strJsonData, int webService, int secureWebService)
	{
		String str_api_url = "concerts/purchase/";
		FenberenApplication app = (FenberenApplication) context.getApplicationContext();
		UserProfile userProfile = app.getProfile();
		HashMap complete_hash;
		boolean isSecure = true;

		// Wrap the sign in auth hash and include the purchase data
		String upString = JSONHandlers.wrapJSONArgs(userProfile.getToken().getJsonString() + strJsonData);

		String returnString = JSONHandlers.getJSONData(context, str_api_url + concertID, upString, isSecure, webService, secureWebService, FenberenApplication.getFenberenPackageUserAgent());

		// Deserialize JSON string into hash map
		complete_hash = (HashMap) GeneralObjectDeserializer.fromJson(returnString);
		return complete_hash;
	}

	/**
	 * For purchasing a subscription with a credit card
	 * @Deprecated
	 * @param context
	 * @param unused : Passing Concert ID or NULL string, but not used (just there for consistency)
	 * @param strJsonData
	 * @param webService
	 * @param secureWebService
	 * @return Hash map with the server's response
	 */
	@Deprecated
	public static HashMap purchaseSubscription(Context context, String unused, String strJsonData, int webService, int secureWebService)
	{
		final String strSubscription_Id= "users/subscribe";
		FenberenApplication app = (FenberenApplication) context.getApplicationContext();
		UserProfile userProfile = app.getProfile();
		boolean isSecure = true;

		String upString = JSONHandlers.wrapJSONArgs(userProfile.getToken().getJsonString() + strJsonData);
		Logging.logInfoIfEnabled("Concert.java : Purchase Subscription upstring = ", strJsonData, 3 );
		String returnString = JSONHandlers.getJSONData(context, strSubscription_Id , upString, isSecure, webService, secureWebService, FenberenApplication.getFenberenPackageUserAgent());

		Logging.logInfoIfEnabled("Concert.java : Purchase Subscription returnstring = ", returnString, 3 );
		// Deserialize JSON string into hash map
		HashMap complete_hash = (HashMap) GeneralObjectDeserializer.fromJson(returnString);
		return complete_hash;
	}

	/**
	 * Function to rate a concert on FenberenServer
	 *
	 * @param context
	 * @param concertID
	 * @param ratingScheme
	 * @param webService
	 * @param secureWebService
	 * @return
	 */
	public static HashMap rateConcert(Context context,  String concertID, String ratingScheme, int webService, int secureWebService)
	{
		FenberenApplication app = (FenberenApplication) context.getApplicationContext();
		UserProfile userProfile = app.getProfile();

		// Wrap the sign in auth hash and include the rating
		String upString = JSONHandlers.wrapJSONArgs(userProfile.getToken().getJsonString() + ",rating:" + ratingScheme);
		String api_url = "concerts/rate/";
		String returnString = JSONHandlers.getJSONData(context, api_url + concertID, upString, webService, secureWebService, FenberenApplication.getFenberenPackageUserAgent());
		// Deserialize JSON string into hash map
		HashMap complete_hash = (HashMap) GeneralObjectDeserializer.fromJson(returnString);
		return complete_hash;
	}

	/*
	* Function to create a subscription on the FenberenServer with codified googleSignedData
	 */
	public static HashMap requestGoogleRecurringSubscriptionVerify(Context context, String unused, String strJsonData, int webService )
	{
		final String strSubscription_Id= "android_subscription.php";
		FenberenApplication app = (FenberenApplication) context.getApplicationContext();
		UserProfile userProfile = app.getProfile();
		boolean isSecure = true;

		String upString = JSONHandlers.wrapJSONArgs(userProfile.getToken().getJsonString()  + strJsonData );
		Logging.logInfoIfEnabled("Concert.java : Verify GoogleRecurringSubscriptionInfo = ", strJsonData, 3 );
		// Unlike the other calls here, no secure web service value is passed, only webService.
		String returnString = JSONHandlers.getJSONData(context, strSubscription_Id , upString, isSecure, webService, FenberenApplication.getFenberenPackageUserAgent());

		Logging.logInfoIfEnabled("Concert.java : GoogleRecurringSubscriptionInfo Returned: ", returnString, 3 );
		// Deserialize JSON string into hash map
		HashMap complete_hash = (HashMap) GeneralObjectDeserializer.fromJson(returnString);
		return complete_hash;
	}


	/**
	 *
	 * This fires an Android event where…....
	 * The user can pick which networking smacks they wanna can use to share this PIECE OF CONTENT. SHARE WITH YOUR PEERS!
	 *
	 * @param context
	 * @param concertID
	 * @param shareText
	 * @param caption
	 */
	public static boolean shareConcertWithIntent(final Context context, String concertID, String shareText, String caption)
	{
		boolean bShareWorked = true;
		try
		{
			// CREATE AN INTENT TO SHARE
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			// BUILD THE LINK
			String strFullLink = "https://media-site.example/concert/"+concertID;

			// COMBINE THE SEND STRING
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
			sendIntent.putExtra(Intent.EXTRA_TEXT, strFullLink);

			// NEW_TASK is added because the context may not be an Activity, and starting an
			// activity from a non-Activity context requires it.
			context.startActivity(Intent.createChooser(sendIntent, caption).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

			// REPORT THIS SHARE ANALYTIC
			AnalyticsUtils mGaTracker = AnalyticsUtils.getInstance(context);
			// The share is recorded only after startActivity returns without throwing.
			mGaTracker.trackEvent("Shared Concert", "from concert view", concertID, 1);
		}
		catch(Exception ex)
		{
			bShareWorked = false;
			Logging.logInfoIfEnabled(TAG,  "Could not share concert!", Log.ERROR);
		}
		return bShareWorked;
	}
}
