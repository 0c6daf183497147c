/*
 * Holds the outcome of a provider auth or provider listing: a token, whether login was authorized
 * and whether the user is new, or an error code for a failed request. Every constructor starts
 * from not authorized and new user before applying its arguments.
 */
package com.fenberen.auth.tppauth.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class TPPAuthResponse implements Parcelable {

    /* public variables */

    public static final Parcelable.Creator<TPPAuthResponse> CREATOR = new Parcelable.Creator<TPPAuthResponse>() {
        public TPPAuthResponse createFromParcel(Parcel in) {
            return new TPPAuthResponse(in);
        }

        public TPPAuthResponse[] newArray(int size) {
            return new TPPAuthResponse[size];
        }
    };

    /* private variables */

    private String qMixedToken;
    private String qAuthResponseErrorCode;
    private boolean qLoginAuthorized;
    private boolean qNewUser;

    /* constructors */

    private TPPAuthResponse(Parcel in) {
        // Read order must match writeToParcel: token, authorized byte, new-user byte, error code.
        qLoginAuthorized = false;
        qNewUser = true;
        qMixedToken = in.readString();
        qLoginAuthorized = in.readByte() != 0;
        qNewUser = in.readByte() != 0;
        qAuthResponseErrorCode = in.readString();
    }

    public TPPAuthResponse(String pErrorCode) {
        // Error form: the token stays null, authorized is false and new user is true.
        qLoginAuthorized = false;
        qNewUser = true;
        qAuthResponseErrorCode = pErrorCode;
    }

    public TPPAuthResponse(String pMixedToken, boolean pLoginAuthorized, boolean pNewUser) {
        qLoginAuthorized = false;
        qNewUser = true;
        qMixedToken = pMixedToken;
        qLoginAuthorized = pLoginAuthorized;
        qNewUser = pNewUser;
    }

    public static String parseErrorCodeFromFailedResponse(HashMap pResponse) {
        // Returns the string form of the response's error value, or "404" when the response itself
        // is null; a non-null map must contain an error key, since toString is called on its
        // value.
        if (pResponse != null) {
            return pResponse.get("error").toString();
        }

        return "404";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAuthResponseErrorCode() {
        return qAuthResponseErrorCode;
    }

    public boolean getLoginAuthorized() {
        return qLoginAuthorized;
    }

    public String getMixedToken() {
        return qMixedToken;
    }

    public boolean isNewFenberenUser() {
        return qNewUser;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(qMixedToken);
        dest.writeByte((byte) (qLoginAuthorized ? 1 : 0));
        dest.writeByte((byte) (qNewUser ? 1 : 0));
        dest.writeString(qAuthResponseErrorCode);
    }
}
