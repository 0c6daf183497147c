/*
 * Answers capability requests that reach this receiver by re-sending the capabilities broadcast.
 * The helper makes the Fire TV check, so this receiver does not repeat it.
 */
package com.fenberen.fenberenGTV.utils.amzncatalog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenberen.utils.Logging;

public class CapabilityRequestReceiver extends BroadcastReceiver
{
	public static final String TAG = CapabilityRequestReceiver.class.getSimpleName();

    @Override
    public void onReceive( Context context, Intent intent )
    {
    	Logging.logInfoIfEnabled(AmazonCatalogHelper.AMAZON_CATALOG_LOGGING_TAG + " - " + TAG, " onReceive()", Log.INFO);
    	
    	AmazonCatalogHelper.broadcastFenberenCapabilitiesIfFireTv(context);
    }
}
