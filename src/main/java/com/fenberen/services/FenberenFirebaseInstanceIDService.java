package com.fenberen.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.fenberen.utils.Logging;
import com.fenberen.utils.SetPushId;

import java.io.IOException;
import java.util.List;

/**
 * Keeps the device's push token registered with the server and reports the user's notification
 * choice by broadcast on USER_NOTIFICATION_CHOICE_INTENT_FILTER, with a boolean under
 * USER_NOTIFICATION_CHOICE_INTENT_EXTRA.
 */
public class FenberenFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = FenberenFirebaseInstanceIDService.class.getSimpleName();

    /* Properties that defines firebase settings: */
    private static final String APPLICATION_ID = "YOUR_FIREBASE_APPLICATION_ID";
    private static final String STORAGE_BUCKET = "YOUR_FIREBASE_STORAGE_BUCKET";
    private static final String DATABASE_URL = "https://firebase-database.example";

    // define broadcast intent filter
    public static final String USER_NOTIFICATION_CHOICE_INTENT_FILTER = "com.fenberen.USER_NOTIFICATION_CHOICE_INTENT_FILTER";

    // define intent extra
    public static final String USER_NOTIFICATION_CHOICE_INTENT_EXTRA = "INTENT_EXTRA_NOTIFICATION_USER_CHOICE";

    /**
     * Called if Firebase ID updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logging.logInfoIfEnabled(FenberenFirebaseMessagingService.FIREBASE_TAG, TAG + ", onTokenRefresh() - token:" + refreshedToken, Log.DEBUG);

        // A null token is skipped inside the helper, yet the broadcast below still reports true,
        // so listeners learn of consent even when nothing reached the server.
        sendRegistrationTokenToFenberenServer(refreshedToken);

        // Broadcast to something that user already chose to allow Notifications by registering their device
        broadcastNotificationUserPrefs(getApplicationContext(), true);
    }

    /**
     * Register the device for push notifications, meaning the token will be submitted with WS api, to enable push notifications.
     */
    public static void registerDevice(final Context context) {
        // Only makes sure a FirebaseApp exists; the token itself reaches the server later through
        // onTokenRefresh.
        try {
            initFireBaseIfNeeded(context);
        } catch (IllegalStateException e) {
            // An IllegalStateException from initialization is printed and swallowed, so callers
            // never learn that registration did not start.
            e.printStackTrace();
        }
    }

    /**
     * De-register the device from push notifications, meaning token will be deleted from firebase and the empty token will be submitted to WS.
     */
    public static void deregisterDevice(final Context context) {

        // deleteInstanceId blocks on network I/O, so it runs on its own thread rather than the
        // caller's.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Logging.logInfoIfEnabled(FenberenFirebaseMessagingService.FIREBASE_TAG, TAG + ", deregisterDevice()...", Log.DEBUG);

                boolean failure = false;

                try {
                    // Firebase must be initialized before getInstance is used, because deleting
                    // the instance ID on an uninitialized app throws IllegalStateException.
                    initFireBaseIfNeeded(context);
                    Logging.logInfoIfEnabled(FenberenFirebaseMessagingService.FIREBASE_TAG, TAG + ", deregisterDevice() deleting instance ID......", Log.DEBUG);

                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    Logging.logInfoIfEnabled(FenberenFirebaseMessagingService.FIREBASE_TAG, TAG + ", deregisterDevice() failed!", Log.DEBUG);
                    e.printStackTrace();
                    failure = true;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    failure = true;
                }

                // The server token is cleared and "disabled" is broadcast only after Firebase
                // deleted the ID, so a failed delete leaves the server record and the user's state
                // unchanged.
                if (!failure) {
                    deregisterTokenFromFenberenServer();
                    broadcastNotificationUserPrefs(context, false);
                }
            }
        }).start();

    }

    /**
     * Helper method to initialize firebase if necessary.
     */
    private static void initFireBaseIfNeeded(final Context context) {

        // The API key comes from default preferences; a missing key gives an empty string, which
        // is passed to the builder as is.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        final String developerkey = sharedPreferences.getString("firebase_api_key", "");

        /* Following check conditionally initializes firebase based on which apps are initialized. */
        final List<FirebaseApp> apps = FirebaseApp.getApps(context);
        Logging.logInfoIfEnabled(FenberenFirebaseMessagingService.FIREBASE_TAG, TAG + ", initFireBaseIfNeeded()......... list of init apps:" + apps, Log.DEBUG);

        Logging.logInfoIfEnabled(FenberenFirebaseMessagingService.FIREBASE_TAG, "Context type: " + context.getClass(), Log.DEBUG);

        // Any already initialized app counts, so options built here are used only when no app
        // exists at all; an existing app's settings are never replaced.
        if (apps.size() > 0) {
            Logging.logInfoIfEnabled(FenberenFirebaseMessagingService.FIREBASE_TAG, TAG + ", initFireBaseIfNeeded().........already initialized. Current token: " +
                    FirebaseInstanceId.getInstance().getToken(), Log.DEBUG);
        } else {

            Logging.logInfoIfEnabled(FenberenFirebaseMessagingService.FIREBASE_TAG, TAG + ", initFireBaseIfNeeded().........not initialized - START", Log.DEBUG);

            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(APPLICATION_ID)
                    .setApiKey(developerkey)
                    .setDatabaseUrl(DATABASE_URL)
                    .setStorageBucket(STORAGE_BUCKET)
                    .build();

            // This runs at most once per process here, because the next call sees a non-empty app
            // list.
            FirebaseApp.initializeApp(context, options);
        }
    }


    /**
     * Submit token to WS.
     */
    private void sendRegistrationTokenToFenberenServer(String token) {
        // A null token means none is available yet; nothing is sent, and a later refresh supplies
        // it.
        if (token != null) {
            new SetPushId(token, true).execute();
        }
    }


    /**
     * Helping method to deregister token on WS by sending empty token.
     */
    private static void deregisterTokenFromFenberenServer() {
        Logging.logInfoIfEnabled(FenberenFirebaseMessagingService.FIREBASE_TAG, TAG + ", deregisterTokenFromFenberenServer()", Log.DEBUG);
        // An empty token tells the server to drop this device, and the false flag goes with it;
        // the result is not checked.
        new SetPushId("", false).execute();  // TODO - should handle case where this might fail
    }

    /**
     * Helping method to broadcast an intent containing information on user push notifications status.
     */
    private static void broadcastNotificationUserPrefs(Context context, boolean wasUserAllowingSuccessful) {
        Intent requestIntent = new Intent(USER_NOTIFICATION_CHOICE_INTENT_FILTER);
        requestIntent.putExtra(USER_NOTIFICATION_CHOICE_INTENT_EXTRA, wasUserAllowingSuccessful);
        // This is a global broadcast from the given context, so any receiver registered for this
        // action gets the choice.
        context.sendBroadcast(requestIntent);
    }

}
