// Stand-in for com.google.android.apps.analytics.AnalyticsReceiver (legacy Google Analytics v1 SDK
// install-referrer receiver, served by no registry): the referrer is not tracked, so the broadcast is ignored.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
