/*
 * Receives the Amazon In-App Purchasing callbacks for the activity that registered this listener
 * and turns them into Fenberen state. Product data responses switch the global purchase flag in
 * AmazonV2BillingHelper on or off. Purchase responses record subscriptions in the current Amazon
 * user's shared preferences and send the receipt to Fenberen through SendFenberenSubscription. The
 * notifier built here receives Fenberen's reply and, on success, asks the helper to notify Amazon
 * of fulfillment. Purchase update responses pick the newest subscription receipts, decide whether
 * a subscription is active, and resync Fenberen when Amazon shows a subscription that Fenberen
 * does not. User data responses track the Amazon user id and alert when it differs from the stored
 * one.
 */
package com.fenberen.billing.amazon.v2;

import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.fenberen.billing.AmazonHelper;
import com.fenberen.billing.BillingPicker;
import com.fenberen.billing.SendFenberenSubscription;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import static com.fenberen.utils.Logging.logInfoIfEnabled;

/**
 * Handles Amazon In-App Purchasing responses and syncs Amazon subscriptions with Fenberen.
 */
public class AmazonV2PurchasingListener implements PurchasingListener {

    private static final String TAG = AmazonV2PurchasingListener.class.getSimpleName();

    /**
     * Supplies the context for preferences, settings and alerts, and its amazonV2BillingHelper
     * field is used for cancellation checks and fulfillment, so that field must be set before any
     * callback arrives.
     */
    private final FenberenActivity fenberenActivity;

    /**
     * Created once per listener and passed to every SendFenberenSubscription this listener starts,
     * so every Fenberen reply goes to the same handler.
     */
    private AmazonPurchaseNotifier amazonPurchaseNotifier;

    /**
     * Creates the listener for the given activity.
     *
     * @param fenberenActivity
     */
    public AmazonV2PurchasingListener(FenberenActivity fenberenActivity) {

        this.fenberenActivity = fenberenActivity;

        // Fenberen replies through this anonymous notifier; a failed reply does nothing, so Amazon
        // is told FULFILLED only after Fenberen accepts the receipt.
        amazonPurchaseNotifier = new AmazonPurchaseNotifier(){
            public void onAmazonPurchaseFenberenBillingReply(Receipt receipt, boolean success) {

                logInfoIfEnabled(TAG, " AmazonPurchaseNotifier :: onAmazonPurchaseFenberenBillingReply() invoked, " +
                        "isPurchaseSuccessful:" + success, Log.DEBUG);

                // purchase is successful
                if(success) {
                    // fulfillPurchase returns early on a null receipt and otherwise calls
                    // PurchasingService.notifyFulfillment with FULFILLED, catching any Throwable.
                    fenberenActivity.amazonV2BillingHelper.fulfillPurchase(receipt);
                }

            }
        };

    }

    /**
     * Callback for the Fenberen billing reply to an Amazon purchase.
     */
    public interface AmazonPurchaseNotifier {

        /**
         * Called with the receipt that was sent and whether Fenberen's billing accepted it.
         */
        public void onAmazonPurchaseFenberenBillingReply(Receipt receipt, boolean success);

    }

    /**
     * Enables or disables purchasing depending on whether the Fenberen SKU is available.
     *
     * @param productDataResponse
     */
    @Override
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {

        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();

        logInfoIfEnabled(TAG, "onProductDataResponse :: RequestStatus:" + status, Log.DEBUG);

        // Only the configured dynamic SKU can change the global flag; when
        // FENBEREN_AMAZON_DYNAMIC_SKU is null, a successful response leaves the flag as it was.
        switch (status) {
            case SUCCESSFUL:
                Set<String> unavailableSkus = productDataResponse.getUnavailableSkus();

                logInfoIfEnabled(TAG, "onProductDataResponse :: " + unavailableSkus.size() + " unavailable skus", Log.DEBUG);

                logInfoIfEnabled(TAG, "onProductDataResponse :: valid SKUs:" + productDataResponse.getProductData(), Log.DEBUG);

                // Enable runs before disable, so if the dynamic SKU appears in both the product
                // map and the unavailable set, purchases end up disabled.
                AmazonV2BillingHelper.enablePurchaseForSkus(productDataResponse.getProductData());
                AmazonV2BillingHelper.disablePurchaseForSkus(productDataResponse.getUnavailableSkus());

                break;

            case FAILED:
            case NOT_SUPPORTED:
                // A failure clears the flag for all SKUs; only a later successful response that
                // lists the dynamic SKU as a valid product sets it back.
                AmazonV2BillingHelper.disableAllPurchases();
                logInfoIfEnabled(TAG, "onProductDataResponse :: failed, should retry request", Log.DEBUG);
                break;
        }
    }


    /**
     *
     * This is called as a result of initiating a PURCHASE request.
     *
     * A purchase request is initiated by calling public void purchase(String sku) method
     * on PurchasingService class.
     *
     * PurchaseResponse provides details on the status of the requested operation.
     * If payment was successful and transaction completed then a Purchase Receipt is generated.
     *
     * @param response based on details on the status of the requested operation. If payment was successful and transaction completed then a Purchase Receipt is generated.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {

        final String requestId = response.getRequestId().toString();
        final String userId = response.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        logInfoIfEnabled(TAG, "onPurchaseResponse :: requestId:" + requestId +
                ", userId:" + userId +
                ", purchaseRequestStatus:" + status, Log.DEBUG);

        // If userdata has been changed check for current user and set it
        String oldId = AmazonHelper.getCurrentUserId();
        // A non-empty id that differs from the stored Amazon user means the account changed, so
        // the new id is saved and the whole purchase history is requested again instead of
        // processing this response.
        if ((userId != null) && (!userId.equals("") && !userId.equals(oldId))) {

            logInfoIfEnabled(TAG, "onPurchaseResponse :: userId:" + userId, Log.DEBUG);
            AmazonHelper.setCurrentUserId(userId);

            //Restore users purchases
            boolean reset = true;
            // With reset set to true, Amazon returns the full purchase history rather than only
            // changes since the last request, and onPurchaseUpdatesResponse will handle that
            // history for the new user.
            PurchasingService.getPurchaseUpdates(reset);
            return;
        }

        // The editor is opened for every status, but its changes are committed only in the
        // SUBSCRIPTION branch below.
        SharedPreferences mPrefs = AmazonHelper.getSharedPreferencesForCurrentUser(fenberenActivity);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();

        Receipt receipt = null;
        boolean shouldSend = false;

        switch (status) {

            case SUCCESSFUL:
                receipt = response.getReceipt();

                logInfoIfEnabled(TAG, "onPurchaseResponse :: recepitid:" + receipt.getReceiptId() +
                                ",json:" + receipt.toJSON(),
                        Log.DEBUG);

                // Canceled subscription receipts are passed to the helper's revokeSubscription;
                // other product types fall through its switch untouched.
                fenberenActivity.amazonV2BillingHelper.checkReceiptCancelled(receipt, response.getUserData());

                final ProductType receiptTerm = receipt.getProductType();
                switch (receiptTerm) {
                    case SUBSCRIPTION:
                        //Grant the subscription to the user.
                        prefsEditor.putLong("AmazonSubStartDate", new Date().getTime());
                        // The subscription start time goes in through the editor, while this
                        // helper call records the purchase separately, before the editor's commit.
                        AmazonHelper.storeAmazonPurchaseInSharedPrefs(fenberenActivity, true, true);
                        prefsEditor.commit();
                        break;
                    default:
                        break;
                }

                logInfoIfEnabled(TAG, "onPurchaseResponse :: printing Receipt: " + receipt.toJSON(), Log.DEBUG);

                // Marks the receipt for sending to Fenberen once the switch finishes.
                shouldSend = true;
                break;

            case ALREADY_PURCHASED:
                logInfoIfEnabled(TAG, "onPurchaseResponse :: already purchased, should verify the subscription " +
                        "purchase on your side and make sure the purchase was granted to customer", Log.DEBUG);
                // Sets the flag without assigning receipt, so the check after the switch decides
                // whether anything is sent.
                shouldSend = true;
                break;

            case INVALID_SKU:
                logInfoIfEnabled(TAG, "onPurchaseResponse :: invalid SKU!  onProductDataResponse should have disabled " +
                        "purchasing already.", Log.DEBUG);
                final Set<String> unavailableSkus = new HashSet<>();
                unavailableSkus.add(response.getReceipt().getSku());
                for (final String sku: unavailableSkus) {
                    logInfoIfEnabled(TAG, "onPurchaseResponse :: Unavailable SKU: " + sku.toString(), Log.DEBUG);
                }
                // The single SKU from the receipt goes into a set because disablePurchaseForSkus
                // takes a set, and it turns purchases off only when that SKU is the dynamic SKU.
                AmazonV2BillingHelper.disablePurchaseForSkus(unavailableSkus);
                break;

            case FAILED:
                logInfoIfEnabled(TAG, "onPurchaseResponse :: failed! Should remove purchase request from local storage", Log.DEBUG);
                break;

            case NOT_SUPPORTED:
                logInfoIfEnabled(TAG, "onPurchaseResponse :: not supported! Should remove purchase request from local storage", Log.DEBUG);
                // NOT_SUPPORTED clears the global flag, while FAILED only logs and leaves
                // purchasing enabled.
                AmazonV2BillingHelper.disableAllPurchases();
                break;
        }

        // Sending needs both the flag and a receipt, and only the SUCCESSFUL branch assigns
        // receipt.
        if(shouldSend && (receipt!=null)) {
            new SendFenberenSubscription(fenberenActivity, receipt, 1,
                    amazonPurchaseNotifier).execute();
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {

        logInfoIfEnabled(TAG, "onPurchaseUpdatesResponse ::  requestId:"
                + response.getRequestId() + ", purchaseUpdatesResponseStatus: "
                + response.getRequestStatus() + ", userId: " + response.getUserData().getUserId(), Log.DEBUG);

        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

        // One timestamp is used for every comparison in this callback, so all receipts are judged
        // against the same moment.
        final Date currentTimeAsDate = new Date(System.currentTimeMillis());

        switch (status) {
            case SUCCESSFUL:

                // Every receipt gets the cancellation check first, before the selection loop below
                // can stop early.
                for (final Receipt messageReceipt : response.getReceipts()) {
                    logInfoIfEnabled(TAG, "onPurchaseUpdatesResponse ::  recepitid:" +
                                    messageReceipt.getReceiptId() + ",json:" + messageReceipt.toJSON(),
                            Log.DEBUG);

                    fenberenActivity.amazonV2BillingHelper.checkReceiptCancelled(messageReceipt, response.getUserData());
                }

                // subscription receipts sharing the most recent purchase date
                LinkedList<Receipt> subscriptionReceipts = new LinkedList<Receipt>();
                // most recent subscription receipt and the receipt to sync with Fenberen
                Receipt latestSubscription = null;
                Receipt latestReceipt = null;

                // iterate over the response receipts to find the most recent subscription receipts
                // and the receipt to sync; stops at the first receipt without a cancel date.
                for (final Receipt receipt : response.getReceipts()) {

                    final ProductType receiptTerm = receipt.getProductType();

                    switch (receiptTerm) {
                        case SUBSCRIPTION:

                            final Date purchaseDate = receipt.getPurchaseDate();

                            // For example, with subscription purchase times 10, 20 and 20 in that
                            // order, the list becomes [first], then [second], then [second,
                            // third], and latestSubscription stays the second receipt because
                            // equal dates never replace it.
                            if ((latestSubscription == null) || purchaseDate.after(latestSubscription.getPurchaseDate())) {
                                subscriptionReceipts.clear();
                                subscriptionReceipts.add(receipt);
                                latestSubscription = receipt;
                            } else if (purchaseDate.equals(latestSubscription.getPurchaseDate())) {
                                subscriptionReceipts.add(receipt);
                            }
                            break;

                        default:
                            break;
                    }

                    logInfoIfEnabled(TAG, "onPurchaseUpdatesResponse :: " +
                            "printing Receipt: " + receipt.toJSON(), Log.DEBUG);

                    // period ends 32 days after purchase
                    final Date periodEnd = new Date(receipt.getPurchaseDate().getTime() + 2764800000L);
                    // The break leaves the for loop, not the switch, so receipts after the first
                    // uncanceled one are never grouped as subscriptions or considered as
                    // latestReceipt.
                    if (receipt.getCancelDate() == null) {
                        latestReceipt = receipt;
                        break;
                    } else if (currentTimeAsDate.before(periodEnd) && (latestReceipt==null || receipt.getPurchaseDate().after(latestReceipt.getPurchaseDate()))) {
                        latestReceipt = receipt;
                    }
                }

                boolean subscriptionIsActive = false;
                if (latestSubscription != null) {

                    // Only receipts sharing the newest subscription purchase date are checked, so
                    // older subscriptions cannot make the subscription active.
                    for (Receipt subscriptionReceipt : subscriptionReceipts) {
                        if (subscriptionReceipt.getCancelDate() != null && !subscriptionReceipt.getCancelDate().before(currentTimeAsDate)) {
                            if (!subscriptionReceipt.getCancelDate().before(currentTimeAsDate)) {
                                logInfoIfEnabled(TAG,
                                        "onPurchaseUpdatesResponse :: subscription period failed validation for being active! :: expired",
                                        Log.DEBUG);
                                logInfoIfEnabled(TAG,
                                        "onPurchaseUpdatesResponse :: subscription period end date = "
                                                + subscriptionReceipt.getCancelDate().toString() + " :: curentTimeAsDate = "
                                                + currentTimeAsDate.toString(), Log.INFO);
                            }
                            continue;
                        }
                        logInfoIfEnabled(TAG,
                                "onPurchaseUpdatesResponse :: subscription period passes validation for being active!",
                                Log.DEBUG);
                        // One receipt in the group that gets past the cancel-date check is enough;
                        // the flag is never reset to false inside the loop.
                        subscriptionIsActive = true;
                    }
                }

                // process the updated purchases based on what the user is currently entitled to.
                boolean updateAmazonSubscriptionUser = AmazonHelper.storeAmazonPurchaseInSharedPrefs(fenberenActivity, subscriptionIsActive, false);

                // if we successfully stored/determined new information about the user subscription and
                // we have updates still available on Amazon, call for them.
                if (updateAmazonSubscriptionUser && response.hasMore()) {
                    // Another request is made only when the stored state changed and Amazon
                    // reports more pages, so an unchanged result stops the paging.
                    PurchasingService.getPurchaseUpdates(true);
                }

                // check whether an Amazon subscription is stored for the current user
                boolean amazonUserHasSubscription =
                        AmazonHelper.isSubscribedToAmazon( AmazonHelper.getSharedPreferencesForCurrentUser(fenberenActivity));

                logInfoIfEnabled(TAG,
                        "onPurchaseUpdatesResponse :: amazonUserHasSubscription:" + amazonUserHasSubscription,
                        Log.DEBUG);

                if(amazonUserHasSubscription) {

                    // The preferences are read again here because the call above may have just
                    // written the subscription flag.
                    SharedPreferences prefs = AmazonHelper.getSharedPreferencesForCurrentUser(fenberenActivity);

                    // Without a Fenberen profile there is no email key to look up, so the sync is
                    // skipped until a later update arrives.
                    if (FenberenApplication.Fenberen.getProfile()==null) {
                        logInfoIfEnabled(TAG,
                                "onPurchaseUpdatesResponse :: Current Fenberen user is still unknown and " +
                                        "cannot proceed to SYNC purchase!", Log.DEBUG);
                    }else{

                        // The preferences map the Fenberen account's email to an Amazon user id; a
                        // missing key gives the empty default.
                        String fenberenUserAssociatedWithSubscription = prefs.getString(FenberenApplication.Fenberen.getProfile().getEmail(), "");
                        // The Amazon ids are compared ignoring case, so the same Amazon user
                        // stored with different capitalization still matches.
                        if (fenberenUserAssociatedWithSubscription.equalsIgnoreCase(AmazonHelper.getCurrentUserId())) {
                            // A resync is sent only when Fenberen no longer sees an active
                            // subscription, so an existing subscriber does not trigger repeated
                            // sends.
                            if (!FenberenActivity.isUserSubscribed()) {
                                logInfoIfEnabled(TAG,
                                        "onPurchaseUpdatesResponse :: Amazon Subscription Active but Fenberen Subscription " +
                                                "expired...SYNC!!!", Log.DEBUG);
                                // latestReceipt is the receipt chosen by the selection loop, and a
                                // successful reply to this send goes through the notifier to
                                // notifyFulfillment.
                                new SendFenberenSubscription(fenberenActivity, latestReceipt,
                                        1,
                                        amazonPurchaseNotifier).execute();
                            } else {
                                logInfoIfEnabled(TAG,
                                        "onPurchaseUpdatesResponse :: Fenberen user is currently already a subscriber.  " +
                                                "Not sending purchase udpate.", Log.DEBUG);
                            }
                        } else {
                            logInfoIfEnabled(TAG,
                                    "onPurchaseUpdatesResponse :: Current Fenberen user doesn't match the " +
                                            "user for these Amazon purchases.", Log.DEBUG);
                        }
                    }

                } else {
                    logInfoIfEnabled(TAG,
                            "onPurchaseUpdatesResponse :: Subscription flag not found in sharedPreferences",
                            Log.DEBUG);
                }

                break;

            case FAILED:
            case NOT_SUPPORTED:
                logInfoIfEnabled(TAG,
                        "onPurchaseUpdatesResponse :: failed, should retry request", Log.DEBUG);
                // Any failure to load purchase history turns off purchasing globally until a
                // product data response enables it again.
                AmazonV2BillingHelper.disableAllPurchases();
                break;
        }
    }

    /**
     *
     * This method handles the UserDataResponse, allowing your app to access information
     * about the user that is currently using your app.
     *
     * @param userDataResponse a response containing the user's data for in-app purchase.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse) {

        final String requestId = String.valueOf(userDataResponse.getRequestId());
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();

        logInfoIfEnabled(TAG, "onUserDataResponse :: requestId:" + requestId +
                ", userIdRequestStatus:" + status, Log.DEBUG);

        switch (status) {
            case SUCCESSFUL:
                logInfoIfEnabled(TAG, "onUserDataResponse :: user id:" + userDataResponse.getUserData().getUserId() +
                        ", marketplace:" + userDataResponse.getUserData().getMarketplace() +
                        ", now setting Amazon user...", Log.DEBUG);
                String newId = userDataResponse.getUserData().getUserId();
                // The current Amazon user is updated before the mismatch check, so later callbacks
                // use the new id even when an alert is shown.
                AmazonHelper.setCurrentUserId(newId);

                // Make sure the Amazon user has not changed since the stored id was saved
                String currentId = fenberenActivity.getSetting("amazonUserId");

                String[] ids = null;
                boolean error = false;
                // A null stored id, as on the first response, never counts as a mismatch; only a
                // different non-null id does, compared ignoring case.
                if (currentId != null && currentId.equalsIgnoreCase(newId) == false) {
                    ids = new String[] {currentId, newId};
                    error = true;
                }
                // The stored id is overwritten before the alert, so each change of Amazon user
                // produces one alert and later responses for the same user stay silent.
                fenberenActivity.addSetting("amazonUserId", newId);

                if (error) {
                    AlertFactory alertFactory = new AlertFactory();
                    // The mismatch message is filled with the previously stored id first and the
                    // new id second.
                    alertFactory.alert(fenberenActivity, fenberenActivity.getString(R.string.General_Subscription),
                            String.format(fenberenActivity.getString(R.string.General_Amazon_User_Id_mismatch), ids[0], ids[1]));
                }

                // Runs after the new Amazon user id has been stored, on each successful user data
                // response.
                BillingPicker.getBillingApiPackages(fenberenActivity);

                break;

            case FAILED:
            case NOT_SUPPORTED:
                // On failure the current Amazon user id and the stored setting both stay as they
                // were.
                logInfoIfEnabled(TAG, "onUserDataResponse :: failed, status code is " + status, Log.DEBUG);
                break;
        }
    }
}
