/*
 * Represents one third-party provider: its id, name, label, image and a login flag from the
 * provider list, plus its auth response, credentials and fetched webcast events. getlist needs a
 * usable auth response before it fetches webcasts, and it replaces the events list and results
 * message from the reply. setTppAuthResponse ties hasLogin to whether the response marks a new
 * user. All of this state is written to and read from a Parcel in a fixed order.
 */
package com.fenberen.auth.tppauth.api;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.fenberen.auth.tppauth.TPPUserProfile;
import com.fenberen.auth.tppauth.api.interfaces.TPPWebCastsRequest;
import com.fenberen.auth.tppauth.interfaces.TPPItem;
import com.fenberen.utils.FenberenApiSyncListener;

import java.util.ArrayList;
import java.util.HashMap;

public class TPP implements TPPWebCastsRequest, TPPItem {

    public static final String TAG = TPP.class.getSimpleName();
    /* public variables */

    public static final Parcelable.Creator<TPP> CREATOR = new Parcelable.Creator<TPP>() {
        public TPP createFromParcel(Parcel in) {
            return new TPP(in);
        }

        public TPP[] newArray(int size) {
            return new TPP[size];
        }
    };

    /* protected variables */

    protected String name;
    protected String id;
    protected String label;
    protected String image;
    private boolean hasLogin;

    /* private variables */

    private ArrayList<TPPEvent> qProviderEventsList;
    private String resultsMessage;
    private TPPWebCastsController qTppWebCastsController;
    private TPPUserProfile qTppUserProfile;
    private TPPAuthResponse qTppAuthResponse;

    /* constructors */

    public TPP(HashMap pApiResponse) {
        // Each of id, name, label, image and has_login must be present, since toString is called
        // on every value; has_login is true only when its text is "true", case ignored.
        id = pApiResponse.get("id").toString();
        name = pApiResponse.get("name").toString();
        label = pApiResponse.get("label").toString();
        image = pApiResponse.get("image").toString();
        hasLogin = Boolean.parseBoolean(pApiResponse.get("has_login").toString());

        // Gives the provider empty credentials and its own webcasts controller; no auth response
        // or events exist yet.
        init();
    }

    protected TPP(Parcel in) {
        // Read order must mirror writeToParcel exactly: events, auth response, webcasts
        // controller, credentials, then the strings, the hasLogin byte and the results message.
        qProviderEventsList = in.createTypedArrayList(TPPEvent.CREATOR);
        qTppAuthResponse = in.readParcelable(TPPAuthResponse.class.getClassLoader());
        qTppWebCastsController = in.readParcelable(TPPWebCastsController.class.getClassLoader());
        qTppUserProfile = in.readParcelable(TPPUserProfile.class.getClassLoader());

        id = in.readString();
        name = in.readString();
        label = in.readString();

        image = in.readString();
        hasLogin = in.readByte() != 0;
        resultsMessage = in.readString();
    }

    /* private methods */

    private void init() {
        qTppUserProfile = new TPPUserProfile();
        qTppWebCastsController = new TPPWebCastsController();
    }

    /* public methods */

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<TPPEvent> getEventsList() {
        return qProviderEventsList;
    }

    public boolean getHasEvents() {
        // False both for a list never fetched and for a fetch that returned no webcasts.
        return (qProviderEventsList != null && !qProviderEventsList.isEmpty());
    }

    @Override
    public boolean getHasLogin() {
        return hasLogin;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImageURL() {
        return image;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public HashMap getProviders(String pToken, FenberenApiSyncListener pListener) {
        return null;
    }

    @Override
    public String getResultsMessage() {
        return resultsMessage;
    }

    public TPPAuthResponse getTppAuthResponse() {
        return qTppAuthResponse;
    }

    @Override
    public TPPUserProfile getTppUserProfile() {
        return qTppUserProfile;
    }

    @Override
    public HashMap getlist(TPP aTPP, FenberenApiSyncListener pListener) {

        // Refuses to run with no auth response, or when the response has no token and hasLogin is
        // false; for example an error response, whose constructor marks a new user and so clears
        // hasLogin, has no token and throws here.
        if (qTppAuthResponse == null || (TextUtils.isEmpty(qTppAuthResponse.getMixedToken()) && !hasLogin))
            throw new IllegalStateException("This ain't ready yet.  Either not a valid auth response or no token is present.");

        return qTppWebCastsController.getlist(aTPP, new FenberenApiSyncListener() {
            @Override
            public void onResponseReceived(HashMap apiResponse, String apiService, String jsonUp, String jsonReturn) {
                if (apiResponse != null) {
                    // Only a reply with a success key changes state; otherwise the previous events
                    // and message stay.
                    if (apiResponse.containsKey("success")) {
                        resultsMessage = (String) apiResponse.get("no_results_message");

                        Object[] objArr = (Object[]) apiResponse.get("webcasts");
                        // A new list sized to the webcasts array replaces the old one, so events
                        // never accumulate across calls.
                        qProviderEventsList = new ArrayList<>(objArr.length);

                        for (int i = 0; i < objArr.length; i++) {
                            qProviderEventsList.add(i, new TPPEvent((HashMap<String, Object>) objArr[i]));
                        }
                    }
                }

                // The caller is notified in every case, after any update to the events.
                pListener.onResponseReceived(apiResponse, apiService, jsonUp, jsonReturn);
            }
        });
    }

    @Override
    public HashMap ping(@Nullable String pContentMD5, String pLandingPath, int pOffset, int pLength, float pLatitude, float pLongitutde, FenberenApiSyncListener pListener) {
        return null;
    }

    public void setHasLogin(boolean hasLogin) {
        this.hasLogin = hasLogin;
    }

    public void setTppAuthResponse(TPPAuthResponse pResponse) {
        // hasLogin is derived here: a response that marks a new user sets it false, any other sets
        // it true; pResponse must not be null.
        setHasLogin(!pResponse.isNewFenberenUser());
        qTppAuthResponse = pResponse;
    }

    @Override
    public TPPUserProfile setTppUserProfile(TPPUserProfile pUserProfile) {
        qTppUserProfile = pUserProfile;
        return qTppUserProfile;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must mirror the Parcel constructor.
        dest.writeTypedList(qProviderEventsList);
        dest.writeParcelable(qTppAuthResponse, flags);
        dest.writeParcelable(qTppWebCastsController, flags);
        dest.writeParcelable(qTppUserProfile, flags);

        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(image);
        dest.writeByte((byte) (hasLogin ? 1 : 0));
        dest.writeString(resultsMessage);
    }
}
