/*
 * Declares a parcelable contract for webcast requests: the provider list for a session, the list
 * for one provider, and a ping carrying a play URL, duration, time stamp, coordinates and an
 * optional new location, each reporting through a listener.
 */
package com.fenberen.auth.tppauth.api.interfaces;

import android.net.Uri;
import android.os.Parcelable;
import androidx.annotation.Nullable;

import com.fenberen.auth.tppauth.api.TPP;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.HashMap;

public interface TPPWebCastsRequest extends Parcelable
{
	public static final Uri API_TPP_WEB_CASTS = Uri.parse("webcasts");
	/**
	 * Uses appendEncodedPath, unlike its siblings, so the segment is added without encoding; for
	 * this plain word the path comes out the same.
	 */
	public static final Uri API_TPP_WEB_CASTS_GET_PROVIDERS = API_TPP_WEB_CASTS.buildUpon().appendEncodedPath("getproviders").build();
	public static final Uri API_TPP_WEB_CASTS_GET_LIST = API_TPP_WEB_CASTS.buildUpon().appendPath("getlist").build();
	public static final Uri API_TPP_WEB_CASTS_PING = API_TPP_WEB_CASTS.buildUpon().appendPath("ping").build();

	 HashMap getProviders(String sessionId, FenberenApiSyncListener webCastsSyncListener);

	 HashMap getlist(TPP qTpp, FenberenApiSyncListener webCastsSyncListener);

	 HashMap ping(@Nullable String newLocation, String qPlayUrl, int qDuration, int timeStamp,
			  float qLatitude, float qLongitude, FenberenApiSyncListener webCastsSyncListener);

}
