/*
 * Wraps the Facebook SDK login, token tracking and Graph calls for the app, and keeps the app's
 * shared preferences, profile login type and the FacebookConnect link requests in step with what
 * Facebook reports. Token changes arrive through the AccessTokenTracker hook, which either clears
 * the local session or pushes the token's permissions through updateAllFenberenFbPermissions into
 * the preference keys and FacebookConnect. The static FB_PERMISSIONS_FROM_GRAPH cache,
 * fbGraphUserJson and the registration-tracking flag are shared by every instance. Posting a
 * watched concert needs setupHelperForTimelinePost to settle the redundancy flag first, then a
 * runnable from buildPostConcertToFBTimelineRunnable that checks and sets the post flags before
 * sending. Error dialogs go through two delegates: the login one is given to the constructor, the
 * other only through setMessageDelegate.
 */
package com.fenberen.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrelia.json.FacebookConnect;
import com.syrelia.json.GeneralObjectDeserializer;
import com.syrelia.json.UserProfile;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.ProfilePictureView;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.fenberen.auth.qelloauth.interfaces.LoginMessageDelegate;
import com.fenberen.auth.qelloauth.interfaces.MessageDelegate;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.utils.ActionListener;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a token tracker and as the helper that the login and settings screens call. While
 * tracking, each change of the SDK's current token reaches onCurrentAccessTokenChanged at the
 * bottom of the class.
 */
public class FacebookHelper extends AccessTokenTracker {

    /**
     * Preference keys are written through FenberenApplication.Fenberen. The explicit-off key is
     * set by revokeWritePermissions and makes requestWritePermission refuse to open the publish
     * dialog. All four keys are removed by resetFacebookSharedPreferencesAndLoginType.
     */
    public static final String FB_SHARED_PREF_AUTO_LOGIN_FB = "autologinFB";
    public static final String FB_SHARED_PREF_LINKED_ACCOUNT = "facebookLinked";
    public static final String FB_SHARED_PREF_PUBLISH_WATCHED_EXPLICIT_OFF = "publishWatchedExplicitOff";
    public static final String FB_SHARED_PREF_PUBLISH_WATCHED = "publishWatched";
    /**
     * Holds the last successful /me result from makeMeRequest and is cleared by
     * closeAndClearFacebookSession. Being static, it is shared by every helper instance.
     */
    public static JSONObject fbGraphUserJson = null;
    private static final String FB_REQUEST_VIDEO_WATCHES_ACTION_GRAPH_PATH = "/me/video.watches";
    public static final String FB_REQUEST_PUBLISH_ACTIONS = "publish_actions";
    public static final String FB_REQUEST_CURRENT_PERMISSIONS = "me/permissions";
    private static final String FB_REQUEST_PUBLIC_PROFILE = "public_profile";
    public static final String FB_REQUEST_EMAIL = "email";
    /**
     * These are the values stored in the result map handed to setFenberenPrefsForFbPermission.
     * Only -1 counts as allowed there; any other value is read as denied.
     */
    public static final int USER_ALLOWED_FB_REQUEST = -1;
    public static final int USER_DENIED_FB_REQUEST = 0;
    public static final int FB_EMAIL_PERMISSION_DENIED = -100;
    /**
     * Passed to the delegates as the request type, so a dialog can tell a Graph error apart from
     * the link error reported with REQUEST_TYPE_FB_LINK_TO_FENBEREN.
     */
    private static final int REQUEST_TYPE_FB_GRAPH = 200;
    /**
     * These are used as keys in the permission result map, not as activity request codes: 100
     * selects the read/link branch and 150 the publish_watched branch.
     */
    public static final int FB_REQUEST_CODE_READ_PERMISSIONS = 100;
    public static final int FB_REQUEST_CODE_WRITE_PERMISSIONS = 150;
    private static final int REQUEST_TYPE_FB_LINK_TO_FENBEREN = 300;
    /**
     * The read list is what every login asks for and what setupHelperForTimelinePost checks. The
     * write list is what postToFacebookTimeline checks and what revokeWritePermissions deletes.
     * Both are fixed-size lists.
     */
    public static final List<String> FB_READ_PERMISSIONS = Arrays.asList(FB_REQUEST_PUBLIC_PROFILE, FB_REQUEST_EMAIL);
    public static final List<String> FB_WRITE_PERMISSIONS = Collections.singletonList(FB_REQUEST_PUBLISH_ACTIONS);
    /**
     * Static cache of the granted permissions; null means nothing is cached yet.
     * checkPermissionAllowed needs a permission both here and on the live token. The cache is
     * filled by the login callbacks and updateAllFenberenFbPermissions, and reset to null by
     * closeAndClearFacebookSession.
     */
    public static Set<String> FB_PERMISSIONS_FROM_GRAPH = null;
    /**
     * Started is set by the runnable just before posting and cleared only by the Graph callback or
     * resetPostToTimelineFlags. If postToFacebookTimeline returns without sending, it stays true
     * and blocks later posts until the next reset. Redundancy is true when the newest watch entry
     * on Facebook already names the current concert.
     */
    private boolean mFacebookTimelinePostStarted = false, mTimelinePostRedundancy = false;
    /**
     * Set to true when the post's Graph callback runs, whether or not it succeeded, and cleared
     * only by resetPostToTimelineFlags.
     */
    public boolean mFacebookTimelinePostCompleted = false;
    /**
     * qMessageDelegate stays null until setMessageDelegate is called. It is used for non-login
     * Graph error dialogs and for the offline dialog in linkFacebookAccountWithFenberenAccount.
     */
    private MessageDelegate qMessageDelegate;
    private LoginMessageDelegate qLoginMessageDelegate;
    public static String TAG = "FacebookHelper";
    public static boolean resetFenberenPasswordAfterUnlink = false;
    /**
     * Static, so the "registered facebook" event fires at most once per process until
     * closeAndClearFacebookSession resets the flag.
     */
    private static boolean qFacebookRegistrationEventTracked = false;

    public FacebookHelper(LoginMessageDelegate qLoginMessageDelegate) {
        this.qLoginMessageDelegate = qLoginMessageDelegate;
    }

    /**
     * Builds "artist_name - concert_name" from the concert map and compares it exactly with the
     * title of the newest watch post. For example, artist "A" and concert "Live" give "A - Live",
     * which sets redundancy to true when postTitle is "A - Live". A missing key makes toString
     * throw a NullPointerException. The result is stored in the field as well as returned.
     */
    private boolean checkTimelinePostRedundancy(String postTitle, HashMap<Object, Object> currentConcertHash) {
        String concertTitleCheck = currentConcertHash.get("artist_name").toString() + " - " + currentConcertHash.get("concert_name").toString();
        mTimelinePostRedundancy = postTitle.equals(concertTitleCheck);
        return mTimelinePostRedundancy;
    }

    /**
     * Sends a video.watches action for one concert. It sends only when the write permission is on
     * both the token and the cache, the publishWatched preference is true, and the token is
     * present and not expired. Otherwise it logs or returns without touching the post flags.
     */
    private void postToFacebookTimeline(String concertName, String videoPK) {
        Logging.logInfoIfEnabled(TAG, "postToFacebookTimeline :: Invoked...attempting to post concert " + concertName + " from concertId " + videoPK, 3);
        // The set checked here is FB_WRITE_PERMISSIONS, so publish_actions must be granted on the
        // token and also present in FB_PERMISSIONS_FROM_GRAPH.
        boolean isReadPermissionAllowed = checkPermissionAllowed(new HashSet<>(FB_WRITE_PERMISSIONS));
        boolean shouldPublishWatched = FenberenApplication.Fenberen.getSharedPrefs().getBoolean(FB_SHARED_PREF_PUBLISH_WATCHED, false);
        if (isReadPermissionAllowed && shouldPublishWatched) {
            // Spaces become underscores and the primary key is appended after a dash. For example,
            // "Live at Park" with videoPK "42" gives a URL ending in concert/Live_at_Park-42.
            String concertUrl = "https://www.streaming.example/concert/" + concertName.replace(" ", "_")
                    + "-" + videoPK;
            AccessToken user = AccessToken.getCurrentAccessToken();
            // Only the log runs here; no request is sent, so mFacebookTimelinePostStarted keeps
            // the true value the runnable set.
            if (user == null || user.isExpired()) {
                Logging.logInfoIfEnabled(TAG, "postToFacebookTimeline :: Post to Concert Timeline failed.  The WatchAction is null!", 5);
            } else {
                Bundle params = new Bundle();
                params.putString("video", concertUrl);
                params.putBoolean("fb:explicitly_shared", true);
                new GraphRequest(AccessToken.getCurrentAccessToken(),
                        FB_REQUEST_VIDEO_WATCHES_ACTION_GRAPH_PATH, params, HttpMethod.POST,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                // Both flags change before the error check. A failed post
                                // therefore also counts as completed, and checkProcessTimelinePost
                                // returns false until resetPostToTimelineFlags.
                                mFacebookTimelinePostCompleted = true;
                                mFacebookTimelinePostStarted = false;
                                if (response.getError() == null) {
                                    JSONObject responseObj = response.getJSONObject();
                                    Logging.logInfoIfEnabled(TAG, "postToFacebookTimeline :: Success :: " + responseObj.toString(), 4);
                                } else {
                                    // Passing false reports the failure as a toast instead of a
                                    // dialog. A non -1 error code still triggers a token refresh.
                                    handleFacebookGraphRequestError(response, false);
                                }
                            }
                        }
                ).executeAsync();
                // This log runs as soon as executeAsync returns, before any response has arrived.
                Logging.logInfoIfEnabled(TAG, "postToFacebookTimeline :: Request successfully sent to posting Concert " + concertName + " to facebook timeline!", 3);
            }
        }
    }

    /**
     * Clears all four Facebook preference keys, then changes the profile only when it is present
     * and its login type is not -2.
     */
    private void resetFacebookSharedPreferencesAndLoginType() {
        Logging.logInfoIfEnabled(TAG, "resetFacebookSharedPreferencesAndLoginType :: Invoked...", 3);
        FenberenApplication.Fenberen.removeSetting(FB_SHARED_PREF_LINKED_ACCOUNT, true);
        FenberenApplication.Fenberen.removeSetting(FB_SHARED_PREF_PUBLISH_WATCHED, true);
        FenberenApplication.Fenberen.removeSetting(FB_SHARED_PREF_PUBLISH_WATCHED_EXPLICIT_OFF, true);
        FenberenApplication.Fenberen.removeSetting(FB_SHARED_PREF_AUTO_LOGIN_FB, true);
        UserProfile userProfile = FenberenApplication.Fenberen.getProfile();
        // The profile is reset to type -1 only when its type is not -2. The stored email is saved
        // under "fenberen_login_email" at the same time.
        if (userProfile != null && userProfile.getLoginType() != -2) {
            Logging.logInfoIfEnabled(TAG, "Can't set UserProfile.loginType to DEFAULT_FENBEREN_LOGIN.  The current login type is UserProfile.GUEST_LOGIN", 3);
            userProfile.setLoginType(-1);
            FenberenApplication.Fenberen.addSetting("fenberen_login_email", userProfile.getEmail(), true);
        }
    }

    /**
     * Static check run against FenberenApplication's own profile for the link state, while the
     * profile argument only decides whether the Graph check runs. When linked and the argument's
     * login type is neither -2 nor 0, executeAndWait blocks the calling thread on a /me request. A
     * 400, 401, 403 or 404 answer then asks FacebookConnect to unlink, and clears the linked
     * preference only when its reply has "success". In any other case the preference is written
     * straight from the link check. The returned value is the link check's result from before the
     * Graph request. Any exception is printed, and the method returns whatever value was set so
     * far.
     */
    public static boolean sanitizeProfileProviderStatus(final UserProfile profile) {
        boolean userLogInStatus = false;
        try {

            final FacebookConnect qFBConnect = new FacebookConnect(FenberenApplication.Fenberen, FenberenApplication.Fenberen.getProfile());
            userLogInStatus = qFBConnect.checkFacebookLinked();
            if (userLogInStatus && profile.getLoginType() != -2 && profile.getLoginType() != 0) {
                GraphRequest.GraphJSONObjectCallback graphCallback = new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.d(TAG, "onCompleted() called with: object = [" + object + "], response = [" + response + "]");
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            // Only these four HTTP statuses lead to an unlink; any other error
                            // status, or no error at all, leaves both the link and the preference
                            // unchanged.
                            switch (error.getRequestStatusCode()) {
                                case HttpURLConnection.HTTP_BAD_REQUEST:
                                case HttpURLConnection.HTTP_UNAUTHORIZED:
                                case HttpURLConnection.HTTP_FORBIDDEN:
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                    // A null token passed to setFenberenFBLinked is the same
                                    // unlink form used by
                                    // unLinkFacebookAccountWithFenberenAccount.
                                    qFBConnect.setFenberenFBLinked(null, R.string.web_services, R.string.secure_web_services, new FenberenApiSyncListener() {
                                        @Override
                                        public void onResponseReceived(HashMap<String, Object> items, String urlRequest, String body, String message) {
                                            if (items != null && items.containsKey("success")) {
                                                FenberenApplication.Fenberen.addBoolean(FB_SHARED_PREF_LINKED_ACCOUNT, false, true);
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    }
                };
                GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), graphCallback).executeAndWait();
            } else {
                FenberenApplication.Fenberen.addBoolean(FB_SHARED_PREF_LINKED_ACCOUNT, userLogInStatus, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userLogInStatus;
    }

    /**
     * Marks the account as linked, turns on both auto-login preferences and sets the profile's
     * login type to 0. It runs after a link request reports success.
     */
    private void setFacebookShardPreferencesAndLoginType() {
        Logging.logInfoIfEnabled(TAG, "setFacebookShardPreferencesAndLoginType :: Invoked...", 3);
        FenberenApplication.Fenberen.addBoolean(FB_SHARED_PREF_LINKED_ACCOUNT, true, true);
        FenberenApplication.Fenberen.addBoolean(FB_SHARED_PREF_AUTO_LOGIN_FB, true, true);
        FenberenApplication.Fenberen.addBoolean("autologin", true, true);
        FenberenApplication.Fenberen.getProfile().setLoginType(0);
    }

    /**
     * Walks a map from request code to result value. Code 100 writes the linked preference and,
     * for a non-guest user with a non-empty token, sends that token through setFenberenFBLinked.
     * Code 150 writes publishWatched and, for a non-guest user, syncs that flag through
     * FacebookConnect. Any other code is ignored. Both response listeners only log, and a null
     * response makes toString throw inside the try, which is caught and logged. For example, {100:
     * -1, 150: 0} sets linked to true and publishWatched to false.
     */
    private void setFenberenPrefsForFbPermission(@Nullable final AccessToken authToken, HashMap<Integer, Integer> integerHashMap) {
        final FacebookConnect facebookConnectCall = new FacebookConnect(FenberenApplication.Fenberen.getApplicationContext(), FenberenApplication.Fenberen.getProfile());

        //requestCode 100 carries the read permission result, 150 the write permission result
        for (Map.Entry<Integer, Integer> entry : integerHashMap.entrySet()) {
            Logging.logInfoIfEnabled(TAG, "setFenberenPrefsForFbPermission :: " + "Facebook RequestCode = " + entry.getKey() + ", PermissionValue = " + entry.getValue(), 4);

            // The value is unboxed and compared with -1, so 0 or any other number counts as
            // denied, and a null value would throw a NullPointerException.
            boolean userAllowsFbRequest = (entry.getValue() == USER_ALLOWED_FB_REQUEST);
            switch (entry.getKey()) {
                case FB_REQUEST_CODE_READ_PERMISSIONS:
                    FenberenApplication.Fenberen.addBoolean(FB_SHARED_PREF_LINKED_ACCOUNT, userAllowsFbRequest, true);

                    // The link request carries the token whenever this guard passes, whatever the
                    // read result was. Only the linked preference above reflects a denial.
                    if (!UserProfile.isGuest() && authToken != null && !TextUtils.isEmpty(authToken.getToken())) {
                        Logging.logInfoIfEnabled(TAG, "setFenberenPrefsForFbPermission :: " + "Facebook SharedPref LinkedAccount = " + Boolean.toString(userAllowsFbRequest), 3);
                        facebookConnectCall.setFenberenFBLinked(authToken.getToken(), R.string.web_services, R.string.secure_web_services, new FenberenApiSyncListener() {
                            public void onResponseReceived(HashMap<String, Object> response, String requestUrl, String requestBody, String requestMessage) {
                                String message = null;
                                try {
                                    message = "setFenberenPrefsForFbPermission :: " + "Facebook Fenberen API response link / unlink - " + response.toString();
                                    Logging.logInfoIfEnabled(TAG, message, 3);
                                } catch (Exception e) {
                                    message = e.toString();
                                    Logging.logInfoIfEnabled(TAG, "setFenberenPrefsForFbPermission :: " + message, 6);
                                }
                            }
                        });
                    } else {
                        Logging.logInfoIfEnabled(TAG, "setFenberenPrefsForFbPermission :: " + "Request to link Facebook with Fenberen user account NOT SENT! This must be a guest user or the facebook token is invalid", 5);
                    }
                    break;
                case FB_REQUEST_CODE_WRITE_PERMISSIONS:
                    Logging.logInfoIfEnabled(TAG, "setFenberenPrefsForFbPermission :: " + "Facebook SharedPref PublishWatched = " + Boolean.toString(userAllowsFbRequest), 3);
                    FenberenApplication.Fenberen.addBoolean(FB_SHARED_PREF_PUBLISH_WATCHED, userAllowsFbRequest, true);
                    // The preference above is written for guests too; only the FacebookConnect
                    // sync is skipped for them.
                    if (!UserProfile.isGuest()) {
                        facebookConnectCall.setFenberenFBPublishWatchedVariables(userAllowsFbRequest, R.string.web_services, R.string.secure_web_services, new FenberenApiSyncListener() {
                            public void onResponseReceived(HashMap<String, Object> response, String requestUrl, String requestBody, String message) {
                                try {
                                    Logging.logInfoIfEnabled(TAG, "setFenberenPrefsForFbPermission :: " + "Facebook Fenberen API response to sync publish_watched - " + response.toString(), 3);
                                } catch (Exception e) {
                                    Logging.logInfoIfEnabled(TAG, "setFenberenPrefsForFbPermission :: " + "Facebook Fenberen API response to sync publish_watched - Failed", 5);
                                    Logging.logInfoIfEnabled(TAG, "setFenberenPrefsForFbPermission :: " + e.toString(), 6);
                                }
                            }
                        });
                    } else {
                        Logging.logInfoIfEnabled(TAG, "setFenberenPrefsForFbPermission :: " + "Not syncing fb write permissions with Fenberen Api.  This is a guest user.", 5);
                    }
                    break;
            }
        }
    }

    /**
     * When FenberenApplication.amIDead() is true, the method only logs and the callback is never
     * called. Otherwise the listener rebuilds the reply for the callback. A reply with "success",
     * or with "error" equal to 330, becomes {success: true}; a null reply becomes {success:
     * false}. A non-null reply with neither gives an empty map.
     */
    private void unLinkFacebookAccountWithFenberenAccount(final FenberenApiSyncListener callback) {
        if (FenberenApplication.amIDead()) {
            Logging.logInfoIfEnabled(TAG, "unLinkFacebookAccountWithFenberenAccount :: Can't unlink...profile does not yet have a token!", 5);
        } else {
            FacebookConnect facebookConnectCall = new FacebookConnect(FenberenApplication.Fenberen, FenberenApplication.Fenberen.getProfile());
            facebookConnectCall.setFenberenFBLinked(null, R.string.web_services, R.string.secure_web_services, new FenberenApiSyncListener() {
                public void onResponseReceived(HashMap<String, Object> response, String requestUrl, String requestBody, String message) {
                    String logMessage = "Nada";
                    if (response != null) {
                        logMessage = response.toString();
                    }
                    if (callback != null) {
                        HashMap<String, Object> cloneResponse = new HashMap<>();
                        if (response != null) {
                            // The error value is cast to int, so the check expects an Integer
                            // stored under "error".
                            if (response.containsKey("success") || (response.containsKey("error") && (int) response.get("error") == 330)) {
                                cloneResponse.put("success", true);
                            }
                        } else {
                            cloneResponse.put("success", false);
                        }
                        callback.onResponseReceived(cloneResponse, requestUrl, requestBody, message);
                    }
                    Logging.logInfoIfEnabled(TAG, "unLinkFacebookAccountWithFenberenAccount :: " + logMessage, 3);
                }
            });
        }
    }

    /**
     * Requires a response that carries an error, and throws IllegalArgumentException otherwise.
     * Despite the name it writes no preferences: any error code other than -1 starts a token
     * refresh with no callback.
     */
    private void updateFenberenPrefsFromErrorResponse(GraphResponse response) {
        if (response.getError() == null) {
            throw new IllegalArgumentException("No.  The response must contain an error.");
        }
        FacebookRequestError requestError = response.getError();

        if (requestError.getErrorCode() != -1) {
            refreshFacebookAccessToken(null);
        }
    }

    /**
     * The runnable is an inner instance and acts on this helper's post flags. Creating it does
     * nothing until run is called.
     */
    public PostConcertToFacebookTimelineRunnable buildPostConcertToFBTimelineRunnable(String concertName, String videoPK) {
        return new PostConcertToFacebookTimelineRunnable(concertName, videoPK);
    }

    /**
     * With a live token it goes straight to the link request, with no fragment listener. Otherwise
     * it starts the read-permission login. The login does not link by itself; the caller's
     * callback decides what happens after onSuccess.
     */
    public void checkIfFbSessionValid(Activity qCallerActivity, Fragment qCallerFragment, CallbackManager qCallerCallbackManager, FacebookCallback<LoginResult> qCallerFacebookCallback) {
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        if (!(currentAccessToken == null || currentAccessToken.isExpired()))
            this.linkFacebookAccountWithFenberenAccount(qCallerActivity, qCallerFragment, qCallerCallbackManager, qCallerFacebookCallback, null);
        else {
            //Fb session isn't valid or was never opened...attempt to open with explicit list of permissions
            doFacebookLogin(qCallerActivity, qCallerFragment, qCallerCallbackManager, qCallerFacebookCallback);
        }
    }

    /**
     * Returns true only when a current token exists and both its permissions and
     * FB_PERMISSIONS_FROM_GRAPH contain every requested code. For example, a token holding
     * {public_profile, email} with a null cache gives false. An empty request set gives true
     * whenever a token exists and the cache is non-null.
     */
    public boolean checkPermissionAllowed(@NonNull Set<String> permissionCodes) {
        boolean permissionAllowed = false, tokenHasPermission = false, isGraphPermissionRecacheNotNull = false;

        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if (currentToken != null) {
            tokenHasPermission = currentToken.getPermissions().containsAll(permissionCodes);
            isGraphPermissionRecacheNotNull = (FB_PERMISSIONS_FROM_GRAPH != null) && FB_PERMISSIONS_FROM_GRAPH.containsAll(permissionCodes);
        }

        if (tokenHasPermission && isGraphPermissionRecacheNotNull) {
            permissionAllowed = true;
        }

        return permissionAllowed;
    }

    public boolean checkProcessTimelinePost(boolean silentCheck) {
        // True only when no post has started, none has completed and the last post is not the same
        // concert. Right after construction all three flags are false, so this gives true. After
        // resetPostToTimelineFlags, redundancy is true, so this gives false until
        // setupHelperForTimelinePost clears it.
        boolean isProcessTimelinePost = !mFacebookTimelinePostCompleted && !mFacebookTimelinePostStarted && !mTimelinePostRedundancy;
        if (!silentCheck) {
            Logging.logInfoIfEnabled(TAG, "checkProcessTimelinePost :: Invoked...", 3);
            Logging.logInfoIfEnabled(TAG, "checkProcessTimelinePost :: booleans :: "
                    + "\nmFacebookTimelinePostStarted = " + Boolean.toString(mFacebookTimelinePostStarted)
                    + "\nfacebookTimelinePostComplete = " + Boolean.toString(mFacebookTimelinePostCompleted)
                    + "\nmTimelinePostRedundancy = " + Boolean.toString(mTimelinePostRedundancy), 3);
            Logging.logInfoIfEnabled(TAG, "Check to process facebook timeline post :: " + Boolean.toString(isProcessTimelinePost), 4);
        }
        return isProcessTimelinePost;
    }

    /**
     * LoginManager.logOut clears the SDK's current token and profile. The static caches and the
     * registration flag are reset, and then the Facebook preferences and login type. Only when
     * unlinkFacebookAccount is true is the unlink request sent, and the callback is passed on to
     * it.
     */
    public void closeAndClearFacebookSession(boolean unlinkFacebookAccount, @Nullable final FenberenApiSyncListener callback) {
        LoginManager.getInstance().logOut();
        fbGraphUserJson = null;
        FB_PERMISSIONS_FROM_GRAPH = null;
        qFacebookRegistrationEventTracked = false;
        resetFacebookSharedPreferencesAndLoginType();
        boolean shouldUnlinkFacebookAccountWithFenberenAccount = unlinkFacebookAccount;
        if (shouldUnlinkFacebookAccountWithFenberenAccount) {
            unLinkFacebookAccountWithFenberenAccount(callback);
        }
    }

    /**
     * Issues a DELETE with the post id as the Graph path and no parameters. Completion, including
     * errors, goes only to the caller's callback.
     */
    public void deleteFacebookWatchPost(AccessToken userToken, String postId, GraphRequest.Callback callback) {
        GraphRequest graphRequest = new GraphRequest(userToken, postId, null, HttpMethod.DELETE, callback);
        graphRequest.executeAsync();
    }

    /**
     * Acts only when the picture view's tag equals the R.string.slidingMenuText_profile id and the
     * view has no profile id yet, so a view that is already filled is left alone. On that path
     * facebookProfile must be non-null. The view's parent must be a LinearLayout, because its
     * row_icon child is hidden so the picture replaces it.
     */
    public void displayFacebookUserData(Profile facebookProfile, ProfilePictureView facebookProfileImageView, TextView facebookDisplayName) {
        if (facebookProfileImageView.getTag() != null && facebookProfileImageView.getTag().equals(R.string.slidingMenuText_profile)) {
            String facebookId = facebookProfileImageView.getProfileId();

            if (facebookId != null && !facebookId.equalsIgnoreCase("")) {
                Logging.logInfoIfEnabled(TAG, "displayFacebookUserData :: Not setting FB profile picture and text.  The View already has an ID.", 3);
            } else {
                facebookProfileImageView.setBackgroundColor(
                        ResourcesCompat.getColor(FenberenApplication.Fenberen.getResources(), R.color.transparent, null));
                facebookProfileImageView.setProfileId(facebookProfile.getId());
                facebookProfileImageView.setVisibility(View.VISIBLE);
                View facebookTrailingImageView = ((LinearLayout) facebookProfileImageView.getParent()).findViewById(R.id.row_icon);
                facebookTrailingImageView.setVisibility(View.GONE);
                facebookDisplayName.setText(facebookProfile.getName());

            }
        }
    }

    /**
     * Wraps the caller's callback so that a successful login first caches the granted permissions
     * and syncs them. Cancel and error are passed through unchanged. The result only arrives if
     * the caller forwards its activity result to qCallerCallbackManager. The Activity is used when
     * it is non-null; otherwise the Fragment starts the login.
     */
    public void doFacebookLogin(@Nullable Activity qCallerActivity, Fragment qCallerFragment, CallbackManager qCallerCallbackManager, final FacebookCallback<LoginResult> callerCallback) {
        LoginManager.getInstance().registerCallback(
                qCallerCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onCancel() {
                        callerCallback.onCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        callerCallback.onError(error);
                    }

                    @Override
                    public void onSuccess(LoginResult result) {
                        // The granted permissions are cached before the sync, so
                        // updateAllFenberenFbPermissions sees a matching cache and does not push them
                        // to the Fenberen API. The caller's callback runs after this.
                        FB_PERMISSIONS_FROM_GRAPH = result.getAccessToken().getPermissions();
                        updateAllFenberenFbPermissions(result.getAccessToken(), FB_PERMISSIONS_FROM_GRAPH);
                        callerCallback.onSuccess(result);
                    }
                }
        );

        if (qCallerActivity == null) {
            LoginManager.getInstance().logInWithReadPermissions(qCallerFragment, FB_READ_PERMISSIONS);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(qCallerActivity, FB_READ_PERMISSIONS);
        }
    }

    /**
     * Reads the user's video.watches list asynchronously. The caller's callback receives the raw
     * response; setupHelperForTimelinePost parses it.
     */
    public void getConcertsWatchedByUser(AccessToken userToken, GraphRequest.Callback callback) {
        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(userToken, FB_REQUEST_VIDEO_WATCHES_ACTION_GRAPH_PATH, callback);
        graphRequest.executeAsync();
    }

    /**
     * Fetches the current permission list; getPermissionsCallback parses it and feeds the result
     * into updateAllFenberenFbPermissions.
     */
    public void getPermissionsFromFacebookServer(AccessToken callerAccessToken) {
        GraphRequest permissionCheckRequest = GraphRequest.newGraphPathRequest(callerAccessToken, FB_REQUEST_CURRENT_PERMISSIONS, getPermissionsCallback);
        permissionCheckRequest.executeAsync();
    }

    /**
     * The response must carry an error, since its category is read at once. A token refresh is
     * started first for error codes other than -1. With displayError true, login-recoverable
     * errors go to the login delegate's dialog, whose positive button hands the error to
     * LoginManager.resolveError, and all other categories go to qMessageDelegate. With
     * displayError false only a toast is shown.
     */
    public void handleFacebookGraphRequestError(final GraphResponse errorResponse, boolean displayError) {
        final Context context = FenberenApplication.getApplication();
        final FacebookRequestError requestError = errorResponse.getError();
        FacebookRequestError.Category errorCategory = requestError.getCategory();
        // For example, TRANSIENT gives the buttons "Try again" and "Cancel", while any category
        // other than LOGIN_RECOVERABLE or TRANSIENT gives "OK" and no negative button.
        boolean showRetryOption = (errorCategory.equals(FacebookRequestError.Category.LOGIN_RECOVERABLE) ||
                errorCategory.equals(FacebookRequestError.Category.TRANSIENT));
        int errorNumber = errorResponse.getError().getErrorCode();

        updateFenberenPrefsFromErrorResponse(errorResponse);
        // Facebook's own user-facing message is preferred, and the general processing error string
        // is used when it is absent.
        String message = (requestError.getErrorUserMessage() == null) ? context.getString(R.string.General_Processing_Error) : requestError.getErrorUserMessage();
        String positiveButton = context.getString(showRetryOption ? R.string.General_TryAgain : R.string.General_OK);
        String negativeButton = showRetryOption ? context.getString(R.string.General_Cancel) : null;

        if (displayError) {
            if (errorCategory.equals(FacebookRequestError.Category.LOGIN_RECOVERABLE)) {
                qLoginMessageDelegate.onShowLoginError(REQUEST_TYPE_FB_GRAPH, errorNumber, message, positiveButton, negativeButton, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    switch (requestError.getCategory()) {
                                        case LOGIN_RECOVERABLE: {
                                            LoginManager.getInstance().resolveError((Activity) qMessageDelegate, errorResponse);
                                            break;
                                        }
                                        case TRANSIENT: {
                                            errorResponse.getRequest().executeAsync();
                                            break;
                                        }
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
            } else {
                // This listener does not check which button was pressed, so any click re-runs a
                // transient request. Other categories only close the dialog.
                qMessageDelegate.onShowError(REQUEST_TYPE_FB_GRAPH, errorNumber, message, positiveButton, negativeButton, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (errorCategory.equals(FacebookRequestError.Category.TRANSIENT)) {
                                    errorResponse.getRequest().executeAsync();
                                }
                            }
                        });
            }
        } else {
            // The toast path offers no retry or login recovery.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        Logging.logInfoIfEnabled(TAG, "FacebookError :: " + message, 3);
    }

    /**
     * When offline, shows error -503 through qMessageDelegate, and its positive button runs this
     * whole method again. With a missing or expired token it returns quietly and qFragListener is
     * not called. Otherwise it sends the token through setFenberenFBLinked. On success it sets the
     * linked preferences and login type 0. On failure with an expired token it clears the session
     * without unlinking and restarts through checkIfFbSessionValid, which then goes to the login
     * flow. qFragListener, when present, gets {response: true or false}.
     */
    public void linkFacebookAccountWithFenberenAccount(final Activity qCallerActivity, final Fragment qCallerFragment, final CallbackManager qCallerCallbackManager, final FacebookCallback<LoginResult> callerCallback, final ActionListener qFragListener) {
        if (!FenberenApplication.Fenberen.isNetworkAvailable())
            qMessageDelegate.onShowError(REQUEST_TYPE_FB_LINK_TO_FENBEREN, -503,
                    FenberenApplication.Fenberen.getString(R.string.General_NetworkUnavailable),
                    FenberenApplication.getApplication().getString(R.string.General_TryAgain),
                    FenberenApplication.getApplication().getString(R.string.General_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                linkFacebookAccountWithFenberenAccount(qCallerActivity, qCallerFragment, qCallerCallbackManager, callerCallback, qFragListener);
                            }
                            dialog.dismiss();
                        }
                    });
        else {
            //Double check FB authToken validity before attempting to hit API for link endpoint
            final AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
            if (fbAccessToken == null || fbAccessToken.isExpired()) {
                Logging.logInfoIfEnabled(TAG, "Facebook :: Cannot link Fenberen Account to Facebook.  FB Session is null or not Open!.", 6);
                return;
            }

            //Attempt to link with Fenberen User
            FacebookConnect facebookConnectCall = new FacebookConnect(FenberenApplication.Fenberen, FenberenApplication.Fenberen.getProfile());
            facebookConnectCall.setFenberenFBLinked(fbAccessToken.getToken(), R.string.web_services, R.string.secure_web_services, new FenberenApiSyncListener() {
                public void onResponseReceived(HashMap<String, Object> response, String requestUrl, String requestBody, String message) {
                    boolean userAllowsFbRequest = false;
                    try {
                        // If "success" is missing, unboxing its null value throws the
                        // NullPointerException caught below. A stored false simply gives false
                        // without reaching the fallback.
                        userAllowsFbRequest = (boolean) response.get("success");
                    } catch (NullPointerException e) {
                        try {
                            Logging.logInfoIfEnabled(TAG, response.toString(), 5);
                            //error 331 is also treated as a successful link
                            userAllowsFbRequest = response.get("error").toString().equals("331");
                        } catch (NullPointerException error) {
                            Logging.logInfoIfEnabled(TAG, "Something terrible happened and this facebook account was not linked!", 6);
                            userAllowsFbRequest = false;
                        }
                    }

                    if (userAllowsFbRequest) {
                        setFacebookShardPreferencesAndLoginType();
                    } else {
                        // The token captured before the request is checked again, so a token that
                        // expired while the link request ran sends the user back through login.
                        if (fbAccessToken.isExpired()) {
                            Logging.logInfoIfEnabled(TAG, "Facebook login failed...", 3);
                            Logging.logInfoIfEnabled(TAG, "Removing facebook token access data and retrying...", 3);
                            closeAndClearFacebookSession(false, null);
                            checkIfFbSessionValid(qCallerActivity, qCallerFragment, qCallerCallbackManager, callerCallback);
                        }
                    }

                    if (qFragListener != null) {
                        HashMap<String, Object> responses = new HashMap<>();
                        responses.put("response", userAllowsFbRequest);
                        qFragListener.onActionTrigger(null, responses);
                    }
                }
            });
        }
    }

    /**
     * Requests /me asynchronously. With a live token and a non-null result, it stores the JSON,
     * tracks the registration event once and fills both views when both are given. An error
     * response is reported by dialog; a null result without an error does nothing.
     */
    public void makeMeRequest(@Nullable final ProfilePictureView profilePictureView, @Nullable final TextView textView) {
        GraphRequest.GraphJSONObjectCallback meRequestCallback = new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
                if (currentAccessToken != null && !currentAccessToken.isExpired() && me != null) {
                    fbGraphUserJson = me;
                    if (!qFacebookRegistrationEventTracked) {
                        qLoginMessageDelegate.onTrackLoginEvent(null, "registration form", "registered facebook", 1);
                        qFacebookRegistrationEventTracked = true;
                    }
                    if (profilePictureView != null && textView != null) {
                        displayFacebookUserData(Profile.getCurrentProfile(), profilePictureView, textView);
                    }
                }
                // The error check runs after the success branch and does not depend on it.
                if (response.getError() != null) {
                    handleFacebookGraphRequestError(response, true);
                }
            }
        };

        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), meRequestCallback).executeAsync();
    }

    /**
     * With a live token, a DELETE on me/permissions with no parameters revokes every permission.
     * On success the local session is cleared and the unlink request is sent, with the callback
     * passed along. On a Graph error the callback gets the error body as a map, or null when there
     * is no JSON, plus the Graph path and the request text.
     */
    public void revokeFenberenFacebookAccess(final FenberenApiSyncListener callback) {
        AccessToken user = AccessToken.getCurrentAccessToken();
        // Without a live token, the Facebook permissions cannot be revoked, so only the Fenberen-side
        // unlink is done.
        if (user == null || user.isExpired()) {
            unLinkFacebookAccountWithFenberenAccount(callback);
        } else {
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    FacebookHelper.FB_REQUEST_CURRENT_PERMISSIONS,
                    null,
                    HttpMethod.DELETE,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            //All permissions are unset if the Graph Error is null
                            Logging.logInfoIfEnabled(TAG, response.toString(), 3);
                            if (response.getError() != null) {
                                HashMap<String, Object> responses = response.getJSONObject() != null ? (HashMap<String, Object>) GeneralObjectDeserializer.fromJson(response.getJSONObject().toString()) : null;
                                if (callback != null) {
                                    callback.onResponseReceived(responses, response.getRequest().getGraphPath(), response.getRequest().toString(), null);
                                }
                            } else {
                                closeAndClearFacebookSession(true, callback);
                            }
                        }
                    }
            ).executeAsync();
        }
    }

    /**
     * Deletes publish_actions from me/permissions. On success it turns publishWatched off and sets
     * the explicit-off key, which blocks later write requests. It then refreshes the token and,
     * only after the refresh succeeds, syncs false through FacebookConnect and forwards that reply
     * to the second listener. Errors are shown in a dialog. The Graph callback is called in both
     * cases before the refresh finishes, so it must be non-null, and so must the second listener.
     */
    public void revokeWritePermissions(final GraphRequest.Callback callback, final FenberenApiSyncListener setPublishWatchedFenberenApiCallback) {
        final FacebookConnect facebookConnectCall = new FacebookConnect(FenberenApplication.getApplication(), FenberenApplication.Fenberen.getProfile());
        Bundle params = new Bundle();
        // The bundle carries the "permission" parameter taken from FB_WRITE_PERMISSIONS, which
        // holds only publish_actions.
        for (int i = 0; i < FB_WRITE_PERMISSIONS.size(); i++) {
            params.putString("permission", FB_WRITE_PERMISSIONS.get(i));
        }
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                FacebookHelper.FB_REQUEST_CURRENT_PERMISSIONS,
                params,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Logging.logInfoIfEnabled(TAG, response.toString(), 3);
                        if (response.getError() == null) {
                            //Set Shared Prefs and Fenberen API variable to OFF
                            FenberenApplication.Fenberen.addBoolean(FacebookHelper.FB_SHARED_PREF_PUBLISH_WATCHED, false, true);
                            FenberenApplication.Fenberen.addBoolean(FacebookHelper.FB_SHARED_PREF_PUBLISH_WATCHED_EXPLICIT_OFF, true, true);
                            refreshFacebookAccessToken(new AccessToken.AccessTokenRefreshCallback() {
                                @Override
                                public void OnTokenRefreshed(AccessToken accessToken) {
                                    facebookConnectCall.setFenberenFBPublishWatchedVariables(false, R.string.web_services, R.string.secure_web_services, new FenberenApiSyncListener() {
                                        @Override
                                        public void onResponseReceived(HashMap<String, Object> items, String urlRequest, String jsonResponse, String message) {
                                            // The Fenberen API is told only after a successful token
                                            // refresh. If the refresh fails, the server is never
                                            // told, even though local prefs already say off.
                                            Logging.logInfoIfEnabled(TAG, "Facebook Fenberen API response to set sharing variables OFF = " + items.toString(), 3);
                                            setPublishWatchedFenberenApiCallback.onResponseReceived(items, urlRequest, jsonResponse, message);
                                        }
                                    });
                                }

                                @Override
                                public void OnTokenRefreshFailed(FacebookException exception) {

                                }
                            });
                        } else {
                            handleFacebookGraphRequestError(response, true);
                        }
                        callback.onCompleted(response);
                    }
                }
        ).executeAsync();
    }

    /**
     * Returns true when a current token exists and an asynchronous refresh was started, and false
     * when there is no token. The return value says nothing about whether the refresh later
     * succeeds. The outcome is passed to the optional callback.
     */
    public boolean refreshFacebookAccessToken(AccessToken.AccessTokenRefreshCallback tokenRefreshCallback) {
        boolean result = false;
        final AccessToken user = AccessToken.getCurrentAccessToken();
        if (user == null) {
            Logging.logInfoIfEnabled(TAG, "refreshFacebookAccessToken : Request to refresh permissions for FB Session has failed.", 5);
        } else {
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken accessToken) {
                    if (tokenRefreshCallback != null) {
                        tokenRefreshCallback.OnTokenRefreshed(accessToken);
                    }
                }

                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    if (tokenRefreshCallback != null) {
                        tokenRefreshCallback.OnTokenRefreshFailed(exception);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Opens the publish-permission login unless the user has explicitly turned watch posting off.
     * On success it clears the explicit-off key with a synchronous commit, syncs the granted
     * permissions, caches them and then calls the caller's onSuccess. A non-null Fragment is used
     * before the Activity. With neither given, no dialog opens, although the request is still
     * logged.
     */
    public void requestWritePermission(Activity qCallerActivity, Fragment qCallerFragment, Set<String> permissionRequests, CallbackManager qCallerCallbackManager, final FacebookCallback<LoginResult> callerCallback) {

        final SharedPreferences sharedPrefs = FenberenApplication.Fenberen.getSharedPrefs();
        if (!sharedPrefs.getBoolean(FB_SHARED_PREF_PUBLISH_WATCHED_EXPLICIT_OFF, false)) {
            LoginManager.getInstance().registerCallback(qCallerCallbackManager, callerCallback);
            LoginManager.getInstance().registerCallback(
                    qCallerCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
                        public void onSuccess(LoginResult result) {
                            sharedPrefs.edit().putBoolean(FB_SHARED_PREF_PUBLISH_WATCHED_EXPLICIT_OFF, false).commit();
                            // Unlike doFacebookLogin, the sync runs before the cache is
                            // overwritten, so a permission set that differs from the cached one is
                            // pushed through setFenberenPrefsForFbPermission.
                            updateAllFenberenFbPermissions(result.getAccessToken(), result.getAccessToken().getPermissions());
                            FB_PERMISSIONS_FROM_GRAPH = result.getAccessToken().getPermissions();
                            callerCallback.onSuccess(result);
                        }

                        @Override
                        public void onCancel() {
                            callerCallback.onCancel();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            callerCallback.onError(e);
                        }
                    }
            );

            if (qCallerFragment != null) {
                LoginManager.getInstance().logInWithPublishPermissions(qCallerFragment, permissionRequests);
            } else if (qCallerActivity != null) {
                LoginManager.getInstance().logInWithPublishPermissions(qCallerActivity, permissionRequests);
            }
            Logging.logInfoIfEnabled(TAG, "Calling Facebook request dialog to ask for user permissions to :: " + permissionRequests.toString(), 3);
        } else {
            Logging.logInfoIfEnabled(TAG, "Facebook Dialog Request Denied! - watch actions have been explicitly turned off!", 3);
        }
    }

    public void resetPostToTimelineFlags() {
        // Redundancy is set to true here, not false. After a reset, no post will run until
        // setupHelperForTimelinePost recomputes it from a fresh Graph result.
        mTimelinePostRedundancy = true;
        // Clearing these two lets a new runnable post again, but only once
        // setupHelperForTimelinePost has also cleared the redundancy flag.
        mFacebookTimelinePostCompleted = false;
        mFacebookTimelinePostStarted = false;
    }

    /**
     * Shows the app invite dialog only when AppInviteDialog.canShow() reports that it can be
     * shown; otherwise nothing happens.
     */
    public void sendFenberenInviteToFbFriends(Activity qCallerActivity) {
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                    .setPreviewImageUrl("https://www.streaming.example/images/branding/Logo_black.png")
                    .build();
            AppInviteDialog.show(qCallerActivity, content);
        }
    }

    /**
     * Must be set before any non-login Graph error is shown with displayError true, or before an
     * offline link attempt, since both call this delegate without a null check.
     */
    public void setMessageDelegate(MessageDelegate delegate) {
        qMessageDelegate = delegate;
    }

    /**
     * Fetches the newest watch post and sets mTimelinePostRedundancy from it. This only happens
     * when the read permissions are on both the token and the cache; otherwise the flag keeps its
     * value, for example true after resetPostToTimelineFlags, and posting stays blocked. A
     * response without JSON, or a JSONException, also leaves the flag unchanged.
     */
    public void setupHelperForTimelinePost(AccessToken currentToken, final HashMap<Object, Object> concertHash) {
        boolean isReadAllowed = checkPermissionAllowed(new HashSet<>(FB_READ_PERMISSIONS));

        if (isReadAllowed) {
            getConcertsWatchedByUser(currentToken, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    JSONArray concertsWatched = null;
                    try {
                        JSONObject watchedResponse = response.getJSONObject();
                        if (watchedResponse == null) {
                            return;
                        }
                        concertsWatched = watchedResponse.getJSONArray("data");
                        // Only the newest entry (index 0) is compared. An empty data array means
                        // nothing was posted before, so the redundancy flag is cleared.
                        if (concertsWatched.length() == 0) {
                            mTimelinePostRedundancy = false;
                            return;
                        }
                        // The title is read from data[0].data.video.title. For example, "A - Live"
                        // against a concert map with artist "A" and concert "Live" marks the post
                        // as redundant.
                        String postTitle = concertsWatched.getJSONObject(0).getJSONObject("data").getJSONObject("video").get("title").toString();
                        Logging.logInfoIfEnabled(TAG, "Last Posted Concert Title :: " + postTitle, 3);
                        checkTimelinePostRedundancy(postTitle, concertHash);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Logging.logInfoIfEnabled(TAG, "setupHelperForTimelinePost :: Read permissions do not seem to be allowed.", 5);
        }
    }

    public void updateAllFenberenFbPermissions(AccessToken qAccessToken, Set<String> grantedPermissions) {
        // The cache counts as matching only if both sets contain each other. This skips the server
        // sync when nothing changed. Any difference replaces the cache and pushes both the read
        // and write results to the Fenberen API.
        if (FB_PERMISSIONS_FROM_GRAPH != null && FB_PERMISSIONS_FROM_GRAPH.containsAll(grantedPermissions) && grantedPermissions.containsAll(FB_PERMISSIONS_FROM_GRAPH)) {
            Logging.logInfoIfEnabled(TAG, "updateAllFenberenFbPermissions :: Cached Fb Permissions List matches new list....not updating cached list of FB permissions (not necessary)", 4);
        } else {
            Logging.logInfoIfEnabled(TAG, "updateAllFenberenFbPermissions :: Cached Fb Permissions List doesn't match new list....updating cached list and Fenberen API FB permissions.", 4);
            FB_PERMISSIONS_FROM_GRAPH = grantedPermissions;
            //-1 = Granted, 0 = Not Granted
            HashMap<Integer, Integer> permissionRequestResults = new HashMap<>();
            // Email decides the read result and publish_actions the write result. For example,
            // {public_profile, email} gives {100: -1, 150: 0}, which marks the account linked and
            // turns publishWatched off.
            permissionRequestResults.put(FacebookHelper.FB_REQUEST_CODE_READ_PERMISSIONS, FB_PERMISSIONS_FROM_GRAPH.contains(FacebookHelper.FB_REQUEST_EMAIL) ? FacebookHelper.USER_ALLOWED_FB_REQUEST : FacebookHelper.USER_DENIED_FB_REQUEST);
            permissionRequestResults.put(FacebookHelper.FB_REQUEST_CODE_WRITE_PERMISSIONS, FB_PERMISSIONS_FROM_GRAPH.contains(FacebookHelper.FB_REQUEST_PUBLISH_ACTIONS) ? FacebookHelper.USER_ALLOWED_FB_REQUEST : FacebookHelper.USER_DENIED_FB_REQUEST);
            setFenberenPrefsForFbPermission(qAccessToken, permissionRequestResults);
        }
    }

    /**
     * Parses a me/permissions reply whose data entries hold "permission" and "status". Entries are
     * first gathered into a map, so a repeated permission keeps its last status. Names whose
     * status is "granted", in any letter case, are then collected and handed to
     * updateAllFenberenFbPermissions with the current token. For example, email granted and
     * publish_actions declined gives {email}. Any parsing exception is logged and no update
     * happens.
     */
    private GraphRequest.Callback getPermissionsCallback = new GraphRequest.Callback() {
                                                             @Override
                                                             public void onCompleted(GraphResponse response) {
                                                                 String TAG_PARSABLE = TAG + "onCompleted :: ";
                                                                 Set<String> permissionSet = new HashSet<>();
                                                                 if (response.getError() == null) {
                                                                     try {
                                                                         JSONArray dataArray = response.getJSONObject().getJSONArray("data");
                                                                         HashMap<String, String> permissionHash = new HashMap<>();

                                                                         for (int i = 0; i < dataArray.length(); i++) {
                                                                             HashMap<String, String> graphData = (HashMap<String, String>) GeneralObjectDeserializer.fromJson(dataArray.getJSONObject(i).toString());
                                                                             permissionHash.put(graphData.get("permission").toString(), graphData.get("status").toString());
                                                                         }

                                                                         for (Map.Entry<String, String> entry : permissionHash.entrySet()) {
                                                                             Logging.logInfoIfEnabled(TAG_PARSABLE, "Key = " + entry.getKey() + ", Value = " + entry.getValue(), 4);
                                                                             if (entry.getValue().equalsIgnoreCase("granted")) {
                                                                                 Logging.logInfoIfEnabled(TAG, TAG_PARSABLE + "Adding " + entry.getKey() + " as a granted permission", 3);
                                                                                 permissionSet.add(entry.getKey());
                                                                             } else {
                                                                                 Logging.logInfoIfEnabled(TAG, TAG_PARSABLE + "Not adding " + entry.getKey() + " as a granted permission", 5);
                                                                             }
                                                                         }

                                                                         //We've received a new list of permissions from graph for user
                                                                         //We need to update the cached list of permissions and fenberen prefs
                                                                         updateAllFenberenFbPermissions(AccessToken.getCurrentAccessToken(), permissionSet);

                                                                     } catch (Exception jsonException) {
                                                                         Log.i(TAG, "JSON error " + jsonException.getMessage());
                                                                     }
                                                                 } else {
                                                                     handleFacebookGraphRequestError(response, false);
                                                                 }
                                                             }
                                                         }

    ;

    @Override
    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        // A missing or expired new token clears everything locally. The server unlink is left to
        // the explicit callers of closeAndClearFacebookSession.
        if (currentAccessToken == null || currentAccessToken.isExpired()) {
            closeAndClearFacebookSession(false, null);
        } else {
            Logging.logInfoIfEnabled(TAG, "Facebook - AccessToken is not expired...", 3);
            // Permissions are synced only for non-guest users whose profile already has a Fenberen
            // token.
            if (!UserProfile.isGuest() && FenberenApplication.Fenberen.getProfile().getToken() != null) {
                updateAllFenberenFbPermissions(currentAccessToken, currentAccessToken.getPermissions());
            } else {
                Logging.logInfoIfEnabled(TAG, "Not updating Fenberen FB permissions.  UserProfile is still in Guest type state", 5);
            }
        }
    }

    /**
     * A non-static inner class, so it reads and sets the enclosing helper's post flags.
     */
    public class PostConcertToFacebookTimelineRunnable implements Runnable {

        String concertName, videoPK;

        PostConcertToFacebookTimelineRunnable(String concertName, String videoEntityId) {
            this.concertName = concertName;
            this.videoPK = videoEntityId;
        }

        /**
         * Sets the started flag before posting, so a second run while the first request is in
         * flight sees checkProcessTimelinePost return false and does nothing.
         */
        public void run() {
            boolean shouldPostToFBTimeline = checkProcessTimelinePost(false);
            if (shouldPostToFBTimeline) {
                mFacebookTimelinePostStarted = true;
                postToFacebookTimeline(concertName, videoPK);
            } else {
                Logging.logInfoIfEnabled(TAG, "run :: Not invoking postToFacebookTimeline", 5);
            }
        }
    }

}
