/*
 * Runs the remembered-login and change-password jobs on the TV screens, with the television
 * qualifier selecting that configuration. An account is registered straight on the server and
 * written into the stored login, and SpotlightGTV is launched to log it in. Only after that login
 * is SettingsGTV built with the change-password extra, so the password change runs under the email
 * session.
 */
package com.fenberen.jobs;

import static com.fenberen.jobs.SessionJobsTest.dialogShowing;
import static com.fenberen.jobs.SessionJobsTest.login;
import static com.fenberen.jobs.SessionJobsTest.register;
import static com.fenberen.jobs.SessionJobsTest.remember;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.SettingsGTV;
import com.fenberen.fenberenGTV.SpotlightGTV;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Session jobs on the TV front end: jobs 1 (start-up login) and 6 (change password) through SettingsGTV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", application = HostApplication.class)
public class SessionTvJobsTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own Api object.
	 */
	@Rule
	public final StartHost.Api api = new StartHost.Api();

	// The TV home screen logs the remembered user in on post-create; SettingsGTV, opened with changePassword=true
	// (as after a TPP account is created), then changes the password through users/update/.
	@Test
	public void homeLogsTheRememberedUserInAndSettingsChangesThePassword() throws Exception {
		register("ann@example.com", "harbour1");
		remember("ann@example.com", "harbour1");
		Robolectric.buildActivity(SpotlightGTV.class, new Intent(Intent.ACTION_MAIN)).setup();
		// Login type -1 is the email login that the handheld tests also check for; the 30 s wait
		// allows for the whole start-up.
		assertTrue(StartHost.runUntil(() -> !FenberenApplication.amIDead() && FenberenApplication.Fenberen.getProfile().getLoginType() == -1, 30000));
		assertEquals("ann@example.com", FenberenApplication.Fenberen.getProfile().getEmail());

		Intent intent = new Intent(FenberenApplication.Fenberen, SettingsGTV.class).putExtra(SettingsGTV.INTENT_EXTRA_CHANGE_PASSWORD, true);
		SettingsGTV settings = Robolectric.buildActivity(SettingsGTV.class, intent).setup().get();
		// A condition that never holds makes this a fixed 500 ms pause, so the settings screen can
		// finish setting up before its fields are filled.
		StartHost.runUntil(() -> false, 500);

		((EditText) settings.findViewById(R.id.passwordEditText)).setText("lighthouse9");
		((EditText) settings.findViewById(R.id.passwordRepeatEditText)).setText("lighthouse9");
		settings.findViewById(R.id.changepass_button).performClick();
		assertNotNull(dialogShowing(settings.getString(R.string.Settings_PasswordHasBeenChanged)));
		// Both logins go straight to users/login/, so they show the server's state and not the
		// app's.
		assertTrue(login("ann@example.com", "lighthouse9"));
		assertFalse(login("ann@example.com", "harbour1"));
	}
}
