// Stand-in for com.mobileapptracker.MobileAppTracker (HasOffers MobileAppTracker SDK, served by no registry):
// install/event tracking is a service that is not rebuilt, so nothing is measured or sent; only the
// currency code set on the tracker is kept.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class MobileAppTracker
{
	private static MobileAppTracker sInstance;
	private String mCurrencyCode;

	private MobileAppTracker()
	{
	}

	public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey)
	{
		if (sInstance == null)
			sInstance = new MobileAppTracker();
		return sInstance;
	}

	/** The tracker made by init, or null before init. */
	public static synchronized MobileAppTracker getInstance()
	{
		return sInstance;
	}

	public String getCurrencyCode()
	{
		return mCurrencyCode;
	}

	public void setCurrencyCode(String currencyCode)
	{
		mCurrencyCode = currencyCode;
	}

	public void measureSession()
	{
	}

	public void measureAction(String eventName)
	{
	}

	public void measureAction(String eventName, List<MATEventItem> eventItems, double revenue, String currency,
			String refId, String receiptData, String receiptSignature)
	{
	}

	public void setAndroidId(String androidId)
	{
	}

	public void setExistingUser(boolean existing)
	{
	}

	public void setFacebookUserId(String userId)
	{
	}

	public void setGoogleAdvertisingId(String adId, boolean isLATEnabled)
	{
	}

	public void setGoogleUserId(String userId)
	{
	}

	public void setMATResponse(MATResponse response)
	{
	}

	public void setReferralSources(Activity activity)
	{
	}

	public void setUserId(String userId)
	{
	}
}
