/*
 * Entry activity for deep links. When the launching intent or a new intent carries a destination
 * extra, it rebuilds that intent through FenberenFirebaseMessagingService.buildNotificationIntent
 * from the destination, filter and value extras, then lets CastActivity handle it. It also keeps a
 * FireBaseDeepLinker, created in onCreate, which is asked for an invitation on create and again on
 * each resume and whose partner-program map is returned from onDeepLinkReady. The user's token is
 * taken from the profile when the activity is created.
 */
package com.fenberen.core;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;

import com.syrelia.json.Token;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.fenberen.cast.CastActivity;
import com.fenberen.services.FenberenFirebaseMessagingService;
import com.fenberen.utils.Logging;

import java.util.HashMap;
import java.util.Map;

/**
 * Fenberen's DeepLinkActivity
 */

public class DeepLinkActivity extends CastActivity {

    public static final String TAG = "DeepLinkActivity";

    private Token token;
    FireBaseDeepLinker qFireBaseDeepLinker;


    /**
     * Null until onCreate has run.
     */
    public Token getToken() {
        return token;
    }


    /**
     * Creates a map of firebase data that contains all the data needed for the
     * purpose of deeplinking.
     */
    private Map<String, String> createDeeplinkMapFromIntent(Intent intent) {

        /** Extract info from the intent **/
        String inDestination = intent.getExtras().getString("destination");
        // Callers reach here only after checking that extras exist, because each getString call
        // dereferences getExtras() directly.
        String inFilter = intent.getExtras().getString("filter");
        String inValue = intent.getExtras().getString("value");
        Logging.logInfoIfEnabled("FIREBASE",
                TAG + " createDeeplinkMapFromIntent() - destination:" + inDestination + ", filter:" + inFilter + ", value:" + inValue,
                3);

        /** Create the map **/
        Map<String, String> map = new HashMap<>();
        // Only non-null extras become entries, so the map holds zero to three keys; a missing
        // filter, for example, leaves just destination and value.
        if (inDestination != null)
            map.put("destination", inDestination);
        if (inFilter != null)
            map.put("filter", inFilter);
        if (inValue != null)
            map.put("value", inValue);
        return map;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.token = FenberenApplication.Fenberen.getProfile().getToken();

        // Connection failures are only logged; nothing retries or tells the user.
        qFireBaseDeepLinker = new FireBaseDeepLinker(this, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                Logging.logInfoIfEnabled(TAG, "GoogleApiClient Connection Failed!", 6);
            }
        });

        Logging.logInfoIfEnabled("FIREBASE",
                TAG + " onCreate() - extras:" + this.getIntent().getExtras(),
                3);
        if ((this.getIntent().getExtras() != null) && (this.getIntent().getExtras().containsKey("destination"))) {
            Logging.logInfoIfEnabled("FIREBASE",
                    TAG + " onCreate() - setting new intent to include deeplink params...",
                    3);
            Intent newIntent = FenberenFirebaseMessagingService.buildNotificationIntent(this, createDeeplinkMapFromIntent(this.getIntent()));
            // Later getIntent() calls see the rebuilt intent in place of the original launch
            // intent.
            this.setIntent(newIntent);
        } else {
            Logging.logInfoIfEnabled("FIREBASE", TAG + " onCreate() - NO deeplink params found!", 3);
        }

        // Runs once here and again from onResume, which follows onCreate in the lifecycle.
        qFireBaseDeepLinker.getInvitation(this);

    }


    @Override
    public HashMap<String, Object> onDeepLinkReady() {
        return qFireBaseDeepLinker.getPartnerProgramDeepLinkHash();
    }
    @Override
    protected void onNewIntent (Intent intent) {

        Intent passAlongIntent = null;

        if ((intent.getExtras() != null) && (intent.getExtras().containsKey("destination"))) {
            // Intents flagged with "appInForeground" are passed along unchanged
            if (!intent.getExtras().containsKey("appInForeground")) {
                Logging.logInfoIfEnabled("FIREBASE",
                        TAG + " onNewIntent() - setting new intent to include deeplink params...",
                        3);

                passAlongIntent = FenberenFirebaseMessagingService.buildNotificationIntent(this, createDeeplinkMapFromIntent(intent));
            }

        } else {
            Logging.logInfoIfEnabled("FIREBASE", TAG + " onNewIntent() - NO deeplink params found!", 3);
        }

        // A rewritten intent replaces the incoming one; an intent without destination, or one
        // marked appInForeground, reaches super unchanged.
        intent = ( passAlongIntent != null ) ? passAlongIntent : intent;
        super.onNewIntent(intent);
    }


    @Override
    public void onResume() {
        super.onResume();

        qFireBaseDeepLinker.getInvitation(this);

    }

}
