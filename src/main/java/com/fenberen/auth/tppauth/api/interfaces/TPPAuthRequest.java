/*
 * Declares the contract for third-party provider login, link and unlink requests; each method
 * takes the user profile, the provider and a listener, and returns a HashMap.
 */
package com.fenberen.auth.tppauth.api.interfaces;

import android.net.Uri;

import com.syrelia.json.UserProfile;
import com.fenberen.auth.tppauth.api.TPP;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.ArrayList;
import java.util.HashMap;

public interface TPPAuthRequest
{
	/**
	 * Relative base path; the three endpoint URIs below each append one segment to it, giving
	 * thirdpartyloginprovider/login, /link and /unlink.
	 */
	public static final Uri API_TPP_AUTH = Uri.parse("thirdpartyloginprovider");
	public static final Uri API_TPP_AUTH_LOGIN = API_TPP_AUTH.buildUpon().appendPath("login").build();
	public static final Uri API_TPP_AUTH_LINK = API_TPP_AUTH.buildUpon().appendPath("link").build();
	public static final Uri API_TPP_AUTH_UNLINK = API_TPP_AUTH.buildUpon().appendPath("unlink").build();

	 HashMap link(UserProfile userProfile, TPP provider, FenberenApiSyncListener fenberenApiSyncListener);
	 HashMap login(UserProfile userProfile, TPP aTPP, ArrayList<String> thirdPartyData,
			FenberenApiSyncListener fenberenApiSyncListener);
	 HashMap unLink(UserProfile userProfile, TPP provider, FenberenApiSyncListener fenberenApiSyncListener);
}
