/*
 * Runs sign-in and account creation for the app: email and password login, registration with an
 * optional promo code, password reset, guest sessions, and Facebook, Google and Amazon social
 * login. Each flow hands its network work to an AsyncTask inner class. That task fills the shared
 * field up and, on success, stores it as the application profile, runs the account and
 * subscription check, and records in shared preferences which auto-login route to use next time.
 * doAutoLogin reads those preferences back to pick a route, or falls back to fetching a guest
 * token, which then chains into a guest LoginTask. Progress, errors, completion and analytics
 * events all go to the LoginMessageDelegate given to the constructor.
 */
package com.fenberen.auth.qelloauth;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.syrelia.json.Token;
import com.syrelia.json.UserProfile;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenberen.auth.AuthUtils;
import com.fenberen.auth.qelloauth.interfaces.LoginDelegate;
import com.fenberen.auth.qelloauth.interfaces.LoginMessageDelegate;
import com.fenberen.core.ErrorReturn;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.facebook.FacebookHelper;
import com.fenberen.utils.Logging;
import com.fenberen.utils.FenberenApiSyncListener;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Per-flow state lives in instance fields that the public entry points and the inner tasks share,
 * so two flows started at once both write the same up field. Messages reach Logging only while
 * qLogging is set.
 */
public class FenberenLoginAndReg implements Logging.MessageLogger {
    public static final String TAG = FenberenLoginAndReg.class.getSimpleName();
    /**
     * Used both as a boolean key of its own and as the prefix of the route flags built by
     * appending "FB", "GP" or "AmazonLogin".
     */
    public static final String SHARED_PREF_AUTOLOGIN = "autologin";
    public static final String SHARED_PREF_LOGIN_EMAIL = "fenberen_login_email";
    /**
     * Written by setAutoLogin only after an email login, Base64-encoded next to the "qpe" flag,
     * and read back through decryptPassword.
     */
    public static final String SHARED_PREF_LOGIN_EMAIL_PW = "fenberenPassword";
    /**
     * Remembered so that GetGuestToken can send the previous token on the next guest fetch;
     * removed once any non-guest login succeeds.
     */
    private static final String SHARED_PREF_GUEST_TOKEN = "guestToken";
    /**
     * Error-type codes go in the second argument of onShowLoginError; LoginTask.onPostExecute
     * picks the network code when it classifies a failure as a network failure.
     */
    public static final int LOGIN_REG_ERROR_TYPE_NETWORK = -503;
    private static final int LOGIN_REG_ERROR_TYPE_API = -1000;
    /**
     * Request-type codes go in the first argument of onShowLoginError, next to login types and the
     * literals -1 and -2 used elsewhere.
     */
    private static final int REQUEST_TYPE_REGISTRATION = 4;
    private static final int REQUEST_TYPE_RESET_PASSWORD = 2000;
    private static final int REQUEST_ERROR_TYPE_PASSWORD_RESET = 3000;
    public boolean qLogging = false;
    private LoginMessageDelegate qLoginMessageDelegate = null;
    private String mEmailText;
    private String mPasswordText;
    private String mPromoCodeText;
    /**
     * Profile built by the flow now running; every task replaces it or reads it, and LoginTask
     * stores it as the application profile on success.
     */
    private UserProfile up;
    /**
     * Attached to every UserProfile this class builds; it starts as an empty object so tasks
     * always have a value to pass.
     */
    private JSONObject mPartnerProgramRequestParams = new JSONObject();

    public FenberenLoginAndReg(LoginMessageDelegate delegate) {
        qLoginMessageDelegate = delegate;
    }


    /**
     * This call back is invoked for Facebook Login.
     * Based on the error type appropriate callback would be returned by applying appropriate logic on the resultant {@link LoginResult}
     *
     * @param facebookLoginCallback The callback applied by the parent activity to override default behavior.
     * @return The callback integrated for default facebook login behavior.
     */
    public FacebookCallback<LoginResult> addFacebookLoginCallback(final FacebookCallback<LoginResult> facebookLoginCallback, CallbackManager mFbCallbackManager, LoginManager mFbLoginManager) {
        // logMessage drops this unless qLogging is true.
        logMessage("addFacebookLoginCallback invoked....", Log.DEBUG);
        FacebookCallback<LoginResult> appFacebookCallBack = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "onSuccess() called with: loginResult = [" + loginResult + "]");
                // The token is exchanged with the app's own server only when this login granted
                // the email permission; otherwise the caller's callback gets the raw result and
                // decides what to do.
                if (loginResult.getRecentlyGrantedPermissions().contains("email")) {
                    FenberenLoginAndReg.LoginTask loginTask = new FenberenLoginAndReg.LoginTask();
                    loginTask.loginType = UserProfile.SOCIAL_LOGIN_FACEBOOK;
                    // Sent later by LoginTask with provider code 0, the code its Facebook case
                    // passes.
                    loginTask.facebookAuthToken = loginResult.getAccessToken().getToken();
                    loginTask.execute();
                } else {
                    facebookLoginCallback.onSuccess(loginResult);
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel() called");
                // When a Facebook auto-login is cancelled, the stored login data is reset but the
                // remembered email is kept. Trace: the FB flag and password are removed while
                // SHARED_PREF_AUTOLOGIN stays true, so the next doAutoLogin finds no route and no
                // password and goes to guest login.
                if (FenberenApplication.Fenberen.getSharedPrefs().getBoolean(FenberenLoginAndReg.SHARED_PREF_AUTOLOGIN
                        + "FB", false)) {
                    doSharedPrefLoginDataReset(false);
                }
                facebookLoginCallback.onCancel();
            }

            @Override
            public void onError(FacebookException e) {
                facebookLoginCallback.onError(e);
            }
        };
        // Once registered, Facebook results routed through mFbCallbackManager reach this wrapper
        // and not the caller's callback directly.
        mFbLoginManager.registerCallback(mFbCallbackManager, appFacebookCallBack);

        return appFacebookCallBack;
    }

    /**
     * Precedence is Facebook, then Google, then Amazon, then stored email and password, then
     * guest. Social routes hand control back to the delegate, because the UI has to run the
     * provider sign-in itself.
     */
    public void doAutoLogin(LoginDelegate loginDelegate) {
        final SharedPreferences SP = FenberenApplication.Fenberen.getSharedPrefs();

        mEmailText = SP.getString(FenberenLoginAndReg.SHARED_PREF_LOGIN_EMAIL, null);
        mPasswordText = SP.getString(FenberenLoginAndReg.SHARED_PREF_LOGIN_EMAIL_PW, null);
        // A stored password may be Base64 text, so it is decoded before any login attempt.
        if (mPasswordText != null)
            mPasswordText = decryptPassword(mPasswordText);

        // With auto-login off, every other stored flag is ignored and a guest session starts.
        Boolean autoLogin = SP.getBoolean(FenberenLoginAndReg.SHARED_PREF_AUTOLOGIN, false);
        if (autoLogin) {
            if (SP.getBoolean(FenberenLoginAndReg.SHARED_PREF_AUTOLOGIN + "FB", false)) {
                loginDelegate.doFacebookLogin(FacebookHelper.FB_READ_PERMISSIONS);
            } else if (SP.getBoolean(FenberenLoginAndReg.SHARED_PREF_AUTOLOGIN + "GP", false)) {
                loginDelegate.doGoogleLogin(false);
            } else if (SP.getBoolean(FenberenLoginAndReg.SHARED_PREF_AUTOLOGIN + "AmazonLogin", false)) {
                loginDelegate.doAmazonLogin();
            } else if (!TextUtils.isEmpty(mEmailText) && !TextUtils.isEmpty(mPasswordText)) {
                FenberenLoginAndReg.LoginTask loginTask = new FenberenLoginAndReg.LoginTask();
                loginTask.email = mEmailText;
                loginTask.password = mPasswordText;
                loginTask.loginType = UserProfile.DEFAULT_FENBEREN_LOGIN;
                loginTask.execute();

            } else {
                doGuestLogin();
            }
        } else {
            doGuestLogin();
        }
    }

    /**
     * Sets up with empty credentials before the task starts, because GetGuestToken.onPreExecute
     * and doInBackground both call methods on up.
     */
    public void doGuestLogin() {
        up = new UserProfile("", "", "", "", FenberenApplication.getFenberenPackageUserAgent(), FenberenApplication.Fenberen.appVersion(), FenberenApplication.Fenberen.getDevice());
        GetGuestToken getGuestToken = new GetGuestToken();
        getGuestToken.execute();
    }

    /**
     * Returns false only for an empty email or password, after reporting it with request type -1.
     * A true result means a LoginTask was started, not that the login succeeded.
     */
    public boolean doFenberenLogin(String email, String password) {
        mEmailText = email;
        mPasswordText = password;
        if (TextUtils.isEmpty(mEmailText) || TextUtils.isEmpty(mPasswordText)) {
            qLoginMessageDelegate.onShowLoginError(-1, LOGIN_REG_ERROR_TYPE_API, getString(R.string.Login_FailedEmptyEmailOrPasswordDesc), getString(R.string.General_OK),
                    null, null);
            return false;
        }
        FenberenLoginAndReg.LoginTask loginTask = new FenberenLoginAndReg.LoginTask();
        loginTask.loginType = UserProfile.DEFAULT_FENBEREN_LOGIN;
        loginTask.email = mEmailText;
        loginTask.password = mPasswordText;
        loginTask.execute();
        return true;
    }

    /**
     * Checks the network first and shows a Toast instead of going through the delegate; then
     * validates the email and the passwords, and only on success starts RegisterUser.
     */
    public void doRegister(String emailText, String passwordText, String confirmPasswordText, String promoText) {

        // get email, password, and promo code
        mEmailText = emailText;
        mPasswordText = passwordText;
        mPromoCodeText = promoText;

        // validate user input
        boolean success = false;
        // Only used once a validation fails, where it is always overwritten with that validator's
        // message.
        String errorMessage = getString(R.string.General_Success);
        if (!FenberenApplication.Fenberen.isNetworkAvailable()) {
            Toast.makeText(FenberenApplication.getApplication(), getString(R.string.General_NetworkError), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AuthUtils authUtils = new AuthUtils(FenberenApplication.Fenberen);
        String[] emailCheck = authUtils.validateUserName(mEmailText, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        // Both validators return arrays where index 0 is the string "true" on a pass and index 1
        // holds the message to show.
        String[] passwordCheck = authUtils.validatePasswords(mPasswordText, confirmPasswordText);

        // The password is checked first, so when both checks fail the user sees only the password
        // message.
        if (TextUtils.equals(passwordCheck[0], "true")) {
            if (TextUtils.equals(emailCheck[0], "true")) {
                success = true;
            } else
                errorMessage = emailCheck[1];
        } else
            errorMessage = passwordCheck[1];

        if (success) {
            FenberenLoginAndReg.RegisterUser registerUser = new FenberenLoginAndReg.RegisterUser();
            // register selects the "Registering" progress text and enables the special case for
            // error code 340 in onPostExecute.
            registerUser.register = true;
            registerUser.execute();
        } else {
            qLoginMessageDelegate.onShowLoginError(REQUEST_TYPE_REGISTRATION, REQUEST_TYPE_RESET_PASSWORD, errorMessage,
                    getString(R.string.General_OK), null, null);
        }
    }

    /**
     * Has three outcomes: no network shows a network error, an unusable email asks for one, and
     * anything else opens a confirmation dialog.
     */
    public void doResetPassword(final String emailToResetPassFor) {
        if (!FenberenApplication.Fenberen.isNetworkAvailable()) {
            qLoginMessageDelegate.onShowLoginError(REQUEST_TYPE_RESET_PASSWORD, LOGIN_REG_ERROR_TYPE_NETWORK, getString(R.string.General_NetworkError), getString(R.string.General_OK),
                    null, null);
        }
        // if email is empty or isn't valid, ask for one
        else if (emailToResetPassFor.equals("") || emailToResetPassFor.contains("@@")) {
            // Only an empty string or one containing "@@" is rejected here; any other text goes on
            // to the server.
            qLoginMessageDelegate.onShowLoginError(REQUEST_TYPE_RESET_PASSWORD, REQUEST_ERROR_TYPE_PASSWORD_RESET,
                    getString(R.string.Login_PleaseEnterEmailToResetPW), getString(R.string.General_OK), null, null);
        }
        // otherwise ask the user to confirm the reset
        else {
            // Only the positive button sends the reset request; any other button id shows a
            // not-changed Toast. The dialog is dismissed in both cases.
            qLoginMessageDelegate.onShowLoginMessage(getString(R.string.Login_Password), getString(R.string.Login_ConfirmResetPassword), getString(R.string.General_Yes),
                    getString(R.string.General_Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (id == DialogInterface.BUTTON_POSITIVE) {
                                resetPassword(emailToResetPassFor);
                            } else {
                                Toast
                                        .makeText(FenberenApplication.getApplication(), getString(R.string.Login_PasswordHasNotBeenChanged),
                                                Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Decodes Base64 only when the "qpe" flag is set and the text is non-empty; otherwise the
     * input comes back unchanged, so a value stored without the flag is used as is. new String
     * uses the platform default charset, which matches getBytes() in setAutoLogin.
     */
    private static String decryptPassword(String encodedPW) {
        String decryptedPW = null;
        final boolean enOK = FenberenApplication.Fenberen.getSharedPrefs().getBoolean("qpe", false);
        if (enOK && !TextUtils.isEmpty(encodedPW)) {
            byte[] decodedValue = Base64.decode(encodedPW, Base64.DEFAULT);
            decryptedPW = new String(decodedValue);
        } else
            decryptedPW = encodedPW;
        return decryptedPW;
    }

    /**
     * Clears the three social route flags, the Facebook link flags, the stored password and its
     * "qpe" flag, but leaves SHARED_PREF_AUTOLOGIN itself. With no route and no password left,
     * doAutoLogin then falls through to a guest login.
     */
    public void doSharedPrefLoginDataReset(boolean clearRememberedEmailToo) {
        // we also unlink from fb
        removeSetting(SHARED_PREF_AUTOLOGIN + "GP");
        removeSetting(SHARED_PREF_AUTOLOGIN + "AmazonLogin");
        removeSetting(SHARED_PREF_AUTOLOGIN + "FB");
        removeSetting("facebookLinked");
        removeSetting("publishWatched");
        removeSetting(SHARED_PREF_LOGIN_EMAIL_PW);
        removeSetting("qpe");

        if (clearRememberedEmailToo) {
            removeSetting(SHARED_PREF_LOGIN_EMAIL);
        }
    }

    /**
     * Each preference helper forwards to the application object; the writes and removals always
     * pass true as the third argument.
     */
    private void addBoolean(String setting, boolean b) {
        FenberenApplication.Fenberen.addBoolean(setting, b, true);
    }

    private void addSetting(String setting, String value) {
        FenberenApplication.Fenberen.addSetting(setting, value, true);
    }

    private String getSetting(String setting) {
        return FenberenApplication.Fenberen.getSetting(setting);
    }

    private String getString(int stringId) {
        return FenberenApplication.Fenberen.getString(stringId);
    }

    private void removeSetting(String setting) {
        FenberenApplication.Fenberen.removeSetting(setting, true);
    }

    /**
     * Builds a throwaway profile carrying only the email, so the reset does not touch up or any
     * login in progress.
     */
    private void resetPassword(String email) {

        // add email to user profile
        UserProfile tempUserProfile = new UserProfile(email, "", "", "", FenberenApplication.getFenberenPackageUserAgent(), FenberenApplication.Fenberen.appVersion(),
                FenberenApplication.Fenberen.getDevice());

        qLoginMessageDelegate.onRegLoginStart(getString(R.string.Login_ResettingPasswordInProgress));
        {
            // The listener's callback receives the result map; success is read from its "success"
            // key.
            tempUserProfile.forgotPassword(FenberenApplication.getApplication(), R.string.web_services, R.string.secure_web_services, new FenberenApiSyncListener() {
                @Override
                public void onResponseReceived(HashMap result1, String outputFormat, String successfulMsg, String failedMsg) {

                    boolean success = false;
                    // The progress shown by onRegLoginStart is cleared before the result is read,
                    // so it goes away on both outcomes.
                    qLoginMessageDelegate.onResetLayout();

                    try {
                        // If the key is missing the null unboxing throws, and a non-Boolean value
                        // fails the cast; both are caught and counted as failure.
                        success = (Boolean) result1.get("success");
                    } catch (Exception ex) {
                        Logging.logInfoIfEnabled(TAG, ex.toString(), Log.ERROR);
                        success = false;
                    }

                    if (success) {
                        qLoginMessageDelegate.onShowLoginMessage(getString(R.string.Login_PasswordResetText), getString(R.string.Login_PasswordResetSuccessfulCheckYoEmail),
                                getString(R.string.General_OK), null, null);
                        // After a successful reset the old stored password is dropped, so
                        // auto-login will not retry it and goes to the guest route.
                        removeSetting(SHARED_PREF_LOGIN_EMAIL_PW);
                    } else
                        qLoginMessageDelegate.onShowLoginMessage(getString(R.string.General_Error), getString(R.string.Login_PasswordCouldNotBeReset),
                                getString(R.string.General_OK), null, null);
                }
            });
        }
    }


    /**
     * Runs the promo check and the registration off the UI thread; its flags are then read on the
     * UI thread in onPostExecute to decide between a promo Toast, a follow-up LoginTask or an
     * error dialog.
     */
    private class RegisterUser extends AsyncTask<Void, Void, Void> {
        boolean register = false;
        boolean registerSuccess = false;
        boolean isPromoCodeEntered = false;
        boolean isPromoCodeValid = false;

        @Override
        protected Void doInBackground(Void... params) {

            // A promo code made only of whitespace counts as none entered.
            if (!mPromoCodeText.trim().equals(""))
                isPromoCodeEntered = true;

            // This profile is kept in up so that the LoginTask with afterRegistration set logs in
            // with the same object and credentials.
            up = new UserProfile(mEmailText, mPasswordText, "", "", FenberenApplication.getFenberenPackageUserAgent(), FenberenApplication.Fenberen.appVersion(),
                    FenberenApplication.Fenberen.getDevice());

            //Check for promo code if necessary
            if (isPromoCodeEntered) {
                try {
                    isPromoCodeValid = up.checkPromoCode(FenberenApplication.getApplication(), mPromoCodeText.trim(), R.string.web_services, R.string.secure_web_services);
                } catch (Exception e) {
                    e.printStackTrace();
                    isPromoCodeValid = false;
                }

                //see if promo code is valid
                logMessage("User is using Promo Code which is valid: " + isPromoCodeValid, Log.DEBUG);
                // An invalid or failed promo check stops here, before Register runs, so no account
                // is created.
                if (!isPromoCodeValid)
                    return null;
            }

            //Register user
            try {
                // Any exception counts as failure; up.getError() then supplies the reason shown to
                // the user.
                registerSuccess = up.Register(FenberenApplication.getApplication(), R.string.web_services, R.string.secure_web_services);
            } catch (Exception e) {
                registerSuccess = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Show alert if bad promo code was given
            if (isPromoCodeEntered && !isPromoCodeValid) {
                String toastMessage = getString(R.string.Login_PromoAlertMsg);
                Toast.makeText(FenberenApplication.getApplication(), toastMessage, Toast.LENGTH_LONG).show();
            } else if (registerSuccess) // Success!
            {
                trackActivityEvent("Login", "registration form", "registered", 1);
                try {
                    // afterRegistration makes LoginTask reuse up; assignPromoCode is true only
                    // when a promo was entered and found valid.
                    FenberenLoginAndReg.LoginTask loginTask = new FenberenLoginAndReg.LoginTask();

                    loginTask.loginType = UserProfile.DEFAULT_FENBEREN_LOGIN;
                    loginTask.afterRegistration = true;
                    loginTask.assignPromoCode = isPromoCodeValid;
                    loginTask.execute();
                    // Returning here skips onResetLayout below; the LoginTask's own onPostExecute
                    // resets the layout instead.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else // Account creation failed. Let the user know why
            {
                String errorMessage = getString(R.string.Login_ErrorCreatingAccount);
                // Only numeric error codes are mapped. For example, "340" during registration
                // gives the already-registered message, another number goes through ErrorReturn,
                // and non-numeric text such as "abc" fails parseInt and leaves the generic
                // message.
                if (up.getError() != null) {
                    boolean isInteger = false;
                    try {
                        Integer.parseInt(up.getError());
                        isInteger = true;
                    } catch (Exception ex) {
                        isInteger = false;
                        ex.printStackTrace();
                    }

                    if (isInteger) {
                        String errCode = up.getError();
                        if (errCode.equals("340") && register)
                            errorMessage = getString(R.string.Login_EmailAlreadyRegistredOrInvalid);
                        else
                            errorMessage = ErrorReturn.getErrorString(FenberenApplication.getApplication(), errCode);
                    }
                }

                qLoginMessageDelegate.onShowLoginError(REQUEST_TYPE_REGISTRATION, LOGIN_REG_ERROR_TYPE_API, errorMessage,
                        getString(R.string.General_OK), null, null);
            }

            // Reached only on the invalid-promo and failure paths.
            qLoginMessageDelegate.onResetLayout();
        }

        @Override
        protected void onPreExecute() {
            // The text depends on register, which doRegister sets to true before starting the
            // task.
            String loadIndicatorText = (register) ? getString(R.string.Login_Registering) : getString(R.string.General_LoggingIn);
            qLoginMessageDelegate.onRegLoginStart(loadIndicatorText);
        }


    }

    /**
     * Started by LoginTask.onPostExecute when assignPromoCode is set, so it reads the token of the
     * profile that LoginTask has just stored in the application.
     */
    private class AssignPromoTask extends AsyncTask<Void, Void, Void> {
        //Called after the registration succeeds with a valid promo code

        private boolean isPromoCodeActivated;

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception during activation counts as not activated, and the user is told so in
            // the Toast.
            try {
                //Assign the promo code to the user
                isPromoCodeActivated = UserProfile.assignPromoCodeToUser(FenberenApplication.getApplication(), mPromoCodeText.trim(), FenberenApplication.Fenberen.getProfile()
                        .getToken().getToken(), R.string.web_services, R.string.secure_web_services);
            } catch (Exception e) {
                e.printStackTrace();
                isPromoCodeActivated = false;
            }
            logMessage("Activation of promo code: " + isPromoCodeActivated, Log.DEBUG);
            try {
                // Repeats the account and subscription check after activation, so the subscription
                // fields on the application reflect the account as it is after the promo call; a
                // network failure here is only printed.
                runMassiveAccountSubscriptionCheck(up);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The flow finishes whether or not activation worked; only the Toast differs.
            qLoginMessageDelegate.onResetLayout();

            // Finish the login activity
            qLoginMessageDelegate.onFinishLoginReg(FenberenApplication.Fenberen.getProfile().getLoginType());

            // Show a Toast that tells the user the status of their promo code
            String toastMessage = (isPromoCodeActivated) ? getString(R.string.Login_PromoToastSuccess) : getString(R.string.Login_PromoToastError);
            Toast.makeText(FenberenApplication.getApplication(), toastMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            qLoginMessageDelegate.onRegLoginStart(getString(R.string.General_LoggingIn));
        }
    }

    /**
     * Callers set the public fields before execute: loginType picks the branch, and only the
     * matching token or the email and password are read.
     */
    public class LoginTask extends AsyncTask<Void, Void, Void> {
        public int loginType = UserProfile.DEFAULT_FENBEREN_LOGIN;
        public String googleAuthToken = null;
        public String facebookAuthToken = null;
        public String amazonAuthToken = null;
        public String email = null;
        public String password = null;
        /**
         * Set only by RegisterUser; it makes the email branch reuse up instead of building a new
         * profile.
         */
        private boolean afterRegistration = false;
        /**
         * Stays null for social failures and for unexpected exceptions, so the error dialog can
         * get a null message unless the network path overwrites it.
         */
        private String loginAttemptErrorMessage;
        private boolean loginTokenReceived = false;
        private boolean assignPromoCode;
        /**
         * Set by an IOException during login or during the subscription check; onPostExecute reads
         * it only when the login failed.
         */
        private boolean isNetworkFailure = false;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                boolean valuesSaved = false;

                // A loginType that matches no case leaves loginTokenReceived false and ends in the
                // failure branch further down.
                switch (loginType) {
                    case UserProfile.DEFAULT_FENBEREN_LOGIN: {
                        // login after registering
                        if (afterRegistration) {
                            //A guest sends its own token so the accounts can be merged
                            up.setPartnerProgramParams(mPartnerProgramRequestParams);
                            // UserProfile.isGuest() reflects the current application session, and
                            // the guest token is read from the application profile, not from up.
                            valuesSaved = (UserProfile.isGuest()) ?
                                    up.loginAfterRegisteringGuest(FenberenApplication.getApplication(), FenberenApplication.Fenberen.getProfile().getToken().getToken(), R.string.web_services, R.string.secure_web_services).booleanValue()
                                    : up.loginAfterRegistering(FenberenApplication.getApplication(), R.string.web_services, R.string.secure_web_services).booleanValue();
                            loginTokenReceived = valuesSaved;
                        } // do a regular fenberen login
                        else {
                            // Built from this task's own email and password fields, not from
                            // mEmailText and mPasswordText.
                            up = new UserProfile(email, password, "", "", FenberenApplication.getFenberenPackageUserAgent(), FenberenApplication.Fenberen.appVersion(),
                                    FenberenApplication.Fenberen.getDevice());
                            up.setPartnerProgramParams(mPartnerProgramRequestParams);
                            valuesSaved = (UserProfile.isGuest()) ?
                                    up.NormalLoginGuest(FenberenApplication.getApplication(), FenberenApplication.Fenberen.getProfile().getToken()
                                            .getToken(), R.string.web_services, R.string.secure_web_services).booleanValue()
                                    : up.NormalLogin(FenberenApplication.getApplication(), R.string.web_services, R.string.secure_web_services).booleanValue();
                            loginTokenReceived = valuesSaved;
                        }
                        break;
                    }
                    case UserProfile.SOCIAL_LOGIN_FACEBOOK: {
                        up = new UserProfile("", "", "", "", FenberenApplication.getFenberenPackageUserAgent(), FenberenApplication.Fenberen.appVersion(),
                                FenberenApplication.Fenberen.getDevice());
                        up.setPartnerProgramParams(mPartnerProgramRequestParams);
                        //**!IMPORTANT**:If current user is a Guest we will send the credentials for Social
                        valuesSaved = (UserProfile.isGuest()) ?
                                up.doSocialLoginGuest(FenberenApplication.getApplication(), 0, facebookAuthToken, FenberenApplication.Fenberen.getProfile()
                                        .getToken().getToken(), R.string.web_services, R.string.secure_web_services)
                                : up.doSocialLogin(FenberenApplication.getApplication(), 0, facebookAuthToken, R.string.web_services, R.string.secure_web_services);
                        loginTokenReceived = valuesSaved;
                        break;
                    }
                    case UserProfile.SOCIAL_LOGIN_GOOGLEPLUS: {
                        up = new UserProfile("", "", "", "", FenberenApplication.getFenberenPackageUserAgent(), FenberenApplication.Fenberen.appVersion(),
                                FenberenApplication.Fenberen.getDevice());
                        up.setPartnerProgramParams(mPartnerProgramRequestParams);
                        //**!IMPORTANT**:If current user is a Guest we will send the credentials for Social
                        valuesSaved = UserProfile.isGuest() ?
                                up.doSocialLoginGuest(FenberenApplication.getApplication(), 1, googleAuthToken, FenberenApplication.Fenberen.getProfile()
                                        .getToken().getToken(), R.string.web_services, R.string.secure_web_services)
                                : up.doSocialLogin(FenberenApplication.getApplication(), 1, googleAuthToken, R.string.web_services, R.string.secure_web_services);
                        loginTokenReceived = valuesSaved;
                        break;
                    }
                    case UserProfile.SOCIAL_LOGIN_AMAZON: {
                        up = new UserProfile("", "", "", "", FenberenApplication.getFenberenPackageUserAgent(), FenberenApplication.Fenberen.appVersion(),
                                FenberenApplication.Fenberen.getDevice());
                        up.setPartnerProgramParams(mPartnerProgramRequestParams);
                        //**!IMPORTANT**:If current user is a Guest we will send the credentials for Social
                        valuesSaved = UserProfile.isGuest() ?
                                up.doSocialLoginGuest(FenberenApplication.getApplication(), 2, amazonAuthToken, FenberenApplication.Fenberen.getProfile()
                                        .getToken().getToken(), R.string.web_services, R.string.secure_web_services)
                                : up.doSocialLogin(FenberenApplication.getApplication(), 2, amazonAuthToken, R.string.web_services, R.string.secure_web_services);
                        loginTokenReceived = valuesSaved;
                        break;
                    }
                    // No server call is made here because GetGuestToken has already stored the
                    // token in up; success depends only on the network being available.
                    case UserProfile.GUEST_LOGIN: {
                        //The guest token has already been fetched
                        if (FenberenApplication.Fenberen.isNetworkAvailable())
                            loginTokenReceived = valuesSaved = true;
                        else
                            throw new IOException();
                        break;
                    }
                }
            } catch (IOException ex) {
                // Throws from any branch, including the offline guest case, end up here and are
                // marked as network failures for onPostExecute.
                loginAttemptErrorMessage = getString(R.string.General_NetworkError);
                loginTokenReceived = false;
                isNetworkFailure = true;
            } catch (Exception ex) {
                // Other exceptions fail the login without a message here; the email and guest
                // types get one in the failure branch below.
                ex.printStackTrace();
                loginTokenReceived = false;
            }

            // If we have successfully logged in, write those values to the userProfile
            if (loginTokenReceived) {
                // A failure while fetching the updated profile turns the login back into a failure
                // with a retry message.
                try {
                    // Save the the updated profile
                    if (up.getIsSocialLoginNewUser()) {
                        //Track event for All the Social Login Registrations
                        trackSocialLoginRegistrationEvent(loginType);
                    }
                    // For non-guest logins the full profile is fetched and the stored guest token
                    // is dropped, so the next guest session gets a new token.
                    if (loginType != UserProfile.GUEST_LOGIN) {
                        up = up.GetUpdatedProfile(FenberenApplication.getApplication(), up, R.string.web_services, R.string.secure_web_services);
                        FenberenApplication.Fenberen.removeSetting(SHARED_PREF_GUEST_TOKEN, true);
                    } else { //if it's a guest mark the loginType
                        up.setLoginType(UserProfile.GUEST_LOGIN);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    loginTokenReceived = false;
                    loginAttemptErrorMessage = getString(R.string.Login_ErrorLoggingInRetry);
                }

                // A null result from GetUpdatedProfile is also treated as failure.
                if (loginTokenReceived && up != null) {
                    // The profile is stored before the subscription check, so an error in that
                    // check does not undo the login; an IOException only sets isNetworkFailure
                    // while loginTokenReceived stays true.
                    FenberenApplication.Fenberen.setProfile(up);

                    try {
                        runMassiveAccountSubscriptionCheck(up);
                    } catch (IOException e) {
                        isNetworkFailure = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    loginTokenReceived = false;
                    loginAttemptErrorMessage = getString(R.string.Login_ErrorLoggingInRetry);
                }

                // save our autologin info.
                if (loginTokenReceived)
                    setAutoLogin(true, loginType);
                // clear up any provider statuses if not guest type
                if (loginType != UserProfile.GUEST_LOGIN)
                    FacebookHelper.sanitizeProfileProviderStatus(FenberenApplication.Fenberen.getProfile());
            } else {
                // Social failures keep whatever message was already set; email and guest failures
                // take the server error, or the wrong-credentials text when the server sent none.
                if (loginType != UserProfile.SOCIAL_LOGIN_FACEBOOK && loginType != UserProfile.SOCIAL_LOGIN_GOOGLEPLUS && loginType != UserProfile.SOCIAL_LOGIN_AMAZON) {
                    loginAttemptErrorMessage = (up.getError() != null) ? up.getError() : getString(R.string.Login_LoginFailedUnPwComboIncorrect);
                }
            }
            return null;
        }

        /**
         * The default label "login" covers email and password logins.
         */
        private void trackLoginEvent(int loginType) {
            String value = "login";
            switch (loginType) {
                case UserProfile.SOCIAL_LOGIN_FACEBOOK:
                    value = "facebook login";
                    break;
                case UserProfile.SOCIAL_LOGIN_GOOGLEPLUS:
                    value = "googlePlus login";
                    break;
                case UserProfile.SOCIAL_LOGIN_AMAZON:
                    value = "amazon login";
                    break;
                case UserProfile.GUEST_LOGIN:
                    value = "guest login";
                    break;
                default:
                    break;
            }
            // Every login event is sent with value 1 under category "Login" and action "login".
            trackActivityEvent("Login", "login", value, 1);
        }

        @Override
        protected void onPostExecute(Void result) {

            // Clears progress before any outcome, including the hand-off to AssignPromoTask, which
            // shows its own indicator.
            qLoginMessageDelegate.onResetLayout();

            if (loginTokenReceived) {
                trackLoginEvent(loginType);
                // When a promo must be assigned, AssignPromoTask calls onFinishLoginReg itself, so
                // that call happens only once.
                if (assignPromoCode) {
                    AssignPromoTask assignPromoCodeTask = new AssignPromoTask();
                    assignPromoCodeTask.execute();
                } else {
                    qLoginMessageDelegate.onFinishLoginReg(loginType);
                }
            } else {
                // Example: an offline guest attempt throws IOException, which sets
                // isNetworkFailure and selects the network code. A server error equal to the
                // network error text does the same. Anything else gets the API code.
                int errCode = (isNetworkFailure || up == null || (up.getError() != null && up.getError().equals(getString(R.string.General_NetworkError))))
                        ? LOGIN_REG_ERROR_TYPE_NETWORK : LOGIN_REG_ERROR_TYPE_API;
                // network failure defined specifically, to give better error messaging
                if (errCode == LOGIN_REG_ERROR_TYPE_NETWORK) {
                    // The network-unavailable text replaces any message set earlier.
                    loginAttemptErrorMessage = getString(R.string.General_NetworkUnavailable);
                }

                qLoginMessageDelegate.onShowLoginError(loginType, errCode, loginAttemptErrorMessage, getString(R.string.General_OK),
                        null, null);
            }
        }

        @Override
        protected void onPreExecute() {
            // Guest logins skip the indicator because GetGuestToken.onPreExecute has already shown
            // its Loading text.
            if (loginType != UserProfile.GUEST_LOGIN)
                qLoginMessageDelegate.onRegLoginStart(getString(R.string.General_LoggingIn));
        }

        //Called when a New User is Registered with Social Login
        void trackSocialLoginRegistrationEvent(int loginType) {
            // Any type other than the three social ones is labelled "Undefined".
            String eventLabel = "Undefined";
            switch (loginType) {
                case UserProfile.SOCIAL_LOGIN_FACEBOOK:
                    eventLabel = "registered facebook";
                    break;
                case UserProfile.SOCIAL_LOGIN_GOOGLEPLUS:
                    eventLabel = "registered googlePlus";
                    break;
                case UserProfile.SOCIAL_LOGIN_AMAZON:
                    eventLabel = "registered amazon";
                    break;
                default:
                    break;
            }
            trackActivityEvent("Login", "registration form", eventLabel, 1);
        }
    }

    /**
     * Fetches or refreshes a guest token in the background, stores it on up, and on success saves
     * it and starts a guest LoginTask.
     */
    private class GetGuestToken extends AsyncTask<Void, Void, Void> {
        String guestToken = null;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The token saved by the previous guest session is sent along so the server can
                // refresh it instead of issuing a fresh one.
                String lastGuestTokenUsed = getSetting(SHARED_PREF_GUEST_TOKEN);
                guestToken = up.getOrRefreshGuestToken(FenberenApplication.getApplication(), mPartnerProgramRequestParams, lastGuestTokenUsed, R.string.web_services, R.string.secure_web_services);
                Token guestSessionToken = new Token(guestToken);
                up.setToken(guestSessionToken);

            } catch (Exception ex) {
                // Any failure, including an exception from building the Token, leaves guestToken
                // null and leads to the error branch.
                guestToken = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            //Do login fires directly when a guest token is received
            if (guestToken != null) {
                // Saved before the guest login starts so the next GetGuestToken can send it.
                addSetting(SHARED_PREF_GUEST_TOKEN, guestToken);

                FenberenLoginAndReg.LoginTask loginTask = new FenberenLoginAndReg.LoginTask();
                loginTask.loginType = UserProfile.GUEST_LOGIN;
                loginTask.execute();
            } else {
                // Reported with request type -2 and the network error type whatever the cause was.
                qLoginMessageDelegate.onShowLoginError(-2, LOGIN_REG_ERROR_TYPE_NETWORK, getString(R.string.General_NetworkUnavailable), getString(R.string.General_OK),
                        null, null);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and needs up, which doGuestLogin has
            // already set.
            up.setPartnerProgramParams(mPartnerProgramRequestParams);
            qLoginMessageDelegate.onRegLoginStart(getString(R.string.General_Loading));
        }
    }

    /**
     * Checks the whole account first, then the subscription through both the web service and the
     * billing API, and stores a single combined expiration on the application object.
     */
    private void runMassiveAccountSubscriptionCheck(UserProfile up) throws IOException {
        //The order of operations are: check entire account information, then check subscriptions
        UserProfile.checkAccount(FenberenApplication.getApplication(), R.string.web_services, R.string.secure_web_services);

        // The token comes from the profile passed in, which the callers have already stored as the
        // application profile.
        HashMap<String, Object> response = UserProfile.checkSubscription(FenberenApplication.getApplication(), up.getToken(), R.string.web_services, R.string.secure_web_services);
        HashMap<String, Object[]> premResponse = UserProfile.checkSubscriptionWithBillingApi(FenberenApplication.getApplication(), up.getToken());

        FenberenApplication.Fenberen.subscriptionNotify = (Boolean) response.get("notify");
        // The expiration is derived from both responses and is treated as milliseconds since the
        // epoch.
        long endTime = UserProfile.getExpirationTime(response, premResponse);
        Date subscriptionDate = new Date(endTime); // expiration time in ms since epoch
        // Formatted with the medium date style of the default locale, next to the raw millisecond
        // value.
        FenberenApplication.Fenberen.subscriptionDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(subscriptionDate);
        FenberenApplication.Fenberen.subscriptionTime = endTime;
        logMessage("SubscriptionNotify = " + Boolean.toString(FenberenApplication.Fenberen.subscriptionNotify), Log.DEBUG);
    }

    /**
     * Each route clears the other route flags so that at most one is left for doAutoLogin; a
     * password is stored only for email logins. Guest logins hit the default branch and only turn
     * the auto-login flag on.
     */
    private void setAutoLogin(Boolean login, int loginType) {
        addBoolean(FenberenLoginAndReg.SHARED_PREF_AUTOLOGIN, login);

        // only save email if it isn't "guest user"
        if (!up.getEmail().equals("Guest User")) {
            addSetting(FenberenLoginAndReg.SHARED_PREF_LOGIN_EMAIL, up.getEmail());
        }

        // we also unlink from fb, gp
        switch (loginType) {
            case UserProfile.SOCIAL_LOGIN_FACEBOOK:
                removeSetting(SHARED_PREF_AUTOLOGIN + "GP");
                removeSetting(SHARED_PREF_AUTOLOGIN + "AmazonLogin");
                removeSetting(SHARED_PREF_LOGIN_EMAIL_PW);
                removeSetting("qpe");
                // The stored password and its flag are removed above, so a later auto-login cannot
                // fall back to email on this account.
                addBoolean(FenberenLoginAndReg.SHARED_PREF_AUTOLOGIN + "FB", login);
                break;
            case UserProfile.SOCIAL_LOGIN_GOOGLEPLUS:
                removeSetting(SHARED_PREF_AUTOLOGIN + "FB");
                removeSetting(SHARED_PREF_AUTOLOGIN + "AmazonLogin");
                removeSetting("facebookLinked");
                removeSetting("publishWatched");
                removeSetting(SHARED_PREF_LOGIN_EMAIL_PW);
                removeSetting("qpe");
                addBoolean(FenberenLoginAndReg.SHARED_PREF_AUTOLOGIN + "GP", login);
                break;
            case UserProfile.SOCIAL_LOGIN_AMAZON:
                removeSetting(SHARED_PREF_AUTOLOGIN + "GP");
                removeSetting("facebookLinked");
                removeSetting("publishWatched");
                removeSetting(SHARED_PREF_AUTOLOGIN + "FB");
                removeSetting(SHARED_PREF_LOGIN_EMAIL_PW);
                removeSetting("qpe");
                addBoolean(FenberenLoginAndReg.SHARED_PREF_AUTOLOGIN + "AmazonLogin", login);
                break;
            case UserProfile.DEFAULT_FENBEREN_LOGIN:
                removeSetting(SHARED_PREF_AUTOLOGIN + "FB"); // any previous
                removeSetting("facebookLinked");
                removeSetting("publishWatched");
                removeSetting(SHARED_PREF_AUTOLOGIN + "GP");
                removeSetting(SHARED_PREF_AUTOLOGIN + "AmazonLogin");
                // An empty or null password is not written.
                if (up.getPassword() != null && !up.getPassword().equals("")) {
                    String password = up.getPassword();
                    // The flag is written together with the encoded password so decryptPassword
                    // knows to decode it. For example, "pw" is stored as "cHc=", followed by the
                    // line break that Base64.DEFAULT adds.
                    addBoolean("qpe", true);
                    addSetting(SHARED_PREF_LOGIN_EMAIL_PW, Base64.encodeToString(password.getBytes(), Base64.DEFAULT));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Analytics go only through the delegate, which receives category, action, label and value
     * unchanged.
     */
    private void trackActivityEvent(String category, String action, String label, int value) {
        qLoginMessageDelegate.onTrackLoginEvent(category, action, label, value);

    }

    /**
     * Tasks read this field when they build their profile, so it must be set before a flow starts
     * to apply to that flow.
     */
    public void setFenberenPartnerProgramParams(@NonNull JSONObject partnerProgramRequestParams) {
        logMessage("setFenberenPartnerProgramParams :: " + "Invoked....", Log.DEBUG);
        mPartnerProgramRequestParams = partnerProgramRequestParams;
    }


    @Override
    public void logMessage(String message, int priority) {
        // Messages are dropped unless qLogging is true; the tasks send their debug output through
        // here.
        if (qLogging) {
            Logging.logInfoIfEnabled(TAG, message, priority);
        }
    }
}
