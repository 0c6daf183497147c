/*
 * Collects three partner-program values (publisher name, sub id and sub name) from either a
 * key/value map or a link's query string. It republishes them in a map keyed by the publisher_*
 * names. Each setter overwrites the string fields and may replace the shared map.
 * yozioPartnerProgramParamsReady checks that map for all three keys, and resetData returns
 * everything to the state of a new instance. With mIsLoggingOn fixed at false, logMessage writes
 * nothing, so the trace calls throughout are silent.
 */
package com.fenberen.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

@Deprecated
public class YozioHelper implements Logging.MessageLogger {

    private final static String TAG = "YozioHelper";

    public final static String FENBEREN_DEFAULT_YOZIO_ACTIVITY = "com.fenberen.cast.CastActivity";

    /**
     * Output keys used in the derived map; the YOZIO_PARAM_* constants below are the matching
     * input keys.
     */
    public static final String FENBEREN_API_PARTNER_PROGRAM_PUB_NAME = "publisher_name";
    public static final String FENBEREN_API_PARTNER_PROGRAM_PUB_SUB_ID = "publisher_sub_id";
    public static final String FENBEREN_API_PARTNER_PROGRAM_SUB_NAME = "publisher_sub_ad_name";

    public static final int FENBEREN_YOZIO_LOGIN_DELAY = 2000;

    // Yozio settings
    public static final String YOZIO_PARAM_DEEPLINK = "deeplink";
    public static final String YOZIO_PARAM_PUB_NAME = "pub_name";
    public static final String YOZIO_PARAM_SUB_ID = "pub_sub_id";
    public static final String YOZIO_PARAM_SUB_NAME = "pub_sub_name";

    // Logging
    private final boolean mIsLoggingOn = false;

    private Context mContext;
    private String mPublisherName = "";
    private String mPublisherSubId = "";
    private String mPublisherSubName = "";
    /**
     * Null until a setter builds it and again after resetData; getYozioMetadataHash returns this
     * same map, not a copy.
     */
    private HashMap<String, Object> mFenberenCastPartnerProgramDataHash;

    public YozioHelper(Context context) {
        mContext = context;
    }

    public String getPublisherName() {
        return mPublisherName;
    }

    public String getPublisherSubId() {
        return mPublisherSubId;
    }

    public String getPublisherSubName() {
        return mPublisherSubName;
    }

    public HashMap<String, Object> getYozioMetadataHash() {
        return mFenberenCastPartnerProgramDataHash;
    }

    public void setPartnerProgramParamsFromBundle(HashMap<String, Object> yozioBundleData) {
        // yozioBundleData must be non-null, because its toString here is evaluated even though
        // logging is off.
        logMessage("setPartnerProgramParamsFromBundle :: Invoked....bundle data :: " + yozioBundleData.toString(), Log.DEBUG);

        // A new map is made on every call, so values from an earlier call drop out of it. Fields
        // for keys absent this time still keep their earlier strings.
        mFenberenCastPartnerProgramDataHash = new HashMap<String, Object>();

        // Make sure the bundle contains a Yozio 'name' param
        if (yozioBundleData.containsKey(YOZIO_PARAM_PUB_NAME)) {
            // A key present with a null value throws NullPointerException from toString. Example:
            // a map holding only pub_name yields a derived map with only publisher_name, and
            // yozioPartnerProgramParamsReady then returns false.
            mPublisherName = yozioBundleData.get(YOZIO_PARAM_PUB_NAME).toString();
            mFenberenCastPartnerProgramDataHash.put(FENBEREN_API_PARTNER_PROGRAM_PUB_NAME, mPublisherName);
        }

        // Make sure the YozioBundle contains a Yozio 'sub id' param
        if (yozioBundleData.containsKey(YOZIO_PARAM_SUB_ID)) {
            mPublisherSubId = yozioBundleData.get(YOZIO_PARAM_SUB_ID).toString();
            mFenberenCastPartnerProgramDataHash.put(FENBEREN_API_PARTNER_PROGRAM_PUB_SUB_ID, mPublisherSubId);
        }

        // Make sure the YozioBundle contains a Yozio 'sub name' param
        if (yozioBundleData.containsKey(YOZIO_PARAM_SUB_NAME)) {
            mPublisherSubName = yozioBundleData.get(YOZIO_PARAM_SUB_NAME).toString();
            mFenberenCastPartnerProgramDataHash.put(FENBEREN_API_PARTNER_PROGRAM_SUB_NAME, mPublisherSubName);
        }

        logMessage("setPartnerProgramParamsFromBundle :: derived hash created with : " + mFenberenCastPartnerProgramDataHash.toString(), Log.DEBUG);
        logMessage("setPartnerProgramParamsFromBundle :: " + "Ended...", Log.DEBUG);

    }

    public void setPartnerProgramParamsFromUri(Uri YozioUri) {

        logMessage("setPartnerProgramParamsFromUri :: " + "Invoked...", Log.DEBUG);

        // getQueryParameter yields null for an absent parameter, so the getters can return null
        // after this call, unlike after construction or resetData.
        mPublisherName = YozioUri.getQueryParameter(YOZIO_PARAM_PUB_NAME);
        mPublisherSubId = YozioUri.getQueryParameter(YOZIO_PARAM_SUB_ID);
        mPublisherSubName = YozioUri.getQueryParameter(YOZIO_PARAM_SUB_NAME);

        // If all three params are present, build the partner program hash
        if (!TextUtils.isEmpty(mPublisherName) && !TextUtils.isEmpty(mPublisherSubId) && !TextUtils.isEmpty(mPublisherSubName)) {
            // All-or-nothing: if any value is missing or empty the map is not touched, so a map
            // from an earlier call stays in place beside the newly read fields.
            mFenberenCastPartnerProgramDataHash = new HashMap<String, Object>();
            mFenberenCastPartnerProgramDataHash.put(FENBEREN_API_PARTNER_PROGRAM_PUB_NAME, mPublisherName);
            mFenberenCastPartnerProgramDataHash.put(FENBEREN_API_PARTNER_PROGRAM_PUB_SUB_ID, mPublisherSubId);
            mFenberenCastPartnerProgramDataHash.put(FENBEREN_API_PARTNER_PROGRAM_SUB_NAME, mPublisherSubName);
        }

        // String.valueOf is used because the map may still be null here.
        logMessage("setPartnerProgramParamsFromUri :: derived hash created with : " + String.valueOf(mFenberenCastPartnerProgramDataHash), Log.DEBUG);
        logMessage("setPartnerProgramParamsFromUri :: " + "Ended...", Log.DEBUG);

    }

    @Override
    public void logMessage(String message, int level) {
        if (mIsLoggingOn) {
            Logging.logInfoIfEnabled(TAG, message, level);
        }
    }

    public void resetData() {
        mFenberenCastPartnerProgramDataHash = null;
        // Empty strings, not null, match the field initialisers.
        mPublisherName = "";
        mPublisherSubId = "";
        mPublisherSubName = "";
    }

    public boolean yozioPartnerProgramParamsReady() {
        logMessage("yozioPartnerProgramParamsReady :: " + "Checking if Yozio Params have been received...", Log.DEBUG);
        boolean yozioParamsReady = false;

        // Check the HashMap to see if yozioHelper has processed a Yozio URI into viable parameters
        if (mFenberenCastPartnerProgramDataHash != null && mFenberenCastPartnerProgramDataHash.containsKey(FENBEREN_API_PARTNER_PROGRAM_PUB_NAME) && mFenberenCastPartnerProgramDataHash.containsKey(FENBEREN_API_PARTNER_PROGRAM_PUB_SUB_ID) && mFenberenCastPartnerProgramDataHash.containsKey(FENBEREN_API_PARTNER_PROGRAM_SUB_NAME)) {
            yozioParamsReady = true;
        }
        
        logMessage("yozioPartnerProgramParamsReady :: Check for Yozio readiness is " + Boolean.toString(yozioParamsReady), Log.DEBUG);

        return yozioParamsReady;
    }

}
