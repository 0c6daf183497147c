package com.fenberen.auth.tppauth.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenberen.auth.tppauth.interfaces.TPPWebCastTypeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This 3rd party web cast type item is used to hold 3rd party web cast type item information
 *
 */
public class TPPWebCastType implements TPPWebCastTypeItem {

    public final static String TAG = TPPWebCastType.class.getSimpleName();

    /**
     * This type represents live video
     */
    public final static String TPP_WEB_CAST_CONTENT_TYPE_LIVE = "LIVEVIDEO";
    /**
     * This type represents live HD video
     */
    public final static String TPP_WEB_CAST_CONTENT_TYPE_LIVE_HD = "LIVEHDVIDEO";
    /**
     * This type represents video on demand
     */
    public final static String TPP_WEB_CAST_CONTENT_TYPE_VOD = "VIDEOONDEMAND";
    /**
     * This type represents video on demand in HD
     */
    public final static String TPP_WEB_CAST_CONTENT_TYPE_VOD_HD = "HDVIDEOONDEMAND";

    /**
     * This list contains all different live video WebCastContentTypes
     */
    public final static ArrayList<String> TPP_WEB_CAST_CONTENT_TYPES_LIVE = new ArrayList<>(
            Arrays.asList(TPP_WEB_CAST_CONTENT_TYPE_LIVE, TPP_WEB_CAST_CONTENT_TYPE_LIVE_HD));
    /**
     * This list contains all different video on demand WebCastContentTypes
     */
    public final static ArrayList<String> TPP_WEB_CAST_CONTENT_TYPES_VOD = new ArrayList<>(
            Arrays.asList(TPP_WEB_CAST_CONTENT_TYPE_VOD, TPP_WEB_CAST_CONTENT_TYPE_VOD_HD));

    private String qId;
    private String qPlayUrl;
    private String qType;
    private boolean qOwned;

    /**
     * "owned" must be present and Boolean; unboxing a missing value throws NullPointerException.
     * The other fields may be null.
     */
    TPPWebCastType (HashMap mapWebCastType) {
        qId = (String) mapWebCastType.get("id");
        qType = (String) mapWebCastType.get("type");
        qOwned = (Boolean) mapWebCastType.get("owned");
        qPlayUrl = (String) mapWebCastType.get("play_url");
    }

    /**
     * Matching is exact and case-sensitive, because contains() uses String.equals.
     */
    public boolean checkContentType (ArrayList<String> listTypesToCheckAgainst, String stringTypeToCheck) {
        //If stringTypeToCheck is found in listTypesToCheckAgainst list return true, else return false
        return listTypesToCheckAgainst.contains(stringTypeToCheck);
    }

    /**
     * All this does is specify that we don't have any special data types to specify.
     */
    @Override
    public int describeContents () {
        return 0;
    }


    @Override
    public String getId () {
        return qId;
    }

    @Override
    public boolean getOwned () {
        return qOwned;
    }

    @Override
    public String getPlayUrl () {
        return qPlayUrl;
    }

    @Override
    public String getType () {
        return qType;
    }

    /**
     * Prepare the TPPWebCastType for transport to the next Activity/fragment object.
     * Ordering is important!  This will be retrieved in same exact order.
     * Also note the types.  Careful about booleans/Integers here on retrieval, etc...
     */
    @Override
    public void writeToParcel (Parcel out, int flags) {
        // The read order in the Parcel constructor is id, play URL, type, owned, which differs
        // from the field declaration order. Both methods must keep the same order.
        out.writeString(qId);
        out.writeString(qPlayUrl);
        out.writeString(qType);
        // Parcel has no boolean primitive here, so ownership is stored as a byte of 1 or 0 and
        // read back as nonzero meaning true.
        out.writeByte(qOwned ? (byte) 1 : (byte) 0);
    }

    public static final Parcelable.Creator<TPPWebCastType> CREATOR
            = new Parcelable.Creator<TPPWebCastType>() {
        public TPPWebCastType createFromParcel (Parcel in) {
            return new TPPWebCastType(in);
        }

        public TPPWebCastType[] newArray (int size) {
            return new TPPWebCastType[size];
        }
    };

    //Private constructor for parcelable impl.
    private TPPWebCastType (Parcel in) {
        qId = in.readString();
        qPlayUrl = in.readString();
        qType = in.readString();
        qOwned = in.readByte() != 0;
    }
}
