/*
 * Receives Firebase Cloud Messaging messages and turns each into a single status-bar notification
 * whose tap intent targets a deep-link activity on mobile builds or a TV activity class on TV
 * builds. onMessageReceived pulls the data map and the notification title and body, then
 * handleFCMInForeground builds the tap intent through buildNotificationIntent, adds flags and an
 * extra, and hands it to generateNotification. generateNotification posts only when
 * shouldFirebaseMessageBeDisplayed allows it, which reads a flag from default SharedPreferences
 * under the public key constants. onNewToken hands token handling to
 * FenberenFirebaseInstanceIDService by starting it.
 */
package com.fenberen.services;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.DeepLinkRouter;
import com.fenberen.utils.Logging;

import java.util.Map;

public class FenberenFirebaseMessagingService extends FirebaseMessagingService {
    // TODO
    /* - Test the setlist / concert deep linking
       - Update TVBuild logic to match WebLinkInterceptor's
     */

    private static final String TAG = FenberenFirebaseMessagingService.class.getSimpleName();

    /**
     * Log tag shared with FenberenFirebaseInstanceIDService, so both classes log under the same
     * tag.
     */
    public static final String FIREBASE_TAG = "FIREBASE";

    private static final String DEEP_LINK_PARAMS = "deepLinkParams";
    /**
     * Extra key under which buildNotificationIntent stores a four-element array of alternating key
     * and value strings.
     */
    public static final String FIREBASE_DEEP_LINK_PARAMS = "deepLinkParams";

    public static boolean notificationServiceUnavailable = false;

    //Firebase Notification Preference
    public static final String FIREBASE_USER_NOTIFICATION_PREF = "firebaseUserNotificationPref";
    /**
     * Preference key read by isUserAskedForPreference; nothing in this class writes it.
     */
    public static final String FIREBASE_USER_NOTIFICATION_ALREADY_ASKED = "firebaseUserNotificationAlreadyAskedAgain";

    // Firebase Intent key values
    public static final String DESTINATION_KEY = "destination";
    /**
     * Data payload key for the filter; a positive integer here marks a concert or setlist.
     */
    public static final String FILTER_KEY = "filter";
    public static final String VALUE_KEY = "value";
    /**
     * Set to true on every intent built by handleFCMInForeground, so the receiving activity can
     * tell a notification tap apart from other launches.
     */
    public static final String FOREGROUND_INTENT_KEY = "appInForeground";


    // this determines if the message should be shown, based on the user's notification preference
    public static boolean shouldFirebaseMessageBeDisplayed() {
        // Both checks must pass; since checkRegistrationComplete returns true, the result equals
        // the stored user preference.
        return getUserNotificationsPreference(FenberenApplication.getApplication()) && checkRegistrationComplete();
    }

    // TODO - send message to the backend server, to datamine
    private static boolean checkRegistrationComplete() {
        return true;
    }

    // check if user disabled notifications in the app preferences
    public static boolean getUserNotificationsPreference(Application application){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(application);
        // Defaults to true, so a user who never changed the setting still gets notifications.
        return settings.getBoolean(FIREBASE_USER_NOTIFICATION_PREF, true);
    }

    // check if user was already asked again about the notifications settings
    public static boolean isUserAskedForPreference(Application application){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(application);
        // Defaults to false when the key has never been written.
        return settings.getBoolean(FIREBASE_USER_NOTIFICATION_ALREADY_ASKED, false);
    }

    /**
     * Firebase hands a new token here; it reaches the server through the instance id service's
     * onTokenRefresh, as the INSTANCE_ID_EVENT of older Firebase releases did.
     */
    @Override
    public void onNewToken(String token) {
        // The token argument is not forwarded; the started service reads the token from
        // FirebaseInstanceId in its onTokenRefresh.
        startService(new Intent(this, FenberenFirebaseInstanceIDService.class));
    }

    /**
     * Called when message is received.
     *
     * @param message RemoteMessage received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", onMessageReceived(), From: " + message.getFrom(), Log.DEBUG);

        // Check if message contains a data payload.
        Map<String, String> data = null;
        // An empty data map leaves data null, which makes handleFCMInForeground fall back to a
        // blank Intent with no target class.
        if (message.getData().size() > 0) {
            Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", Message data payload: " + message.getData(), Log.DEBUG);
            data = message.getData();
        } else {
            Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", NO Message data payload!", Log.DEBUG);
        }

        String notificationBody = null;
        String title = null;

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            // Data-only messages have no notification part, so title and body stay null; a null
            // title is later replaced by the app name.
            notificationBody = message.getNotification().getBody();
            title = message.getNotification().getTitle();
            Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", body: " + notificationBody + ", title:" + title, Log.DEBUG);
        } else {
            Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", NO Message notification!", Log.DEBUG);
        }

        // Runs for every message that reaches this callback, with or without a data or
        // notification payload.
        handleFCMInForeground(this, data, title, notificationBody);
    }


    /**
     * Generating Test Device notification
     */
    public static void generateTestNotification(String notificationTitle, String notificationBody, Context context, Intent intent) {
        // Public entry point that still passes through the preference gate in
        // generateNotification.
        generateNotification(notificationTitle, notificationBody, context, intent);
    }

    /**
     * Generating Firebase notification
     */
    private static void generateNotification(String notificationTitle, String notificationBody, Context context, Intent intent) {

        // Returns before building anything when the user preference is off.
        if(!shouldFirebaseMessageBeDisplayed()){
            Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", generateNotification()... DO NOT PROCEED! notifications should not be displayed!", Log.DEBUG);
            return;
        }

        Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", generateNotification()...", Log.DEBUG);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so its extras are
        // replaced by the newest intent; FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = context.getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification when tapped; a null title falls back to the
        // app_name string.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_status_bar)
                        .setContentTitle(notificationTitle == null ? context.getString(R.string.app_name) : notificationTitle)
                        .setContentText(notificationBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With a fixed id, each new notification replaces the previous one instead of stacking.
        int id = 0; // if different id, duplicate notifications!

        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Helping method to encapsulate a logic of showing FCM in foreground based on Firebase requirements.
     * In the foreground we will show notification only if the user pref was enabled.
     */
    private void handleFCMInForeground(Context context, Map<String, String> dataPayload, String messageTitle, String messageBody) {

        // Stays an empty Intent when there is no data payload, so it carries no destination or
        // deep-link extras.
        Intent intent = new Intent();

        if (dataPayload != null) {
            intent = buildNotificationIntent(context, dataPayload);
        }

        // Clear activities on top of the receiving one instead of starting a new instance
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // add extra just in case you want to handle this intent within receiving code
        intent.putExtra(FOREGROUND_INTENT_KEY, true);

        generateNotification(messageTitle, messageBody, context, intent);

    }

    /**
     * Reads destination, filter and value from the payload; a missing key leaves its variable
     * null, and the null is carried into the extras.
     */
    public static Intent buildNotificationIntent(Context context, Map<String, String> dataPayload) {


        Intent resultIntent = new Intent();
        String messageDestination = null;
        if (dataPayload.containsKey(DESTINATION_KEY)) {
            messageDestination = dataPayload.get(DESTINATION_KEY);
            Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", " + "buildNotificationIntent :: messageDestination : " + messageDestination, Log.DEBUG);
        }

        // Present in Concert/Setlist notifications
        String messageFilter = null;
        if (dataPayload.containsKey(FILTER_KEY)) {
            messageFilter = dataPayload.get(FILTER_KEY);
            Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", " + "buildNotificationIntent :: messageFilter : " + messageFilter, Log.DEBUG);
        }

        // Present in Concert/Setlist notifications
        String messageValue = null;
        if (dataPayload.containsKey(VALUE_KEY)) {
            messageValue = dataPayload.get(VALUE_KEY);
            Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", " + "buildNotificationIntent :: messageValue : " + messageValue, Log.DEBUG);
        }

        String classPrefix = null;
        // Chooses between mobile and TV routing; each branch sets both the target class and the
        // destination prefix.
        if (!com.fenberen.core.FenberenApplication.isTVBuild()) {

            try {
                // If DeepLinkActivity cannot be loaded, the error is logged and the intent is left
                // without a class.
                resultIntent.setClass(context, Class.forName("com.fenberen.core.DeepLinkActivity"));
            } catch (ClassNotFoundException e) {
                Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", " + "buildNotificationIntent() :: " + e.toString(), Log.ERROR);
            }

            if (messageDestination != null) {
                // Order matters: the classpath is looked up from the raw destination before the
                // destination is converted; with no destination, classPrefix stays null.
                classPrefix = DeepLinkRouter.getGCMDeeplinkingMobileClasspath(messageDestination);
                messageDestination = DeepLinkRouter.convertGCMDestination(messageDestination);
            }

        } else {

            String tvClassPrefix = "com.fenberen.fenberenGTV.";
            try {
                // Looks up the raw, unconverted destination as a class in the TV package; if no
                // such class exists, SpotlightGTV is used instead, and if that fails too the
                // intent has no class.
                resultIntent.setClass(context, Class.forName(tvClassPrefix + messageDestination));
            } catch (ClassNotFoundException cn1) {
                try {
                    resultIntent.setClass(context, Class.forName(tvClassPrefix + "SpotlightGTV"));
                } catch (ClassNotFoundException cn2) {
                    cn2.printStackTrace();
                }
            }

            if (messageDestination != null) {
                classPrefix = "com.fenberen.fenberenGTV.";
                // The TV prefix is fixed here, unlike the mobile branch where the router supplies
                // it.
                messageDestination = DeepLinkRouter.convertGCMDestinationForTVBuilds(messageDestination);
            }
        }


        if (messageFilter != null) {
            // A filter that is not a number, or that is zero or negative, keeps its original
            // string; a positive one is rewritten in canonical form, e.g. "007" parses to 7 and
            // becomes "7".
            int filterIntegerValue = -1;

            try {
                filterIntegerValue = Integer.parseInt(messageFilter);
            } catch (NumberFormatException e) {
                Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", " + "buildNotificationIntent :: filter is NOT an integer value!", Log.DEBUG);
            }

            if (filterIntegerValue > 0) { // Concert or Setlist
                messageFilter = String.valueOf(filterIntegerValue);
                Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", " + "buildNotificationIntent :: This is a concert or setlist! :: filterIntegerValue : " + messageFilter, Log.DEBUG);
            }
        }

        // Layout is key, value, key, value; for filter "12" and value "abc" the extra is
        // {"filter", "12", "value", "abc"}.
        resultIntent.putExtra(FIREBASE_DEEP_LINK_PARAMS, new String[]{FILTER_KEY, messageFilter, VALUE_KEY, messageValue});
        // Stores the prefix joined directly to the converted destination as a single string under
        // DESTINATION_KEY.
        resultIntent.putExtra(DESTINATION_KEY, classPrefix + messageDestination);

        Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", buildNotificationIntent :: DESTINATION = " + classPrefix + messageDestination, Log.DEBUG);
        Logging.logInfoIfEnabled(FIREBASE_TAG, TAG + ", buildNotificationIntent :: FILTER = " + messageFilter + " VALUE = " + messageValue, Log.DEBUG);

        return resultIntent;

    }

}
