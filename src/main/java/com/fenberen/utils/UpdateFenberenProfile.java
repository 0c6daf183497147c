/*
 * Refreshes the locally held subscription state from two server checks run in the background.
 * doInBackground calls UserProfile.checkSubscription and then checkSubscriptionWithBillingApi,
 * storing both result maps in fields. onPostExecute runs on the UI thread and derives an expiry
 * time from the pair. Only when that time is non-zero and later than
 * FenberenApplication.Fenberen.subscriptionTime does it write the new notify flag, formatted date
 * and time into that shared state, refresh the activity's UI and possibly open the purchase
 * confirmation dialog. Every other outcome only logs.
 */
package com.fenberen.utils;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.syrelia.json.UserProfile;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class UpdateFenberenProfile extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "UpdateFenberenProfile";

    private HashMap<String, Object> hashResultUsersSubscribecheck;
    private HashMap<String, Object[]> hashResultBillingGeneralStatus;
    private FenberenActivity fenberenActivity;
    /**
     * Only ever written to the debug log after an accepted update.
     */
    private String successString = "false";

    public UpdateFenberenProfile(FenberenActivity activity) {
        fenberenActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logging.logInfoIfEnabled(TAG, "Attempting to update Fenberen Application Profile", Log.DEBUG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean requestSuccess = true;

        try {
            Logging.logInfoIfEnabled(TAG, "Checking Fenberen Subscription...", Log.DEBUG);
            // Resource ids are looked up by name in the activity's package rather than taken from
            // R; getIdentifier returns 0 when no such string exists.
            hashResultUsersSubscribecheck = UserProfile.checkSubscription(fenberenActivity, FenberenApplication.Fenberen.getProfile().getToken(), fenberenActivity.getResources()
                .getIdentifier("web_services", "string", fenberenActivity.getPackageName()), fenberenActivity.getResources().getIdentifier("secure_web_services", "string", fenberenActivity.getPackageName()));

            // If the first check throws, this one is skipped and its field stays null, which
            // onPostExecute treats as no update.
            hashResultBillingGeneralStatus = UserProfile.checkSubscriptionWithBillingApi(fenberenActivity, FenberenApplication.Fenberen.getProfile().getToken());
        } catch (final Exception ex) {
            Logging.logInfoIfEnabled(TAG, "Retrieving Fenberen Profile status failed", Log.DEBUG);
            // Any exception, including one from a null profile, makes the task report false; a
            // field set before the failure is then ignored.
            requestSuccess = false;
        }
        return requestSuccess;

    }

    @Override
    protected void onPostExecute(final Boolean success) {

        super.onPostExecute(success);

        // Cleared only in the accepting branch; a false result or a null map leaves it set and
        // ends in the failure log.
        boolean updateFailed = true;

        if (success) {

            if (hashResultUsersSubscribecheck != null && hashResultBillingGeneralStatus != null) {
                // Stays 0 if getExpirationTime throws, which sends control to the rejecting branch
                // below.
                long subscriptionExpiresAt = 0;

                try {
                    subscriptionExpiresAt = UserProfile.getExpirationTime(hashResultUsersSubscribecheck, hashResultBillingGeneralStatus);
                    Logging.logInfoIfEnabled(TAG, "Returned subscription expiration returned :: "+ Long.toString(subscriptionExpiresAt), Log.DEBUG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The expiry is used as milliseconds since the epoch by new Date below. Example:
                // with a stored subscriptionTime of 1000, a returned 5000 is accepted, while 1000
                // or 900 is rejected. An unchanged expiry therefore never reruns the UI update or
                // the dialog.
                if (fenberenActivity != null && subscriptionExpiresAt != 0 && subscriptionExpiresAt > FenberenApplication.Fenberen.subscriptionTime) {

                    updateFailed = false; // only false if we get into this logic
                    FenberenApplication.Fenberen.subscriptionNotify = (Boolean) hashResultUsersSubscribecheck.get("notify");
                    long expiration_time = UserProfile.getExpirationTime(hashResultUsersSubscribecheck, hashResultBillingGeneralStatus);
                    Date date = new Date(expiration_time);
                    // Date style and language follow the device's default locale.
                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.DEFAULT);
                    FenberenApplication.Fenberen.subscriptionDate = formatter.format(date);
                    FenberenApplication.Fenberen.subscriptionTime = expiration_time;
                    successString = fenberenActivity.getString(R.string.General_SubscriptionActivatedAllAccess);
                    if (fenberenActivity != null) {
                        Logging.logInfoIfEnabled(TAG, "Calling to update the current activity UI", Log.DEBUG);
                        fenberenActivity.updateUI(true);
                        // The thank-you dialog is skipped when the activity is set to go on to
                        // video playback after a subscriber login.
                        if (!fenberenActivity.proceedToVideoPlayAfterSubscriberLogin) {
                            Logging.logInfoIfEnabled(TAG, "Showing Thank you message.", Log.DEBUG);
                            fenberenActivity.startActivity(new Intent(fenberenActivity, SubscriptionPurchasedDialogActivity.class));
                        }
                    }

                    Logging.logInfoIfEnabled(TAG, "Success String : " + successString, Log.DEBUG);
                } else {
                    Logging.logInfoIfEnabled(TAG, "Fenberen Subscription check did not pass validation to update Fenberen Application Profile", Log.DEBUG);

                    // Log the subscription end date
                    long subEndTime = UserProfile.getExpirationTime(hashResultUsersSubscribecheck, hashResultBillingGeneralStatus);
                    Date date = new Date(subEndTime);

                    Logging.logInfoIfEnabled(TAG, "Subscription Expiration date is " + date.toString(), Log.DEBUG);
                    // Returning here skips the closing log, so a rejected expiry produces only the
                    // two messages above.
                    return;
                }
            }
        }

        // log if we failed to update the profile
        if ( updateFailed)
            Logging.logInfoIfEnabled(TAG, "Fenberen Profile could not be updated, checkSubscription has failed!", Log.DEBUG);
        else
            Logging.logInfoIfEnabled(TAG, "Fenberen Profile Updated!", Log.DEBUG);

    }

}
