// Stand-in for the Google Play In-app Billing v3 helper IabHelper (client of the Play Store billing service).
// No store can be reached here: setup succeeds and subscriptions are supported, the user owns nothing and
// every purchase ends as cancelled by the user. Only a test's own call to queueTestPurchase makes the next
// purchase go through. Listeners are answered at once, on the calling thread.
package com.fenberen.billing.google.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    private static final String TAG = "IabHelper";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static String sTestOrderId;
    private static String sTestToken;

    private boolean mDebugLog = false;
    private boolean mSubscriptionsSupported = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** Test hook: the next launchPurchaseFlow succeeds with a purchase carrying this order id and token. */
    public static void queueTestPurchase(String orderId, String token) {
        sTestOrderId = orderId;
        sTestToken = token;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSubscriptionsSupported = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        mSubscriptionsSupported = false;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // This runs with no setup check, while the Play billing sample helper throws
        // IllegalStateException when setup has not finished.
        if (sTestToken == null) {
            logDebug("Purchase of " + sku + " cancelled.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return;
        }
        Purchase purchase;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", sTestOrderId);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", extraData);
            json.put("purchaseToken", sTestToken);
            purchase = new Purchase(itemType, json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            sTestOrderId = null;
            sTestToken = null;
        }
        logDebug("Purchase of " + sku + " successful.");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
    }

    /** The stand-in starts no store activity, so no activity result belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public int getResponseCodeFromIntent(Intent i) {
        Bundle extras = i.getExtras();
        Object o = (extras == null) ? null : extras.get(RESPONSE_CODE);
        // A code that is not a number gives OK here, while the sample helper throws a
        // RuntimeException for it.
        return (o instanceof Number) ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, java.util.List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
