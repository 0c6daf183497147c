package com.fenberen.auth.qelloauth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syrelia.json.UserProfile;
import com.fenberen.auth.qelloauth.interfaces.LoginDelegate;
import com.fenberen.auth.qelloauth.interfaces.LoginMessageDelegate;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.facebook.FacebookHelper;
import com.fenberen.handheld.fragments.FenberenDialogFragment;
import com.fenberen.services.FenberenFirebaseInstanceIDService;
import com.fenberen.services.FenberenFirebaseMessagingService;
import com.fenberen.utils.AmazonLoginHelper;
import com.fenberen.utils.FirebaseApiKey;
import com.fenberen.utils.GooglePlusHelper;
import com.fenberen.utils.HasOffersTrackingHelper;
import com.fenberen.utils.Logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Login-aware base activity. It owns the login and registration machinery (FenberenLoginAndReg,
 * Facebook, Google, Amazon, HasOffers), shows the sign-in dialog and passes login progress on to
 * the registered LoginMessageDelegates. With no delegate registered, a finished login runs
 * processPostLogin and messages are shown by the activity itself.
 */
public class AuthActivity extends FenberenActivity implements LoginDelegate, LoginMessageDelegate {

	private static final String TAG = AuthActivity.class.getSimpleName();

	public FenberenLoginAndReg mFenberenLoginAndRegHelper;
	public FacebookHelper qFacebookHelper;
	protected CallbackManager qFacebookCallbackManager;
	/** Created on the first Google sign-in (or when the stored login is a Google one), so it may be null. */
	public GooglePlusHelper gpsHelper;
	public HasOffersTrackingHelper mHasOffersTrackingHelper;
	/**
	 * Each dispatch loop below walks a copy of this list, so a delegate can remove itself while it
	 * is being notified without a ConcurrentModificationException.
	 */
	protected List<LoginMessageDelegate> qFenberenLoginMessageDelegates = new ArrayList<>();
	private AmazonLoginHelper qAmazonLoginHelper;

	/** Reports a Facebook login that did not end in a Fenberen login (cancel, error, email refused). */
	private final FacebookCallback<LoginResult> qFacebookLoginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			// FenberenLoginAndReg only calls this when the email permission was not granted.
			Logging.logInfoIfEnabled(TAG, "Facebook login :: email permission not granted", Log.WARN);
			// The Facebook session without the email permission is dropped and not kept next to
			// the Fenberen login.
			LoginManager.getInstance().logOut();
			onShowLoginError(UserProfile.SOCIAL_LOGIN_FACEBOOK, FacebookHelper.FB_EMAIL_PERMISSION_DENIED,
					getString(R.string.Login_ErrorLoggingInRetry), getString(R.string.General_OK), null, null);
			loginAsGuestIfNoSession();
		}

		@Override
		public void onCancel() {
			Logging.logInfoIfEnabled(TAG, "Facebook login :: cancelled", Log.INFO);
			onResetLayout();
			loginAsGuestIfNoSession();
		}

		@Override
		public void onError(FacebookException error) {
			Logging.logInfoIfEnabled(TAG, "Facebook login :: " + error.toString(), Log.WARN);
			// When there is no session, the error dialog is not shown and a guest login runs
			// instead.
			if (FenberenApplication.amIDead()) {
				loginAsGuestIfNoSession();
			} else {
				onShowLoginError(UserProfile.SOCIAL_LOGIN_FACEBOOK, FenberenLoginAndReg.LOGIN_REG_ERROR_TYPE_NETWORK,
						getString(R.string.Login_ErrorLoggingInRetry), getString(R.string.General_OK), null, null);
			}
		}
	};

	/**
	 * Dialog that hosts the SignInCredentialsFragment. Its arguments carry the redirect request
	 * code (read by SignInCredentialsFragment after login) and the sign-in fragment type.
	 */
	public static class SignInDialogFragment extends FenberenDialogFragment {
		public static final String TAG = SignInDialogFragment.class.getSimpleName();

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// On recreation the fragment manager restores the child fragment but not the listener
			// set through the setter, so the listener is set again.
			Fragment signInFragment = getChildFragmentManager().findFragmentByTag(SignInCredentialsFragment.TAG);
			if (signInFragment == null) {
				SignInCredentialsFragment signInCredentialsFragment = new SignInCredentialsFragment();
				Bundle args = new Bundle();
				// The arguments are set by requestLoginUI, the place where this dialog is created.
				args.putInt(SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE, getArguments().getInt(SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE));
				signInCredentialsFragment.setArguments(args);
				signInCredentialsFragment.setFragmentTransactionListener(this);
				runFragmentTransaction(signInCredentialsFragment, SignInCredentialsFragment.TAG);
			} else {
				((SignInCredentialsFragment) signInFragment).setFragmentTransactionListener(this);
			}

			// The switch opens the dialog again with the other sign-in type and the same redirect.
			final int type = getArguments().getInt(SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE);
			final int otherType = type == SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE_NEW_USER
					? SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE_EXISTING_USER : SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE_NEW_USER;
			TextView switchType = (TextView) view.findViewById(R.id.dialog_fragment_switch_type);
			switchType.setText(otherType == SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE_NEW_USER ? R.string.Login_SignUpForFenberen : R.string.Login_SignInToFenberen);
			switchType.setVisibility(View.VISIBLE);
			switchType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AuthActivity authActivity = (AuthActivity) getActivity();
					// The old dialog must be removed before requestLoginUI runs. Otherwise its
					// check at the top would still find a SignInDialogFragment under the same tag
					// and show nothing.
					dismissAllowingStateLoss();
					authActivity.getSupportFragmentManager().executePendingTransactions();
					authActivity.requestLoginUI(getArguments().getInt(DIALOG_FRAGMENT_REDIRECT), otherType);
				}
			});
		}
	}

	/*
	 * Life cycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These helpers are created before anything else uses them. onResume and the Facebook
		// callbacks need them to be non-null.
		mFenberenLoginAndRegHelper = new FenberenLoginAndReg(this);
		qFacebookCallbackManager = CallbackManager.Factory.create();
		qFacebookHelper = new FacebookHelper(this);
		qFacebookHelper.setMessageDelegate(this);
		mHasOffersTrackingHelper = new HasOffersTrackingHelper(this);

		// The drawer and the TV settings read the Google account of a stored Google login.
		if (FenberenApplication.Fenberen.getSharedPrefs().getBoolean(GooglePlusHelper.GPLUS_SHARED_PREF_AUTOLOGIN_GP, false)) {
			// gpsHelper is created before checkSignedInUser is called on it.
			initGooglePlusHelper();
			gpsHelper.checkSignedInUser();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mHasOffersTrackingHelper.setReferralSources(this);
		mHasOffersTrackingHelper.measureSession();
	}

	@Override
	public void onDestroy() {
		// Facebook tracking is stopped while the activity is still valid, before super.onDestroy.
		qFacebookHelper.stopTracking();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is forwarded. The Facebook callback manager handles only its own request
		// codes.
		qFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

		// With a null gpsHelper, no Google sign-in was started by this activity instance, and the
		// result is ignored.
		if (requestCode == GooglePlusHelper.RC_SIGN_IN && gpsHelper != null) {
			gpsHelper.getSignInAccountFromIntentData(data);
			// A cancelled or failed Google sign-in leaves no account
			if (gpsHelper.getSignInAccount() == null) {
				onResetLayout();
				loginAsGuestIfNoSession();
			}
		}
	}

	/*
	 * LoginDelegate
	 */

	@Override
	public void addLoginMessageDelegate(LoginMessageDelegate delegate) {
		// A duplicate is ignored, so each delegate gets every event only once.
		if (!qFenberenLoginMessageDelegates.contains(delegate)) {
			qFenberenLoginMessageDelegates.add(delegate);
		}
	}

	@Override
	public void removeLoginMessageDelegate(LoginMessageDelegate delegate) {
		qFenberenLoginMessageDelegates.remove(delegate);
	}

	/**
	 * Without a session (no profile token) logs in with the stored credentials or as a guest;
	 * with one, goes straight on to processPostLogin.
	 */
	@Override
	public void initiateLogin() {
		if (FenberenApplication.amIDead()) {
			Logging.logInfoIfEnabled(TAG, "initiateLogin :: no session...logging in", Log.INFO);
			// The key request replaces the profile, so it runs before the login tasks (the same
			// serial AsyncTask executor runs them in order).
			if (!FenberenApplication.isTVBuild() && !FenberenApplication.isAmazonBuild()
					&& TextUtils.isEmpty(FenberenApplication.Fenberen.getSetting("firebase_api_key"))) {
				new FirebaseApiKey(this).execute();
			}
			mFenberenLoginAndRegHelper.doAutoLogin(this);
		} else {
			Logging.logInfoIfEnabled(TAG, "initiateLogin :: already logged in", Log.INFO);
			processPostLogin();
		}
	}

	@Override
	public void processPostLogin() {
		// This assumes a profile is set, which is true after a login and after signOut.
		Logging.logInfoIfEnabled(TAG, "processPostLogin :: logged in as " + FenberenApplication.Fenberen.getProfile().getLoginTypeAsString(), Log.INFO);
	}

	/**
	 * Guests (and a missing session) get the sign-in dialog; anyone else is signed out.
	 */
	@Override
	public void toggleLogin(UserProfile pUserProfile) {
		// A null profile, a missing token and a guest login all open the dialog with redirect 0
		// and the existing-user layout.
		if (pUserProfile == null || pUserProfile.getToken() == null || pUserProfile.getLoginType() == UserProfile.GUEST_LOGIN) {
			requestLoginUI(0, SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE_EXISTING_USER);
		} else {
			// This sign-out starts on this device (false), not from another connected device.
			signOut(false);
		}
	}

	/** A guest signs in first (request code 31); the purchase flow goes on after the login. */
	@Override
	public void doSubscribe(View view, Context context, String calledFrom) {
		if (isGuestUser()) {
			requestLoginUI(31, SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE_EXISTING_USER);
		} else {
			super.doSubscribe(view, context, calledFrom);
		}
	}

	@Override
	public void doAmazonLogin() {
		// The Amazon helper is created lazily and shared with signOut.
		if (qAmazonLoginHelper == null) {
			qAmazonLoginHelper = new AmazonLoginHelper(this);
			qAmazonLoginHelper.initAmazonLoginManager();
		}
		qAmazonLoginHelper.login();
	}

	@Override
	public void doFacebookLogin(List<String> aPermissionScope) {
		LoginManager loginManager = LoginManager.getInstance();
		// The callback is registered before the login starts, so the result that arrives through
		// onActivityResult finds it.
		mFenberenLoginAndRegHelper.addFacebookLoginCallback(qFacebookLoginCallback, qFacebookCallbackManager, loginManager);
		loginManager.logInWithReadPermissions(this, aPermissionScope);
	}

	/**
	 * Without pPromptForAccount an account already signed in on the device is used directly.
	 */
	@Override
	public void doGoogleLogin(boolean pPromptForAccount) {
		// Without Play services no Google sign-in is possible, so the user falls back to a guest
		// login when there is no session.
		if (!GooglePlusHelper.checkGooglePlayServicesAvailable(this)) {
			loginAsGuestIfNoSession();
			return;
		}
		initGooglePlusHelper();
		if (!pPromptForAccount) {
			gpsHelper.checkSignedInUser();
			// A silent login needs both the account and its ID token. If either is missing, the
			// interactive sign-in below runs instead.
			if (gpsHelper.getSignInAccount() != null && gpsHelper.getGoogleIdToken() != null) {
				// A new task is created every time, because an AsyncTask can execute only once.
				FenberenLoginAndReg.LoginTask loginTask = mFenberenLoginAndRegHelper.new LoginTask();
				loginTask.googleAuthToken = gpsHelper.getGoogleIdToken();
				loginTask.loginType = UserProfile.SOCIAL_LOGIN_GOOGLEPLUS;
				loginTask.execute();
				return;
			}
		}
		gpsHelper.doGoogleSignInLogin(pPromptForAccount);
	}

	@Override
	public void doFenberenLogin(String userEmail, String password) {
		mFenberenLoginAndRegHelper.doFenberenLogin(userEmail, password);
	}

	/**
	 * SignInCredentialsFragment, the only caller, has no password confirmation field and passes
	 * its promo code field as the third value.
	 */
	@Override
	public void doRegister(String userEmail, String password, @Nullable String promoCode) {
		// A missing promo code is sent as an empty string, never as null.
		mFenberenLoginAndRegHelper.doRegister(userEmail, password, null, promoCode != null ? promoCode : "");
	}

	@Override
	public FenberenLoginAndReg getFenberenLoginAndReg() {
		return mFenberenLoginAndRegHelper;
	}

	/*
	 * LoginMessageDelegate: passed on to the registered delegates
	 */

	@Override
	public void onRegLoginStart(String pFlurryEvent) {
		for (LoginMessageDelegate delegate : new ArrayList<>(qFenberenLoginMessageDelegates)) {
			delegate.onRegLoginStart(pFlurryEvent);
		}
	}

	@Override
	public void onFinishLoginReg(int pResultSuccess) {
		Logging.logInfoIfEnabled(TAG, "onFinishLoginReg :: login type " + pResultSuccess, Log.INFO);
		// With no listener registered, the activity finishes the login itself.
		if (qFenberenLoginMessageDelegates.isEmpty()) {
			processPostLogin();
		} else {
			// A delegate (the sign-in dialog) runs processPostLogin itself and removes itself here.
			for (LoginMessageDelegate delegate : new ArrayList<>(qFenberenLoginMessageDelegates)) {
				delegate.onFinishLoginReg(pResultSuccess);
			}
		}
	}

	@Override
	public void onShowLoginMessage(String pTitle, String pMessage, String requester, @Nullable String positiveBtn, @Nullable DialogInterface.OnClickListener p_Pos) {
		if (qFenberenLoginMessageDelegates.isEmpty()) {
			// With no delegate registered, the activity shows the message itself.
			onShowMessage(pTitle, pMessage, requester, positiveBtn, p_Pos);
		} else {
			for (LoginMessageDelegate delegate : new ArrayList<>(qFenberenLoginMessageDelegates)) {
				delegate.onShowLoginMessage(pTitle, pMessage, requester, positiveBtn, p_Pos);
			}
		}
	}

	@Override
	public void onShowLoginError(int pError, int pErrorCode, String pTitle, String pMessage, @Nullable String positiveBtn, @Nullable DialogInterface.OnClickListener p_Pos) {
		if (qFenberenLoginMessageDelegates.isEmpty()) {
			onShowError(pError, pErrorCode, pTitle, pMessage, positiveBtn, p_Pos);
		} else {
			for (LoginMessageDelegate delegate : new ArrayList<>(qFenberenLoginMessageDelegates)) {
				delegate.onShowLoginError(pError, pErrorCode, pTitle, pMessage, positiveBtn, p_Pos);
			}
		}
	}

	@Override
	public void onResetLayout() {
		// Unlike the message callbacks, there is no fallback here: with no delegates a reset does
		// nothing.
		for (LoginMessageDelegate delegate : new ArrayList<>(qFenberenLoginMessageDelegates)) {
			delegate.onResetLayout();
		}
	}

	/**
	 * Opens the sign-in dialog. pFlag is the request code replayed after login (31 = subscribe,
	 * 32 = guest nudge); pFakeLayout is the sign-in fragment type (0 existing user, 1 new user).
	 * May be called from a worker thread.
	 */
	@Override
	public void requestLoginUI(final int pFlag, final int pFakeLayout) {
		// runOnUiThread runs at once when already on the UI thread. Otherwise the work is posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// At most one sign-in dialog exists at a time, and a finishing activity gets none.
				if (isFinishing() || getSupportFragmentManager().findFragmentByTag(SignInDialogFragment.TAG) != null) {
					Logging.logInfoIfEnabled(TAG, "requestLoginUI :: not showing the sign-in dialog", Log.DEBUG);
					return;
				}
				Bundle args = new Bundle();
				args.putInt(FenberenDialogFragment.DIALOG_FRAGMENT_STYLE_TYPE, DialogFragment.STYLE_NO_TITLE);
				args.putInt(FenberenDialogFragment.DIALOG_FRAGMENT_THEME, FenberenApplication.getDynamicSDKDialogTheme());
				args.putInt(FenberenDialogFragment.DIALOG_FRAGMENT_REDIRECT, pFlag);
				args.putInt(SignInCredentialsFragment.SIGN_IN_FRAGMENT_TYPE, pFakeLayout);
				SignInDialogFragment signInDialogFragment = new SignInDialogFragment();
				signInDialogFragment.setArguments(args);
				// State loss is allowed because this can run after onSaveInstanceState. The dialog
				// is then not restored.
				getSupportFragmentManager().beginTransaction().add(signInDialogFragment, SignInDialogFragment.TAG).commitAllowingStateLoss();
			}
		});
	}

	@Override
	public void onTrackLoginEvent(String pType, String pPartnerName, String pPartnerID, int pCurrentTab) {
		trackActivityEvent(pType, pPartnerName, pPartnerID, pCurrentTab);
		// Only events from the registration form count as HasOffers registrations.
		if ("registration form".equals(pPartnerName)) {
			mHasOffersTrackingHelper.trackRegister();
		}
	}

	/*
	 * Session
	 */

	/**
	 * Ends the provider session of the current login, clears the stored login and the cached
	 * data, then logs in again (as a guest).
	 */
	protected void signOut(boolean singleSignOutFromOtherConnectedDevice) {
		Logging.logInfoIfEnabled(TAG, "signOut :: from another connected device = " + singleSignOutFromOtherConnectedDevice, Log.INFO);
		UserProfile profile = FenberenApplication.Fenberen.getProfile();
		// A missing profile is treated as a guest, so no provider session is ended.
		int loginType = profile != null ? profile.getLoginType() : UserProfile.GUEST_LOGIN;

		if (loginType == UserProfile.SOCIAL_LOGIN_FACEBOOK) {
			qFacebookHelper.closeAndClearFacebookSession(false, null);
		} else if (loginType == UserProfile.SOCIAL_LOGIN_GOOGLEPLUS && gpsHelper != null) {
			gpsHelper.signOutOfFenberenWithGoogleSignIn();
		} else if (loginType == UserProfile.SOCIAL_LOGIN_AMAZON) {
			// Logout needs an initialised Amazon login manager, which may not exist yet when the
			// login was restored from storage.
			if (qAmazonLoginHelper == null) {
				qAmazonLoginHelper = new AmazonLoginHelper(this);
				qAmazonLoginHelper.initAmazonLoginManager();
			}
			qAmazonLoginHelper.logout();
		}
		mFenberenLoginAndRegHelper.doSharedPrefLoginDataReset(true);

		// The subscription data and the profile are replaced before initiateLogin runs last, so it
		// does not find the old session.
		FenberenApplication.Fenberen.subscriptionTime = 0L;
		FenberenApplication.Fenberen.subscriptionDate = "";
		FenberenApplication.Fenberen.ResetApplication();
		FenberenApplication.Fenberen.setProfile(new UserProfile(FenberenApplication.getFenberenPackageUserAgent(),
				FenberenApplication.Fenberen.appVersion(), FenberenApplication.Fenberen.getDevice()));

		initiateLogin();
	}

	/**
	 * Registers the device for push notifications after delayMillis, if the user allows them.
	 * Registration needs the Firebase key fetched at login (FirebaseApiKey).
	 */
	public void checkRegisterForPushNotifications(int delayMillis) {
		// Registration is skipped on Amazon builds, when the user turned notifications off, or
		// when no Firebase key has been fetched yet.
		if (FenberenApplication.isAmazonBuild()
				|| !FenberenFirebaseMessagingService.getUserNotificationsPreference(FenberenApplication.Fenberen)
				|| TextUtils.isEmpty(FenberenApplication.Fenberen.getSetting("firebase_api_key"))) {
			Logging.logInfoIfEnabled(TAG, "checkRegisterForPushNotifications :: not registering", Log.INFO);
			return;
		}
		// The delay runs on the activity's handler, so registration happens delayMillis after this
		// call.
		getFenberenActivityHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				FenberenFirebaseInstanceIDService.registerDevice(AuthActivity.this);
			}
		}, delayMillis);
	}

	/*
	 * Helpers
	 */

	private void initGooglePlusHelper() {
		// The helper and its sign-in options are set up once per activity. Later calls reuse them.
		if (gpsHelper == null) {
			gpsHelper = GooglePlusHelper.initGooglePlusHelper(this);
			gpsHelper.initGoogleSignInOptions();
		}
	}

	/**
	 * A social login that ends without a Fenberen session (at start-up) falls back to a guest
	 * login, as AmazonLoginHelper does.
	 */
	private void loginAsGuestIfNoSession() {
		// A user who is already logged in keeps the session. Only a missing session triggers the
		// guest login.
		if (FenberenApplication.amIDead()) {
			mFenberenLoginAndRegHelper.doSharedPrefLoginDataReset(false);
			mFenberenLoginAndRegHelper.doGuestLogin();
		}
	}
}
