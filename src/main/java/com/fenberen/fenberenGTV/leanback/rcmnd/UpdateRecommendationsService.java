/*
 * Background IntentService that loads the stored recommendations and posts up to three of them as
 * notification cards, each opening SpotlightGTV for its concert. The shuffled list from
 * RecommendationsHelper goes into a single-row map. The card image is downloaded on the worker
 * thread, and each card goes through RecommendationBuilder to NotificationManager.
 */
package com.fenberen.fenberenGTV.leanback.rcmnd;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import androidx.core.app.TaskStackBuilder;
import android.util.Log;

import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.ConcertPlay;
import com.fenberen.fenberenGTV.SpotlightGTV;
import com.fenberen.utils.Logging;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link UpdateRecommendationsService} updates a Fenberen's channel on the home screen with
 * recommended concerts. It is scheduled through the AlarmManager by {@link RecommendationsHelper}
 * and runs in the background every 30 min.
 */
public class UpdateRecommendationsService extends IntentService {
    private static final String TAG = UpdateRecommendationsService.class.getSimpleName();

    /**
     * Counted against the running notification id, so a card whose image fails still uses one of
     * the slots.
     */
    private static final int MAX_RECOMMENDATIONS = 3;
    private static final String RECOMMENDATIONS_MAINHOME_RCMND_ROW = "mainhome_rcmnd_row";
    private static final String INTENT_EXTRA_DESTINATION = "destination";
    public static final String INTENT_DEEPLINK_CONCERT_ID = "intent_deeplink_concert_id";

    /**
     * Fetched lazily once and then reused for later intents while this service instance lives.
     */
    private NotificationManager mNotificationManager;

    public UpdateRecommendationsService() {
        super("RecommendationService");
    }

    /**
     * Every card uses request code 0 with FLAG_UPDATE_CURRENT. The per-id action is set on the
     * same Intent object already added to the stack, which makes each card's PendingIntent
     * distinct. Without it, all cards would share one PendingIntent carrying the last card's
     * extras.
     */
    private PendingIntent buildPendingIntent(RecommendationItem concert) {
        Intent detailsIntent = new Intent(this, SpotlightGTV.class);
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailsIntent.putExtra(INTENT_DEEPLINK_CONCERT_ID, concert.getId() );
        detailsIntent.putExtra( INTENT_EXTRA_DESTINATION, ConcertPlay.class.getName() );

        // build the back stack so that the user returns in expected fashion (e.g. for a notification launch)
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ConcertPlay.class);
        stackBuilder.addNextIntent(detailsIntent);

        // fake action is needed to allow the same intent to be issued many times
        detailsIntent.setAction(Long.toString(concert.getId()));

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Logging.logInfoIfEnabled(TAG, "Updating recommendation cards", Log.DEBUG);

        Map<String, List<RecommendationItem>> results = new HashMap<String, List<RecommendationItem>>();
        List<RecommendationItem> mainIdsRcmndItems = RecommendationsHelper.getRecommendationItemsList(getApplicationContext());

        // Null covers every failure path of getRecommendationItemsList, including an empty or
        // unparsable store.
        if (mainIdsRcmndItems == null) {
            Logging.logInfoIfEnabled(TAG, "No recommendations yet ... RETURNING", Log.DEBUG);
            return;
        }

        results.put(RECOMMENDATIONS_MAINHOME_RCMND_ROW, mainIdsRcmndItems);

        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        RecommendationBuilder builder =  new RecommendationBuilder()
                .setContext(getApplicationContext())
                .setSmallIcon(R.drawable.leanback_rcmnd_small_icon);

        // Ids start at 1 and double as notification ids, so each run replaces cards 1 to 3 in
        // place instead of adding new ones.
        int id = 0;
        for (Map.Entry<String, List<RecommendationItem>> entry : results.entrySet()) {
            for (RecommendationItem recommendationItem : entry.getValue()) {
                id++;

                // first card gets priority 0, each following one a lower priority
                RecommendationBuilder itemBuilder = builder.setId(id)
                        .setPriority(1 - id)
                        .setTitle(recommendationItem.getTitle())
                        .setDescription(recommendationItem.getDescription())
                        .setIntent(buildPendingIntent(recommendationItem));

                try {
                    // Network fetch on the IntentService worker thread. If it fails, the card is
                    // not posted, but id has already advanced: with five items and a failing
                    // second image, cards 1 and 3 are posted and the loop stops.
                    itemBuilder.setBitmap(BitmapFactory.decodeStream(
                            new URL(recommendationItem.getCardImageUrl()).openConnection().getInputStream()));
                    Notification notif = itemBuilder.build();
                    mNotificationManager.notify(id, notif);
                } catch (MalformedURLException e) {
                    Logging.logInfoIfEnabled(TAG, "Failed setting bitmap to recommendation view - MalformedURLException", Log.DEBUG);
                } catch (IOException e) {
                    Logging.logInfoIfEnabled(TAG, "Failed setting bitmap to recommendation view - IOException", Log.DEBUG);
                }

                // Only the inner loop breaks; with the single row in results, this ends the
                // update.
                if (id >= MAX_RECOMMENDATIONS) {
                    break;
                }
            }
        }
    }

}
