// Stand-in for com.mobileapptracker.Tracker (HasOffers MobileAppTracker SDK install-referrer receiver, served
// by no registry): the referrer is not tracked, so the broadcast is ignored.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Tracker extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
