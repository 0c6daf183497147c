/*
 * Wraps Google Sign-In for the app and links it to the Fenberen login. A factory checks Play
 * Services availability once and builds the helper. The caller then builds the sign-in client,
 * launches the sign-in activity, and passes the returned Intent back. The account's ID token then
 * either starts a Fenberen server login or marks the existing session as a Google login. Sign-out
 * either just signs the client out, or revokes access, which also clears the account, the
 * autologin preferences and the login type before calling an optional one-shot listener. The calls
 * must come in order: initGooglePlusHelper, initGoogleSignInOptions, doGoogleSignInLogin, then
 * getSignInAccountFromIntentData with the activity result.
 */
package com.fenberen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.auth.qelloauth.FenberenLoginAndReg;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;

import java.util.HashMap;

public class GooglePlusHelper {
    public static final String TAG = GooglePlusHelper.class.getSimpleName();
    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    public static final int GOOGLE_PLAY_SERVICES_REQUEST_CODE = 1000;
    public static final String GPLUS_SHARED_PREF_AUTOLOGIN_GP = "autologinGP";

    public static final int RC_SIGN_IN = 6546;

    /**
     * Static, so once any call has shown the error dialog or toast, no later call in the process
     * shows it again while the flag stays true.
     */
    public static boolean qGetPlayServicesDialogShown;

    private GoogleSignInAccount mSignInAccount;

    /**
     * Fixed at construction from the availability check; initGoogleSignInOptions builds the client
     * only when it is true.
     */
    private boolean playServicesEnabled = false;

    private GoogleSignInOptions mGoogleSignInOptions;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Sign-in launches only when this is an Activity, and both sign-out paths cast it to Activity
     * for their completion listeners.
     */
    private Context qContext;

    /**
     * One-shot: called only after a revoke completes, then cleared.
     */
    public ActionListener mSignoutActionListener;

    /**
     * Private, so instances come only from initGooglePlusHelper, which supplies the availability
     * result.
     */
    private GooglePlusHelper(Context context, boolean pubPlayServicesEnabled) {
        Logging.logInfoIfEnabled(TAG, "construct :: constructing GooglePlusHelper object.", Log.DEBUG);

        qContext = context;
        Logging.logInfoIfEnabled(TAG, "construct :: arePlayServicesEnabled = " + pubPlayServicesEnabled,
                Log.DEBUG);
        playServicesEnabled = pubPlayServicesEnabled;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status, including -1 from
     * getPlayServiceAvailable, returns false after at most one user prompt.
     */
    public static boolean checkGooglePlayServicesAvailable(Context context) {
        boolean result = true;
        final int available = getPlayServiceAvailable();

        if (available != ConnectionResult.SUCCESS) {
            // The prompt is skipped once the static flag is set and for the build type
            // FenberenApplication flags here; the method still returns false in both cases.
            if (!qGetPlayServicesDialogShown && !FenberenApplication.isAmazonBuild()) {
                Logging.logInfoIfEnabled(TAG, "Showing Google Play Services Error Dialog!", Log.WARN);
                qGetPlayServicesDialogShown = true;
                // The error dialog needs an Activity to attach to and to return its result under
                // GOOGLE_PLAY_SERVICES_REQUEST_CODE, so other contexts get a toast instead.
                if (context instanceof Activity) {
                    GooglePlayServicesUtil.getErrorDialog(available, (Activity) context,
                            GOOGLE_PLAY_SERVICES_REQUEST_CODE).show();
                } else {
                    Toast.makeText(context, R.string.common_google_play_services_unsupported_text,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Logging.logInfoIfEnabled(TAG, "Not showing Get 'Google Play Services' dialog", Log.WARN);
            }
            result = false;
        }

        Logging.logInfoIfEnabled(TAG, "checkGooglePlayServicesAvailable :: Are Google Play Services on device? :: "
                + Boolean.toString(result), Log.DEBUG);

        return result;
    }

    public static int getPlayServiceAvailable() {
        try {
            // Uses the application context, so availability can be read without any activity.
            return GooglePlayServicesUtil.isGooglePlayServicesAvailable(FenberenApplication.getApplication());
        } catch (IllegalStateException exc) {
            Logging.logInfoIfEnabled(TAG, "Can't initialize GooglePlayServices!\n", Log.WARN);
            if (FenberenApplication.IS_LOGGING_ON) {
                exc.printStackTrace();
            }
            // -1 is not ConnectionResult.SUCCESS (0), so checkGooglePlayServicesAvailable treats a
            // failed initialization as unavailable.
            return -1;
        }
    }

    /**
     * Any ApiException, including a user cancel, is only logged; mSignInAccount keeps its previous
     * value and no Fenberen login starts.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult(ApiException.class) throws the task's failure as ApiException, so a failed
            // or cancelled sign-in jumps to the catch before the field is assigned.
            mSignInAccount = completedTask.getResult(ApiException.class);

            // The token itself is a credential and is not logged
            Logging.logInfoIfEnabled(TAG, "handleSignInResult: we have account idIoken present:" +
                    (mSignInAccount.getIdToken() != null), Log.DEBUG);

            proceedWithLoginTheAccountToFenberen();
        } catch (ApiException e) {
            Logging.logInfoIfEnabled(TAG, "handleSignInResult:failed code=" + e.getStatusCode(), Log.DEBUG);
        }
    }

    public static GooglePlusHelper initGooglePlusHelper(Context context) {
        Logging.logInfoIfEnabled(TAG, "initGooglePlayServices :: initializing Google Play Services...",
                Log.DEBUG);

        boolean playSrvicesAvailable = false;

        try {
            // Any exception here is swallowed and the helper is built with Play Services marked
            // unavailable, so this factory does not throw; the check may still show the dialog or
            // toast.
            playSrvicesAvailable = checkGooglePlayServicesAvailable(context);
            if (playSrvicesAvailable) {
                Logging.logInfoIfEnabled(TAG,
                        "initGooglePlayServices :: Google Play Services are available!", Log.DEBUG);
            }
        } catch (Exception e) {
            Logging.logInfoIfEnabled(TAG, "initGooglePlayServices :: Exception!!!", Log.ERROR);
        }

        Logging.logInfoIfEnabled(TAG, "initGooglePlayServices :: gpsHelper object created!" +
                " :: PlayServicesAvailable == " + playSrvicesAvailable, Log.DEBUG);

        GooglePlusHelper gpsHelper = new GooglePlusHelper(context, playSrvicesAvailable);

        return gpsHelper;
    }

    protected static boolean needsFenberenLogin() {
        boolean result = true;

        // Result is false only for a profile with a non-null token and a login type other than -2.
        // For example, token present with type 1 gives false, while type -2 or a missing token
        // gives true.
        if (FenberenApplication.Fenberen.getProfile() != null
                && FenberenApplication.Fenberen.getProfile().getToken() != null
                && FenberenApplication.Fenberen.getProfile().getLoginType() != -2) {
            result = false;
        }

        Logging.logInfoIfEnabled(TAG, "needsFenberenLogin() " + result, Log.INFO);

        return result;
    }

    /**
     * With no usable Fenberen session, runs a Fenberen login with the Google ID token; otherwise only
     * marks the existing profile as a Google login and turns both autologin flags on.
     */
    private void proceedWithLoginTheAccountToFenberen() {
        if (needsFenberenLogin()) {
            Logging.logInfoIfEnabled(TAG, "proceedWithLoginTheAccountToFenberen()... needs Fenberen login",
                    Log.DEBUG);

            // The check is on FenberenActivity but the cast is to AuthActivity, so a FenberenActivity
            // that is not an AuthActivity throws ClassCastException here.
            if (qContext instanceof FenberenActivity) {
                Logging.logInfoIfEnabled(TAG, "proceedWithLoginTheAccountToFenberen: idToken present:"
                                + (mSignInAccount.getIdToken() != null),
                        Log.DEBUG);
                // LoginTask is an inner class, so it is created through the activity's own login
                // helper and runs against that helper.
                FenberenLoginAndReg.LoginTask qTasklogin = ((AuthActivity) qContext).mFenberenLoginAndRegHelper.new
                        LoginTask();
                qTasklogin.googleAuthToken = mSignInAccount.getIdToken();
                // 1 is the same login type that the branch below sets and that useGooglePlus
                // checks.
                qTasklogin.loginType = 1;
                qTasklogin.execute();
            }
        } else {
            Logging.logInfoIfEnabled(TAG,
                    "proceedWithLoginTheAccountToFenberen()... setting GoogleSignin autologin shared prefs.",
                    Log.DEBUG);
            FenberenApplication.Fenberen.getProfile().setLoginType(1);
            FenberenApplication.Fenberen.addBoolean(GPLUS_SHARED_PREF_AUTOLOGIN_GP, true, true);
            FenberenApplication.Fenberen.addBoolean("autologin", true, true);
        }

    }

    private void revokeGooglePlusAccessAndDisconnect() {
        Logging.logInfoIfEnabled(TAG, "revokeGooglePlusAccessAndDisconnect()", Log.DEBUG);

        // Requires mGoogleSignInClient from initGoogleSignInOptions.
        mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener((Activity) qContext, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Logging.logInfoIfEnabled(TAG,
                                "revokeGooglePlusAccessAndDisconnect() - ACCESS REVOKED", Log.DEBUG);
                        // Runs on completion without checking task success. The account and
                        // autologin flags are cleared, the login type becomes -1, and the profile
                        // email is saved under fenberen_login_email.
                        mSignInAccount = null;
                        removeGoogleSignInSharedPreferences();
                        if (FenberenApplication.Fenberen.getProfile() != null) {
                            FenberenApplication.Fenberen.getProfile().setLoginType(-1);
                            FenberenApplication.Fenberen.addSetting("fenberen_login_email",
                                    FenberenApplication.Fenberen.getProfile().getEmail(), true);
                        }

                        if (mSignoutActionListener != null) {
                            HashMap<String, Object> args = new HashMap<>();
                            // Success is always reported as true here.
                            args.put("success", true);
                            mSignoutActionListener.onActionTrigger(qContext, args);
                            // Cleared so a later sign-out does not call it a second time.
                            mSignoutActionListener = null;
                        }
                    }
                });
    }

    public void checkSignedInUser() {


        // Reads the locally cached account without a network call; a null result leaves any
        // account already held.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(qContext);
        Logging.logInfoIfEnabled(TAG, "checkSignedInUser:account:" + account, Log.DEBUG);

        if (account != null) {

            mSignInAccount = account;
        }
    }

    public void doGoogleSignInLogin(boolean askForAccountChoice) {
        // Rechecks availability, which can also show the one-time prompt.
        if (!checkGooglePlayServicesAvailable(qContext)) {
            Logging.logInfoIfEnabled(TAG,
                    "gPlusSignInClickListener :: Google Play Services are not available!!  Returning!",
                    Log.WARN);
            return;
        }

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();

        // The result comes back to the activity's onActivityResult under RC_SIGN_IN, and that
        // result Intent is what getSignInAccountFromIntentData expects.
        if (qContext instanceof Activity) {
            ((Activity) qContext).startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }


    public String getGoogleIdToken() {
        // Requires a held account, from checkSignedInUser or a successful sign-in.
        return mSignInAccount.getIdToken();
    }

    public String getProfileDisplayName() {
        if (mSignInAccount != null) {
            return mSignInAccount.getDisplayName();
        }
        return null;
    }

    public Uri getProfilePicUri() {
        Uri photoUri = null;

        if (mSignInAccount != null) {
            Logging.logInfoIfEnabled(TAG,
                    "getProfilePicUri - mSignInAccount.getPhotoUrl()"+mSignInAccount.getPhotoUrl(),Log.WARN);
            // Stays null when no account is held or the account has no photo.
            photoUri = mSignInAccount.getPhotoUrl();
        }

        return photoUri;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mSignInAccount;
    }

    public void getSignInAccountFromIntentData(Intent data) {
        // Turns the sign-in activity's result Intent into a completed task, then runs the whole
        // login path at once through handleSignInResult.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    }

    public void initGoogleSignInOptions() {
        // Without Play Services neither the options nor the client is built, so sign-in and
        // sign-out both need this branch to have run.
        if (playServicesEnabled) {
            Logging.logInfoIfEnabled(TAG,
                    "initGoogleSignInOptions :: Google Play Services are available...", Log.DEBUG);

            // requestIdToken is needed so getIdToken returns a token for the Fenberen server login;
            // without it the token is null.
            mGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(SERVER_CLIENT_ID)
                    .requestEmail()
                    .build();

            Logging.logInfoIfEnabled(TAG,
                    " mGoogleSignInOptions:" + mGoogleSignInOptions.toString(), Log.DEBUG);
            // Build a GoogleSignInClient with the options specified by mGoogleSignInOptions.
            mGoogleSignInClient = GoogleSignIn.getClient(qContext, mGoogleSignInOptions);
            Logging.logInfoIfEnabled(TAG,
                    " mGoogleSignInClient:" + mGoogleSignInClient.toString(), Log.DEBUG);


        } else {
            Logging.logInfoIfEnabled(TAG,
                    " initGoogleSignInOptions :: CAN'T INITIALIZE GoogleSignInOptions object!!", Log.WARN);
        }
    }

    /* Removes the Shared Preferences related to GooglePlus authentication */
    protected void removeGoogleSignInSharedPreferences() {
        Logging.logInfoIfEnabled(TAG,
                "removeGoogleSignInSharedPreferences :: Clearing Google Sign-in shared preferences...",
                Log.DEBUG);

        // Removes both flags that proceedWithLoginTheAccountToFenberen sets for an existing
        // session.
        FenberenApplication.Fenberen.removeSetting(GPLUS_SHARED_PREF_AUTOLOGIN_GP, true);
        FenberenApplication.Fenberen.removeSetting("autologin", true);
    }

    public void signOutFromGoogleClient(boolean isRevoke) {
        Logging.logInfoIfEnabled(TAG, "signOutFromGoogleClient...shouldAccessBeRevoked: "+ isRevoke, Log.DEBUG);
        if (isRevoke) {
            revokeGooglePlusAccessAndDisconnect();
        } else {
            // Plain sign-out keeps the granted access and leaves the profile, the preferences and
            // mSignoutActionListener untouched.
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener((Activity) qContext, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Logging.logInfoIfEnabled(TAG,
                                    "signOutFromGoogleClient Google SignInClient - DISCONNECTED!",
                                    Log.INFO);
                        }
                    });
        }
    }


    public void signOutFromGoogleClient(boolean shouldAccessBeRevoked, ActionListener signoutActionListener) {
        // The listener is used only on the revoke path; with false it stays stored until a later
        // revoke completes.
        mSignoutActionListener = signoutActionListener;
        signOutFromGoogleClient(shouldAccessBeRevoked);
    }

    public void signOutOfFenberenWithGoogleSignIn() {
        Logging.logInfoIfEnabled(TAG, "signOutOfFenberenWithGoogleSignIn()...", Log.DEBUG);

        // Preferences are cleared at once, while the client sign-out finishes later in its
        // listener.
        removeGoogleSignInSharedPreferences();
        signOutFromGoogleClient(false);
    }

    public boolean useGooglePlus() {
        // True only for a profile with login type 1, the value set by the Google login paths
        // above.
        return ((FenberenApplication.Fenberen.getProfile() != null)
                && (FenberenApplication.Fenberen.getProfile().getLoginType() == 1));
    }
}
