package com.fenberen.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MATResponse;
import com.mobileapptracker.MobileAppTracker;
import com.fenberen.billing.google.v3.util.IabHelper;
import com.fenberen.billing.google.v3.util.IabResult;
import com.fenberen.billing.google.v3.util.Inventory;
import com.fenberen.billing.google.v3.util.Purchase;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Wraps the MobileAppTracker singleton for this activity. A null mAppTracker means tracking is
 * switched off for this build, so every public entry point checks amIDead() first and does nothing
 * in that case.
 */
public class HasOffersTrackingHelper implements MATResponse{

    private static final String TAG =
            "MobileAppTracker :: " + HasOffersTrackingHelper.class.getSimpleName();

    // The MobileAppTracker : Tracker object that manages the logging of events for HasOffers account management
    public MobileAppTracker mAppTracker = null;
    // A list of builds that support purchase tracking via subscribe actions and registration actions.  Must be a COMPLETE
    // package string for the exact fenberen app running (com.fenberen.handheld, com.fenberen.tablet, etc.)
    private static final List<String> hasOffersCompatibilityList = Arrays.asList( "com.fenberen.handheld");
    // The Fenberen Activity
    private final FenberenActivity mFenberenActivity;
    // The account Id for the HasOffers account within our affiliate network
    private static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
    // The conversion key for the HasOffers account within our affiliate network
    private static final String CONVERSION_KEY = "YOUR_CONVERSION_KEY";
    // The track action for registering a Fenberen account
    private static final String TRACK_ACTION_REGISTER_FENBEREN_ACCOUNT = "Register";
    // The track action for subscribing to Fenberen.  Pegged with the last Google Play In-App-Billing Library Purchase
    private static final String TRACK_ACTION_SUBSCRIBE = "Subscribe";
    // The currency code for purchases within the United States
    private static final String DEFAULT_US_CURRENCY_TYPE = "USD";

    /**
     * CONSTRUCTOR
     *
     * Checks to see if the HasOffers SDK is compatible and, if so, initilizes the SDK.  All attempts to reference
     * and external call to this class are entitled to check the value of the "mAppTracker" variable to determine
     * if the class has legitimately initialized.  All methods of the helper should begin with a null check of
     * the variable.
     *
     * @param fenberenActivity
     */
    public HasOffersTrackingHelper(FenberenActivity fenberenActivity) {
        // keep a reference to our Activity
        mFenberenActivity = fenberenActivity;

        if (checkHasOffersSDKCompatibility(mFenberenActivity)) {
            Logging.logInfoIfEnabled(TAG, "Construct :: Initializing MobileAppTracker via Singleton object....",
                    Log.DEBUG);
            // Initialize the MobileAppTracker object by sending in the application context,
            // the account Id, and the conversion key.
            MobileAppTracker.init(mFenberenActivity.getApplicationContext(), ADVERTISER_ID, CONVERSION_KEY);
            // This requests the singleton object instance of the MobileAppTracker for the helper to use.
            Logging.logInfoIfEnabled(TAG, "Construct :: Constructing mAppTracker object....",
                    Log.INFO);
            // MobileAppTracker.init() has already run with the advertiser id and conversion key,
            // so the shared instance returned here is the configured one.
            mAppTracker = MobileAppTracker.getInstance();

            // These must take place AFTER the call to construct the mAppTracker object.
            setPreExistingUser();
            // Both calls go through amIDead(), so they have to come after mAppTracker is assigned
            // or they would return early and set nothing.
            setMATDebug();

            // DeviceId  --  used as the user Id
            String deviceId = FenberenApplication.Fenberen.getDevice().getDeviceID();
            Logging.logInfoIfEnabled(TAG, "Setting UserId as the Android ID :: " + deviceId, Log.INFO);
            // The user Id should be whatever internal Id we use for this user.
            mAppTracker.setUserId(deviceId);
            // AdvertisingIdClient.getAdvertisingIdInfo() blocks and must not run on the main
            // thread, so the lookup runs here while the constructor returns right away. Tracking
            // calls made before this thread ends go out without the advertising id.
            Thread getAdvertisingIdThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mFenberenActivity.getApplicationContext());
                        final String googleAdvertisingId = adInfo.getId();
                        final boolean isLimitedAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                        Logging.logInfoIfEnabled(TAG, "Construct :: googleAdvertisingId = " + googleAdvertisingId,
                                Log.DEBUG);
                        Logging.logInfoIfEnabled(TAG, "Construct :: isLimitedAdTrackingEnabled = "
                                        + Boolean.toString(isLimitedAdTrackingEnabled),
                                Log.DEBUG);
                        // Passes the limit-ad-tracking flag along with the id so the tracker can
                        // honour the user's opt-out.
                        mAppTracker.setGoogleAdvertisingId(googleAdvertisingId, isLimitedAdTrackingEnabled);

                    } catch (IOException e) {
                        // Ignored.
                    } catch (GooglePlayServicesNotAvailableException e) {
                        // GooglePlayServices are not available on the device; fall back to the Android Id.
                        mAppTracker.setAndroidId(Settings.Secure.getString(mFenberenActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
                    } catch (GooglePlayServicesRepairableException e) {
                        // Ignored.
                    }
                    // Needed for reporting back cookied ref Ids.
                    mAppTracker.setMATResponse(HasOffersTrackingHelper.this);
                }
            });
            // The response listener is only attached at the end of this thread, whether or not the
            // lookup failed. Callbacks that fire before then never reach this helper.
            getAdvertisingIdThread.start();
        }
        else {
            // Warn and return out accordingly
            Logging.logInfoIfEnabled(TAG, "Construct :: Not A Google Play Handheld Build of Fenberen Android!",
                    Log.WARN);
            Logging.logInfoIfEnabled(TAG, "Construct :: This is not the Google Play Handheld application build.  " +
                            "As of now HasOffers has only been tested with the Handheld Google Play builds (Amazon and GoogleTV have different" +
                            "subscription skus and reporting could potentially have different pricing." +
                            "Continue no further!",
                    Log.WARN);
            Logging.logInfoIfEnabled(TAG, "Construct :: Not constructing HasOffersHelper!", Log.INFO);
            // Leaves mAppTracker null, which marks this helper as disabled for all later calls.
            return;
        }
    }

    /**
     * Figures out if the mAppTracker variable was initialized during the constructor of the class.  Called at the
     * start of every method that requires the helper be functional.
     *
     * @param callerLocator
     * @return true if mAppTracker == null
     */
    private boolean amIDead(String callerLocator) {
        // Null means the compatibility check failed in the constructor. This field is never
        // assigned again after construction, so the result for a given instance does not change.
        if (mAppTracker == null) {
            Logging.logInfoIfEnabled(TAG, "amIDead :: called from " + callerLocator + " :: " +
                    "HasOffers SDK did not pass initialization validation.  The SDK isn't initalized and subsequent calls " +
                    "will not proceed.",  Log.WARN);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Allows us to emulate any county/currency combo we'd like which will be passed into the MAT object as
     * the currency code.
     *
     * @param countryAbbrev
     * @param languageAbbrev
     */
    private void emulateCountryAndCurrencyType(String countryAbbrev, String languageAbbrev) {

        // Changes the process-wide default Locale and the activity's resource configuration, not
        // just the tracker's currency, so later locale-based formatting in the app is affected
        // too.
        Locale localMe = new Locale(countryAbbrev, languageAbbrev);
        Locale.setDefault(localMe);
        Configuration config = new Configuration();
        config.locale = localMe;
        mFenberenActivity.getBaseContext().getResources()
                .updateConfiguration(config, mFenberenActivity.getBaseContext().getResources().getDisplayMetrics());

        // Currency.getInstance(Locale) throws IllegalArgumentException when the locale's country
        // has no ISO 3166 currency, and nothing in this method catches it.
        Currency currency = Currency.getInstance(localMe);
        Logging.logInfoIfEnabled(TAG, "emulateCountryAndCurrencyType :: " + currency.getCurrencyCode(), Log.INFO);
        mAppTracker.setCurrencyCode(currency.getCurrencyCode());
    }

    /**
     * This method converts a price string to a Double.  It removes any commas.
     *
     * Any periods within the string are preserved so BigDecimal can properly interpret the string as a
     * "floating-point decimal"  EX:  [1,000.95] -> [1000.95]
     *
     * @param priceInCents
     * @return
     */
    private Double formatCurrencyToDouble(String priceInCents) {
        // The 0.00 start value is never returned on failure, because any parse error is rethrown
        // below.
        Double setDouble = 0.00d;
        try {
            // Remove commas
            priceInCents = priceInCents.replace(",", "");
            //Throw the price into a BigDecimal
                    BigDecimal bigDecimal = new BigDecimal(priceInCents);
            // convert the BigDecimal to a plain double!
            setDouble = bigDecimal.doubleValue();
        }
        // If there are nulls and number format errors, well, down goes Doli!
        catch ( NullPointerException | NumberFormatException e) {
            // Rethrown so the caller decides what a bad price means. A null input fails at
            // replace() with NullPointerException, and text such as "9.99 USD" fails in the
            // BigDecimal constructor with NumberFormatException.
            throw e;
        }
        // For example "1,000.95" becomes 1000.95. Going through BigDecimal keeps the decimal text
        // exact until this single conversion to double.
        return setDouble;
    }

    /**
     * Reports what HasOffers believes is the currency type.
     *
     * @return
     */
    private String getCurrencyCode() {
        // Is the currency code NULL or ""?
        if (mAppTracker.getCurrencyCode() != null && !mAppTracker.getCurrencyCode().equals("")){
            Logging.logInfoIfEnabled(TAG, "getCurrencyCode :: HasOffers SDK has a currency code.", Log.INFO);
            Logging.logInfoIfEnabled(TAG, "getCurrencyCode :: Using currency code " + mAppTracker.getCurrencyCode()
                    + " from HasOffers SDK.", Log.INFO);
            // A code already set on the tracker wins over the device locale.
            return mAppTracker.getCurrencyCode();

        }
        else {
            Logging.logInfoIfEnabled(TAG, "getCurrencyCode :: HasOffers SDK object doesn't have a currency code.", Log.INFO);
            // We don't have the currency code.  Let's try to derive it from the device Locale.  Otherwise, default to US dollars.
            Locale currentLocale = getCurrentLocaleFromDevice();
            // The currency comes from the device locale's country, for example en_US gives "USD".
            // As with emulateCountryAndCurrencyType(), an unsupported country throws
            // IllegalArgumentException here rather than reaching the USD fallback.
            String currencyCode = Currency.getInstance(currentLocale).getCurrencyCode();
            // Is the currency code NULL or ""?
            if (currencyCode != null && !currencyCode.equals("")){
                Logging.logInfoIfEnabled(TAG, "getCurrencyCode :: using currencyCode " + currencyCode + " derived from device Locale.", Log.INFO);
                return currencyCode;
            }
            else {
                Logging.logInfoIfEnabled(TAG, "getCurrencyCode :: Can't retrieve currencyCode from the device locale...", Log.INFO);
                Logging.logInfoIfEnabled(TAG, "getCurrencyCode :: Something dreadful has happened.  Defaulting to USD as currency type.", Log.WARN);
                // USD is only used when the locale yields an empty or null code.
                return DEFAULT_US_CURRENCY_TYPE;
            }
        }
    }

    /**
     * Calls out the Locale most likely responsible for formulating pricing!
     *
     * @return
     */
    private Locale getCurrentLocaleFromDevice() {
        // This reads the activity's current resource configuration, which
        // emulateCountryAndCurrencyType() overwrites.
        return mFenberenActivity.getResources().getConfiguration().locale;
    }

    /**
     * Set only pre-existing Fenberen users.  Track via the preference variable.
     *
     */
    private void setPreExistingUser() {
        if (amIDead("trackPreExistingUser :: ")) {
            return;
        }
        // The flag defaults to true when the preference has never been written, so a fresh install
        // is reported as a new user.
        boolean firstRun = PreferenceManager.getDefaultSharedPreferences(mFenberenActivity.getApplicationContext())
                                    .getBoolean("firstRun", true);
        Logging.logInfoIfEnabled(TAG, "Is user pre-existing :: " + Boolean.toString(!firstRun), Log.DEBUG);
        // The user is pre-existing unless this is the first run.
        mAppTracker.setExistingUser(!firstRun);
    }

    /**
     * Check to see if the build of Fenberen being run supports HasOffers tracking.  Usage of HasOffers
     * is verified by checking the compatibility list.
     *
     * @param fenberenActivity
     * @return
     */
    public boolean checkHasOffersSDKCompatibility(Activity fenberenActivity) {
        // Verify that this is the appropriate, compatible build of Fenberen Android.
        if(!hasOffersCompatibilityList.contains(fenberenActivity.getPackageName())) {
            Logging.logInfoIfEnabled(TAG, "checkHasOffersCompatibility :: HasOffers SDK Fenberen Compatiblity Check Failed!  " +
                    "Not initializing the HasOffers SDK!", Log.WARN);
            return false;
        }
        else {
            // Blessed child?
            Logging.logInfoIfEnabled(TAG, "checkHasOffersCompatibility :: HasOffers SDK Fenberen Compatiblity Check Verified!  " +
                    "Initializing the HasOffers SDK!", Log.INFO);
            return true;
        }
    }

    @Override
    /**
     * Implements MobileAppTracker.MATResponse for cookied Ref Id requesting...
     */
    public void didFailWithError(JSONObject jsonObject) {
        if (jsonObject != null) {
            Logging.logInfoIfEnabled(TAG, "didFailWithError :: Response :: " + jsonObject.toString(), Log.INFO);
        }
        else {
            // The requesting of a referral Id failed.
            Logging.logInfoIfEnabled(TAG, "Response failure incurred, but response string is null!", Log.WARN);
        }
    }

    @Override
    /**
     * Implements MobileAppTracker.MATResponse for cookied Ref Id requesting...
     *
     * This is our preferable response within the "HasOffers" context.  Essentially, we should be able to print out our ref Id!
     *
     */
    public void didSucceedWithData(JSONObject jsonObject) {
        // The tracker calls this for referral id responses once the listener is attached at the
        // end of the advertising-id thread in the constructor.
        Logging.logInfoIfEnabled(TAG, "didSucceedWithData :: Response :: " + jsonObject.toString(), Log.INFO);

    }

    @Override
    /**
     * Implements MobileAppTracker.MATResponse for cookied Ref Id requesting...
     */
    public void enqueuedActionWithRefId(String jsonObject) {
        Logging.logInfoIfEnabled(TAG, "enqueuedActionWithRefId :: Response :: " + jsonObject, Log.INFO);
    }

    /**
     * Flags this as active.  Method proxy exists solely for clarity in the application...
     */
    public void measureSession() {

        if (amIDead("measureSession")) {
            return;
        }
        else {
            // Forwarded only when tracking is active.
            mAppTracker.measureSession();
        }
    }

    /**
     * Hook for enabling MAT debug mode.  Does nothing in this build.
     *
     */
    protected void setMATDebug() {
    }

    /**
     * This is used to allow the MobileAppTracker to track the purchase referral resulting from a
     * qualifying in-app purchase.
     *
     * @param fenberenActivity
     */
    public void setReferralSources(FenberenActivity fenberenActivity) {

        if (amIDead("setReferralSources")) {
            return;
        }
        else {
            // The referral source comes from the activity passed in, which may differ from the one
            // the helper was built with.
            mAppTracker.setReferralSources(fenberenActivity);
        }
    }

    /**
     * When an account is registered, we route the data to HasOffers!
     */
    public void trackRegister() {
        Logging.logInfoIfEnabled(TAG, "trackRegister has been triggered...", Log.INFO);
        if (amIDead("trackRegister :: ")) {
            return;
        }
        // Sends no Facebook or Google user ids. The two-argument overload sets those before
        // measuring.
        mAppTracker.measureAction(TRACK_ACTION_REGISTER_FENBEREN_ACCOUNT);
    }

    /**
     * Submit a user registration for tracking.
     *
     * The Facebook and Google User Ids are set only when they are not null.
     *
     * @param facebookUserId
     * @param googleUserId
     */
    public void trackRegister(String facebookUserId, String googleUserId) {
        if (amIDead("trackRegister :: ")) {
            return;
        }
        // Null ids are skipped so a value set earlier on the tracker is not overwritten.
        if (facebookUserId != null) {
            mAppTracker.setFacebookUserId(facebookUserId);
        }
        if (googleUserId != null) {
            mAppTracker.setGoogleUserId(googleUserId);
        }

        Logging.logInfoIfEnabled(TAG, "trackRegister has been triggered...", Log.INFO);
        mAppTracker.measureAction(TRACK_ACTION_REGISTER_FENBEREN_ACCOUNT);
    }

    /**
     * Tracks a successful subscribe purchase from Google Play with HasOffers.  The SKU's price is looked
     * up through an inventory query before the action is measured.
     */
    public void trackSubscribe(final Purchase mGoogleV3InAppPurchase, IabHelper iabHelper) {
        if (amIDead("trackSubscribe :: ")) {
            return;
        }
        // Ok, so we need to get the price of this single, successful subscription.  To do this, we will make another
        // call to query the itemDetails.  We query on the sku and retrieve the price accordingly.
        List<String> additionalSkuList = new ArrayList<String>();
        additionalSkuList.add(mGoogleV3InAppPurchase.getSku());

        // Runs asynchronously. The purchase is measured only once the inventory query returns with
        // details for this single SKU.
        iabHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                // Checked again because the callback runs later than the check at the top of
                // trackSubscribe().
                if (amIDead("onQueryInventoryFinished :: ")) {
                    Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: HasOffersTrackingHelper object is dead.  Stopping.", Log.WARN);
                    return;
                }

                // Both a missing inventory and a missing SKU entry stop the measurement, because
                // no price is known.
                if (inventory != null && inventory.getSkuDetails(mGoogleV3InAppPurchase.getSku()) != null) {
                    if (result != null && !result.isFailure()) {
                        // Drop the leading currency symbol from the price
                        String priceString = inventory.getSkuDetails(mGoogleV3InAppPurchase.getSku()).getPrice().substring(1);
                        // Stays null when parsing fails, which signals the check below to stop
                        // without measuring.
                        Double unitPriceFromPurchase = null;

                        try {
                             unitPriceFromPurchase = formatCurrencyToDouble(priceString);
                        }
                        catch (NumberFormatException e) {
                            // No good.
                            Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: Could not derive unitPriceFromPurchase.", Log.ERROR);
                            if (FenberenApplication.IS_LOGGING_ON) {
                                e.printStackTrace();
                            }
                        }
                        catch (NullPointerException e) {
                            Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: Could not derive unitPriceFromPurchase.", Log.ERROR);
                            if (FenberenApplication.IS_LOGGING_ON) {
                                e.printStackTrace();
                            }
                        }
                        // Null?  Game over dude...
                        if (unitPriceFromPurchase == null) {
                            Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: unitPriceFromPurchase is null.  Stopping.", Log.WARN);
                            return;
                        }
                        // Quantity is always 1 here, so revenue equals the unit price, for example
                        // 9.99 * 1 = 9.99.
                        Double revenue = unitPriceFromPurchase * 1d;
                        MATEventItem purchasedItem = new MATEventItem(
                                mGoogleV3InAppPurchase.getSku(), 1, unitPriceFromPurchase, revenue);
                        List<MATEventItem> purchasedItems = new ArrayList<MATEventItem>();
                        purchasedItems.add(purchasedItem);
                        // The order id, raw purchase JSON and signature go along with the event so
                        // the tracker can link the event to the Google Play receipt.
                        mAppTracker.measureAction(TRACK_ACTION_SUBSCRIBE, purchasedItems, purchasedItem.revenue,
                                getCurrencyCode(), mGoogleV3InAppPurchase.getOrderId(),
                                mGoogleV3InAppPurchase.getOriginalJson(), mGoogleV3InAppPurchase.getSignature());
                    }
                    else {
                        Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: IabResult reports error or failure.  Stopping.", Log.WARN);
                    }
                }
                else {
                    Logging.logInfoIfEnabled(TAG, "onQueryInventoryFinished :: Could not get the inventory or this inventory " +
                            "doesn't contain the requested SKU.  Stopping.", Log.WARN);
                    return;
                }
            }
        });
    }
}
