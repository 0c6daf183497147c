/*
 * Tells the Fire TV launcher's catalog how to open this app by sending it a capabilities
 * broadcast, but only when the app runs on an Amazon box. The subscription state read at send time
 * decides whether the broadcast carries play extras or sign-in extras. Both kinds point at the
 * same package and activity. The partner id and the app's display name are attached to every
 * broadcast that is sent.
 */
package com.fenberen.fenberenGTV.utils.amzncatalog;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.utils.Logging;

public class AmazonCatalogHelper
{
	public static final String TAG = AmazonCatalogHelper.class.getSimpleName();
	
	public static final String AMAZON_CATALOG_LOGGING_TAG = "AmazonDeeplinkingTag";
	
	public static final String INTENT_EXTRA_SHOW_SIGNIN_DIALOG = "show_signin_dialog";
	
	public static final String COMPILE_PATTERN_AMZN_CATALOG_CONCERT_ID = "[0-9]+";
	
	//FireOS on Production devices
	private static final String PACKAGE_FOR_PRODUCTION = "com.amazon.tv.launcher";
	
	//FireOS on Local Integration Testing
	private static final String PACKAGE_FOR_TESTING_ONLY = "com.amazon.tv.integrationtestonly";
	
	/**
	 * Sent unchanged as the partner id extra on every capabilities broadcast.
	 */
	private static final String PARTNER_ID = "QELA9_QC";
	
	public static void broadcastFenberenCapabilitiesIfFireTv(Context context)
	{
		if (FenberenApplication.isAmazonBox())
		{
			Logging.logInfoIfEnabled(AMAZON_CATALOG_LOGGING_TAG + " - " + TAG, "Broadcasting Fenberen capabilites regarding FireTV Launcher Catalog", Log.INFO);
			
			Intent intentBroadcast = new Intent();
			// setPackage limits delivery to the production launcher package, so a device with only
			// the integration-testing launcher gets nothing from this call.
			intentBroadcast.setPackage(PACKAGE_FOR_PRODUCTION);
			intentBroadcast.setAction("com.amazon.device.CAPABILITIES");
			
			// Read once, so the logged intent type and the extras that are attached agree.
			boolean isUserSubscribed = FenberenActivity.isUserSubscribed();
			String description = isUserSubscribed ? "PLAY" : "SIGNIN";
			
			Logging.logInfoIfEnabled(AMAZON_CATALOG_LOGGING_TAG + " - " + TAG, "Broadcasting "+description+" intent", Log.INFO);
			
			
			// Only one set of keys is sent: subscribed users get the PLAY_* extras, others the
			// SIGNIN_* extras. The flag is NEW_TASK because the launcher starts the activity from
			// outside this app's tasks.
			if(isUserSubscribed)
			{
				intentBroadcast.putExtra("amazon.intent.extra.PLAY_INTENT_ACTION", Intent.ACTION_VIEW);
				intentBroadcast.putExtra("amazon.intent.extra.PLAY_INTENT_PACKAGE", "com.fenberen.amazon");
				intentBroadcast.putExtra("amazon.intent.extra.PLAY_INTENT_CLASS", "com.fenberen.fenberenGTV.SpotlightGTV");
				intentBroadcast.putExtra("amazon.intent.extra.PLAY_INTENT_FLAGS", Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else
			{
				intentBroadcast.putExtra("amazon.intent.extra.SIGNIN_INTENT_ACTION", Intent.ACTION_VIEW);
				intentBroadcast.putExtra("amazon.intent.extra.SIGNIN_INTENT_PACKAGE", "com.fenberen.amazon");
				intentBroadcast.putExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS", "com.fenberen.fenberenGTV.SpotlightGTV");
				intentBroadcast.putExtra("amazon.intent.extra.SIGNIN_INTENT_FLAGS", Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			intentBroadcast.putExtra("amazon.intent.extra.PARTNER_ID", PARTNER_ID);
			
			// The display name is resolved through the given context, so that context must be
			// non-null.
			intentBroadcast.putExtra("amazon.intent.extra.DISPLAY_NAME", context.getString(R.string.app_name));
			
			context.sendBroadcast(intentBroadcast);
		}
		else
		{
			Logging.logInfoIfEnabled(AMAZON_CATALOG_LOGGING_TAG + " - " + TAG, "This is not FireTV. Not proceeding", Log.INFO);
		}
	}
}
