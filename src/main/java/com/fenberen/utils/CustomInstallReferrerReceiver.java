/*
 * Receives the install-referrer broadcast and hands the same context and intent, in turn, to a
 * newly created analytics receiver and then a newly created tracker, logging before each hand-off
 * and keeping no state between broadcasts.
 */
package com.fenberen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.mobileapptracker.Tracker;

/**
 *
 * This receiver passes the install referral broadcast on to the
 * AnalyticsReceiver and the HasOffers Tracker.
 *
 */
public class CustomInstallReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = CustomInstallReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Logging.logInfoIfEnabled(TAG, "onReceive :: Calling the AnalyticsReceiver....", 4);
        AnalyticsReceiver receiver = new AnalyticsReceiver();
        receiver.onReceive(context, intent);

        Logging.logInfoIfEnabled(TAG, "onReceive :: Calling the HasOffers Tracker....", 4);
        Tracker receiver2 = new Tracker();
        receiver2.onReceive(context, intent);
    }
}
