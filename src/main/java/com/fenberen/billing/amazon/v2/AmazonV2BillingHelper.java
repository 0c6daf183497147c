package com.fenberen.billing.amazon.v2;

import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.fenberen.core.FenberenActivity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.fenberen.utils.Logging.logInfoIfEnabled;

/**
 * Entry point to the Amazon Android Billing Version 2 API logic
 *
 */
public class AmazonV2BillingHelper {

    public static final String TAG = AmazonV2BillingHelper.class.getSimpleName();

    /**
     * Simple class name of the activity that last registered the listener. It stays null until
     * registerPurchasingListener has run.
     */
    private static String listenerContext;

    private FenberenActivity fenberenActivity;

    public static String FENBEREN_AMAZON_DYNAMIC_SKU;

    /**
     * One flag for the whole app, starting true. Whichever of the enable, disable or disable-all
     * calls runs last decides its value.
     */
    private static boolean isPurchaseAvailable = true;

    public AmazonV2BillingHelper(FenberenActivity fenberenActivity) {
        this.fenberenActivity = fenberenActivity;
    }

    /**
     * Global Purchase disable switch
     */
    public static void disableAllPurchases() {
        isPurchaseAvailable = false;
        logInfoIfEnabled(TAG, "disableAllPurchases", Log.DEBUG);
    }

    /**
     * Disables a specific sku
     *
     * @param skus the set of Skus to disable purchase for
     */
    public static void disablePurchaseForSkus(java.util.Set<String> skus) {

        // While the dynamic SKU is still null the flag is left untouched. skus itself must not be
        // null.
        if ((FENBEREN_AMAZON_DYNAMIC_SKU != null) &&
                skus.contains(FENBEREN_AMAZON_DYNAMIC_SKU)) {
            isPurchaseAvailable = false;
            logInfoIfEnabled(TAG,
                    "disablePurchaseForSKU: " + FENBEREN_AMAZON_DYNAMIC_SKU, Log.DEBUG);
        }
    }

    /**
     * Enables a specific sku
     *
     * @param skus the map of skus to enable purchase for
     */
    public static void enablePurchaseForSkus(Map<String, Product> skus) {

        // Product data is keyed by SKU. The flag turns back on only if the dynamic SKU came back
        // as a valid product.
        if ((FENBEREN_AMAZON_DYNAMIC_SKU != null) &&
                skus.containsKey(FENBEREN_AMAZON_DYNAMIC_SKU)) {
            isPurchaseAvailable = true;
            logInfoIfEnabled(TAG,
                    "enablePurchaseForSKU: " + FENBEREN_AMAZON_DYNAMIC_SKU, Log.DEBUG);
        }
    }

    /**
     * Getter for listenerContext
     */
    public static String getListenerContext() {
        return listenerContext;
    }

    /**
     * Determines if Amazon Purchase is currently available.
     */
    public static boolean isAmazonPurchaseAvailable() {
        return isPurchaseAvailable;
    }

    /**
     * Hook for revoking a cancelled subscription; currently does nothing.
     *
     * @param receipt receipt of customer purchase
     * @param fenberenId user id of the customer
     */
    private void revokeSubscription(Receipt receipt, String fenberenId) {
    }

    /**
     * Checks the cancellation status of a subscription receipt and revokes the subscription if it is cancelled.
     *
     * @param receipt the receipt obtained from amazon - must be subscription receipt.
     * @param user the user data related to the receipt
     */
    public void checkReceiptCancelled(Receipt receipt, UserData user) {

        logInfoIfEnabled(TAG, "checkReceiptCancelled ::...", Log.DEBUG);

        // Only subscription receipts are examined; other product types pass through untouched. The
        // receipt must be non-null, since it is read outside the try.
        switch (receipt.getProductType()) {
            case SUBSCRIPTION: {
                // Any failure while checking or revoking, including a null user, is swallowed. The
                // user only sees a retry toast.
                try {
                    if (receipt.isCanceled()) {
                        logInfoIfEnabled(TAG, "checkReceiptCancelled :: subscription is cancelled or expired.", Log.DEBUG);
                        revokeSubscription(receipt, user.getUserId());
                    }
                } catch(Throwable t) {
                    logInfoIfEnabled(TAG, "checkReceiptCancelled :: something went wrong!", Log.DEBUG);
                    Toast.makeText(fenberenActivity, "Purchase cannot be completed, please retry", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }

    }


    /**
     * Notifies Amazon that the purchase has been fulfilled.
     *
     * @param receipt the receipt to fulfill.
     */
    public void fulfillPurchase(Receipt receipt){

        logInfoIfEnabled(TAG, "fulfillPurchase :: ...", Log.DEBUG);

        // Callers may pass null, in which case nothing is sent to Amazon.
        if (receipt == null) {
            logInfoIfEnabled(TAG, "fulfillPurchase :: receipt == null. Return!", Log.DEBUG);
            return;
        }

        // A failure to notify Amazon is only logged; the caller is not told.
        try {

            // notify Amazon that the purchase has been successfully granted to the customer
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            logInfoIfEnabled(TAG, "fulfillPurchase :: saving subscription and calling PurchasingService.notifyFulfillment()- FULFILLED", Log.DEBUG);

        } catch(Throwable t) {
            logInfoIfEnabled(TAG, "fulfillPurchase :: Failed to grant entitlement purchase!", Log.DEBUG);
        }
    }


    /**
     * This method triggers requests for 1. user data and 2. purchase updates.
     */
    public void getUserDataAndPurchaseUpdates() {

        // Guest users trigger no Amazon requests, so none of the listener callbacks run for them.
        if (fenberenActivity.isGuestUser()) {
            logInfoIfEnabled(TAG,
                    "getUserDataAndPurchaseUpdates :: This is guest user, there's no need to continue.",
                    Log.DEBUG);
            return;
        }

        logInfoIfEnabled(TAG, "getUserDataAndPurchaseUpdates :: call getUserData()", Log.DEBUG);
        PurchasingService.getUserData();

        logInfoIfEnabled(TAG, "getUserDataAndPurchaseUpdates :: call getPurchaseUpdates()", Log.DEBUG);
        // True asks Amazon for the full purchase history rather than only the changes since the
        // previous call, so every call re-reads all receipts.
        boolean reset = true;
        PurchasingService.getPurchaseUpdates(reset);

        // Without a SKU no product data is requested, so purchasing keeps its current
        // availability.
        if(AmazonV2BillingHelper.FENBEREN_AMAZON_DYNAMIC_SKU != null) {
            logInfoIfEnabled(TAG, "getUserDataAndPurchaseUpdates :: call getProductData()" +
                    "for SKU: " + AmazonV2BillingHelper.FENBEREN_AMAZON_DYNAMIC_SKU, Log.DEBUG);
            final Set<String> skus = new HashSet<>();
            skus.add(AmazonV2BillingHelper.FENBEREN_AMAZON_DYNAMIC_SKU);
            PurchasingService.getProductData(skus);
        } else {
            logInfoIfEnabled(TAG, "getUserDataAndPurchaseUpdates :: cannot call getProductData() to log SKU info " +
                    "because SKU is still not retrieved by Fenberen API", Log.DEBUG);
        }

    }

    /**
     * Register the Listener to be notified when state changes occur in
     * In-App Purchasing.
     */
    public void registerPurchasingListener() {

        AmazonV2PurchasingListener amazonPurchasingListener = new AmazonV2PurchasingListener(fenberenActivity);

        logInfoIfEnabled(TAG,
                "registerPurchasingListener :: SANDBOX:" + PurchasingService.IS_SANDBOX_MODE +
                        ", context:" + fenberenActivity.getClass().getSimpleName(), Log.DEBUG);

        // The listener keeps a reference to the activity, even though Amazon is given the
        // application context.
        PurchasingService.registerListener(fenberenActivity.getApplicationContext(), amazonPurchasingListener);

        // Set only after registration returns, so a throw from registerListener leaves the
        // previous value in place.
        listenerContext = fenberenActivity.getClass().getSimpleName();
}

}
