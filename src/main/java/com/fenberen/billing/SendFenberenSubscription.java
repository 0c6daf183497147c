/*
 * Reports a finished Google Play or Amazon subscription purchase to the server in the background,
 * then acts on the reply on the UI thread. Each store has its own constructor, which fills the
 * shared fields, and billingType (0 for Google, 1 for Amazon) picks the branch in doInBackground.
 * That branch builds a billingData map, sends it through BillingPicker.purchaseBillingPackage and
 * reads status.error from the reply. onPreExecute shows a progress dialog. onPostExecute hides it,
 * passes the result to any Amazon notifier, and then either runs tracking and a profile refresh or
 * opens a retry and support dialog built from errorString.
 */
package com.fenberen.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.amazon.device.iap.model.Receipt;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.billing.amazon.v2.AmazonV2PurchasingListener;
import com.fenberen.billing.google.v3.util.Purchase;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.UpdateFenberenProfile;

import java.util.HashMap;

public class SendFenberenSubscription extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "SendFenberenSubscription";
    /**
     * Set only on failure paths in doInBackground and read in onPostExecute; if it is still null
     * there, it becomes "General Billing Failure".
     */
    private String errorString = null;
    /**
     * Chooses the branch in doInBackground and in trackSubscriptionPurchase; any value other than
     * 0 or 1 fails with the (10) message.
     */
    private int billingType;
    private Context appContext;
    private FenberenActivity fenberenActivity;
    /**
     * Used only on the Google path, where its "itemType" entry decides whether a request is sent;
     * it stays null for Amazon tasks.
     */
    private HashMap<String, String> payload;
    /**
     * Raw server reply, expected to hold a "status" map with an Integer "error" and an optional
     * "errorDescription"; it stays null until a request is made.
     */
    private HashMap subscriptionHash;
    private Receipt amazonReceipt;
    private Purchase mGoogleV3IABPurchase;
    /**
     * Null for Google tasks; otherwise it is told the outcome in onPostExecute whether the outcome
     * is success or failure.
     */
    private AmazonV2PurchasingListener.AmazonPurchaseNotifier amazonPurchaseNotifier;



    /**
     * The first assignment of billingType is overwritten by payType. amazonReceipt is left null,
     * and the retry listener relies on that to rebuild a Google task.
     */
    public SendFenberenSubscription(FenberenActivity activity, Purchase g3IABPurchase, HashMap<String, String> receiptString, int payType) {
        this.billingType = 0;
        this.amazonPurchaseNotifier = null;
        this.appContext = activity.getApplicationContext();
        this.payload = receiptString;
        this.fenberenActivity = activity;
        this.billingType = payType; //0 for google play
        Logging.logInfoIfEnabled(TAG, " constructed from FenberenActivity for Google Subscription",3);
        this.mGoogleV3IABPurchase = g3IABPurchase;
    }

    /**
     * Leaves payload and mGoogleV3IABPurchase null, so the Google branch cannot be used with a
     * task built here.
     */
    public SendFenberenSubscription(FenberenActivity activity, Receipt amazonReceipt, int payType, AmazonV2PurchasingListener.AmazonPurchaseNotifier notifier) {
        this.billingType = 0;
        this.amazonPurchaseNotifier = null;
        this.appContext = activity.getApplicationContext();
        this.fenberenActivity = activity;
        this.billingType = payType; //1 for amazon
        this.amazonReceipt = amazonReceipt;
        this.amazonPurchaseNotifier = notifier;
        Logging.logInfoIfEnabled(TAG, " constructed from FenberenActivity for Amazon Subscription",3);
    }

    /**
     * Runs only after a successful sync. The Google branch requires fenberenActivity to be an
     * AuthActivity, because it is cast without a check; the Amazon branch tracks nothing.
     */
    private void trackSubscriptionPurchase(int paymentType) {
        switch (paymentType) {
            case 0:
                AuthActivity tmpAuth = (AuthActivity) this.fenberenActivity;
                // HasOffers tracking needs both the helper and a passing compatibility check, but
                // trackGoogleSubscription runs for every Google success with the status
                // "processed".
                if (tmpAuth.mHasOffersTrackingHelper != null && tmpAuth.mHasOffersTrackingHelper.checkHasOffersSDKCompatibility(this.fenberenActivity)) {
                    tmpAuth.mHasOffersTrackingHelper.trackSubscribe(mGoogleV3IABPurchase, this.fenberenActivity.mGoogleBillingV3Helper.mIabHelper);
                }
                GoogleBillingV3Helper.trackGoogleSubscription(payload, "processed");
                return;
            case 1:
                return;
            default:
                Logging.logInfoIfEnabled(TAG,"trackSubscriptionPurchase :: Can't determine the billing type.  Something went terribly wrong here!",6);
                return;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        int errorCode;

        HashMap header = null;

        switch (this.billingType) {
            case 0:
                Logging.logInfoIfEnabled(TAG,"Attempting to sync a Google In-App-Billing subscription",3);
                Logging.logInfoIfEnabled(TAG,payload.toString(),3);
                try {
                    // A request is sent only for itemType "subs". For any other type,
                    // subscriptionHash stays null and the task fails at the "could not parse" step
                    // with the default contact message.
                    if(payload.containsKey("itemType") && payload.get("itemType").equals("subs")){

                        Logging.logInfoIfEnabled(TAG, "Sending recurring subscription purchase...", 3);

                        // Asks for the best "AndroidPublisher" package and sends its "id". If that
                        // entry is missing, the resulting exception is caught at the end of this
                        // branch with errorString still null, so the user sees "General Billing
                        // Failure".
                        String resultString = BillingPicker.getBestBillingPackage(this.appContext, "AndroidPublisher").get("id").toString();

                        HashMap<String, String> billingData = new HashMap<>();
                        billingData.put("package_id", resultString);
                        billingData.put("package_name", this.appContext.getPackageName());
                        // The purchase token and order id identify this purchase to the server.
                        String subscriptionToken = mGoogleV3IABPurchase.getToken();
                        billingData.put("subscription_token", subscriptionToken);
                        String subscriptionId = mGoogleV3IABPurchase.getOrderId();
                        billingData.put("subscription_id", subscriptionId);
                        // The 0 selects the Google request; the web service address comes from the
                        // merchant_packages_web_services resource.
                        subscriptionHash = BillingPicker.purchaseBillingPackage(this.appContext, 0, billingData, R.string.merchant_packages_web_services);
                    }

                    if (subscriptionHash != null) {

                        if(payload.containsKey("itemType") && payload.get("itemType").equals("subs")){

                            Logging.logInfoIfEnabled(TAG, "Fenberen Subscription Request ResponseHash :: " + subscriptionHash.toString(),3);

                            try {
                                // Any failure to read status.error as an Integer yields -50, so a
                                // malformed reply always counts as failure. For example,
                                // {status:{error:0}} returns true, and {status:{error:3}} falls
                                // through to the error text.
                                header = (HashMap) subscriptionHash.get("status");
                                errorCode = (Integer) header.get("error");
                            } catch (Exception e2) {
                                Logging.logInfoIfEnabled(TAG,"Error parsing the server response!",6);
                                e2.printStackTrace();
                                errorCode = -50;
                            }

                            if (errorCode == 0) {
                                Logging.logInfoIfEnabled(TAG,"Fenberen In-App Purchase Request Successful? :: true",3);
                                return true;
                            }
                            // The default message stays if header is null. If header exists but
                            // has no errorDescription, the toString call throws, the outer catch
                            // returns false, and this default message is what gets shown.
                            this.errorString = "Could not contact Fenberen!  Please try again.";
                            if (header != null) {
                                this.errorString = header.get("errorDescription").toString();
                            }
                            return false;

                        }
                        else{
                            // This path reads a boolean "success" entry instead of the status map.
                            // A missing entry fails to unbox, throws, and is caught below,
                            // returning false.
                            Logging.logInfoIfEnabled(TAG,"Fenberen In-App Purchase Request Successful? :: " + Boolean.toString((boolean) subscriptionHash.get("success")),3);
                            return (boolean)subscriptionHash.get("success");
                        }
                    }
                    Logging.logInfoIfEnabled(TAG,"Fenberen Subscription Request Successful? :: false :: COULD NOT PARSE RETURN STRING FROM API!!!",3);
                    this.errorString = "Could not contact Fenberen!  Please try again.";
                    return false;
                } catch (Exception ex3) {
                    Logging.logInfoIfEnabled(TAG,"Fenberen Subscription Request Successful? :: false :: EXCEPTION OCCURRED!!!", 3);
                    ex3.printStackTrace();
                    return false;
                }
            case 1:
                // The Amazon path first needs the per-user stored subscription flag to be set;
                // otherwise no request is sent. The number in parentheses at the end of each
                // message shows which failure path produced it.
                boolean isSubscribed = AmazonHelper.isSubscribedToAmazon(AmazonHelper.getSharedPreferencesForCurrentUser(this.fenberenActivity));
                if (!isSubscribed) {
                    this.errorString = "Could not validate your Amazon subscription purchase.  Please try again. (0)";
                    return false;
                }
                try {
                    // If the package lookup fails, the outer catch reports (1); failures after the
                    // lookup are caught by the inner catch and report (5).
                    String productID = BillingPicker.getBestBillingPackage(this.appContext, "Amazon").get("id").toString();
                    try {

                        HashMap<String, String> billingData = new HashMap<>();
                        billingData.put("package_id",productID);
                        // The Amazon user id and receipt id identify the purchase; the 1 passed
                        // below selects the Amazon request.
                        billingData.put("amazon_user_id", AmazonHelper.getCurrentUserId());
                        billingData.put("receipt_id", amazonReceipt.getReceiptId());
                        subscriptionHash = BillingPicker.purchaseBillingPackage(this.appContext, 1, billingData, R.string.merchant_packages_web_services);
                        // A null reply makes this toString throw, so it ends in the (5) message
                        // rather than a parse error.
                        Logging.logInfoIfEnabled(TAG,"Fenberen Subscription Request ResponseHash :: " + subscriptionHash.toString(),3);
                        try {
                            header = (HashMap) subscriptionHash.get("status");
                            errorCode = (Integer) header.get("error");
                        } catch (Exception e) {
                            Logging.logInfoIfEnabled(TAG,"Error parsing the server response!",6);
                            e.printStackTrace();
                            errorCode = -50;
                        }
                        if (errorCode == 0) {
                            Logging.logInfoIfEnabled(TAG,"Fenberen In-App Purchase Request Successful? :: true",3);
                            return true;
                        }
                        // Unlike the Google path, this path tells a status without a description
                        // (3) apart from a status that could not be read at all (4).
                        if (header != null) {
                            if (header.containsKey("errorDescription")) {
                                this.errorString = header.get("errorDescription").toString() + " (2)";
                            } else {
                                this.errorString = "Could not contact Fenberen. Please try again. (3)";
                            }
                        } else {
                            this.errorString = "Could not contact Fenberen!  Please try again. (4)";
                        }
                        return false;
                    } catch (Exception e2) {
                        Logging.logInfoIfEnabled(TAG,"AmazonSub - Could not update subscription on Fenberen Server.", 6);
                        this.errorString = "Could not contact Fenberen!  Please try again. (5)";
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.errorString = "Could not retrieve billing package id. (1)";
                    return false;
                }
            default:
                // Reached for any billingType other than 0 or 1.
                this.errorString = "Could not contact Fenberen!  Please check your internet connection and try again. (10)";
                return false;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!this.fenberenActivity.isProgressDialogShowing()) {
            this.fenberenActivity.showProgressDialog(true, fenberenActivity.getString(R.string.app_name), fenberenActivity.getString(R.string.General_Processing_Subscription));
        }
    }

    @Override
    protected void onPostExecute(Boolean into) {
        super.onPostExecute(into);
        this.fenberenActivity.dismissProgressDialog();
        if (this.amazonPurchaseNotifier != null) {
            this.amazonPurchaseNotifier.onAmazonPurchaseFenberenBillingReply(this.amazonReceipt, into.booleanValue());
        }
        if (into.booleanValue()) {
            // Both the activity and the application-wide Fenberen instance must exist before
            // tracking and the profile refresh run.
            if ((fenberenActivity == null) || (FenberenApplication.Fenberen == null)) {
                Logging.logInfoIfEnabled(TAG,"Something busted with SendFenberenSubscription...",3);
            } else {
                // Tracking runs before UpdateFenberenProfile is started.
                trackSubscriptionPurchase(this.billingType);

                if ((fenberenActivity != null) && (FenberenApplication.Fenberen != null)) {
                    Logging.logInfoIfEnabled(TAG,"UpdateFenberenProfile called from Context : Activity",3);
                    new UpdateFenberenProfile(this.fenberenActivity).execute();
                }
            }
        } else {
            if (this.errorString == null) {
                this.errorString = "General Billing Failure";
            }
            // One AlertFactory serves the first dialog, the support dialog and the "no mail
            // client" alert.
            final AlertFactory af = new AlertFactory();
            final DialogInterface.OnClickListener debugButtonAlertListener =  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Try Again builds a new task from the same fields, because an AsyncTask
                    // instance can be executed only once. A null amazonReceipt marks the Google
                    // constructor.
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //If dialog has AmazonReceipt, we know we are using Amazon, so send the Amazon call...otherwise, we have the Google purchase, so call the Google constructor.
                            if(amazonReceipt == null)
                                (new SendFenberenSubscription(fenberenActivity, mGoogleV3IABPurchase, payload, billingType)).execute();
                            else
                                (new SendFenberenSubscription(fenberenActivity, amazonReceipt, billingType, amazonPurchaseNotifier)).execute();
                            break;
                        // Cancel does not just close the dialog; it opens a second dialog that
                        // offers to email support about the failed sync.
                        case DialogInterface.BUTTON_NEGATIVE:
                            DialogInterface.OnClickListener subOptionsListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    switch (id) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // "Empty Data" is kept only when neither a Google
                                            // purchase nor an Amazon receipt is held.
                                            String transStr = "Empty Data";
                                            //just for notification purposes we'll fill with something in all instances.
                                            // If we are emailing, we should make sure the strings evaluate to something, which they may not in all instances.
                                            if(mGoogleV3IABPurchase != null)
                                                transStr = "trans : " + mGoogleV3IABPurchase.toString() + " :: app :" + appContext.getPackageName();
                                            else if(amazonReceipt != null)
                                                transStr = "u : " + AmazonHelper.getCurrentUserId() + " :: t : " + amazonReceipt.getReceiptId() + " :: p : " + amazonReceipt.getSku();

                                            try {
                                                // The text is Base64-encoded with the platform
                                                // default charset; Base64.DEFAULT breaks lines every
                                                // 76 characters. If encoding throws, the plain text
                                                // is sent instead.
                                                transStr = Base64.encodeToString(transStr.getBytes(), Base64.DEFAULT);
                                            } catch (Exception e2) {
                                                Logging.logInfoIfEnabled(TAG,"Can't encode purchase data!",5);
                                            }

                                            // A SENDTO intent with a mailto-style address taken
                                            // from a resource; spaces are the only characters
                                            // replaced, each becoming %20.
                                            Intent emailIntent = new Intent("android.intent.action.SENDTO");
                                            String u = appContext.getString(R.string.General_MailToFenberen) + "?subject=" + appContext.getString(R.string.General_FenberenMailSubjectLine) + " - Subscription Support Request&body=Instance Report :: \n\n" +transStr;
                                            u = u.replace(" ", "%20");

                                            Uri data = Uri.parse(u);
                                            emailIntent.setData(data);
                                            // If no app handles the intent, startActivity throws.
                                            // The alert then shows the encoded report so the user
                                            // can pass it on by hand.
                                            try {
                                                fenberenActivity.startActivity(emailIntent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Logging.logInfoIfEnabled(TAG,"Mail Client - Activity not found exception",6);
                                                af.alert(fenberenActivity, appContext.getString(R.string.Settings_CantLocateEmailClientTitle),
                                                        appContext.getString(R.string.Settings_CantLocateEmailClientDesc) +
                                                                "\n\n" + appContext.getString(R.string.General_Subscription_Last_Resort_Message) + "\n\n" + transStr);
                                            }
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialog.dismiss();
                                            break;
                                    }
                                    // Both listeners dismiss the dialog after handling any button,
                                    // so Cancel reaches dismiss twice.
                                    dialog.dismiss();
                                }
                            };
                            // The sync error resource is formatted with errorString, followed by
                            // the reset text.
                            af.alertWithOptions(fenberenActivity, appContext.getString(R.string.General_Subscription),
                                    appContext.getString(R.string.General_Subscription_Sync_Error, errorString)
                                            + "\n\n" +  appContext.getString(R.string.General_Subscription_Sync_Error_reset),
                                    appContext.getString(R.string.General_OK),
                                    appContext.getString(R.string.General_Cancel),
                                    subOptionsListener);
                            break;
                    }
                    dialog.dismiss();
                }
            };
            // The first failure dialog offers Try Again and Cancel, and shows the processing error
            // followed by errorString.
            af.alertWithOptions(this.fenberenActivity, appContext.getString(R.string.General_Subscription),
                    appContext.getString(R.string.General_Processing_Error) + "\n\n" + errorString,
                    appContext.getString(R.string.General_TryAgain),
                    appContext.getString(R.string.General_Cancel), debugButtonAlertListener);
        }
    }
}
