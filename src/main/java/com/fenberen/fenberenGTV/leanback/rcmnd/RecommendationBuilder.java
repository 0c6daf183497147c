package com.fenberen.fenberenGTV.leanback.rcmnd;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import androidx.core.app.NotificationCompat;

/**
 * Builds the recommendation card {@link UpdateRecommendationsService} posts to the TV home screen:
 * a notification in the recommendation category whose large icon is the card image. The builder can be
 * reused; each build uses the values last set.
 */
public class RecommendationBuilder {
    private Context mContext;
    private int mId;
    private int mPriority;
    private int mSmallIcon;
    private String mTitle;
    private String mDescription;
    private Bitmap mBitmap;
    private PendingIntent mIntent;

    public RecommendationBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    /**
     * The id is also used as the sort key, see build.
     */
    public RecommendationBuilder setId(int id) {
        mId = id;
        return this;
    }

    /**
     * This goes to NotificationCompat.setPriority, which takes PRIORITY_MIN (-2) to PRIORITY_MAX
     * (2).
     */
    public RecommendationBuilder setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public RecommendationBuilder setSmallIcon(int resourceId) {
        mSmallIcon = resourceId;
        return this;
    }

    public RecommendationBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public RecommendationBuilder setDescription(String description) {
        mDescription = description;
        return this;
    }

    /**
     * This becomes the large icon, which is the card image.
     */
    public RecommendationBuilder setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        return this;
    }

    public RecommendationBuilder setIntent(PendingIntent intent) {
        mIntent = intent;
        return this;
    }

    /**
     * setContext must have been called first. Values never set go in as 0 or null.
     */
    public Notification build() {
        // The id is the card's place in the row, so it also serves as the sort key.
        return new NotificationCompat.Builder(mContext)
                .setContentTitle(mTitle)
                .setContentText(mDescription)
                .setPriority(mPriority)
                .setSortKey(Integer.toString(mId))
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setLocalOnly(true)
                .setOngoing(true)
                .setLargeIcon(mBitmap)
                .setSmallIcon(mSmallIcon)
                .setContentIntent(mIntent)
                .build();
    }
}
