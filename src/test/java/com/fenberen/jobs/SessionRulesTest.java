/*
 * Checks the rules behind the session jobs against the local API server that the StartHost.Api
 * rule provides: a token renewed after error 103, refused sign-ins and password resets, and a
 * sign-up with a taken email. The tests borrow SessionJobsTest's helpers. Accounts are registered
 * straight on the server with register, the stored login is written with remember, and only then
 * is the app launched and driven through its screens.
 */
package com.fenberen.jobs;

import static com.fenberen.jobs.SessionJobsTest.dialogShowing;
import static com.fenberen.jobs.SessionJobsTest.launcher;
import static com.fenberen.jobs.SessionJobsTest.openSettings;
import static com.fenberen.start.StartHost.post;
import static com.fenberen.jobs.SessionJobsTest.register;
import static com.fenberen.jobs.SessionJobsTest.remember;
import static com.fenberen.jobs.SessionJobsTest.signInForm;
import static com.fenberen.jobs.SessionJobsTest.start;
import static com.fenberen.jobs.SessionJobsTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fenberen.apiserver.ApiServer;
import com.fenberen.core.DeepLinkActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.R;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;
import com.syrelia.json.Token;
import com.syrelia.json.UserProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** The rules and error paths the session jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SessionRulesTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own Api object; the
	 * first test replaces that object's server with one of its own.
	 */
	@Rule
	public final StartHost.Api api = new StartHost.Api();

	// An expired session (error 103) is renewed by logging in again with the stored login, and the request is
	// sent again with the new token; the caller only sees the retried answer.
	@Test
	public void expiredTokenIsRenewedAndTheRequestRetried() throws Exception {
		api.server.stop();
		// The property is set only around ApiServer.start and cleared in the finally block, so the
		// short token lifetime of 5 applies to this server alone and does not reach servers
		// started later.
		System.setProperty("fenberen.api.tokenTtl", "5");
		try {
			api.server = ApiServer.start(StartHost.API_PORT);
		} finally {
			System.clearProperty("fenberen.api.tokenTtl");
		}
		register("ann@example.com", "harbour1");
		remember("ann@example.com", "harbour1");
		start();
		// A condition that never holds makes runUntil use its whole 1000 ms, a fixed pause after
		// start-up before the token is read.
		StartHost.runUntil(() -> false, 1000);
		Token expired = FenberenApplication.Fenberen.getProfile().getToken();
		String old = expired.getToken();
		// The 5500 ms sleep outlasts the lifetime set above, so the server now answers error 103
		// for the old token, as the next line checks.
		Thread.sleep(5500);
		assertTrue(post("users/subscribecheck", "token=" + old).contains("\"103\""));

		// Called with the expired token directly. A non-null "notify" entry shows that the caller
		// got the answer of the retried request, and the profile afterwards holds a fresh token
		// for the same email login (type -1).
		HashMap<?, ?> answer = UserProfile.checkSubscription(FenberenApplication.Fenberen, expired, R.string.web_services, R.string.secure_web_services);
		assertNotNull("retried request answered", answer.get("notify"));
		UserProfile profile = FenberenApplication.Fenberen.getProfile();
		assertNotEquals(old, profile.getToken().getToken());
		assertEquals(-1, profile.getLoginType());
		assertEquals("ann@example.com", profile.getEmail());
		assertTrue(post("users/validate", "{\"token\":\"" + profile.getToken().getToken() + "\"}").matches(".*\"expiration\":\"[1-9].*"));
	}

	// A refused sign-in keeps the guest session and says why; a reset for an unknown email is reported as failed.
	@Test
	public void signInFormReportsRefusals() throws Exception {
		register("ann@example.com", "harbour1");
		DeepLinkActivity activity = start();
		// Kept to show that the refused sign-in below leaves the guest session itself untouched,
		// not just its login type.
		String guestToken = FenberenApplication.Fenberen.getProfile().getToken().getToken();
		openSettings(activity).findViewById(R.id.signOutInContainer).performClick();
		View form = signInForm(activity);

		submit(form, "ann@example.com", "wrong", null);
		Dialog refused = dialogShowing(activity.getString(R.string.Login_LoginFailedUnPwComboIncorrect));
		assertEquals(UserProfile.GUEST_LOGIN, FenberenApplication.Fenberen.getProfile().getLoginType());
		assertEquals(guestToken, FenberenApplication.Fenberen.getProfile().getToken().getToken());
		((AlertDialog) refused).getButton(Dialog.BUTTON_POSITIVE).performClick();

		((EditText) form.findViewById(R.id.login_dialog_user_email_edittext)).setText("nobody@example.com");
		// For an email the server has no account for, the reset still asks to confirm first; only
		// the answer to the confirmed request differs from the forgot-password job.
		form.findViewById(R.id.login_dialog_terms_or_forgotpw_layout).performClick();
		((AlertDialog) dialogShowing(activity.getString(R.string.Login_ConfirmResetPassword))).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertNotNull(dialogShowing(activity.getString(R.string.Login_PasswordCouldNotBeReset)));
	}

	// Registering an email that already has an account (error 340) says so and logs nobody in.
	@Test
	public void signUpRefusesATakenEmail() throws Exception {
		register("ann@example.com", "harbour1");
		// A stored login for an email the server does not know is refused at launch, which opens
		// the sign-up form; the empty promo code matches the sign-up job's successful
		// registration.
		remember("gone@example.com", "oldpass");
		DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, launcher()).setup().get();
		submit(signInForm(activity), "ann@example.com", "other1", "");
		assertNotNull(dialogShowing(activity.getString(R.string.Login_EmailAlreadyRegistredOrInvalid)));
		// start() waits for amIDead to turn false; here it is still true after the refused
		// registration.
		assertTrue(FenberenApplication.amIDead());
		assertFalse(SessionJobsTest.login("ann@example.com", "other1"));
	}
}
