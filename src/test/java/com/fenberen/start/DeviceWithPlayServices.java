package com.fenberen.start;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device has Google Play services, as the devices the Google Play build is sold for have; Robolectric has none. */
@Implements(GooglePlayServicesUtil.class)
public class DeviceWithPlayServices {
	/**
	 * Every caller gets SUCCESS, so the app never takes its no-Play-services path under test.
	 */
	@Implementation
	protected static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
