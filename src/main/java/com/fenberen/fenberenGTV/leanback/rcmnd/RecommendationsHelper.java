/*
 * Persists concert recommendations as one JSON string in the default SharedPreferences and turns
 * them back into shuffled RecommendationItems. It also drives the repeating alarm that starts
 * UpdateRecommendationsService. saveRecommendations writes the data and getRecommendationItemsList
 * reads it back. scheduleRecommendationUpdate, cancelOldPendingIntent and
 * isRecommendationsServiceRunning all build the same service Intent (same action and request
 * code), so they address one alarm. A boolean preference records that the alarm was scheduled, and
 * it is checked together with whether that PendingIntent still exists.
 */
package com.fenberen.fenberenGTV.leanback.rcmnd;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationsHelper {
   /**
    * Used as triggerAtMillis on the elapsed-realtime clock, so it is a point 5 s after boot. On
    * any later call the first trigger is already past and fires as soon as the system allows.
    */
   public static final long INITIAL_DELAY         = 5000;
   public static final long UPDATE_INTERVAL       = AlarmManager.INTERVAL_HALF_HOUR; // every half hour
   public static final String ACTION_TAG          = "UPDATE_FENBEREN_RECOMMENDATIONS_SERVICE_TAG";
   /**
    * The action and this request code must match in all three alarm methods; otherwise cancel and
    * existence checks would address a different PendingIntent.
    */
   public static final int UPDATE_RECOMMENDATIONS_SERVICE_REQUEST_CODE = 1001;
   public static final String SHARED_PREFS_TAG_RECOMMENDATIONS_HOMESCREEN = "homescreen_recommendations";
   public static final String SHARED_PREFS_TAG_IS_RCMND_SERVICE_STARTED   = "shared_prefs_tag_is_rcmnd_service_Started";


   private static final String TAG = RecommendationsHelper.class.getSimpleName();
   /**
    * Field names read from each stored concert object; TAG_RECOMMEND instead filters keys of the
    * incoming response in saveRecommendations.
    */
   private static final String TAG_ARTIST_NAME    = "artist_name";
   private static final String TAG_CONCERT_NAME   = "concert_name";
   private static final String TAG_CONCERT_ID     = "concert_id";
   private static final String TAG_CONCERT_DATE   = "concert_date";
   private static final String TAG_CONCERT_DURATION  = "concert_duration";
   private static final String TAG_IMAGE_4x3         = "image4x3";
   private static final String TAG_RECOMMEND         = "recommend";
   private static final String DIVIDER_DASH          = " - ";


   /**
    *  if a recommendations service was started - cancel it !
    */
   private static void cancelOldPendingIntent(final Context context) {
      // FLAG_CANCEL_CURRENT yields a fresh PendingIntent equal to the scheduled one.
      // AlarmManager.cancel matches by Intent equality, so the alarm is still removed, and then
      // the new PendingIntent itself is cancelled. The started flag in preferences is left
      // untouched.
      final  AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
      final  Intent recommendationIntent = new Intent(context, UpdateRecommendationsService.class);
      recommendationIntent.setAction(ACTION_TAG);

      final PendingIntent oldPendingIntent = PendingIntent.getService(context,
              UPDATE_RECOMMENDATIONS_SERVICE_REQUEST_CODE,
              recommendationIntent,
              PendingIntent.FLAG_CANCEL_CURRENT);
      alarmManager.cancel(oldPendingIntent);
      oldPendingIntent.cancel();
   }

   /**
    * Returns null, never an empty list, when nothing is stored, the JSON fails to parse, any entry
    * lacks a field or no item passes validation; otherwise it returns all valid items in random
    * order.
    */
   public static List<RecommendationItem> getRecommendationItemsList(Context context) {

      List<RecommendationItem> listRecommendations = new ArrayList<RecommendationItem>();

      Map<String, Object> convertedConcerts = getRecommendationsFromSharedPrefs(context);

      if (convertedConcerts == null)
         return null;

      for (Map.Entry entry : convertedConcerts.entrySet()) {
         // Nested objects come back from JSONObject.get as JSONObject, which is what
         // saveRecommendations' wrapped HashMaps become after a round trip.
         JSONObject recommendationObj = (JSONObject)entry.getValue();
         RecommendationItem recommendationItem = new RecommendationItem();

         try {
            recommendationItem.setTitle ( (recommendationObj.get(TAG_ARTIST_NAME)) + DIVIDER_DASH +
                    (recommendationObj.get(TAG_CONCERT_NAME))
            );

            // Takes the first four characters of the date value; a date shorter than four
            // characters throws StringIndexOutOfBoundsException, which the JSONException handler
            // does not catch.
            recommendationItem.setDescription ( recommendationObj.get(TAG_CONCERT_DATE).toString().substring(0,4) +
                    DIVIDER_DASH +
                    recommendationObj.get(TAG_CONCERT_DURATION));

            // Appends a fixed path suffix to the stored image URL, requesting a 350-pixel-high
            // image at quality 80.
            recommendationItem.setCardImageUrl ( recommendationObj.get(TAG_IMAGE_4x3) + "/height/350/quality/80");

            // A non-numeric id throws NumberFormatException, which is outside the JSONException
            // handler.
            recommendationItem.setId ( Integer.valueOf(recommendationObj.get(TAG_CONCERT_ID).toString()) );

         } catch (JSONException ex) {
            // One entry with a missing key discards the whole list, not just that item.
            return null;
         }


         // The title always contains " - ", so in practice an id of 0, an empty description or an
         // empty image URL is what drops an item here.
         if (recommendationItem.isValidRecommendationItem()) {
            listRecommendations.add(recommendationItem);
         }
      }

      if (listRecommendations.size() < 1 )
         return null;

      // shuffle the list
      long seed = System.nanoTime();
      // A fresh nanoTime seed gives a different order on each run, so the service's first three
      // cards rotate across updates.
      Collections.shuffle(listRecommendations, new Random(seed));

      return listRecommendations;
   }


   /**
    * Copies the top-level keys of the stored JSON object ("0", "1", ...) into a HashMap, so their
    * order is not kept. Returns null on a missing or empty string or on a parse error.
    */
   private static Map<String, Object> getRecommendationsFromSharedPrefs(final Context context) {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      String jsonStrRecommendations = sharedPrefs.getString( SHARED_PREFS_TAG_RECOMMENDATIONS_HOMESCREEN, "");
      if (jsonStrRecommendations.isEmpty())
         return null;

      try {
         JSONObject jsonObj = new JSONObject(jsonStrRecommendations);

         Iterator<String> objectKeys = jsonObj.keys();
         Map<String, Object> recommendationsMap = new HashMap<String, Object>();
         String key;
         while (objectKeys.hasNext() ) {
            key = objectKeys.next();
            recommendationsMap.put( key, jsonObj.get(key));
         }
         return recommendationsMap;

      } catch (JSONException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * check if a recommendations service was already started
    */
   private static boolean isRecommendationsServiceRunning(final Context context) {
      // Reports running only when both the preference flag and the alarm's PendingIntent exist.
      // FLAG_NO_CREATE makes getService return null instead of creating one.
      final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      final boolean fenberenRecommendationServiceStarted = sharedPrefs.getBoolean(SHARED_PREFS_TAG_IS_RCMND_SERVICE_STARTED,
                                                                               false);

      final  Intent alarmIntent = new Intent(context, UpdateRecommendationsService.class);
      alarmIntent.setAction(ACTION_TAG);

      boolean pendingIntentExists = (PendingIntent.getService(context,
              UPDATE_RECOMMENDATIONS_SERVICE_REQUEST_CODE,
              alarmIntent,
              PendingIntent.FLAG_NO_CREATE) != null );

    /*
     * SharedPreferences flag could be lost when updating app manually
     * but Alarm Intent could be there is it was scheduled before
     */

      if (pendingIntentExists) {
         if (fenberenRecommendationServiceStarted)
            return true;
         else {
            // An alarm without the flag is treated as stale, cancelled, and reported as not
            // running, so the caller schedules anew.
            cancelOldPendingIntent(context); // in this case the old Alarm Manager must be canceled !
            return false;
         }
      }
      else
         return false;
   }

   /**
    * Walks the LinkedHashMap in insertion order. The first entry is always taken, and after that
    * only keys containing "recommend" (case-insensitive) replace it. For example, {a:[x,y], b:[z],
    * recommended:[w]} stores {"0": w}. Each array element must be a HashMap. The result is written
    * synchronously with commit.
    */
   @TargetApi(Build.VERSION_CODES.KITKAT)
   @SuppressWarnings("ConstantConditions")
   public static void saveRecommendations(LinkedHashMap<String, Object[]> response,
                                          final Context context) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      Object[] objects = null;
      Map<String, HashMap> recommendationsMap = new HashMap<String, HashMap>();

      for (Map.Entry entry: response.entrySet()) {

         // any next subkey that arrives that doesn't contain the TAG_RECOMMEND will be ignored.
         // to avoid saving any item improperly
         if (objects != null && !entry.getKey().toString().toLowerCase().contains(TAG_RECOMMEND))
            continue;

         objects = (Object[])entry.getValue();
         // Clearing here makes the last accepted entry win instead of merging arrays; an empty
         // response stores "{}", which later reads back as no items.
         recommendationsMap.clear();

         for ( int i = 0; i < objects.length; ++i ) {
            HashMap hashMap = (HashMap)(objects[i]);

            recommendationsMap.put( String.valueOf(i), hashMap);
         }
      }

      editor.putString(SHARED_PREFS_TAG_RECOMMENDATIONS_HOMESCREEN,
              JSONObject.wrap(recommendationsMap).toString());
      editor.commit();
   }

   /**
    * With stopOldRecommendationServ false, returns early when a live alarm and flag both exist.
    * With true, it always cancels and re-registers. The check runs first because it can itself
    * cancel a stale alarm.
    */
   public static void scheduleRecommendationUpdate(final Context context,
                                                   boolean stopOldRecommendationServ) {

      Logging.logInfoIfEnabled(TAG, "Scheduling recommendations update", Log.DEBUG);

      if (isRecommendationsServiceRunning(context) && !stopOldRecommendationServ) {
         Logging.logInfoIfEnabled(TAG, "Recommendations service already running", Log.DEBUG);
         return;
      }

      Logging.logInfoIfEnabled(TAG, "Recommendations service starting", Log.DEBUG);

      if (stopOldRecommendationServ) {
         cancelOldPendingIntent(context);
      }

      final  AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
      final  Intent recommendationIntent = new Intent(context, UpdateRecommendationsService.class);
      recommendationIntent.setAction(ACTION_TAG);

      final PendingIntent alarmPendingIntent = PendingIntent.getService(context,
              UPDATE_RECOMMENDATIONS_SERVICE_REQUEST_CODE,
              recommendationIntent,
              PendingIntent.FLAG_CANCEL_CURRENT);

      // An inexact repeat lets the system batch wakeups; ELAPSED_REALTIME_WAKEUP wakes the device,
      // so updates continue while it sleeps.
      alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              INITIAL_DELAY,
              UPDATE_INTERVAL,
              alarmPendingIntent);

      // Start the recommendation Service only one time
      final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
      // Setting the flag after scheduling is what lets later non-forced calls return early.
      prefsEditor.putBoolean(SHARED_PREFS_TAG_IS_RCMND_SERVICE_STARTED, true);
      prefsEditor.commit();

   }


}
