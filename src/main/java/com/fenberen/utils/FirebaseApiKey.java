/*
 * Fetches an api key in the background and stores it in the default shared preferences under
 * firebase_api_key. doInBackground first sets a new user profile on the activity's Fenberen
 * object, then asks that profile for a guest token, passing two string resource ids looked up by
 * name. If either step throws, a fixed placeholder token is used instead. The key request then
 * runs with whatever token resulted, and the value is written before the task finishes.
 */
package com.fenberen.utils;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.syrelia.json.Device;
import com.syrelia.json.Token;
import com.syrelia.json.UserProfile;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;

import org.json.JSONObject;

public class FirebaseApiKey extends AsyncTask< Void, Void, Void > {
    private static final String TAG = UpdateFenberenProfile.class.getSimpleName();
    /**
     * The activity's Fenberen field supplies the preferences context, the resources and the user
     * profile.
     */
    private FenberenActivity fenberenActivity;

    public FirebaseApiKey( FenberenActivity fenberenActivity ) {
        this.fenberenActivity = fenberenActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Logging.logInfoIfEnabled( TAG, "Attempting to fetch firebase api key", 3 );
    }

    @Override
    protected Void doInBackground(Void... params) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( fenberenActivity.Fenberen );

        Token token = new Token();

        try {
            // The profile is replaced first because the token is requested from getProfile() right
            // after; getIdentifier returns 0 when a named resource is missing.
            fenberenActivity.Fenberen.setProfile(new UserProfile(
                    FenberenApplication.getFenberenPackageUserAgent(),
                    fenberenActivity.Fenberen.appVersion(),
                    new Device(fenberenActivity.Fenberen)
            ));

            token.setToken(
                    fenberenActivity.Fenberen.getProfile().getOrRefreshGuestToken(
                            fenberenActivity,
                            new JSONObject(),
                            "",
                            fenberenActivity.Fenberen.getResources().getIdentifier("web_services", "string", fenberenActivity.Fenberen.getPackageName()),
                            fenberenActivity.Fenberen.getResources().getIdentifier("secure_web_services", "string", fenberenActivity.Fenberen.getPackageName())
                    )
            );
        } catch ( Exception e ) {
            // Any exception while building the profile or fetching the token ends here, and the
            // key request below still runs with the placeholder.
            Logging.logInfoIfEnabled( TAG, "Cannot get guest token: " + e.getMessage(), 6);
            token.setToken( "GT_undefined" );
        }

        String apiKey = UserProfile.getFirebaseApiKey(
                fenberenActivity.Fenberen,
                token,
                fenberenActivity.Fenberen.getResources().getIdentifier("web_services", "string", fenberenActivity.Fenberen.getPackageName()),
                fenberenActivity.Fenberen.getResources().getIdentifier("secure_web_services", "string", fenberenActivity.Fenberen.getPackageName())
        );

        Logging.logInfoIfEnabled(TAG, "Firebase api key retrieved", 3);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("firebase_api_key", apiKey);
        // commit blocks until the value is written; this runs on the AsyncTask worker thread, not
        // the main thread.
        editor.commit();

        return null;
    }
}
