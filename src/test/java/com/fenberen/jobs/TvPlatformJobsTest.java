/*
 * Exercises the TV app's platform hooks: recommendations scheduled at boot, the capability request
 * receiver, sign-in to a third-party live provider with webcast playback, and the TV settings
 * screen. Most tests enter through openFromTopMenu, which returns the intent a top menu button
 * starts; the tests then build that activity themselves. signInToProvider builds on it for both
 * provider tests. findWithText and all walk a view tree depth first to locate widgets by exact
 * text.
 */
package com.fenberen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenberen.coreGTV.R;
import com.fenberen.core.FenberenApplication;
import com.fenberen.fenberenGTV.ConcertPlay;
import com.fenberen.fenberenGTV.SettingsGTV;
import com.fenberen.fenberenGTV.SpotlightGTV;
import com.fenberen.fenberenGTV.TPPBrowseActivity;
import com.fenberen.fenberenGTV.TPPEventVideoPlayingActivity;
import com.fenberen.auth.tppauth.api.TPP;
import com.fenberen.auth.tppauth.api.TPPEvent;
import com.fenberen.fenberenGTV.leanback.rcmnd.BootupReceiver;
import com.fenberen.fenberenGTV.leanback.rcmnd.UpdateRecommendationsService;
import com.fenberen.fenberenGTV.utils.amzncatalog.CapabilityRequestReceiver;
import com.fenberen.start.DeviceWithPlayServices;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;
import com.fenberen.utils.SafeMargin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** TV platform jobs: recommendations on boot, the Fire TV capability receiver, TPP live webcasts, TV settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television", application = HostApplication.class, shadows = DeviceWithPlayServices.class)
public class TvPlatformJobsTest {

	@Rule
	public final StartHost.Api api = new StartHost.Api();

	/**
	 * Scans every broadcast the application shadow recorded and reports whether any carried the
	 * capabilities action; with no broadcasts it returns false.
	 */
	static boolean amazonCapabilitiesSent(Application app) {
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if ("com.amazon.device.CAPABILITIES".equals(sent.getAction())) return true;
		return false;
	}

	/** Spotlight rows saved; boot schedules the update; its cards open the concert. Not Fire TV: no capabilities. */
	@Test
	public void bootSchedulesRecommendationCardsThatPlayTheConcert() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		ActivityController<SpotlightGTV> controller = Robolectric.buildActivity(SpotlightGTV.class, new Intent(Intent.ACTION_MAIN)).setup();
		// Polls for up to 30 seconds until the spotlight rows are written as a non-empty
		// preference string; the empty default makes a missing key count as not saved.
		assertTrue("spotlight rows saved for recommendations", StartHost.runUntil(() -> !PreferenceManager
				.getDefaultSharedPreferences(app).getString("homescreen_recommendations", "").isEmpty(), 30000));

		// 41: this is an Android TV build, so neither the screen nor a capability request broadcasts to the Fire TV launcher
		new CapabilityRequestReceiver().onReceive(app, new Intent("com.amazon.device.REQUEST_CAPABILITIES"));
		assertFalse(amazonCapabilitiesSent(app));

		new BootupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Handling the boot broadcast must leave a scheduled alarm. Its half-hour interval and the
		// intent saved in its pending intent show that the recommendations service is what it
		// starts.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.getIntervalMs());
		Intent update = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(UpdateRecommendationsService.class.getName(), update.getComponent().getClassName());

		// Creates the service with the alarm's own intent and delivers one start command with
		// flags 0 and start id 1. It then waits up to 15 seconds, since the cards appear later.
		Robolectric.buildService(UpdateRecommendationsService.class, update).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("recommendation cards posted", StartHost.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 15000));
		List<Notification> cards = shadowOf(nm).getAllNotifications();
		assertTrue(cards.size() <= 3);
		assertTrue(cards.get(0).extras.getString(Notification.EXTRA_TITLE).contains(" - "));

		// A content intent can hold a stack of intents, and the last one is the activity brought
		// to the front, so it is taken as the details intent.
		Intent[] tap = shadowOf(cards.get(0).contentIntent).getSavedIntents();
		Intent details = tap[tap.length - 1];
		assertEquals(SpotlightGTV.class.getName(), details.getComponent().getClassName());
		// The card's intent is delivered to the already running spotlight activity rather than a
		// new one, so this checks that the new-intent path starts ConcertPlay. The concert id
		// travels as an int extra on the card and as a string extra on the player intent.
		controller.newIntent(details);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ConcertPlay.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(details.getIntExtra("intent_deeplink_concert_id", 0)), next.getStringExtra("id"));
	}

	/** Starts the TV app's home screen (guest login) and presses a top menu button; returns the screen it starts. */
	static Intent openFromTopMenu(int buttonId, String label) throws Exception {
		SpotlightGTV spotlight = DiscoverTvJobsTest.spotlightController().get(); // its stage slideshow stopped
		// Waits up to 30 seconds until the button exists and the profile has a token, so the press
		// below happens after the guest login.
		assertTrue("logged in with the top menu shown", StartHost.runUntil(() -> spotlight.findViewById(buttonId) != null
				&& FenberenApplication.Fenberen.getProfile() != null && FenberenApplication.Fenberen.getProfile().getToken() != null, 30000));
		while (shadowOf(spotlight).getNextStartedActivity() != null) ;
		findWithText(spotlight.findViewById(buttonId), label).performClick();
		Intent next = shadowOf(spotlight).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	/** Live lists the providers from webcasts/getproviders; a guest signs in with a provider account and gets its events. */
	@Test
	public void liveProviderSignInShowsEventsThatPlay() throws Exception {
		// Sets up the provider login call for this user, password and provider through
		// WatchJobsTest.api before the sign-in runs.
		WatchJobsTest.api("thirdpartyloginprovider/login", "username", "fan@example.com", "password", "secret1", "provider", "harborlive");
		TPPBrowseActivity activity = signInToProvider("fan@example.com", "secret1");
		assertTrue("the provider's events listed", StartHost.runUntil(() ->
				StartHost.visibleTexts(activity.getWindow().getDecorView()).contains("Harbor Live: Blue Harbor Trio"), 20000));
		assertEquals("the session now runs as the provider login", 3, FenberenApplication.Fenberen.getProfile().getLoginType());

		View card = findWithText(activity.getWindow().getDecorView(), "Harbor Live: Blue Harbor Trio");
		while (!card.hasOnClickListeners()) card = (View) card.getParent(); // the event's card
		card.performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(TPPEventVideoPlayingActivity.class.getName(), play.getComponent().getClassName());
		// The event travels as a parcelable under TPPEvent.TAG. Its id 502 must reappear in the
		// stream path the player loads.
		assertEquals("502", ((TPPEvent) play.getParcelableExtra(TPPEvent.TAG)).getId());
		TPPEventVideoPlayingActivity player = Robolectric.buildActivity(TPPEventVideoPlayingActivity.class, play).setup().get();
		assertTrue("the player streams the webcast", StartHost.runUntil(() ->
				String.valueOf(WatchTvJobsTest.videoPath(player)).contains("/media/stream/webcast/502"), 15000));
	}

	/** A provider login that creates a new account asks for a password and opens TV settings to set it. */
	@Test
	public void newProviderAccountIsSentToSetPassword() throws Exception {
		TPPBrowseActivity activity = signInToProvider("new@example.com", "secret1");
		assertTrue("account-created alert", StartHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && StartHost.visibleTexts(
				ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("account was created for new@example.com"), 20000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition never holds, so this call only lets up to half a second pass after the
		// positive button before the started activity is read.
		StartHost.runUntil(() -> false, 500);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsGTV.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("changePassword", false));
	}

	/**
	 * Opens Live through the top menu and waits for the provider list. It then reports focus on
	 * the first provider held by the TPP controller, which brings up its sign-in form. Finally it
	 * fills and submits the form; callers wait for the outcome themselves.
	 */
	private static TPPBrowseActivity signInToProvider(String user, String password) throws Exception {
		TPPBrowseActivity activity = Robolectric.buildActivity(TPPBrowseActivity.class, openFromTopMenu(R.id.gtvbtn_Live, "Live")).setup().get();
		assertTrue("providers listed", StartHost.runUntil(() ->
				StartHost.visibleTexts(activity.getWindow().getDecorView()).contains("Harbor Live"), 30000));
		TPP provider = (TPP) FenberenApplication.Fenberen.getTppController().getCurrentProviders().values().iterator().next();
		activity.onListFragmentItemFocusChanged(activity.findViewById(R.id.content_left), provider, true);
		assertTrue("the provider's sign-in form shown", StartHost.runUntil(() -> activity.findViewById(R.id.login_tpp_user_email_edittext) != null
				&& activity.findViewById(R.id.login_tpp_user_email_edittext).isShown(), 5000));
		((EditText) activity.findViewById(R.id.login_tpp_user_email_edittext)).setText(user);
		((EditText) activity.findViewById(R.id.login_tpp_user_pw_edittext)).setText(password);
		activity.findViewById(R.id.login_tpp_sign_in_layout).performClick();
		return activity;
	}

	/**
	 * Returns the first view in depth-first order, the root included, whose text equals the given
	 * string exactly, or null if none does. Only TextView and its subclasses are compared.
	 */
	static View findWithText(View view, String text) {
		for (View v : all(view)) if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
		return null;
	}

	/**
	 * Builds a pre-order list of the view and all its descendants by recursing into each ViewGroup
	 * child; a plain view yields a one-element list.
	 */
	static List<View> all(View view) {
		List<View> out = new java.util.ArrayList<>();
		out.add(view);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.addAll(all(((android.view.ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** The Settings button opens SettingsGTV; its overscan box turns the safe margin on and keeps it. */
	@Test
	public void tvSettingsFromTopMenuKeepSafeMargin() throws Exception {
		SettingsGTV settings = Robolectric.buildActivity(SettingsGTV.class, openFromTopMenu(R.id.gtvbtn_Settings, "Settings")).setup().get();
		StartHost.runUntil(() -> false, 1000);
		StartHost.show(settings, "tv-settings");
		CheckBox safeMargin = settings.findViewById(R.id.safemarginCheckBox);
		assertFalse(safeMargin.isChecked());
		safeMargin.performClick();
		// The click must both set the static SafeMargin flag and write useSafeMargin to the
		// default preferences, so the choice persists.
		assertTrue(SafeMargin.mUseSafeMargin);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("useSafeMargin", false));
	}
}
