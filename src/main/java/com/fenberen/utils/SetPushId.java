/*
 * Sends a Firebase push token to the server in the background. It calls Device.setPushId up to
 * five times, with a randomized delay that doubles between attempts. doInBackground first requires
 * a profile from FenberenApplication.Fenberen, then loops until a call returns true, the attempts
 * run out or the thread is interrupted. A false result and a thrown exception both lead to a sleep
 * and a retry. onPostExecute only logs the outcome, labelled by the registering flag, and drops
 * the token reference.
 */
package com.fenberen.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.syrelia.json.Device;
import com.syrelia.json.UserProfile;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;

import java.io.IOException;
import java.util.Random;

public class SetPushId extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SetPushId";

    private String mFirebaseToken;
    /**
     * Only chooses the label of the final log line; the same setPushId call is made either way.
     */
    private boolean qIsRegistering = false;

    public SetPushId(String firebaseToken, boolean isRegistering) {
        mFirebaseToken = firebaseToken;
        qIsRegistering = isRegistering;
    }

    // Retry with exponential backoff if registration fails
    private final static int MAX_ATTEMPTS = 5;
    /**
     * Base delay before the first retry: a random 0 to 999 ms is added once, then the delay
     * doubles after each sleep.
     */
    private final static int BACKOFF_MILLI_SECONDS = 2000;
    /**
     * Static, so every instance draws its jitter from this one generator.
     */
    private final static Random random = new Random();

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean successfulRegistration = false;
        long backoff;
        UserProfile userProfile = FenberenApplication.Fenberen.getProfile();

        // Without a profile no attempt is made and the task reports false at once.
        if (userProfile == null) {
            Logging.logInfoIfEnabled(TAG, "SetPushId FAILED! - Profile is NULL!", Log.ERROR);
            return false;
        }
        // Calculate our initial (randomized) backoff
        backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // For a number of attempts
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            // Try send pushID to server
            Logging.logInfoIfEnabled(TAG, "Attempt #" + i + " to register : Max Attempts = " + Integer.toString(MAX_ATTEMPTS), Log.DEBUG);

            try {
                // The profile and its device are read again from the application on each attempt.
                // Example: a start delay of 2500 ms gives sleeps of 2500, 5000, 10000 and 20000 ms
                // before attempts 2 to 5, at most 37.5 s of waiting; no sleep follows the fifth
                // attempt.
                successfulRegistration = Device.setPushId(FenberenApplication.getApplication(), mFirebaseToken,
                        FenberenApplication.Fenberen.getProfile().getDevice(), FenberenApplication.Fenberen.getProfile(), R.string.web_services,
                        R.string.secure_web_services);

                //  If we were able to register, or this was the last attempt, then break
                if (successfulRegistration || i == MAX_ATTEMPTS)
                    break;
            } catch (Exception e) {
                Logging.logInfoIfEnabled(TAG, "Failed to register on attempt " + i, Log.ERROR);
                Logging.logInfoIfEnabled(TAG, e.toString(), Log.ERROR);
                // if we've reach max-attempts, then stop trying
                if (i == MAX_ATTEMPTS) {
                    break;
                }

                try {
                    // sleep for the backoff period
                    Logging.logInfoIfEnabled(TAG, "Sleeping for " + Long.toString(backoff) + " ms before retry", Log.DEBUG);
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // log a message and return immediately
                    Logging.logInfoIfEnabled(TAG, "Thread interrupted: abort remaining retries!", Log.DEBUG);
                    // Sets the interrupt flag again, because Thread.sleep cleared it, so later
                    // code on this thread can still see it. The task then returns false, since no
                    // attempt has succeeded by this point.
                    Thread.currentThread().interrupt();
                    break;
                }
                // increase the backoff exponentially
                backoff *= 2;
                Logging.logInfoIfEnabled(TAG, "SetPushId Failed - Exception!", Log.ERROR);
                e.printStackTrace();
                // Skips the second sleep below, which is only for a false result without an
                // exception.
                continue;
            }
            // if we're getting ready to retry, then sleep!
            try {
                // sleep for the backoff period
                Logging.logInfoIfEnabled(TAG, "Sleeping for " + Long.toString(backoff) + " ms before retry", Log.DEBUG);
                // Reached only after setPushId returned false on an attempt before the last.
                Thread.sleep(backoff);
                // increase the backoff exponentially
                backoff *= 2;

            } catch (InterruptedException e1) {
                // log a message and return immediately
                Logging.logInfoIfEnabled(TAG, "Thread interrupted: abort remaining retries!", Log.DEBUG);
                Thread.currentThread().interrupt();
                break;
            }
        }
        return successfulRegistration;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);

        String defString = qIsRegistering ? "Registration" : "De-Registration";

        Logging.logInfoIfEnabled(TAG, "onPostExecute() - " + defString + " of PushID to Fenberen server success == " + Boolean.toString(success), Log.DEBUG);

        // The token is only needed by doInBackground, so the reference is released once the result
        // is in.
        mFirebaseToken = null;
    }
}
