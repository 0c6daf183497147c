/*
 * Runs the subscribe and cancel flows for Google Play and Amazon billing, driven by dialogs and
 * server responses. doSubscribe shows a progress dialog, asks the profile's billing API for active
 * recurring subscriptions, and either alerts the user or hands off to proceedWithPurchase, which
 * picks a store and calls performBillingOperations to start the Google or Amazon purchase.
 * doUnsubscribe branches on BillingPicker's mechanism code: 0 Google, 1 Amazon, -2 promo code, -3
 * empty source, -4 no source. For -1 it first requests the subscription source, and the shared
 * getSubscriptionSourceListener turns the reply into a code and then calls back into doUnsubscribe
 * through the static actionCancelListener. Most paths cast the given Context to FenberenActivity.
 */
package com.fenberen.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.syrelia.json.JSONHandlers;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonParseException;
import com.fenberen.billing.amazon.v2.AmazonV2BillingHelper;
import com.fenberen.core.AlertFactory;
import com.fenberen.core.AnalyticsUtils;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.ActionListener;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.ParseException;

public class BillingHelper
{
    private static final String    TAG                        = BillingHelper.class.getSimpleName();

    /**
     * Holds at most one pending callback for the whole class. doUnsubscribe stores it in its -1
     * case, and getSubscriptionSourceListener runs and clears it after a non-null response; a null
     * response leaves it stored.
     */
    private static ActionListener  actionCancelListener;

    /**
     * Shared reply handler for the users/subscribesource request. It maps the "source" value to a
     * BillingPicker mechanism code: "" gives -3, "AndroidPublisher" gives 0, "promocode" gives -2,
     * a missing key gives -4, and any other string keeps the previous code and shows a toast.
     */
    public static FenberenApiSyncListener getSubscriptionSourceListener = new FenberenApiSyncListener()
                                                                    {
                                                                        @Override
                                                                        public void onResponseReceived(
                                                                                HashMap output,
                                                                                String url,
                                                                                String statusCode,
                                                                                String assetId)
                                                                        {
                                                                            // A null map means no usable reply arrived, so no
                                                                            // mechanism is set and the pending cancel callback
                                                                            // is neither run nor cleared.
                                                                            if (output == null)
                                                                            {
                                                                                Toast.makeText(
                                                                                        FenberenApplication.Fenberen,
                                                                                        "Network Error :: Please check your connection.",
                                                                                        Toast.LENGTH_LONG)
                                                                                        .show();

                                                                                Logging.logInfoIfEnabled(
                                                                                    TAG,
                                                                                    "Cannot retrieve subscription source.  Source returned is empty.",
                                                                                    Log.DEBUG);
                                                                            } else
                                                                            {
                                                                                Logging.logInfoIfEnabled(
                                                                                    TAG,
                                                                                    "Subscription source call returned.....",
                                                                                    Log.DEBUG);
                                                                                Logging.logInfoIfEnabled(
                                                                                    TAG,
                                                                                    assetId,
                                                                                    Log.DEBUG);

                                                                                Object currentSubscriptionSource = output
                                                                                        .get("source");

                                                                                if (currentSubscriptionSource != null)
                                                                                {
                                                                                    // The raw source string is kept before the
                                                                                    // comparisons because doUnsubscribe's Amazon case
                                                                                    // later compares it to "Amazon".
                                                                                    BillingPicker.currentSubscriptionSource = currentSubscriptionSource.toString();

                                                                                    // Comparisons are exact and case-sensitive, so
                                                                                    // "androidpublisher" falls to the last branch and
                                                                                    // leaves the mechanism code unchanged.
                                                                                    if (BillingPicker.currentSubscriptionSource.equals(""))
                                                                                    {
                                                                                        Logging.logInfoIfEnabled(
                                                                                            TAG,
                                                                                            "Subscription source is null...user does not have a current subscription!",
                                                                                            Log.DEBUG);
                                                                                        BillingPicker.setCurrentBillingMechansim(-3);
                                                                                    } else if (BillingPicker.currentSubscriptionSource
                                                                                            .equals("AndroidPublisher"))
                                                                                    {
                                                                                        Logging.logInfoIfEnabled(
                                                                                            TAG,
                                                                                            "Subscription Source is Android Publisher",
                                                                                            Log.DEBUG);
                                                                                        BillingPicker.setCurrentBillingMechansim(0);
                                                                                    } else if (BillingPicker.currentSubscriptionSource
                                                                                            .equals("promocode"))
                                                                                    {
                                                                                        BillingPicker.setCurrentBillingMechansim(-2);
                                                                                    } else
                                                                                    {
                                                                                        Toast.makeText(
                                                                                                FenberenApplication.Fenberen,
                                                                                                "Cannot retrieve subscription source.",
                                                                                                Toast.LENGTH_LONG)
                                                                                                .show();
                                                                                        Logging.logInfoIfEnabled(
                                                                                            TAG,
                                                                                            assetId,
                                                                                            Log.DEBUG);
                                                                                    }
                                                                                } else
                                                                                {
                                                                                    // Reached when the reply has no "source" key at all,
                                                                                    // which doUnsubscribe reports as having no active
                                                                                    // subscription.
                                                                                    BillingPicker.setCurrentBillingMechansim(-4);
                                                                                }

                                                                                // The callback runs only after the mechanism code is
                                                                                // set, so the doUnsubscribe call it makes sees the
                                                                                // new code; clearing it afterwards keeps the next
                                                                                // reply from repeating the cancel flow.
                                                                                if (actionCancelListener != null)
                                                                                {
                                                                                    actionCancelListener
                                                                                            .onActionTrigger(
                                                                                                FenberenApplication.Fenberen,
                                                                                                null);
                                                                                    actionCancelListener = null;
                                                                                }
                                                                            }
                                                                        }

                                                                    };

    /**
     * Builds the button handler for the billing-method dialog. Positive with nothing picked shows
     * a warning whose OK reopens the same chooser with fresh listeners for the same calledFrom and
     * context; positive with a pick starts the purchase; negative only dismisses.
     */
    public static DialogInterface.OnClickListener billingMethodButtonListener(
            final String calledFrom, final Context mContext)
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // -1 means no list item has been tapped yet; billingMethodItemListener
                        // replaces it with the tapped index.
                        if (BillingPicker.currentlySelectedBillingMethod == -1)
                        {
                            new AlertFactory().alertWithOptions(
                                mContext,
                                "Payment Method Not Selected!",
                                "Please select your preferred payment method.",
                                mContext.getString(R.string.General_OK),
                                mContext.getString(R.string.General_Cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The choice list is rebuilt twice here, once for
                                                // display and once for the item listener; both calls
                                                // return the same single label.
                                                AlertFactory.CHOOSE_SUBSCRIPTION_ALERT(
                                                    mContext,
                                                    mContext.getString(R.string.Subscribe_SubscribeNow),
                                                    mContext.getString(R.string.Subscribe_chooseBillingMethod),
                                                    buildBillingChoiceList(mContext),
                                                    billingMethodItemListener(buildBillingChoiceList(mContext)),
                                                    billingMethodButtonListener(calledFrom,
                                                        mContext));
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                dialog.dismiss();
                                                break;
                                        }
                                    }
                                });
                        } else
                        {
                            performBillingOperations(mContext, calledFrom);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    // Any other button, such as neutral, returns here so the dialog is not
                    // dismissed by this handler.
                    default:
                        return;
                }

                // Reached after the positive and negative cases, so both close the dialog.
                dialog.dismiss();
            }
        };
    }

    /**
     * The item index refers to the same choiceList passed here, so the list shown and the list
     * given to this listener must have the same order.
     */
    public static DialogInterface.OnClickListener billingMethodItemListener(final CharSequence[] choiceList)
    {
        return new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                Logging.logInfoIfEnabled("BillingChoice",
                    "Select " + String.valueOf(choiceList[item]), Log.DEBUG);

                // Recording the index, even 0, replaces -1 and lets the positive button go on to
                // performBillingOperations.
                BillingPicker.currentlySelectedBillingMethod = item;

                // Also converts the tapped label to a mechanism code for BillingPicker.
                setCurrentBillingMechanism(choiceList, item);
            }
        };
    }

    /**
     * Returns a list with exactly one label. The telephony network type and operator name are only
     * logged and do not affect the choice. Amazon is offered when either the application's
     * billingMechanism or BillingPicker's build check equals 1; otherwise Google Play is offered.
     */
    public static CharSequence[] buildBillingChoiceList(Context mContext)
    {
        CharSequence[] googleChoice = new CharSequence[] { "Google Play Store" };
        CharSequence[] amazonChoice = new CharSequence[] { "Amazon Market" };
        CharSequence[] choices = null;

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        Logging.logInfoIfEnabled(TAG,
            "Network Type :: " + Integer.toString(tm.getNetworkType()), Log.DEBUG);

        String operatorName = tm.getNetworkOperatorName();
        Logging.logInfoIfEnabled(TAG, "Network Operator :: " + operatorName, Log.DEBUG);

        // 1 is the Amazon billing mechanism / build
        if (FenberenApplication.Fenberen.billingMechanism == 1
                || BillingPicker.getBillingBuild(mContext) == 1)
        {
            choices = amazonChoice;
        } else
        {
            choices = googleChoice;
        }

        return choices;

    }

    /**
     * The cast fails for a context that is not a FenberenActivity.
     */
    private static void cancelProgressDialogFromActivityContext(Context context)
    {
        // A null context casts to null and is skipped by the check below, so nothing is dismissed.
        FenberenActivity activity = (FenberenActivity) context;

        if (activity != null && activity.isProgressDialogShowing())
        {
            activity.dismissProgressDialog();
        }
    }

    /**
     * checks if the user is already subscribed to the particular payment
     * method-Google Play vs Amazon. If subscribed, then send
     * alert accordingly. If not, then send them through the regular purchase
     * process.
     */
    public static void doSubscribe(final View view, final Context mContext, final String calledFrom)
    {
        // mContext must be a FenberenActivity, or this cast throws.
        FenberenActivity activity = (FenberenActivity) mContext;
        // The dialog stays up until the API reply arrives, because the listener below dismisses it
        // first thing.
        activity.showProgressDialog(false, mContext.getString(R.string.General_Subscription),
            mContext.getString(R.string.General_GettingSubType));

        try
        {

            // The reply arrives later through this listener; the catch blocks only cover
            // ParseException and JsonParseException thrown while the request is being started.
            FenberenApplication.Fenberen.getProfile().checkSubscriptionWithBillingApi(
                new FenberenApiSyncListener()
                {

                    final String tag = "FenberenApiSyncListener :: ";

                    @Override
                    public void onResponseReceived(HashMap response, String url,
                            String statusCode, String assetId)
                    {
                        ((FenberenActivity) mContext).dismissProgressDialog();

                        if (response != null)
                        {
                            Logging.logInfoIfEnabled(TAG, tag + response.toString(), Log.INFO);

                            // A missing key and an empty array both fall through to
                            // proceedWithPurchase; only a non-empty array blocks a new purchase.
                            if (response.get("active_recurring") != null)
                            {
                                // The value is expected to be an Object[] of HashMap packages,
                                // each holding string values for id, ondate, active and optionally
                                // payment_method.
                                Object[] billingGroup = (Object[]) response.get("active_recurring");
                                if (billingGroup.length != 0)
                                {
                                    Logging.logInfoIfEnabled(
                                        TAG,
                                         tag + "User already has an active recurring subscription type!",
                                        Log.WARN);

                                    // Used as-is in the alert when no package carries a
                                    // payment_method.
                                    String paymentMethod = "Unknown Billing Type";

                                    String id, ondate, active;

                                    HashMap activeRecPkg;
                                    // Each package with a payment_method overwrites the previous
                                    // value, so the alert names the last one. For packages with
                                    // "AndroidPublisher" then "Amazon", the first becomes "Google
                                    // Play" and is then replaced, giving "Amazon".
                                    for (int ndx = 0; ndx < billingGroup.length; ndx++)
                                    {
                                        activeRecPkg = (HashMap) billingGroup[ndx];

                                        id = ((String) activeRecPkg.get("id")).toString();
                                        ondate = ((String) activeRecPkg.get("ondate"))
                                                .toString();
                                        active = ((String) activeRecPkg.get("active"))
                                                .toString();

                                        Logging.logInfoIfEnabled(
                                            TAG,
                                            tag + "Active Recurring Package # "
                                                    + Integer.toString(ndx) + "\nid = " + id
                                                    + "\nondate = " + ondate
                                                    + "\nactive = " + active
                                                    + "\npayment_method = "
                                                    + (String) activeRecPkg.get("payment_method"),
                                            Log.DEBUG);

                                        if (activeRecPkg.get("payment_method") != null)
                                        {
                                            paymentMethod = ((String) activeRecPkg
                                                    .get("payment_method")).toString();
                                        }

                                        // Both spellings, in any letter case, are shown to the
                                        // user as "Google Play".
                                        if (paymentMethod
                                                .equalsIgnoreCase("AndroidPublisher")
                                                || paymentMethod
                                                        .equalsIgnoreCase("Android Publisher"))
                                        {
                                            paymentMethod = "Google Play";
                                        }
                                    }

                                    // The resource text carries a [LAST_PAYMENT_TYPE] placeholder
                                    // that is replaced with the method name found above.
                                    paymentMethod = mContext
                                            .getString(R.string.General_SubscriptionAlreadyActive)
                                            .replace("[LAST_PAYMENT_TYPE]", paymentMethod);
                                    new AlertFactory()
                                            .alert(mContext,
                                                mContext.getString(R.string.General_Subscription),
                                                paymentMethod);

                                    // Returning here stops the purchase so a second recurring
                                    // subscription is not started.
                                    return;
                                }
                            }

                            // Reached when there is no active_recurring entry or it is empty.
                            proceedWithPurchase(mContext, calledFrom);

                        } else
                        {
                            // A null reply is treated as a network failure.
                            new AlertFactory().alertNetwork(mContext);
                        }
                    }
                });

        } catch (ParseException e)
        {
            new AlertFactory().alertNetwork(mContext);
        } catch (JsonParseException e)
        {
            new AlertFactory().alertNetwork(mContext);
        }
    }

    public static void doSubscribe(final View view, final Fragment fragment, final String calledFrom)
    {

        // The fragment's host activity becomes the context, so the same FenberenActivity cast
        // applies.
        doSubscribe(view, fragment.getActivity(), calledFrom);

    }

    public static void doUnsubscribe(final View v, final Context mContext, final String calledFrom)
    {
        Logging.logInfoIfEnabled(TAG, "doUnsubscribe :: Call to unsubscribe has started...", Log.DEBUG);

        final AlertFactory alert = new AlertFactory();

        // The code comes from BillingPicker, which getSubscriptionSourceListener and
        // setCurrentBillingMechanism update.
        switch (BillingPicker.getCurrentBillingMechanism())
        {
            // -3 (empty source) and any code not listed below share the support message.
            case -3:
            default:
                cancelProgressDialogFromActivityContext(mContext);
                alert.alert(mContext, mContext.getString(R.string.General_Subscription),
                    "We cannot determine your subscription billing method.\n\nPlease contact customer support.");
                break;
            // -4 comes from a reply with no "source" key.
            case -4:
                cancelProgressDialogFromActivityContext(mContext);
                alert.alert(mContext, mContext.getString(R.string.General_Subscription),
                    "Our records indicate that there aren't any active subscriptions to cancel.  \n\nIf you feel that you have received this message in error, please contact customer support.");

                break;
            // 0 is Google Play; cancellation is done in the store app, so this only opens the
            // app's store listing.
            case 0:
                cancelProgressDialogFromActivityContext(mContext);

                // For Google Play (market), opens of Google Play app to view subscription.

                Intent googlePlayIntent;

                // The TV and handheld builds are separate store listings, so the package id in the
                // URI depends on the device type.
                if (FenberenApplication.isGoogleOrAndroidTV())
                {
                    googlePlayIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.fenberen.fenberenGTV"));
                } else
                {
                    googlePlayIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.fenberen.handheld"));
                }

                mContext.startActivity(googlePlayIntent);

                break;
            case 1:

                // Only a stored source of "Amazon", in any letter case, offers the store link; any
                // other source shows the mismatch message. Unlike the other cases, this one does
                // not dismiss a progress dialog.
                if (BillingPicker.currentSubscriptionSource
                        .equalsIgnoreCase("Amazon"))
                {
                    alert.alertWithOptions(mContext, mContext
                            .getString(R.string.General_Subscription), mContext
                            .getString(R.string.General_Billing_AmazonCancelSubscriptionDialogMessage),
                        mContext.getString(R.string.General_OK), mContext
                                .getString(R.string.General_Cancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String packageName = FenberenApplication.Fenberen
                                                .getPackageName();
                                        Logging.logInfoIfEnabled(
                                            TAG,
                                             "doUnsubscribe :: Amazon subscription cancellation called for package :: "
                                                    + packageName, Log.INFO);
                                        String urlString = "amzn://apps/android?p="
                                                + packageName;
                                        Intent amazonIntent = new Intent(
                                                Intent.ACTION_VIEW, Uri.parse(urlString));
                                        mContext.startActivity(amazonIntent);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }

                                dialog.dismiss();
                            }
                        });
                }

                else
                {
                    alert.alert(mContext, mContext.getString(R.string.General_Subscription),
                        mContext.getString(R.string.General_Unsubscribe_MisMatch));
                }
                break;
            // -2 is set by getSubscriptionSourceListener for the "promocode" source.
            case -2:
                cancelProgressDialogFromActivityContext(mContext);
                alert.alert(
                    mContext,
                    mContext.getString(R.string.General_Subscription),
                    "This is a free trial with a promo code.  There aren't any subscriptions to cancel.");
                break;
            // -1 makes this a two-step call: the source request starts here, and when its reply is
            // handled the stored callback calls doUnsubscribe again with the same view, context
            // and calledFrom.
            case -1:
                // This overload ignores the view and always uses getSubscriptionSourceListener and
                // the default web-service resources.
                BillingHelper.getSubscriptionSource(null, mContext);

                // The callback is stored after the request starts and is only run from the reply
                // handler, after the new mechanism code is set.
                BillingHelper.setActionCancelListener(new ActionListener()
                {
                    @Override
                    public void onActionTrigger(Context context,
                            HashMap<String, Object> actionTriggerOptions)
                    {
                        doUnsubscribe(v, mContext, calledFrom);
                    }
                });

                // Exit this method!
                // The sole purpose is to kick off loading the billing source. Doing anything
                // with it here, such as checking for null/empty, may prematurely hit that
                // object since we don't know or control how fast it will return our query.

                break;
        }
    }

    /*
     * GET GOOGLE SUBSCRIPTION SKU
     */
    private static String getGoogleSubscriptionSku(Context context, HashMap bestBillingBlock)
    {
        // Prefers the AndroidPublisher entry of the billing block's foreign_packages map and
        // otherwise falls back to a resource string; both results are lowercased.
        String googleSubscriptionSku;

        // The Android Publisher SKU is stored in the billing package hashmap.
        if ((bestBillingBlock != null) && (bestBillingBlock.size() > 0)
                && ((HashMap) bestBillingBlock.get("foreign_packages")) != null)
        {
            // Sample SKU: package "com.fenberen.handheld" with AndroidPublisher "monthly" gives
            // "com.fenberen.handheld.monthly". A missing AndroidPublisher entry appends the text
            // "null".
            googleSubscriptionSku = context.getPackageName() + "."
                    + ((HashMap) bestBillingBlock.get("foreign_packages"))
                            .get("AndroidPublisher");

            Logging.logInfoIfEnabled(TAG,
                new StringBuilder().append("getGoogleSubscriptionSku :: ")
                    .append("Google Subscription SKU found in billing package hashamp!").toString(),
                Log.INFO);
        } else
        {
            // No dot is inserted here, so the resource string has to carry its own separator to
            // form a valid SKU.
            googleSubscriptionSku = context.getPackageName().toString()
                    + context.getString(R.string.google_subscription_product_id);

            Logging.logInfoIfEnabled(
                TAG,
                new StringBuilder().append("getGoogleSubscriptionSku :: ")
                        .append("Google Subscription SKU NOT found in billing package hashamp!")
                        .toString(),
                Log.ERROR);
            Logging.logInfoIfEnabled(
                TAG,
                new StringBuilder().append("getGoogleSubscriptionSku :: ")
                        .append("Defualting to subscription SKU in Strings.xml").toString(),
                Log.ERROR);

        }

        Logging.logInfoIfEnabled(TAG, new StringBuilder()
            .append("getGoogleSubscriptionSku :: ")
            .append("Returning Google Subscription SKU :: ").append(googleSubscriptionSku)
            .toString(), Log.INFO);

        // Lowercasing turns an entry of "Monthly" into "com.fenberen.handheld.monthly", so
        // mixed-case server values still give a lowercase SKU.
        return googleSubscriptionSku.toLowerCase();
    }

    public static final void getSubscriptionSource(final View view, final Context mContext)
    {
        // The token JSON is taken from the application profile at call time, so a profile must be
        // loaded before this is called.
        BillingHelper.getSubscriptionSource(mContext, FenberenApplication.Fenberen.getProfile()
                .getToken().getJsonString(), getSubscriptionSourceListener, R.string.web_services,
            R.string.secure_web_services);
    }

    /**
     * This uses the core Fenberen API to retrieve user subscription source. This may return a Null
     * value(Subscription Source).
     * 
     * @return -- true if the traffic was headed out the door. false if we weren't even able to get
     *         that much.
     */
    public static boolean getSubscriptionSource(Context mContext, String jsonStringForWrapping,
            FenberenApiSyncListener apiSyncListener, int webServiceToUse, int secureWebServiceToUse)
    {
        Logging.logInfoIfEnabled(TAG,
            "Getting users subscription source from Fenberen Billing API...", Log.DEBUG);

        // The cast runs before the try, so a context that is not a FenberenActivity throws here
        // instead of returning false.
        FenberenActivity activity = (FenberenActivity) mContext;
        // The progress dialog is shown before the request is built; the false path below does not
        // dismiss it.
        activity.showProgressDialog(true, mContext.getString(R.string.General_Subscription),
            mContext.getString(R.string.General_GettingSubType));

        try
        {

            // The whole request is described by this map: callback, context, service path, wrapped
            // token JSON, secure flag, both web-service resource ids and user agent.
            HashMap<String, Object> startArgs = new HashMap<String, Object>();

            startArgs.put("FenberenApiSyncListener", apiSyncListener);

            startArgs.put("Context", mContext);
            startArgs.put("ApiService", "users/subscribesource");
            // The caller's JSON string is wrapped by JSONHandlers before sending; a failure there
            // lands in the catch and returns false.
            startArgs.put("wrappedJsonString",
                JSONHandlers.wrapJSONArgs(jsonStringForWrapping));

            startArgs.put("isSecure", true);
            startArgs.put("webService", webServiceToUse);
            startArgs.put("secureWebService", secureWebServiceToUse);

            startArgs.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

            // True only means the request was handed off; the actual source arrives later in
            // apiSyncListener.
            FenberenApiAsync.START_API_REQUEST(startArgs);

            return true;
        }

        catch (final Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This uses the core Fenberen API to retrieve user subscription source. This may return a Null
     * value(Subscription Source).
     * 
     * @return -- true if the traffic was headed out the door. false if we weren't even able to get
     *         that much.
     */
    public static boolean getSubscriptionSource(Fragment fragment, String jsonStringForWrapping,
            FenberenApiSyncListener apiSyncListener, int webServiceToUse, int secureWebServiceToUse)
    {
        // Uses the fragment's host activity as the context, so the same cast and progress-dialog
        // rules apply.
        return getSubscriptionSource(fragment.getActivity(), jsonStringForWrapping,
            apiSyncListener, webServiceToUse, secureWebServiceToUse);
    }

    /**
     * This calls the purchase processes for Google or Amazon
     */
    private static void performBillingOperations(final Context mContext, final String calledFrom)
    {
        // Branches on the application-wide billingMechanism, the same value buildBillingChoiceList
        // uses, rather than BillingPicker's current code.
        switch (FenberenApplication.Fenberen.billingMechanism)
        {
            case 0:
                // google
                Logging.logInfoIfEnabled(TAG,
                    "Google In-App Billing purchase process initiated...", Log.DEBUG);

                FenberenActivity activity = (FenberenActivity) mContext;

                // Subscriptions are checked on the activity's Google billing helper before any
                // billing package is fetched.
                if (activity.mGoogleBillingV3Helper.mIabHelper.subscriptionsSupported())
                {
                    // Asks BillingPicker for the best package for the "AndroidPublisher" store; a
                    // "-1000" key in the result marks a failure and holds its message.
                    HashMap mgoogleBillingBlock = BillingPicker.getBestBillingPackage(
                        mContext, "AndroidPublisher");

                    if (mgoogleBillingBlock.get("-1000") != null)
                    {
                        Logging.logInfoIfEnabled(TAG,
                            "performBillingOperations :: "
                                    + mgoogleBillingBlock.get("-1000").toString(), Log.ERROR);

                        Toast.makeText(mContext,
                            "Could not retrieve Billing Packages, please try again later.",
                            Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Analytics events are sent only on the path that actually starts a
                        // purchase.
                        AnalyticsUtils.getInstance(mContext).trackEvent(
                            "Recurring Google Subscription purchase", "clicked subscribe",
                            "from " + calledFrom, 1);
                        FlurryAgent.onEvent("Recurring Subscription clicked",
                            new HashMap<String, String>());
                        // The SKU is derived from the same block that is passed along, so both
                        // describe one billing package.
                        activity.initiateSubscriptionPurchase(getGoogleSubscriptionSku(mContext,
                            mgoogleBillingBlock), mgoogleBillingBlock);
                    }

                } else
                {
                    new AlertFactory()
                            .alert(mContext,
                                mContext.getString(R.string.General_Billing),
                                mContext.getString(R.string.General_BillingNotSupported)
                                        + "\n\n"
                                        + mContext
                                                .getString(R.string.General_BillingNotSupportedSupplement));

                    Logging.logInfoIfEnabled(TAG,
                        "performBillingOperations :: BillingRequest : Failure", Log.INFO);

                    AnalyticsUtils.getInstance(mContext).trackEvent(
                        "Subscription purchase",
                        "clicked subscribe - Failed Billing Not Supported",
                        "from " + calledFrom, 1);
                    FlurryAgent.onEvent("Subscribe clicked failed - Billing not supported",
                        new HashMap<String, String>());
                }

                break;

            case 1:
                // amazon
                if (AmazonV2BillingHelper.isAmazonPurchaseAvailable())
                {
                    HashMap amazonBillingBlock = BillingPicker.getBestBillingPackage(
                        mContext, "Amazon");

                    // Same "-1000" failure marker as the Google branch; the extra toast only
                    // appears when application logging is on.
                    if (amazonBillingBlock.get("-1000") != null)
                    {
                        Toast.makeText(mContext,
                            "Could not retrieve Billing Packages, please try again later.",
                            Toast.LENGTH_LONG).show();

                        if (FenberenApplication.IS_LOGGING_ON)
                        {
                            Toast.makeText(mContext,
                                "Do you have the Amazon App Tester app installed?",
                                Toast.LENGTH_LONG).show();

                        }

                        Logging.logInfoIfEnabled(TAG,
                            "performBillingOperations :: "
                                    + amazonBillingBlock.get("-1000").toString(), Log.ERROR);

                        return;
                    }

                    else
                    {

                        // The Amazon SKU is the "Amazon" entry of the block's foreign_packages
                        // map.
                        String amazonSubscriptionSKU = ((HashMap) amazonBillingBlock.get("foreign_packages"))
                                .get("Amazon").toString();

                        Logging.logInfoIfEnabled(TAG,
                            "performBillingOperations :: calling PurchasingService.purchase for SKU: "
                                    + amazonSubscriptionSKU, Log.DEBUG);
                        // Amazon's IAP SDK returns at once and reports the purchase result
                        // asynchronously to its registered purchasing listener, not to this
                        // method.
                        PurchasingService.purchase(amazonSubscriptionSKU);
                    }

                } else
                {
                    Logging.logInfoIfEnabled(TAG,
                        "performBillingOperations :: Amazon purchase temporarily disabled and cannot proceed!",
                        Log.DEBUG);

                    Toast.makeText(mContext, R.string.Subscription_AmazonUnavailable,
                        Toast.LENGTH_LONG).show();
                }

                break;

            // Any billingMechanism other than 0 or 1 means billing was never set up, so the user
            // is told to contact support.
            default:
                new AlertFactory()
                        .alert(mContext,
                            mContext.getString(R.string.General_Billing),
                            "Billing mechanism not initialized!!!\n\nPlease contact customer support!");
                break;
        }
    }

    private static void proceedWithPurchase(final Context mContext, final String calledFrom)
    {
        Logging.logInfoIfEnabled(TAG,
            "proceedWithPurchase :: User doesn't have any active_recurring billing types.",
            Log.INFO);

        Logging.logInfoIfEnabled(TAG, new StringBuilder().append("proceedWithPurchase :: ")
            .append("Proceeding with doSubscribe()").toString(), Log.INFO);

        CharSequence[] choices = buildBillingChoiceList(mContext);

        // buildBillingChoiceList returns one label, so this branch sets the mechanism from that
        // label and buys straight away without showing a chooser.
        if (choices.length == 1)
        {
            setCurrentBillingMechanism(choices, 0);

            performBillingOperations(mContext, calledFrom);
        } else
        {
            // The chooser path only logs the mechanism; the mechanism code is set later when the
            // user taps an item.
            BillingPicker.logBillingMechanism(FenberenApplication.Fenberen.billingMechanism);

            AlertFactory.CHOOSE_SUBSCRIPTION_ALERT(mContext,
                mContext.getString(R.string.Subscribe_SubscribeNow),
                mContext.getString(R.string.Subscribe_chooseBillingMethod), choices,
                billingMethodItemListener(buildBillingChoiceList(mContext)),
                billingMethodButtonListener(calledFrom, mContext));
        }
    }

    /**
     * Replaces any callback already pending, so only the latest doUnsubscribe retry runs.
     */
    private static void setActionCancelListener(ActionListener listener)
    {
        actionCancelListener = listener;
    }

    private static void setCurrentBillingMechanism(CharSequence[] choices, final int item)
    {
        // Matches the exact labels built in buildBillingChoiceList, giving 0 for Google Play and 1
        // for Amazon; any other label leaves BillingPicker's code unchanged.
        if (choices[item].equals("Google Play Store"))
        {
            BillingPicker.setCurrentBillingMechansim(0);

            Logging.logInfoIfEnabled(TAG,
                "Selected " + choices[item].toString(), Log.DEBUG);
        } else if (choices[item].equals("Amazon Market"))
        {
            BillingPicker.setCurrentBillingMechansim(1);

            Logging.logInfoIfEnabled(TAG,
                "Selected " + choices[item].toString(), Log.DEBUG);
        }
    }
}
