package com.fenberen.core;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.fenberen.utils.Logging;

/**
 * Analytics wrapper used by every screen: events (category, action, label, value) and page views.
 * One shared instance keeps the tracking code last handed in (FenberenApplication.getGoogleAnalyticsUACode);
 * an empty code means no analytics for this build (Amazon boxes). Hits are written to the log.
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    private static AnalyticsUtils sInstance;

    /** Null until a caller passes a code; "" turns tracking off. */
    private String mUaCode;

    private AnalyticsUtils() {
    }

    /**
     * One shared instance for the whole process; it keeps no reference to context.
     */
    public static synchronized AnalyticsUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsUtils();
        }
        return sInstance;
    }

    public static synchronized AnalyticsUtils getInstance(Context context, String uaCode) {
        AnalyticsUtils analyticsUtils = getInstance(context);
        // The code is shared: the last code passed in applies to every later caller, including
        // those that pass none.
        analyticsUtils.mUaCode = uaCode;
        return analyticsUtils;
    }

    public static AnalyticsUtils getInstance(Fragment fragment) {
        return getInstance(fragment.getActivity());
    }

    public static AnalyticsUtils getInstance(Fragment fragment, String uaCode) {
        return getInstance(fragment.getActivity(), uaCode);
    }

    private boolean isTrackingOn() {
        // Null counts as on, so only an empty code turns tracking off.
        return mUaCode == null || mUaCode.length() > 0;
    }

    public void trackEvent(String category, String action, String label, int value) {
        if (isTrackingOn()) {
            Logging.logInfoIfEnabled(TAG, "trackEvent :: [" + mUaCode + "] category=" + category + ", action=" + action
                    + ", label=" + label + ", value=" + value, Log.DEBUG);
        }
    }

    public void trackPageView(String path) {
        if (isTrackingOn()) {
            Logging.logInfoIfEnabled(TAG, "trackPageView :: [" + mUaCode + "] " + path, Log.DEBUG);
        }
    }
}
