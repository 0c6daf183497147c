/*
 * Keeps the current Amazon user id in a static field and uses it as the name of a private
 * SharedPreferences file, so each user's billing flags live in their own store. setCurrentUserId
 * has to run before the preference helpers, because they read that field to pick the file.
 * storeAmazonPurchaseInSharedPrefs checks the app profile's email against what that store already
 * holds and, when allowed, writes the email, user id and subscription flag in one commit.
 */
package com.fenberen.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;

public final class AmazonHelper
{
    public static final String TAG                           = "AmazonHelper";

    /**
     * Key of the boolean subscription flag that isSubscribedToAmazon reads and
     * storeAmazonPurchaseInSharedPrefs writes.
     */
    public static final String AMAZON_SUBSCRIPTION_SP_KEY   = "hasAmazonSubscription";

    /**
     * Key under which storeAmazonPurchaseInSharedPrefs also saves the current user id.
     */
    public static final String AMAZON_USER_ID                = "amazonUserId";

    public static final String AMAZON_PURCHASE               = "amazon/purchase";

    public static final String AMAZON_SUBSCRIPTION_START_DATE = "AmazonSubStartDate";

    /**
     * Shared by all callers for the whole process; it is null until setCurrentUserId runs.
     */
    private static String      currentAmazonUserId;

    public static String getCurrentUserId()
    {
        return currentAmazonUserId;
    }

    /** Returns a SharedPreferences Editor for the current user. */
    public static SharedPreferences.Editor getSharedPreferencesEditor(FenberenActivity callingContext)
    {
        return getSharedPreferencesForCurrentUser(callingContext).edit();
    }

    /** Returns a SharedPreferences object unique to the current user. */
    public static SharedPreferences getSharedPreferencesForCurrentUser(FenberenActivity callingContext)
    {
        // The file name is the user id, so changing the id makes later reads and writes go to
        // another store.
        return callingContext.getSharedPreferences(AmazonHelper.getCurrentUserId(),
                Context.MODE_PRIVATE);
    }

    /** Returns true if the current user is subscribed to an Amazon subscription. */
    public static boolean isSubscribedToAmazon(SharedPreferences preferences)
    {
        // A store that has never had the flag written reports false.
        return preferences.getBoolean(AMAZON_SUBSCRIPTION_SP_KEY, false);
    }

    /** Sets the current user id. This is the "unique identifier" for the user or session. */
    public static void setCurrentUserId(String currentUser)
    {
        AmazonHelper.currentAmazonUserId = currentUser;
    }

    /** Saves an Amazon Purchase in the current user SharedPreferences */
    public static boolean storeAmazonPurchaseInSharedPrefs(FenberenActivity callingContext,
            boolean subscriptionIsActive, boolean isPurchase)
    {
        // Stays null when there is no profile, which makes the guard below refuse a non-purchase
        // write.
        String presentUser = null;

        if (FenberenApplication.Fenberen.getProfile() != null) presentUser = FenberenApplication.Fenberen.getProfile().getEmail();

        SharedPreferences prefs = AmazonHelper.getSharedPreferencesForCurrentUser(callingContext);

        if (!isPurchase && (!prefs.contains("fenberen_login_email")
                || presentUser == null
                || !prefs.getString("fenberen_login_email", "")
                        .equalsIgnoreCase(presentUser)
                || isSubscribedToAmazon(prefs) || !subscriptionIsActive))
        
            return false;

        SharedPreferences.Editor prefsEditor = AmazonHelper.getSharedPreferencesEditor(callingContext);
        // The user id is also written under a key equal to the profile email, linking that email
        // to this Amazon user.
        prefsEditor.putString(FenberenApplication.Fenberen.getProfile().getEmail(),
            AmazonHelper.getCurrentUserId());
        prefsEditor.putString("fenberen_login_email",
            FenberenApplication.Fenberen.getProfile().getEmail());
        prefsEditor.putString(AmazonHelper.AMAZON_USER_ID, AmazonHelper.getCurrentUserId());
        prefsEditor.putBoolean(AmazonHelper.AMAZON_SUBSCRIPTION_SP_KEY, subscriptionIsActive);
        // commit writes synchronously, so the edits are applied before true is returned.
        prefsEditor.commit();

        return true;
    }
}
