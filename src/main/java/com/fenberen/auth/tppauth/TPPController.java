/*
 * Coordinates third-party provider access: it fetches the provider list, keeps each provider in a
 * map keyed by id, and runs login or account linking for one provider. Each request wraps the
 * caller's listener in one that first updates state (the map, a provider's auth response, or the
 * user profile) and then passes the raw response on. Web requests go through a webcasts controller
 * and auth requests through an auth controller. Only the map and the auth controller are written
 * to a parcel.
 */
package com.fenberen.auth.tppauth;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import android.util.Log;

import com.syrelia.json.UserProfile;
import com.fenberen.auth.tppauth.api.TPP;
import com.fenberen.auth.tppauth.api.TPPAuthController;
import com.fenberen.auth.tppauth.api.TPPAuthResponse;
import com.fenberen.auth.tppauth.api.TPPWebCastsController;
import com.fenberen.auth.tppauth.api.interfaces.TPPWebCastsRequest;
import com.fenberen.auth.tppauth.interfaces.Item;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.ArrayList;
import java.util.HashMap;

public class TPPController implements Parcelable, TPPWebCastsRequest {

	/**
	 * Rebuilds a controller through the private Parcel constructor, which reads fields in the
	 * order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<TPPController> CREATOR = new Parcelable.Creator<TPPController>() {
		public TPPController createFromParcel(Parcel in) {
			return new TPPController(in);
		}

		public TPPController[] newArray(int size) {
			return new TPPController[size];
		}
	};

	public static final String TAG = TPPController.class.getSimpleName();
    private TPPAuthController qTppAuthController;

	private TPPWebCastsController qTppWebCastsController;

	/**
	 * Providers by id, filled by getProviders; a later provider with the same id replaces the
	 * earlier one.
	 */
	private HashMap<String, Item> qTppMap;

	public TPPController() {
		init();
	}

	@SuppressWarnings("unchecked")
	private TPPController(Parcel in) {
		// Read order must match writeToParcel: the serialized map first, then the auth controller.
		qTppMap = (HashMap<String, Item>) in.readSerializable();
		qTppAuthController = in.readParcelable(TPPAuthController.class.getClassLoader());
    }

    /**
     * Used only by the public constructor; the Parcel constructor restores the map and auth
     * controller from the parcel instead.
     */
    private void init() {
        qTppMap = new HashMap<>();
        qTppAuthController = new TPPAuthController();
        qTppWebCastsController = new TPPWebCastsController();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the field itself, not a copy, so changes made by the caller affect this controller.
     */
    public HashMap<String, Item> getCurrentProviders() {
        return qTppMap;
    }

    @Override
    public HashMap getProviders(final String pToken, final FenberenApiSyncListener pListener) {

        // The wrapper fills qTppMap before forwarding, so the caller's listener sees the map
        // already updated.
        FenberenApiSyncListener providersListener = new FenberenApiSyncListener() {
            @Override
            public void onResponseReceived(HashMap apiResponse, String apiService, String jsonUp, String jsonReturn) {
                Log.d(TAG, "onResponseReceived() called with: " + "\napiResponse = [" + apiResponse + "], \napiService = [" + apiService + "], \njsonUp = [" + jsonUp + "], \njsonReturn = [" + jsonReturn + "]");
                // A null response or one with an error key leaves the map unchanged, but the
                // caller is still notified below.
                if (apiResponse != null && !apiResponse.containsKey("error")) {

                    // Providers arrive as an array of maps, each holding the keys the TPP map
                    // constructor reads.
                    Object[] objArr = (Object[]) apiResponse.get("providers");
                    TPP tppItem;
                    for (Object o : objArr) {
                        tppItem = new TPP((HashMap<String, Object>) o);
                        // A provider that reports a login gets an auth response with the caller's
                        // token, authorized and not new, so setTppAuthResponse keeps hasLogin
                        // true; others keep no auth response.
                        if (tppItem.getHasLogin())
                            tppItem.setTppAuthResponse(new TPPAuthResponse(pToken, true, false));
                        qTppMap.put(tppItem.getId(), tppItem);
                    }
                }

                pListener.onResponseReceived(apiResponse, apiService, jsonUp, jsonReturn);
            }
        };

        return qTppWebCastsController.getProviders(pToken, providersListener);
    }

	@Override
	public HashMap getlist(TPP aTPP, FenberenApiSyncListener fenberenApiSyncListener) {
		// Delegates straight to the given provider, which runs the request with its own auth
		// state.
		return aTPP.getlist(aTPP, fenberenApiSyncListener);
	}

    /**
     * Connects the user with one provider and updates pTpp's auth response from the result; the
     * caller's listener receives the outcome in every branch.
     */
    public HashMap initTppPassThrough(final UserProfile pUserProfile, final TPP pTpp, @Nullable ArrayList<String> publisherData, final  FenberenApiSyncListener pListener) {

        // Guests log in through the provider, registered users link it to their account
        if (UserProfile.isGuest())
        {
            return qTppAuthController.login(pUserProfile, pTpp, publisherData, new FenberenApiSyncListener() {

                @Override
                public void onResponseReceived(HashMap apiResponse, String apiService, String jsonUp, String jsonReturn) {
                    Log.d(TAG, "onResponseReceived() called with:" + "\napiService = [" + apiService + "]");

                    // On failure the error code is stored on pTpp, which clears its hasLogin, and
                    // the response goes straight back to the caller.
                    if (apiResponse == null || apiResponse.containsKey("error")) {
                        pTpp.setTppAuthResponse(new TPPAuthResponse(TPPAuthResponse.parseErrorCodeFromFailedResponse(apiResponse)));
                        pListener.onResponseReceived(apiResponse, apiService, jsonUp, jsonReturn);
                    } else {

                        pTpp.setTppAuthResponse(new TPPAuthResponse(
                                (String) apiResponse.get("token"),
                                (boolean) apiResponse.get("success"),
                                (boolean) apiResponse.get("new_user")
                        ));

                        // The user profile's token is replaced by the token the provider login
                        // returned, and its login type is set to 3.
                        pUserProfile.setToken(pTpp.getTppAuthResponse().getMixedToken());
                        pUserProfile.setLoginType(3);

                        // On success the caller's listener is handed to getUpdatedProfile instead
                        // of being called here.
                        pUserProfile.getUpdatedProfile(pListener);
                    }
                }
            });
        }
        else
        {

            return qTppAuthController.link(pUserProfile, pTpp, new FenberenApiSyncListener() {

                @Override
                public void onResponseReceived(HashMap apiResponse, String apiService, String jsonUp, String jsonReturn) {
                    Log.d(TAG, "onResponseReceived() called with:" + "\napiService = [" + apiService + "]");
                    // Linking keeps the user's current token; new user is always false here, so a
                    // link response without an error leaves pTpp with hasLogin true.
                    if (apiResponse == null || apiResponse.containsKey("error"))
                        pTpp.setTppAuthResponse(new TPPAuthResponse(TPPAuthResponse.parseErrorCodeFromFailedResponse(apiResponse)));
                    else
                        pTpp.setTppAuthResponse(new TPPAuthResponse(pUserProfile.getToken().getToken(), (boolean) apiResponse.get("success"), false));

                    pListener.onResponseReceived(apiResponse, apiService, jsonUp, jsonReturn);
                }
            });
        }
    }

    @Override
	public HashMap ping(@Nullable String pContentMD5, String pLandingPath, int pOffset, int pLength, float pLatitude, float pLongitutde, final FenberenApiSyncListener pListener) {
		// Forwards the ping unchanged to the webcasts controller, logging the full response before
		// passing it to the caller.
		return qTppWebCastsController.ping(pContentMD5, pLandingPath, pOffset, pLength, pLatitude, pLongitutde, new FenberenApiSyncListener() {
			@Override
			public void onResponseReceived(HashMap apiResponse, String apiService, String jsonUp, String jsonReturn) {
				Log.d(TAG, "onResponseReceived() called with:" + "\napiResponse = [" + apiResponse + "]" + "\napiService = [" + apiService + "]" + "\njsonUp = [" + jsonUp + "]" + "\njsonReturn = [" + jsonReturn + "]");


				pListener.onResponseReceived(apiResponse, apiService, jsonUp, jsonReturn);
			}
		});
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor: map, then auth controller.
		dest.writeSerializable(qTppMap);
        dest.writeParcelable(qTppAuthController, flags);
	}
}
