/*
 * Fetches a user's newest notifications on demand: getNewNotifications posts the token to
 * notification/get, parses the reply, keeps the whole map and its notifications array, and caches
 * the raw reply. getNotifications returns the array from the last call, or null before one or
 * after a failure.
 */
package com.syrelia.json;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenberen.core.FenberenApplication;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Notifications contains a HashMap with a user's most recent set of notifications.
 *
 */
public class Notifications {
	private HashMap noteinfo;
	private UserProfile up;
	private Context context;
	private Object[] notifications;
	private Gson gson = new GsonBuilder().create();

	public Notifications( Context context_, UserProfile up_ ) {
		up = up_;
		context = context_;
		notifications = null;
	}

	public HashMap getNewNotifications( int resFenberenHttpUrl, int resFenberenHttpsUrl ) {
		String apinewnotesarg = up.getToken().getJsonString();
		String newnotesjsonstring = JSONHandlers.getJSONData( context, "notification/get", JSONHandlers.wrapJSONArgs( apinewnotesarg ), resFenberenHttpUrl, resFenberenHttpsUrl, FenberenApplication.getFenberenPackageUserAgent( context ) );

		try {
			noteinfo = (HashMap) GeneralObjectDeserializer.fromJson( newnotesjsonstring );
			// The raw reply is cached as a soft reference keyed by the token JSON string, so it
			// can be dropped under memory pressure.
			FenberenApplication.Fenberen.loadedconcertslists.put( apinewnotesarg, new SoftReference<String>( newnotesjsonstring ) );
			notifications = (Object[]) noteinfo.get( "notifications" );
		} catch( Exception e ) {
			// Any failure here clears the array and makes the method return null.
			e.printStackTrace();
			notifications = null;
			return null;
		}

		return noteinfo;
	}

	public Object[] getNotifications() { return notifications; }

}
