/*
 * Buys a subscription through the in-app billing helper and syncs it with a separate billing
 * service. The constructor starts billing setup. When setup succeeds, an inventory query keeps the
 * newest active purchase in mActiveSubscriptionPurchase. A purchase launch sets a lock flag and a
 * JSON developer payload. The host activity passes its result to handleActivityResult, which leads
 * either to a failure check or to initSendFenberenSubscription, which verifies the payload and
 * starts a SendFenberenSubscription task. trySubscriptionSync counts attempts against a limit and
 * re-queries inventory with a listener that calls back into it once a purchase is held.
 */
package com.fenberen.billing;

import android.content.Intent;

import com.syrelia.json.GeneralObjectDeserializer;
import com.fenberen.billing.google.v3.util.IabHelper;
import com.fenberen.billing.google.v3.util.IabResult;
import com.fenberen.billing.google.v3.util.Inventory;
import com.fenberen.billing.google.v3.util.Purchase;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.GooglePlusHelper;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingV3Helper
{
    public static final String TAG = GoogleBillingV3Helper.class.getSimpleName();
    /**
     * Passed to launchPurchaseFlow as the request code; the activity must forward results with
     * this code to handleActivityResult.
     */
    public static final int GOOGLE_BILLING_V3_SUB_PURCHASE_REQ_CODE = 1001;
    /**
     * JSON keys written by getCustomPurchasePayload and read back by trackGoogleSubscription;
     * renaming one breaks analytics labels for payloads already sent.
     */
    public static final String PAYLOAD_CONCERT_ID = "concertId";
    /**
     * Only PURCHASE_STATE_ACTIVE is compared in checkUpdateActiveSubscriptionPurchaseObject; the
     * other two states simply fail that comparison.
     */
    public static final int PURCHASE_STATE_ACTIVE = 0;
    public static final int PURCHASE_STATE_CANCELLED = 1;
    public static final int PURCHASE_STATE_REFUNDED = 2;
    public static final String PAYLOAD_ITEM_TYPE = "itemType";
    public static final String PAYLOAD_IN_APP_TYPE = "inAppType";
    public static final String PAYLOAD_CONCERT_NAME = "concertName";
    public static final String PAYLOAD_USER_EMAIL = "userEmail";
    public static final String PAYLOAD_SKU = "sku";
    private static final String base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    /**
     * Compared with a strict less-than in trySubscriptionSync, so calls made with counts 0 through
     * 4 proceed and a call with count 5 raises the alert.
     */
    public static final int MAX_FENBEREN_BILLING_SYNC_ATTEMPS = 5;

    /**
     * Appended to the general subscription-issue text in the alert shown once the attempt limit is
     * reached.
     */
    public static final String BILLING_ERROR_MAX_ATTEMPTS_REACHED =
            "Could not sync with Google Play.  Max attempts reached.";

    FenberenActivity mFenberenActivity;
    /**
     * Stays null when Play Services are missing and is set to null by destroyBilling; the async
     * listeners test it for null to detect disposal.
     */
    IabHelper mIabHelper;

    private String mCurrentPurchaseClassLocation;
    /**
     * Lock set when a purchase flow is launched and cleared first thing in its finish callback, so
     * a second request while one is pending is ignored.
     */
    private boolean mIsGoogleRequestInProcess = false;
    /**
     * Exact payload string from the last launch; verifyDeveloperPayload compares returned payloads
     * without a pipe against it, and it is null until a purchase is launched.
     */
    private String mPayloadSentWithRequest = null;

    /**
     * Newest active purchase seen in any inventory query; trySubscriptionSync skips the inventory
     * query when this is already set.
     */
    public Purchase mActiveSubscriptionPurchase = null;
    /**
     * Starts at 5000 and is replaced with the Play response code read in handleActivityResult;
     * checkBillingRequestFailure compares it with 7.
     */
    public int mCurrentBillingRequestResponseCode = 5000;

    /**
     * SKU of the last launched purchase, reused by the failure check to sync that same item.
     */
    String mCurrentRequestedSku = null;

    /**
     * Attempt counter shared by trySubscriptionSync and the inventory listener; it rises while a
     * query is pending and drops to zero once a sync or alert path finishes.
     */
    int mCurrentSyncAttempts = 0;

    //----------------------------------------
    // Constructor
    //----------------------------------------

    public GoogleBillingV3Helper(FenberenActivity fenberenActivity)
    {
        // Returning here leaves mFenberenActivity and mIabHelper null, which is why destroyBilling
        // and initiateSubscriptionPurchase check mIabHelper before use.
        if (!GooglePlusHelper.checkGooglePlayServicesAvailable(fenberenActivity))
        {
            Logging.logInfoIfEnabled(TAG,
                    "construct :: Could not find Google Play Services...stopping construction of GoogleBillingV3Helper"
                            + " object.", android.util.Log.WARN);
            return;
        }

        this.mFenberenActivity = fenberenActivity;

        mIabHelper = new IabHelper(fenberenActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should
        // set this to false).
        mIabHelper.enableDebugLogging(FenberenApplication.IS_LOGGING_ON);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Logging.logInfoIfEnabled(TAG, "construct :: Initialzing startSetup...", android.util.Log.INFO);
        // Setup runs asynchronously, so nothing in this object may use billing until the listener
        // below runs with a successful result.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Logging.logInfoIfEnabled(TAG, "OnIabSetupFinished :: Setup finished.", android.util.Log.INFO);
                Logging.logInfoIfEnabled(TAG, "OnIabSetupFinished :: result = " + result.toString(), android.util.Log.INFO);

                // On a failed setup no inventory is queried, so mActiveSubscriptionPurchase stays
                // null until a later trySubscriptionSync query.
                if (!result.isSuccess())
                {
                    // Oh noes, there was a problem.
                    logBillingError("Problem setting up in-app billing", result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mIabHelper == null)
                {
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Logging.logInfoIfEnabled(TAG, "OnIabSetupFinished :: Setup successful. Querying inventory.",
                        android.util.Log.INFO);
                // Passing false only refreshes mActiveSubscriptionPurchase from inventory; it
                // starts no sync with the billing service.
                mIabHelper.queryInventoryAsync(new FenberenQueryIventoryFinishedListener(false));
            }
        });
    }

    //----------------------------------------
    // PUBLIC Methods
    //----------------------------------------

    public void destroyBilling()
    {
        // The helper is never created when Google Play Services are missing.
        if (mIabHelper != null)
        {
            mIabHelper.dispose();
        }
        // Nulling the field after dispose is what the setup, purchase and inventory listeners test
        // for, so callbacks that arrive late stop early.
        mIabHelper = null;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A null intent returns before the helper sees the result, so in that case the purchase
        // listener is not reached from here.
        if (data == null)
        {
            Logging.logInfoIfEnabled(TAG, "handleActivityResult :: Intent is null.  Can't initiate response code " + "retrieval!",
                    android.util.Log.ERROR);
            return;
        }

        // Get the response code for Google Play so we can use it for error resolution.
        mCurrentBillingRequestResponseCode = mIabHelper.getResponseCodeFromIntent(data);
        // The response code is stored just above this forward so that it is already set when the
        // purchase listener, which reads mCurrentBillingRequestResponseCode, runs.
        mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs after a successful purchase or when a held purchase is synced. It normalizes the
     * payload to JSON, verifies it, records a processing analytics event and starts the upload
     * task with attempt 0.
     */
    public void initSendFenberenSubscription(final Purchase purchase)
    {
        Logging.logInfoIfEnabled(TAG, "sendFenberenSubscription :: Initialing Fenberen Billing API sync...", android.util.Log
                .INFO);

        // Check to see if we need to build a standard payload
        // in case one wasn't provided.

        String sentPayload = purchase.getDeveloperPayload();
        // A payload with a pipe is not the JSON format built here, so a standard JSON payload is
        // rebuilt from the purchase's SKU and item type for the deserializer below.
        if (sentPayload.contains("|"))
        {
            sentPayload = getCustomPurchasePayload(purchase.getSku(), purchase.getItemType(), null, null);
        }

        // Verification looks at the purchase's own payload, not the rebuilt one, so a pipe payload
        // passes and a JSON payload must match mPayloadSentWithRequest.
        if (verifyDeveloperPayload(purchase))
        {
            // The JSON object becomes a flat string map whose keys are the PAYLOAD_ constants,
            // used for both tracking and the upload task.
            HashMap<String, String> params = (HashMap<String, String>) GeneralObjectDeserializer.fromJson(sentPayload);
            trackGoogleSubscription(params, "processing");

            SendFenberenSubscription sqs = new SendFenberenSubscription(mFenberenActivity, purchase, params, 0);
            sqs.execute();

        }
        else
        {
            // Verification failure is shown to the user with the current response code and attempt
            // count; no upload task starts.
            alertUserBillingError(mCurrentBillingRequestResponseCode, mCurrentSyncAttempts, mFenberenActivity
                    .getString(R.string.General_BillingPayloadVerificationFailure));
        }
    }

    public IabHelper getIabHelper()
    {
        return mIabHelper;
    }

    public void initiateSubscriptionPurchase(FenberenActivity fenberenActivity, String subId, HashMap<Object, Object> params)
    {
        // Purchases are refused both when setup never created the helper and when the device
        // reports no subscription support; both cases only log.
        if ((mIabHelper != null) && mIabHelper.subscriptionsSupported())
        {
            // We are good 2 go to purchase.

            if (!mIsGoogleRequestInProcess)
            {
                // Setting it to true below locks out other purchase attempts
                // until the purchase request either succeeds or fails.

                Logging.logInfoIfEnabled(TAG, "Requesting subscription Purchase for sku " + subId +
                        "from Google V3 Billing....,", android.util.Log.INFO);

                // The lock is set before launching, and the finish callback clears it on every
                // path, including failure and disposal.
                mIsGoogleRequestInProcess = true;

                // Build the custom developer payload sent with the request.

                mPayloadSentWithRequest =
                        getCustomPurchasePayload(subId, "subs", null, null);

                // The SKU is saved so the failure handler can pass it to trySubscriptionSync when
                // Play reports the item is already owned.
                mCurrentRequestedSku = subId;
                // The payload is passed as the final argument; it comes back in the Purchase and
                // is checked against mPayloadSentWithRequest in verifyDeveloperPayload.
                mIabHelper.launchPurchaseFlow(fenberenActivity, mCurrentRequestedSku, "subs",
                        GOOGLE_BILLING_V3_SUB_PURCHASE_REQ_CODE, new IabHelper.OnIabPurchaseFinishedListener()
                        {
                            @Override
                            public void onIabPurchaseFinished(IabResult result, Purchase info)
                            {
                                // The lock is cleared before the disposal and failure checks so
                                // that an early return cannot leave purchases blocked.
                                mIsGoogleRequestInProcess = false;
                                Logging.logInfoIfEnabled(TAG, "onIabPurchaseFinished :: Purchase request finished "
                                        + "and callback invoked....", android.util.Log.INFO);

                                if (mIabHelper == null)
                                {
                                    Logging.logInfoIfEnabled(TAG, "onIabPurchaseFinished :: IabHelper is null...was "
                                            + "it disposed of?", android.util.Log.INFO);
                                    return;
                                }
                                if (result.isFailure())
                                {
                                    logBillingError("onIabPurchaseFinished :: ", result);
                                    // Passes the helper's result code and the Play response code
                                    // read from the intent; together they decide whether an
                                    // owned-item sync runs.
                                    checkBillingRequestFailure(result.getResponse(),
                                            mCurrentBillingRequestResponseCode, mCurrentRequestedSku);
                                }
                                else
                                {
                                    // On success the returned Purchase goes straight to
                                    // verification and upload, without updating
                                    // mActiveSubscriptionPurchase.
                                    initSendFenberenSubscription(info);
                                }
                            }
                        }, mPayloadSentWithRequest);
            }
            else
            {
                Logging.logInfoIfEnabled(TAG, "IGNORING REQUEST....ONE IS ALREADY IN PROGRESS!",
                        android.util.Log.WARN);
            }
        }
        else
        {
            // Google API failure.
            logBillingError("initiateSubscriptionPurchase :: Could not initiate a subscription purchase.", null);
        }
    }

    public void setCurrentPurhaseLocation(String currentPurchaseClassLocation)
    {
        this.mCurrentPurchaseClassLocation = currentPurchaseClassLocation;
    }

    /**
     * Works in two passes. Without a held purchase it counts an attempt and starts an inventory
     * query whose listener calls back here with the found SKU. With a held purchase it uploads
     * directly and resets the counter.
     */
    public void trySubscriptionSync(String subId)
    {
        Logging.logInfoIfEnabled(TAG, "trySubscriptionSync :: Initializing Fenberen subscription sync....",
                android.util.Log.INFO);
        Logging.logInfoIfEnabled(TAG, "trySubscriptionSync :: Checking if we already have an active Purchase " +
                "object....", android.util.Log.INFO);

        // Example: a call with count 4 queries and raises it to 5; if the query finds nothing, the
        // next call with count 5 takes the alert branch and then resets to 0.
        if (mCurrentSyncAttempts < GoogleBillingV3Helper.MAX_FENBEREN_BILLING_SYNC_ATTEMPS)
        {
            Logging.logInfoIfEnabled(TAG, "trySubscriptionSync :: Attempting sync number " + Integer.toString
                    (mCurrentSyncAttempts), android.util.Log.INFO);

            // The counter only rises on this branch; the early return below skips the reset so the
            // count survives until the listener re-enters.
            if (mActiveSubscriptionPurchase == null)
            {
                mCurrentSyncAttempts++;

                if (subId != null)
                {
                    // The given SKU is added to the query so its details are fetched along with
                    // the owned purchases.
                    ArrayList<String> additionalSkus = new ArrayList<String>();
                    additionalSkus.add(subId);
                    mIabHelper.queryInventoryAsync(true, additionalSkus, new FenberenQueryIventoryFinishedListener(true));
                }
                else
                {
                    // Query for our subscriptions type in order to check for an active one.
                    mIabHelper.queryInventoryAsync(true, new FenberenQueryIventoryFinishedListener(true));
                }
                // Keep the attempt count while the query is pending.
                return;
            }
            else
            {
                // We already have an active google Purchase object obtained during Billing initialization.
                //....simply call to sync with the Fenberen billing api.

                Logging.logInfoIfEnabled(TAG, "trySubscriptionSync :: We already have an active google " +
                        "Purchase object obtained during Billing initialization.  Calling to sync with the Fenberen " +
                        "billing api...", android.util.Log.INFO);
                // After this upload, control falls through to the reset, so the counter drops to
                // zero.
                initSendFenberenSubscription(mActiveSubscriptionPurchase);
            }
        }
        else
        {
            // MAX SYNC ATTEMPTS REACHED ALERT THE USER.
            Logging.logInfoIfEnabled(TAG, "MAX SYNC ATTEMPTS REACHED!  Alert the user of syncing issues!",
                    android.util.Log.WARN);
            // After the alert the counter is reset, so a later call starts counting from zero
            // again.
            alertUserBillingError(mCurrentBillingRequestResponseCode, mCurrentSyncAttempts, BILLING_ERROR_MAX_ATTEMPTS_REACHED);
        }

        // Reset sync attempts.
        mCurrentSyncAttempts = 0;
    }

    /**
     * Starts a full sync, with no SKU filter, only when the application logging flag is off; with
     * logging on it only writes warnings.
     */
    public void runGooglePlayInventorySubscriptionCheck()
    {
        if (!FenberenApplication.IS_LOGGING_ON)
        {
            Logging.logInfoIfEnabled(TAG, "runGooglePlayInventorySubscriptionCheck :: Calling to get purchase inventory" +
                    " with post operation FenberenSync to true!", android.util.Log.INFO);

            // Since we have a post operation set to true, we'll want to
            // also verify with the server and sync up the active subscription.
            trySubscriptionSync(null);
        }
        else
        {
            Logging.logInfoIfEnabled(TAG, "runGooglePlayInventorySubscriptionCheck :: Not calling " +
                    "BillingHelper.restoreTransactionInformation!", android.util.Log.WARN);
            Logging.logInfoIfEnabled(TAG, "runGooglePlayInventorySubscriptionCheck :: Is this a signed apk with " +
                    "the manifest \"debuggable\" flag set to false?", android.util.Log.WARN);
        }
    }

    //----------------------------------------
    // STATIC Methods
    //----------------------------------------

    public static String getCustomPurchasePayload(String sku, String skuItemType, String concertId,
                                                   String concertName)
    {
        // Builds the JSON developer payload. Example: getCustomPurchasePayload("s", "subs", null,
        // null) gives only sku, itemType and userEmail, because the inapp keys are added only for
        // item type "inapp".
        JSONObject payload = new JSONObject();

        try
        {
            payload.put(PAYLOAD_SKU, sku);
            payload.put(PAYLOAD_ITEM_TYPE, skuItemType);
            payload.put(PAYLOAD_USER_EMAIL, FenberenApplication.Fenberen.getProfile().getEmail());

            // skuItemType must be non-null here, since equals is called on it.
            if (skuItemType.equals("inapp"))
            {
                payload.put(PAYLOAD_CONCERT_ID, concertId);

                // An in-app SKU equal to the subscription product id string is tagged
                // Subscription; any other in-app SKU is tagged Concert and also carries the
                // concert name.
                if (sku.equals(FenberenApplication.Fenberen.getResources().getString(R.string.subscribe_product_id)))
                {
                    payload.put(PAYLOAD_IN_APP_TYPE, "Subscription");
                }
                else
                {
                    payload.put(PAYLOAD_IN_APP_TYPE, "Concert");
                    payload.put(PAYLOAD_CONCERT_NAME, concertName);
                }
            }
        }
        catch (JSONException e)
        {
            // On a JSON error the method still returns whatever keys were put before the failure.
            Logging.logInfoIfEnabled(TAG, "getCustomPurchasePayload :: Could not create a payload.  Billing should " +
                    "not continue!!", android.util.Log.ERROR);
        }

        return payload.toString();
    }

    /**
     * Sends one analytics event, with status as the second field, whose action and label come from
     * the payload map. Both stay "ReportingError" when the map lacks what a branch needs.
     */
    public static void trackGoogleSubscription(HashMap<String, String> params, String status)
    {
        String action = "ReportingError";
        String label = "ReportingError";

        // With no item type, no event is sent at all; every other path reaches the trackEvent
        // call.
        if (params.get(PAYLOAD_ITEM_TYPE) != null)
        {
            if (params.get(PAYLOAD_ITEM_TYPE).equalsIgnoreCase("subs"))
            {
                action = "Google Recurring Subscription";
                // For subscriptions the label is the item type itself, so it reads "subs".
                label = params.get(PAYLOAD_ITEM_TYPE);
            }
            else if (params.get(PAYLOAD_ITEM_TYPE).equalsIgnoreCase("inapp"))
            {
                // A missing in-app type still sends the event, but with the "ReportingError"
                // defaults.
                if (params.get(PAYLOAD_IN_APP_TYPE) == null)
                {
                    Logging.logInfoIfEnabled(TAG, "trackPreSync :: Could not find inAppType",
                            android.util.Log.WARN);
                }
                else
                {
                    // Example: inAppType "Concert" with concertName "X" gives action "Concert
                    // purchase" and label "X".
                    action = params.get(PAYLOAD_IN_APP_TYPE) + " purchase";

                    if (params.get(PAYLOAD_IN_APP_TYPE).equalsIgnoreCase("Subscription"))
                    {
                        label = "Subscription";
                    }
                    else if (params.get(PAYLOAD_IN_APP_TYPE).equalsIgnoreCase("Concert"))
                    {
                        label = params.get(PAYLOAD_CONCERT_NAME);
                    }
                }
            }

            // Every event is sent with the value 1.
            AnalyticsUtils.getInstance(FenberenApplication.Fenberen).trackEvent(action, status, label, 1);
        }
        else
        {
            Logging.logInfoIfEnabled(TAG, "trackPreSync :: Can't determine the item type!",
                    android.util.Log.WARN);
        }
    }

    //----------------------------------------
    // DEFAULT Methods
    //----------------------------------------

    boolean verifyDeveloperPayload(Purchase p)
    {
        // A payload containing a pipe always passes. Any other payload must equal exactly the
        // string sent with the last launch from this instance, so it fails when no launch happened
        // here and mPayloadSentWithRequest is null.
        String payload = p.getDeveloperPayload();

        // Check to see if a custom payload was used.
        if (!payload.contains("|"))
        {
            if (payload.equals(mPayloadSentWithRequest))
            {
                // The payload was created in the BUY FLOW with proper syntax and what was passed in
                // ....so the payload has been verified.
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    //----------------------------------------
    // PROTECTED Methods
    //----------------------------------------

    protected void alertUserBillingError(int responseCode, int syncAttemptCount, String msg)
    {
        // Dismiss dialog if showing.
        if (mFenberenActivity.isProgressDialogShowing())
        {
            // The progress dialog shown by checkBillingRequestFailure is cancelled here, so the
            // alert is not left behind it.
            mFenberenActivity.pd.cancel();
        }

        AlertFactory af = new AlertFactory();
        // The alert body is the general subscription-issue text, a blank line, then msg.
        af.alert(mFenberenActivity, mFenberenActivity.getString(R.string
                .General_Subscription), mFenberenActivity.getString(R.string.General_IssueWithSubscription) + "\n\n" +
                msg);
    }

    protected void checkBillingRequestFailure(int result, int responseCode, String sku)
    {
        Logging.logInfoIfEnabled(TAG, "checkBillingRequestFailure :: Checking why the billing request " +
                "failed...", android.util.Log.WARN);

        // Only one result code is handled; every other failure just returns after the log line.
        switch (result)
        {
        // Response code 7 from the intent takes precedence over the helper's cancelled result: the
        // item is treated as owned and a sync starts for the requested SKU.
        case -1005: // IABHELPER_USER_CANCELLED
            // Google Play response code 7: item already owned.
            if (responseCode == 7)
            {
                // The check indicated the user already owns the current subscription
                //.... attempt to sync via the Fenberen API.

                Logging.logInfoIfEnabled(TAG, "checkBillingRequestFailure :: Check indicates the user already " +
                        "owns this item....attempting Fenberen sync",
                        android.util.Log.WARN);
                // This progress dialog stays up during the sync and is cancelled by
                // alertUserBillingError if the sync ends in an alert.
                mFenberenActivity.showProgressDialog(true, mFenberenActivity.getString(R.string
                        .app_name), mFenberenActivity.getString(R.string.General_Processing_Subscription));

                trySubscriptionSync(sku);
            }
            break;
        default:
            break;
        }
    }

    protected void checkUserOwnsSubscription(Inventory inventory)
    {
        Logging.logInfoIfEnabled(TAG, "checkUserOwnsSubscription :: Checking inventory for purchases....",
                android.util.Log.INFO);

        // A null or empty purchase list leaves mActiveSubscriptionPurchase unchanged.
        if ((inventory.getAllPurchases() != null) && (inventory.getAllPurchases().size() > 0))
        {
            Logging.logInfoIfEnabled(TAG, "checkUserOwnsSubscription :: Inventory contains purchases....",
                    android.util.Log.INFO);
            getMostRecentPurchase(inventory);
        }
        else
        {
            Logging.logInfoIfEnabled(TAG, "checkUserOwnsSubscription :: Inventory doesn't contain any purchases.",
                    android.util.Log.INFO);
        }
    }

    /**
     * Offers every purchase in the inventory, of any item type, to the replacement check, so the
     * held object ends as the newest active one seen across queries.
     */
    protected void getMostRecentPurchase(Inventory inventory)
    {
        Logging.logInfoIfEnabled(TAG, "getMostRecentPurchase :: Running through currently active purchases....",
                android.util.Log.INFO);
        List<Purchase> allPurchases = inventory.getAllPurchases();
        for (int i = 0; i < allPurchases.size(); i++)
        {
            // Check if we even need to update the object....and also exchange it on success.
            checkUpdateActiveSubscriptionPurchaseObject(allPurchases.get(i));
        }
    }

    protected void logBillingError(String msg, IabResult result)
    {
        Logging.logInfoIfEnabled(TAG, "logBillingError  :: " + msg, android.util.Log.WARN);
        // A null result is allowed, since callers without a helper result pass null and get only
        // the message line.
        if (result != null)
        {
            Logging.logInfoIfEnabled(TAG, "logBillingError  :: " + result.getMessage(), android.util.Log.INFO);
        }
    }

    //---------------------------
    // PRIVATE METHODS
    //--------------------------

    private boolean checkUpdateActiveSubscriptionPurchaseObject(Purchase purchase)
    {
        // Replaces the held purchase when none is held, whatever the new one's state, or when the
        // new one is active and strictly newer. Example: held time 100, active candidate 200 is
        // taken; candidate 100 is kept out.
        boolean exchangeObject = true;

        if ((mActiveSubscriptionPurchase != null) && ((purchase.getPurchaseState() != PURCHASE_STATE_ACTIVE) || (purchase
                .getPurchaseTime() <= mActiveSubscriptionPurchase.getPurchaseTime())))
        {
            // Either the current purchase state isn't active (i.e.....is either cancelled or refunded)
            // OR the purchase time is less or equal to the purchase time of our active purchase object.
            // In other words, we have the most recent Purchase object.
            exchangeObject = false;
        }

        if (exchangeObject)
        {
            Logging.logInfoIfEnabled(TAG, "checkUpdateActiveSubscriptionPurchaseObject :: Updating " +
                    "mActiveSubscriptionPurchase object.", android.util.Log.INFO);
            mActiveSubscriptionPurchase = purchase;
            Logging.logInfoIfEnabled(TAG, "checkUpdateActiveSubscriptionPurchaseObject :: " +
                    mActiveSubscriptionPurchase.toString(), android.util.Log.INFO);
        }

        return exchangeObject;
    }

    //---------------------------
    // INNER CLASSES
    //--------------------------

    // Called when IAB v3 query has finished executing
    private class FenberenQueryIventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener
    {
        private boolean mRunFenberenSyncAfterInventoryRetrieved = false;

        public FenberenQueryIventoryFinishedListener(boolean runFenberenSyncAfterInventoryRetrieved)
        {
            mRunFenberenSyncAfterInventoryRetrieved = runFenberenSyncAfterInventoryRetrieved;
        }

        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: Query inventory finished.",
                    android.util.Log.INFO);

            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper == null)
            {
                return;
            }

            // Is it a failure?
            if (result.isFailure())
            {
                // A failed query returns without syncing or resetting, so the attempt counter
                // keeps its raised value.
                logBillingError("Failed to query inventory", result);
                return;
            }

            // The inventory has been retrieved successfully!
            // Check the purchases in it in order to find the most recent one we own.
            // This most recent Purchase will be stored in a var
            //...so queries to this object are fast when needed.

            Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: Seeing if this user owns any " +
                    "active subscriptions from Google Play", android.util.Log.INFO);

            // Updating mActiveSubscriptionPurchase before the flag check lets the sync below use a
            // purchase found by this very query.
            checkUserOwnsSubscription(inventory);

            if (mRunFenberenSyncAfterInventoryRetrieved)
            {
                Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: Flag set to sync with Fenberen API" +
                        " after obtaining an active Purchase.", android.util.Log.INFO);
                Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: Checking if we have an active " +
                        "Purchase object....", android.util.Log.INFO);

                if (mActiveSubscriptionPurchase != null)
                {
                    // Re-entering with a held purchase takes the direct-upload branch of
                    // trySubscriptionSync, which then resets the counter.
                    trySubscriptionSync(mActiveSubscriptionPurchase.getSku());
                }
                else
                {
                    // If nothing was found, trySubscriptionSync is not called again, so the raised
                    // counter remains for the next call.
                    Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: Could not retrieve an active " +
                            "Subscription.  Alert the user something is very....very wrong.", android.util.Log.INFO);
                }
            }
        }
    }
}
