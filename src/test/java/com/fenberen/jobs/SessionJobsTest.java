package com.fenberen.jobs;

import static com.fenberen.start.StartHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.auth.qelloauth.SignInCredentialsFragment;
import com.fenberen.core.DeepLinkActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.NavDrawerActivity.FenberenFragmentEnum;
import com.fenberen.core.R;
import com.fenberen.core.video.SuperVideoViewCustom;
import com.fenberen.core.video.VideoPlaybackMonitor;
import com.fenberen.handheld.fragments.SettingsFragment;
import com.fenberen.handheld.fragments.superspotlight.SuperSpotlightFragmentController;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;
import com.syrelia.json.UserProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

/**
 * Session jobs on the handheld front end (start-up login, log in / register, forgot password, social sign-in,
 * sign out, change password, guest nudge), each through the screens that offer it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SessionJobsTest {

	@Rule
	public final StartHost.Api api = new StartHost.Api();

	// A remembered email user is logged in again at start-up (users/login/ → users/profile/).
	@Test
	public void startUpLogsTheRememberedUserIn() throws Exception {
		register("ann@example.com", "harbour1");
		remember("ann@example.com", "harbour1");
		start();
		UserProfile profile = FenberenApplication.Fenberen.getProfile();
		assertEquals(-1, profile.getLoginType());
		assertEquals("ann@example.com", profile.getEmail());
		assertTrue("session valid on the server", post("users/validate", "{\"token\":\"" + profile.getToken().getToken() + "\"}")
				.matches(".*\"expiration\":\"[1-9].*"));
	}

	// Log in: the guest opens Settings' "Log In" row and signs in with email and password.
	@Test
	public void guestSignsInFromSettings() throws Exception {
		register("ann@example.com", "harbour1");
		DeepLinkActivity activity = start();
		assertEquals(UserProfile.GUEST_LOGIN, FenberenApplication.Fenberen.getProfile().getLoginType());
		openSettings(activity).findViewById(R.id.signOutInContainer).performClick();
		View form = signInForm(activity);
		submit(form, "ann@example.com", "harbour1", null);
		assertTrue(StartHost.runUntil(() -> shownSignInForm(activity) == null
				&& FenberenApplication.Fenberen.getProfile().getLoginType() == -1, 20000));
		assertEquals("ann@example.com", FenberenApplication.Fenberen.getProfile().getEmail());
		assertEquals("ann@example.com", prefs().getString("fenberen_login_email", null));
		assertTrue(prefs().getBoolean("autologin", false));
	}

	// Register: a stored login that the server refuses opens the sign-up form; a promo code is checked
	// first (users/promocode_check; the server knows none, so the form stays), then the user registers without one.
	@Test
	public void refusedStoredLoginOpensSignUpWhichRegisters() throws Exception {
		remember("gone@example.com", "oldpass");
		DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, launcher()).setup().get();
		View form = signInForm(activity);
		assertEquals(View.VISIBLE, form.findViewById(R.id.login_dialog_promo_code_layout).getVisibility());

		submit(form, "new@example.com", "river22", "SPRING10");
		assertTrue(StartHost.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		assertEquals(activity.getString(R.string.Login_PromoAlertMsg), ShadowToast.getTextOfLatestToast());
		assertFalse("no account without a valid promo code", login("new@example.com", "river22"));

		submit(form, "new@example.com", "river22", "");
		assertTrue(StartHost.runUntil(() -> shownSignInForm(activity) == null && home(activity) != null, 20000));
		assertEquals("new@example.com", FenberenApplication.Fenberen.getProfile().getEmail());
		assertEquals(-1, FenberenApplication.Fenberen.getProfile().getLoginType());
		assertTrue(login("new@example.com", "river22"));
	}

	// "forgot password" in the sign-in form asks to confirm, then users/retrievepassword/ reports the reset.
	@Test
	public void forgotPasswordSendsTheReset() throws Exception {
		register("ann@example.com", "harbour1");
		DeepLinkActivity activity = start();
		openSettings(activity).findViewById(R.id.signOutInContainer).performClick();
		View form = signInForm(activity);
		((EditText) form.findViewById(R.id.login_dialog_user_email_edittext)).setText("ann@example.com");
		form.findViewById(R.id.login_dialog_terms_or_forgotpw_layout).performClick();
		Dialog confirm = dialogShowing(activity.getString(R.string.Login_ConfirmResetPassword));
		((androidx.appcompat.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertNotNull(dialogShowing(activity.getString(R.string.Login_PasswordResetSuccessfulCheckYoEmail)));
	}

	// Social sign-in. A remembered Amazon login reaches Login with Amazon (stand-in: no account), which
	// falls back to a guest session; Facebook's button opens the Facebook SDK's login activity, and its token
	// result logs in through fbconnect/login/; Google's button is hidden without Google Play services.
	@Test
	public void socialSignInReachesProvidersAndLogsInWithFacebook() throws Exception {
		prefs().edit().putBoolean("autologin", true).putBoolean("autologinAmazonLogin", true).commit();
		DeepLinkActivity activity = start();
		assertEquals(activity.getString(R.string.Login_LoginWithAmazon_AuthError), ShadowToast.getTextOfLatestToast());
		assertEquals(UserProfile.GUEST_LOGIN, FenberenApplication.Fenberen.getProfile().getLoginType());
		assertFalse(prefs().getBoolean("autologinAmazonLogin", false));

		openSettings(activity).findViewById(R.id.signOutInContainer).performClick();
		View form = signInForm(activity);
		assertEquals(View.GONE, ((View) form.findViewById(R.id.login_dialog_google_plus_button_layout).getParent()).getVisibility());
		form.findViewById(R.id.login_dialog_facebook_button_layout).performClick();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());

		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, facebookTokenResult(started.intent, "fb-user-7"));
		assertTrue(StartHost.runUntil(() -> shownSignInForm(activity) == null
				&& FenberenApplication.Fenberen.getProfile().getLoginType() == UserProfile.SOCIAL_LOGIN_FACEBOOK, 20000));
		assertTrue(prefs().getBoolean("autologinFB", false));
		assertTrue(post("users/profile_extended", "token=" + FenberenApplication.Fenberen.getProfile().getToken().getToken())
				.contains("Facebook"));
	}

	// Settings' "Log Out" ends the session, forgets the stored login and starts again as a guest.
	@Test
	public void signOutFromSettingsReturnsToGuest() throws Exception {
		register("ann@example.com", "harbour1");
		remember("ann@example.com", "harbour1");
		DeepLinkActivity activity = start();
		openSettings(activity).findViewById(R.id.signOutInContainer).performClick();
		assertTrue(StartHost.runUntil(() -> !FenberenApplication.amIDead()
				&& FenberenApplication.Fenberen.getProfile().getLoginType() == UserProfile.GUEST_LOGIN && home(activity) != null, 20000));
		assertNull(prefs().getString("fenberenPassword", null));
		assertFalse(activity.mCurrentDynamicFenberenFragment instanceof SettingsFragment);
	}

	// Settings' change-password dialog sends users/update/; the new password then logs in and is remembered.
	@Test
	public void changePasswordFromSettings() throws Exception {
		register("ann@example.com", "harbour1");
		remember("ann@example.com", "harbour1");
		DeepLinkActivity activity = start();
		changePassword(activity, "lighthouse9");
		assertNotNull(dialogShowing(activity.getString(R.string.Settings_PasswordHasBeenChanged)));
		assertTrue(login("ann@example.com", "lighthouse9"));
		assertFalse(login("ann@example.com", "harbour1"));
		assertEquals("lighthouse9", new String(Base64.decode(prefs().getString("fenberenPassword", ""), Base64.DEFAULT)));

		// a change that the server can't take leaves the profile with the password the server still has
		api.server.stop();
		changePassword(activity, "seagull77");
		assertNotNull(dialogShowing(activity.getString(R.string.General_IssueUpdatingYourAccount)));
		assertEquals("lighthouse9", FenberenApplication.Fenberen.getProfile().getPassword());
	}

	// The handheld player's monitor, set up on the player views as VideoPlayingFragment does, counts a
	// guest's watched videos (22 s each); the fifth opens the sign-in dialog with request code 32.
	@Test
	public void fifthWatchedVideoNudgesTheGuestToSignIn() throws Exception {
		DeepLinkActivity activity = start();
		prefs().edit().putInt("watched_videos_guest_count", 4).commit();
		View player = LayoutInflater.from(activity).inflate(R.layout.concertview, new FrameLayout(activity), true);
		SuperVideoViewCustom video = player.findViewById(R.id.superVideoViewCustom);
		video.initVPMWithSeekBar(activity, player.findViewById(R.id.videoPlayerSeekbar));
		video.seekTo(23000);
		video.start();
		video.getVideoPlaybackMonitor().startSeekBarListenerThread(true, "1", "101");
		try {
			assertTrue(StartHost.runUntil(() -> shownSignInForm(activity) != null, 10000));
		} finally {
			video.getVideoPlaybackMonitor().setIsRunningBoolean(false, VideoPlaybackMonitor.NO_EVENT_NOT_CANCELLED);
		}
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AuthActivity.SignInDialogFragment.TAG);
		assertEquals(32, dialog.getArguments().getInt("redirect"));
		assertFalse(prefs().contains("watched_videos_guest_count"));
	}

	// ---- shared lines ----

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	/** Launches the handheld app and waits for the logged-in home screen. */
	static DeepLinkActivity start() throws InterruptedException {
		DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, launcher()).setup().get();
		assertTrue("home shown", StartHost.runUntil(() -> !FenberenApplication.amIDead() && home(activity) != null, 30000));
		return activity;
	}

	static Fragment home(DeepLinkActivity activity) {
		Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_view);
		return f instanceof SuperSpotlightFragmentController && f.isVisible() ? f : null;
	}

	static View openSettings(DeepLinkActivity activity) throws InterruptedException {
		activity.selectFenberenFragment(FenberenFragmentEnum.SETTINGS_APP, 0, new Bundle());
		assertTrue(StartHost.runUntil(() -> activity.mCurrentDynamicFenberenFragment instanceof SettingsFragment
				&& activity.mCurrentDynamicFenberenFragment.getView() != null, 10000));
		return activity.mCurrentDynamicFenberenFragment.getView();
	}

	/** Settings' change-password dialog, filled in twice with the new password and confirmed. */
	private static void changePassword(DeepLinkActivity activity, String password) throws InterruptedException {
		openSettings(activity).findViewById(R.id.changePasswordContainer).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.SettingsPassword)).setText(password);
		((EditText) dialog.findViewById(R.id.SettingsPasswordRepeat)).setText(password);
		dialog.findViewById(R.id.confirmPasswordChangeButton).performClick();
	}

	static View signInForm(FragmentActivity activity) throws InterruptedException {
		assertTrue("sign-in dialog shown", StartHost.runUntil(() -> shownSignInForm(activity) != null, 20000));
		return shownSignInForm(activity);
	}

	static View shownSignInForm(FragmentActivity activity) {
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(AuthActivity.SignInDialogFragment.TAG);
		if (dialog == null || !dialog.isAdded()) return null;
		Fragment form = dialog.getChildFragmentManager().findFragmentByTag(SignInCredentialsFragment.TAG);
		return form == null ? null : form.getView();
	}

	static void submit(View form, String email, String password, String promo) {
		((EditText) form.findViewById(R.id.login_dialog_user_email_edittext)).setText(email);
		((EditText) form.findViewById(R.id.login_dialog_user_pw_edittext)).setText(password);
		if (promo != null) ((EditText) form.findViewById(R.id.login_dialog_promocode_edittext)).setText(promo);
		form.findViewById(R.id.login_dialog_sign_in_or_register_layout).performClick();
	}

	/** Waits for a showing dialog whose text contains message. */
	static Dialog dialogShowing(String message) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		StartHost.runUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && StartHost.visibleTexts(d.getWindow().getDecorView()).contains(message)) found[0] = d;
			return found[0] != null;
		}, 20000);
		assertNotNull("dialog saying: " + message, found[0]);
		return found[0];
	}

	static SharedPreferences prefs() {
		return FenberenApplication.Fenberen.getSharedPrefs();
	}

	/** What the app stores for a remembered email login. */
	static void remember(String email, String password) {
		prefs().edit().putBoolean("autologin", true).putString("fenberen_login_email", email).putBoolean("qpe", true)
				.putString("fenberenPassword", Base64.encodeToString(password.getBytes(), Base64.DEFAULT)).commit();
	}

	static void register(String email, String password) throws IOException {
		assertTrue(post("users/register/", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").contains("true"));
	}

	static boolean login(String email, String password) throws IOException {
		return post("users/login/", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").contains("UT_");
	}

	/**
	 * The Facebook login activity's answer for a granted login: its result carries the SDK's own request back
	 * with a new access token (the SDK builds it with a package-private factory).
	 */
	static Intent facebookTokenResult(Intent started, String tokenString) throws Exception {
		Bundle request = started.getBundleExtra("com.facebook.LoginFragment:Request");
		Object loginRequest = request.getParcelable("request");
		AccessToken token = new AccessToken(tokenString, FacebookSdk.getApplicationId(), "7", Arrays.asList("email", "public_profile"),
				null, null, null, new Date(System.currentTimeMillis() + 3600000), null, null);
		Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
		Method create = result.getDeclaredMethod("createTokenResult", loginRequest.getClass(), AccessToken.class);
		create.setAccessible(true);
		return new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) create.invoke(null, loginRequest, token));
	}
}
