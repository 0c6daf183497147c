package com.syrelia.json;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.fenberen.core.FenberenApplication;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Device implements Parcelable {
    private static final String SET_PUSH_ID = "device/setpushid/";
    @Expose
    private String device_id;

    public Device(Context context) {
        this.device_id = retrieveDeviceId(context);
    }

    public Device(Device d) {
        this.device_id = d.getDeviceID();
    }

    /**
     * Builds the custom device agent string for the current client.
     *
     * @param appName       the application name to be used
     * @param versionName   the current version name of the application
     * @param deviceName    the current device name
     * @return the current device agent
     */
    static String buildDeviceAgent(String appName, String deviceName, String versionName) {
        return appName + "/" + versionName + "(" + deviceName + " | " + Build.MODEL + "-" + Build.DEVICE + ") Android/" + Build.VERSION.RELEASE;
    }

    @SuppressLint({"CommitPrefEdits", "HardwareIds"})
    private static String retrieveDeviceId(Context context) {
        // Use ANDROID_ID as the device id, falling back to a random UUID
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID falls back to a random UUID when it is null, empty, or equal to the specific
        // known value listed.
        if (android_id == null || android_id.equals("9774d56d682e549c") || TextUtils.isEmpty(android_id)) {
            String uuid = pref.getString("UUID", null);
            // A stored UUID is reused; otherwise a new random UUID is stored and returned, so
            // the returned id stays the same across calls.
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                pref.edit().putString("UUID", uuid).commit();
            }
            android_id = uuid;
        }

        return android_id;
    }

    /**
     * Sends the last received push id and device id to the server to be stored.
     *
     * @param fcmId            current push id received from firebase cloud messaging
     * @param id               current device id
     * @param userProfile      current user profile used for current oauth session
     * @param webService       web server url
     * @param secureWebService secure server url
     * @return whether or not it was successful
     */
    public static boolean setPushId(Context context, String fcmId, String id, UserProfile userProfile, int webService, int secureWebService) {
        JSONObject j = null;

        try {
            j = new JSONObject();
            j.put("token", userProfile.getToken().getToken());
            j.put("device_id", id);
            j.put("push_id", fcmId);
            j.put("app_name", FenberenApplication.getFenberenPackageUserAgent());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String packageName = FenberenApplication.getFenberenPackageUserAgent();
        // If building the JSON threw, j is partly filled or null and is still sent.
        String data = JSONHandlers.getJSONData(context, SET_PUSH_ID, j, true, webService, secureWebService, packageName);

        boolean success = true;
        try {
            HashMap pairs = (HashMap) GeneralObjectDeserializer.fromJson(data);
            // A missing or non-Boolean "success" entry throws, and the catch reports it as false.
            success = (Boolean) pairs.get("success");
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public String getDeviceID() {
        return device_id;
    }

    /**
     * Constructor method for Parcelable. Will be created from parcel information
     * that has been sent.
     *
     * @param in the parcel to be extracted from
     */
    protected Device(Parcel in) {
        device_id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(device_id);
    }

    /**
     * Creator required by Parcelable.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
