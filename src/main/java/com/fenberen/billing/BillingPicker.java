/*
 * Fetches the list of billing packages from the server, caches it in static fields, picks the best
 * active monthly package for a chosen payment method, and submits purchases. getBillingApiPackages
 * checks the profile and cache and then calls getBillingPackages, which starts an async request.
 * getPackagesApiListener stores the reply in billingPackagesFromApi, clears
 * billingPackagesRetrievalInProgress, sets the Amazon SKU on Amazon builds and broadcasts
 * BILLING_PACKAGES_READY_INTENT_ACTION. getBestBillingPackage depends on that cache through
 * isBillingReady and getHighestPriorityBillingPackage. Error results are single-entry maps keyed
 * by the "-1000" or "-1001" codes instead of a package.
 */
package com.fenberen.billing;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.syrelia.json.GeneralObjectDeserializer;
import com.syrelia.json.JSONHandlers;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.fenberen.billing.amazon.v2.AmazonV2BillingHelper;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiAsync;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingPicker {

	private static final String TAG = BillingPicker.class.getSimpleName();

	public static final String BILLING_ERROR_MESSAGE_NO_ACTIVE_PACKAGES = "Sorry, a billing package for this type could not be found.  Please try again later.";
	/**
	 * These codes are used as map keys, not values: callers check for an error with get(code) ==
	 * null, and the value holds the readable message.
	 */
	public static final String BILLING_ERROR_NO_PACKAGES ="-1001";
	public static final String BILLING_ERROR_NOT_READY = "-1000";
	public static final String BILLING_METHOD_AMAZON_MARKET = "Amazon Market";
	public static final String BILLING_METHOD_GOOGLE_PLAY_STORE = "Google Play Store";
	public static final String BILLING_ACTIVE_RECURRING = "active_recurring";
	public static final String BILLING_ACTIVE_RECURRING_PAYMENT_METHOD = "payment_method";
	/**
	 * Compared as a string against each package's "active" value, so the server's value must read
	 * exactly "1".
	 */
	public static final String BILLING_PACKAGE_ACTIVE = "1";
	public static final String BILLING_PACKAGE_MONTHLY_RECURRING = "monthly_recurring";
	
	/**
	 * Broadcast by getPackagesApiListener with this extra set to true each time a non-null
	 * response arrives.
	 */
	public static final String BILLING_PACKAGES_READY_INTENT_ACTION = "ACTION_BILLING_PACKAGES_DOWNLOADED";
	public static final String BILLING_PACKAGES_RECIEVED_INTENT_EXTRA_KEY = "packagesReceived";

    /**
     * These subsource codes are the payment method strings sent to the server and matched against
     * each package's "paymentmethods" entries and "foreign_packages" keys.
     */
    public static final String SUBSOURCE_GOOGLE_PLAY = "AndroidPublisher";
    public static final String SUBSOURCE_GOOGLE_PLAY_GOOGLE_IN_APP = "google-in-app";
    public static final String SUBSCOURCE_AMAZON = "Amazon";
    public static final String SUBSOURCE_PROMOCODE = "promocode";

	/**
	 * Mechanism codes kept in the application's billingMechanism and switched on in isBillingReady
	 * and purchaseBillingPackage; the negative values mark states with no store.
	 */
	public static final int AMAZON_BILLING = 1;
	public static final int GOOGLE_PLAY_BILLING = 0;
	public static final int ERROR_BILLING_METHOD_UNKNOWN = -3;

	public static final int NO_CURRENT_BILLING_METHOD_SET = -1;
	public static final int FENBEREN_PROMO_CODE_NO_BILLING_METHOD = -2;
    public static final int NO_SUBSCRIPTION_NEW_USER = -4;

	public static final String DISPLAY_PURCHASE_DIALOG_AFTER_BILLING_PACKAGE_DOWNLOAD = "displayPurchaseDialogAfterBillingPackageDownload";


	/**
	 * Resolves to "packages/list_available" and is passed to the async request as the ApiService.
	 */
	private static final String GET_BILLING_PACKAGES = "packages" + "/list_available";
	private static final String BILLING_PACKAGES = "packages";

	/**
	 * Shared cache filled only by getPackagesApiListener and null until the first reply. Each
	 * element is read as a HashMap with keys such as "id", "priority", "active", "type",
	 * "paymentmethods", "initial_price" and "foreign_packages".
	 */
	public static Object[] billingPackagesFromApi;
	/**
	 * Set true only after the request has been started and cleared when the listener fires, so
	 * getBillingApiPackages does not start a second request while one is pending.
	 */
	public static boolean billingPackagesRetrievalInProgress = false;
    /**
     * Starts at -1, the same value as NO_CURRENT_BILLING_METHOD_SET.
     */
    public static int currentlySelectedBillingMethod = -1;
    public static String currentSubscriptionSource;


    public static class ApiObject {
		public CharSequence[] methods;
		@Expose
		public String token;
	}

	
	/**
	 * Converts display names into subsource codes. "Amazon Market" (case-insensitive) adds
	 * "Amazon", and any other entry adds "AndroidPublisher" and "google-in-app" once each. For
	 * example, {"Google Play Store","Amazon Market"} becomes
	 * {"AndroidPublisher","google-in-app","Amazon"}. An empty input gives an empty array.
	 */
	private static CharSequence[] billingApiList (final Context context, CharSequence[] billingArray) {
		List<Object> cleanBillingArray = new ArrayList<Object>();
		
		for (int i=0;i<billingArray.length;i++) {
			
			if (billingArray[i].toString().equalsIgnoreCase(BILLING_METHOD_AMAZON_MARKET)) {
				if (!cleanBillingArray.contains(AMAZON_BILLING)) {
					cleanBillingArray.add(SUBSCOURCE_AMAZON);
				}
				else {
					continue;
				}
			} else {
				
		    	TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    	int netType = telManager.getNetworkType();
		    	Logging.logInfoIfEnabled(TAG,"Network Type :: " + Integer.toString(netType), Log.DEBUG);
		    	
		    	String carrier = telManager.getNetworkOperatorName();
		    	Logging.logInfoIfEnabled(TAG,"Network Operator :: " + carrier, Log.DEBUG);				
		    	
		    	try {
		    		// The contains checks keep each Google code once, however many non-Amazon
		    		// names appear, and preserve the order in which codes were first added.
		    		if (!cleanBillingArray.contains(SUBSOURCE_GOOGLE_PLAY)) {
                        cleanBillingArray.add(SUBSOURCE_GOOGLE_PLAY);
                    }
                    if (!cleanBillingArray.contains(SUBSOURCE_GOOGLE_PLAY_GOOGLE_IN_APP)) {
                        cleanBillingArray.add(SUBSOURCE_GOOGLE_PLAY_GOOGLE_IN_APP);
                    }
		    	}
		    	catch (Exception ex) {
					// If an exception occurs, the list is reset to only the two Google codes,
					// which drops any Amazon code added earlier.
					cleanBillingArray.clear();
					cleanBillingArray.add(SUBSOURCE_GOOGLE_PLAY);
                    cleanBillingArray.add(SUBSOURCE_GOOGLE_PLAY_GOOGLE_IN_APP);
				}
			}
		}
		
		// Copies the list into a new array of exactly its size, replacing the caller's array
		// reference locally.
		billingArray = new CharSequence[cleanBillingArray.size()];
		cleanBillingArray.toArray(billingArray);
		
		return billingArray;
	}
	
	/**
	 * Returns the best matching package map, or a "-1000" error map when billing is not ready.
	 * Readiness is checked first, then packages are filtered by payment method, active flag and
	 * type, then the highest priority is chosen.
	 */
	public static HashMap<Object,Object> getBestBillingPackage(Context context,String selectedBillingMethod) {
		
		// Reads the app-wide mechanism set by setCurrentBillingMechansim; only AMAZON_BILLING adds
		// a check beyond the package cache being present.
		HashMap<String,String> isBillingMechanismReadyValue = isBillingReady(FenberenApplication.Fenberen.billingMechanism);
		
		boolean isBillingMechanismReady = Boolean.parseBoolean(isBillingMechanismReadyValue.get("isReady"));
		Logging.logInfoIfEnabled(TAG,"getBestBillingPackage :: isBillingMechanismReady:" + isBillingMechanismReady + ", selectedBillingMethod:" + selectedBillingMethod,Log.DEBUG);
		
		if (isBillingMechanismReady) {
			
			HashMap<String,HashMap<Object,Object>> availableBillingPackages = new HashMap<String,HashMap<Object,Object>>();
			
			CharSequence[] billingApiList = BillingPicker.billingApiList(context, BillingHelper.buildBillingChoiceList(context));
					
			// billingPackagesFromApi is non-null here because isBillingReady reports ready only
			// when the cache exists.
			for (int i=0;i<billingPackagesFromApi.length;i++) {
				HashMap<Object,Object> billingPackage = (HashMap<Object, Object>) billingPackagesFromApi[i];	
				
				// "paymentmethods" must be an Object[]. Each entry's toString is compared to
				// selectedBillingMethod, ignoring case.
				Object[] paymentMethods = (Object[]) billingPackage.get("paymentmethods");
				
				// check for the best of each payment method 
				for (int j=0;j<paymentMethods.length;j++) {
					String paymentMethod = paymentMethods[j].toString();

					for (int k=0;k<billingApiList.length;k++) {
												
						// check the payment method is equal to what was selected by the user
						if (paymentMethod.equalsIgnoreCase(selectedBillingMethod)){
							Logging.logInfoIfEnabled(TAG, "getBestBillingPackage :: Billing Package Match! :: " + billingApiList[k].toString(), Log.DEBUG);
							
							// A package is kept only when "active" is "1" and "type" equals
							// "monthly_recurring" ignoring case. All other matches are logged and
							// skipped.
							if (billingPackage.get("active").toString().equals(BILLING_PACKAGE_ACTIVE) && billingPackage.get("type").toString().equalsIgnoreCase("monthly_recurring")) {
								Logging.logInfoIfEnabled(TAG, "getBestBillingPackage :: Billing Package Active and is monthly recurring (subscription)!!   Adding package id " +
										billingPackage.get("id").toString() + " with priority " + billingPackage.get("priority").toString() + " to list of available packages for a user to buy.",Log.DEBUG);
								
								// Keyed by package id, so a package matched again on later passes
								// replaces its own entry instead of being added twice.
								availableBillingPackages.put(billingPackage.get("id").toString(),billingPackage);
							}
							else {
								Logging.logInfoIfEnabled(TAG, "getBestBillingPackage :: Billing NOT Active!! NOT adding Package id " +
										billingPackage.get("id").toString() + " with priority " + billingPackage.get("priority").toString() + " to list of available packages for a user to buy.",Log.ERROR);
							}
						}
							
					}
				}
				
			}
			
			// selectedBillingMethod is passed on so the SKU lookup in foreign_packages uses the
			// same key the filter matched on.
			return BillingPicker.getHighestPriorityBillingPackage(availableBillingPackages,selectedBillingMethod);
			
		} else {
			
			// Not-ready result, for example {"-1000": "Waiting to receive billing packages from
			// Fenberen."} when nothing is cached yet.
			HashMap<Object,Object> noActivePackages = new HashMap<Object,Object>();
			noActivePackages.put(BILLING_ERROR_NOT_READY, isBillingMechanismReadyValue.get("message").toString());
			return noActivePackages;
		}
	}

	/**
	 * Get billing packages from Fenberen API
     */
	public static void getBillingApiPackages(Context context) {

		// Both the profile and its token are needed because getBillingPackages reads the token for
		// the request body.
		if (!(FenberenApplication.Fenberen.getProfile() != null && FenberenApplication.Fenberen.getProfile().getToken() != null)) {
			Logging.logInfoIfEnabled(TAG,"getBillingApiPackages :: Either the user's profile or his token is null!",Log.WARN);
			return;
		}

        // -2 is the guest login type
        if (FenberenApplication.Fenberen.getProfile().getLoginType() == -2) {
            Logging.logInfoIfEnabled(TAG,"getBillingApiPackages :: Not calling for Billing packages.  This is a guest user!",Log.INFO);
            return;
        }

		// Fetches only when the cache is null or empty, so an empty array from the server triggers
		// a new request on the next call.
		if (BillingPicker.billingPackagesFromApi == null || BillingPicker.billingPackagesFromApi.length < 1) {

			// only call the API to get the list of billing packages if it's not in progress
			if (!billingPackagesRetrievalInProgress) {
				BillingPicker.getBillingPackages(context,R.string.merchant_packages_web_services);
			} else {
				Logging.logInfoIfEnabled(TAG,"getBillingApiPackages :: Not getting billing packges...a call to get these is currently in progress....", Log.WARN);
			}

		} else {

			Logging.logInfoIfEnabled(TAG,"getBillingApiPackages :: Billing Packages have already been retrieved!", Log.DEBUG);

			if (FenberenApplication.IS_LOGGING_ON) {
				BillingPicker.logBillingPackages();
			} else {
				Logging.logInfoIfEnabled(TAG,"getBillingApiPackages :: Not logging billing packages!  FenberenAppliction logging is off!!", Log.WARN);
			}
		}
	}

	/**
	 * Linear scan keeping the package with the largest "priority". Priorities 3 and 7 yield 7.
	 * Because the comparison is strict and starts at -1, only priorities of 0 or more can win, and
	 * on a tie the first entry in HashMap iteration order stays. Each "priority" must parse as an
	 * int.
	 */
	private static HashMap<Object, Object> getHighestPriorityBillingPackage(HashMap<String, HashMap<Object, Object>> availableBillingPackages,String selectedBillingMethod) {
		// package_id, sku and initial_price feed only the debug log below; the returned map is
		// thePackage.
		String package_id = "-1";
		String sku = "NO SKU (FOREGIN ID) FOR THIS PACKAGE!";
		String initial_price = "";
		int tempIntPriority = -1;
		HashMap<Object, Object> thePackage = new HashMap<Object, Object>();

		for (Map.Entry<String, HashMap<Object, Object>> tempPackage : availableBillingPackages.entrySet()) {
			HashMap<Object, Object> pckg = tempPackage.getValue();
			if (Integer.parseInt(pckg.get("priority").toString()) > tempIntPriority) {
				tempIntPriority = Integer.parseInt(pckg.get("priority").toString());
				package_id = tempPackage.getKey();
				initial_price = pckg.get("initial_price").toString();
				// grab the billing type specific sku (foreign_id)
				if(pckg.get("foreign_packages") instanceof HashMap<?, ?>) {
					HashMap<?,?>foreign_packages = (HashMap<?, ?>) pckg.get("foreign_packages");
					if (foreign_packages.get(selectedBillingMethod) != null) {
						sku = foreign_packages.get(selectedBillingMethod).toString();
					}
				}
				thePackage = pckg;
			}
		}

		if (FenberenApplication.IS_LOGGING_ON) {
			Logging.logInfoIfEnabled(TAG, "best packageId = " + package_id + "\n" +
					"sku(foreign_id from foreign_packages) = " + sku + "\n" +
					"initial_price = " + initial_price, Log.DEBUG);
		}

		// An empty map means no package qualified, for example when nothing passed the filter. The
		// "-1001" error map with the no-packages message is returned instead.
		if (thePackage.size() == 0) {
			HashMap<Object, Object> noActivePackages = new HashMap<Object, Object>();
			noActivePackages.put(BillingPicker.BILLING_ERROR_NO_PACKAGES, BillingPicker.BILLING_ERROR_MESSAGE_NO_ACTIVE_PACKAGES);
			thePackage = noActivePackages;
		}
		return thePackage;
	}


	/**
	 * An exact (case-insensitive) match on "com.fenberen.handheld" gives GOOGLE_PLAY_BILLING (0).
	 * Any other name containing lowercase "amazon" gives AMAZON_BILLING (1). Everything else gives
	 * ERROR_BILLING_METHOD_UNKNOWN (-3).
	 */
	public static int getBillingBuild(Context context) {

		int build;

		String packName = context.getPackageName();

		if (packName.equalsIgnoreCase("com.fenberen.handheld")){
			build = GOOGLE_PLAY_BILLING;
		} else if (packName.contains("amazon")) {
			build = AMAZON_BILLING;
		} else {
			build = ERROR_BILLING_METHOD_UNKNOWN;
		}

		return build;
	}



	/**
	 * Starts the async package request and returns true; the reply arrives later in
	 * getPackagesApiListener. Any exception, such as a missing profile or token, is printed and
	 * returns false, leaving the in-progress flag unchanged.
	 */
	public static boolean getBillingPackages(Context context,int webService) {

		String wrappedJsonString;

		try {

			CharSequence[] methods = billingApiList(context, BillingHelper.buildBillingChoiceList(context));

	    	String token = FenberenApplication.Fenberen.getProfile().getToken().getToken();

			ApiObject apiObject = new ApiObject();
			apiObject.methods = methods;
			apiObject.token = token;

			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			wrappedJsonString = gson.toJson(apiObject);

			HashMap<String, Object> api_args = new HashMap<String,Object>();

			// The async helper receives its inputs through these string keys, including the
			// listener that will handle the reply.
			api_args.put("FenberenApiSyncListener", getPackagesApiListener);
			api_args.put("Context", context);
			api_args.put("ApiService", GET_BILLING_PACKAGES);
			api_args.put("wrappedJsonString", wrappedJsonString);
			api_args.put("isSecure", true);
			// webService is a string resource id; getBillingApiPackages passes
			// R.string.merchant_packages_web_services.
			api_args.put("webService", webService);
            api_args.put("UserAgent", FenberenApplication.getFenberenPackageUserAgent());

			FenberenApiAsync.START_API_REQUEST(api_args);

			// The assignment both sets the in-progress flag and supplies the true return value,
			// and it runs only once START_API_REQUEST has returned normally.
			return billingPackagesRetrievalInProgress = true;

		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static int getCurrentBillingMechanism() {
		return FenberenApplication.Fenberen.billingMechanism;
	}

	// Get the responses from the getPackages API call
	private static final FenberenApiSyncListener getPackagesApiListener = new FenberenApiSyncListener() {

		@Override
		public void onResponseReceived(HashMap args, String TAG,String CODE, String MESSAGE) {

			billingPackagesRetrievalInProgress = false;

			if (args != null) {
				Logging.logInfoIfEnabled(BillingPicker.TAG,"getPackagesApiListener :: received billing packages!", Log.DEBUG);

				// The server's "packages" value is cast to Object[] and may be null, which keeps
				// isBillingReady reporting not ready.
				BillingPicker.billingPackagesFromApi = (Object[]) args.get(BILLING_PACKAGES);

                // On Amazon builds with a non-empty package list and a known Amazon user, it
                // requests purchase updates with reset true, then picks the best Amazon package
                // and stores its Amazon SKU.
                if (FenberenApplication.isAmazonBuild()) {
                    if (BillingPicker.billingPackagesFromApi != null &&
                            BillingPicker.billingPackagesFromApi.length > 0) {
                        if (AmazonHelper.getCurrentUserId() != null) {
                            PurchasingService.getPurchaseUpdates(true);

                            HashMap<Object, Object> activeBillingPackages =
                                    getBestBillingPackage(FenberenApplication.Fenberen,SUBSCOURCE_AMAZON);

                            // Both error keys are absent only when a real package came back; its
                            // foreign_packages map then supplies the SKU under the "Amazon" key.
                            if (activeBillingPackages.get(BILLING_ERROR_NOT_READY) == null
                                    && activeBillingPackages.get(BILLING_ERROR_NO_PACKAGES) == null) {
                                HashMap<?, ?> foreign_packages = (HashMap<?, ?>) activeBillingPackages.get("foreign_packages");

                                String dynamicSKU = foreign_packages.get(SUBSCOURCE_AMAZON).toString();
                                AmazonV2BillingHelper.FENBEREN_AMAZON_DYNAMIC_SKU = dynamicSKU;
                                Logging.logInfoIfEnabled(BillingPicker.TAG,
                                        "getPackagesApiListener :: "
                                                + " setting amazon dynamic SKU:"
                                                + AmazonV2BillingHelper.FENBEREN_AMAZON_DYNAMIC_SKU, Log.DEBUG);
                            }
                        }
                    }
                }

				// Sent for every non-null reply, whether or not an Amazon SKU was set.
				Intent packagesReady = new Intent();
				packagesReady.setAction(BILLING_PACKAGES_READY_INTENT_ACTION);
				packagesReady.putExtra(BILLING_PACKAGES_RECIEVED_INTENT_EXTRA_KEY, true);
				FenberenApplication.Fenberen.sendBroadcast(packagesReady);
            } else {
				Logging.logInfoIfEnabled(BillingPicker.TAG,"getPackagesApiListener :: Could not retrieve billing packages!", Log.DEBUG);
			}
		}
	};
	

	/**
	 * Returns string values: "isReady" is "true" or "false" and "message" holds the reason.
	 * Billing is not ready when the cache is null, or, for AMAZON_BILLING, when no Amazon user id
	 * is set. Other mechanisms are ready as soon as packages are cached, and the message stays
	 * "default".
	 */
	private static HashMap<String,String> isBillingReady(int billingType) {

		boolean billingStatus = true;
		String errorMessage = "default";

		if (BillingPicker.billingPackagesFromApi != null) {

			switch (billingType) {
				case AMAZON_BILLING:
					Logging.logInfoIfEnabled(TAG, "isBillingReady :: case BillingPicker.AMAZON_BILLING", Log.DEBUG);
					if (AmazonHelper.getCurrentUserId() == null) {
						billingStatus = false;
						errorMessage = "Amazon user ID is not set.";
						Logging.logInfoIfEnabled(TAG, "isBillingReady :: AMAZON_BILLING " + errorMessage, Log.DEBUG);
					}
					break;
			}
		} else {
			billingStatus = false;
			errorMessage = "Waiting to receive billing packages from Fenberen.";

			Logging.logInfoIfEnabled(TAG, "isBillingReady :: billingPackagesFromApi: null", Log.DEBUG);
		}
			
		HashMap<String,String> response = new HashMap<String,String>();
		response.put("isReady", Boolean.toString(billingStatus));
		response.put("message", errorMessage);
		
		return response;
	}
	
	/**
	 * Codes 1 and 0 get fixed labels; any other value is logged at error level with the number
	 * itself.
	 */
	public static void logBillingMechanism(int mechansim) {
		switch (mechansim) {
		case 1:	Logging.logInfoIfEnabled(TAG, "AT&T Carrier Billing", Log.DEBUG);
				break;
		case 0:	Logging.logInfoIfEnabled(TAG, "Google Play Billing", Log.DEBUG);
				break;
		default: 	Logging.logInfoIfEnabled(TAG, "Billing Type cannot be found! Billing Type = " + mechansim, Log.ERROR);
				break;
		}
	}
	
	/**
	 * Writes each cached package's toString at INFO when the array has more than one element;
	 * otherwise it logs a warning.
	 */
	public static void logBillingPackages() {
		
		if (billingPackagesFromApi != null) {
			if (billingPackagesFromApi.length > 1) {
				for (int i=0;i<billingPackagesFromApi.length;i++) {
					Logging.logInfoIfEnabled(TAG, "logBillingPackages :: " + " Billing Package " + Integer.toString(i) + " :: " + billingPackagesFromApi[i].toString(), Log.INFO);
				}
			} else {
				Logging.logInfoIfEnabled(TAG, "logBillingPackages :: billingPackagesFromApi object is empty!", Log.WARN);
			}
		} else {
			Logging.logInfoIfEnabled(TAG, "logBillingPackages :: Can't log billing packages.  The object is null!", Log.WARN);
		}
	}
	
	/**
	 * Builds a comma-separated string that starts with the token JSON plus the arguments, wraps
	 * it, posts it to "android/purchase" or "amazon/purchase", and deserializes the reply into a
	 * HashMap. For Google it appends, for example,
	 * ",package_id:12,package_name:...,subscription_token:...,subscription_id:...".
	 */
	public static HashMap purchaseBillingPackage (Context context,int billingType, HashMap<String,String> arguments,int webService) {
		
		String details = "";
		String jsonReturn = null;
		
		FenberenApplication Fenberen = (FenberenApplication) context.getApplicationContext();
		
		// The profile and its token must be set; the token's JSON string starts the details
		// string.
		String token = Fenberen
				.getProfile().getToken().getJsonString();
		
		
		switch (billingType) {
		case GOOGLE_PLAY_BILLING:
			details = token +
			",package_id:" + arguments.get("package_id") +
			",package_name:" + arguments.get("package_name") +
			",subscription_token:" + arguments.get("subscription_token") +
			",subscription_id:" + arguments.get("subscription_id");
			
			String wrappedDetails = JSONHandlers.wrapJSONArgs(details);
			jsonReturn = JSONHandlers.getJSONData(context, "android/purchase", wrappedDetails, true,webService, FenberenApplication.getFenberenPackageUserAgent());
			break;
			
		case AMAZON_BILLING:
			details = token + ",package_id:" + arguments.get("package_id");
			String wrappedDetailsAmazon = JSONHandlers.wrapJSONArgs(details);
			// The Amazon request also passes the raw arguments map to getJSONData.
			jsonReturn = JSONHandlers.getJSONData(context, "amazon/purchase", wrappedDetailsAmazon, true,webService, FenberenApplication.getFenberenPackageUserAgent(),arguments);
			break;
		}
		
		// For a billingType other than the two cases, jsonReturn is still null when it is passed
		// here.
		return (HashMap) GeneralObjectDeserializer.fromJson(jsonReturn);
	}

	/**
	 * Writes the app-wide mechanism read by getBestBillingPackage and getCurrentBillingMechanism,
	 * and returns the stored value.
	 */
	public static int setCurrentBillingMechansim(int billingMechanism) {
		FenberenApplication.Fenberen.billingMechanism = billingMechanism;
		return FenberenApplication.Fenberen.billingMechanism;
	}

}
