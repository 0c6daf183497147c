/*
 * Robolectric tests that start DeepLinkActivity under HostApplication and follow the app through
 * the launcher, web links, push messages, Facebook linking, Firebase registration with its
 * Settings toggle, and install-referrer routing. They check the outcome in the shown fragments and
 * views, and also on the server through StartHost.post and the rule's server. The helpers start
 * the activity and wait until a screen with a view is in front, pick the fragment in front, read
 * the session token and search for visible views. Two tests save a registered user's login in
 * default shared preferences before starting, so the app logs in by itself. All waiting goes
 * through StartHost.runUntil with a condition and a timeout.
 */
package com.fenberen.jobs;

import static com.fenberen.start.StartHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.fenberen.cast.CastHelper;
import com.fenberen.core.DeepLinkActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.R;
import com.fenberen.fenberenGTV.ConcertViewGTV;
import com.fenberen.fenberenGTV.SpotlightGTV;
import com.fenberen.handheld.fragments.ConcertViewFragment;
import com.fenberen.handheld.fragments.SettingsFragment;
import com.fenberen.handheld.setlist.fragments.SetlistBrowseHandsetFragment;
import com.fenberen.services.FenberenFirebaseInstanceIDService;
import com.fenberen.services.FenberenFirebaseMessagingService;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;
import com.fenberen.utils.CustomInstallReferrerReceiver;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Cast without a device, the cast demo, Facebook, push notifications, deep links, invites, referrer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LinksAndSocialJobsTest {

	/**
	 * JUnit rule applied around every test in this class; the push test reads its server field to
	 * see which push ids the server stored for a session token.
	 */
	@Rule
	public final StartHost.Api api = new StartHost.Api();

	/** A returning user: an account on the server, its email and password remembered for auto-login. */
	static void rememberRegisteredUser(String email) throws Exception {
		// Registration must answer with a body containing "true" before the preferences are
		// written, so the later auto-login has an account to log into.
		assertTrue(post("users/register", "email=" + email + "&password=secret1&name=Fan").contains("true"));
		// commit() writes synchronously, so the auto-login flag, email and password are in place
		// before any activity is built and reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autologin", true).putString("fenberen_login_email", email)
				.putString("fenberenPassword", "secret1").commit();
	}

	static Fragment mainFragment(DeepLinkActivity activity) {
		// Can return null while nothing has been added to the main content view yet.
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_view);
	}

	/** The screen in front: a video fragment (concert, setlist) in the sub content view, others in the main one. */
	static Fragment shown(DeepLinkActivity activity) {
		// A sub fragment counts only while it is not hidden; if it is absent or hidden, the main
		// content fragment is in front instead, so a hidden concert player never hides the
		// settings screen.
		Fragment sub = activity.getSupportFragmentManager().findFragmentById(R.id.sub_content_view);
		return sub != null && !sub.isHidden() ? sub : mainFragment(activity);
	}

	static ActivityController<DeepLinkActivity> start(Intent intent) throws Exception {
		// setup() takes the activity through creation, start and resume in one call, so login and
		// the first screen load begin here.
		ActivityController<DeepLinkActivity> controller = Robolectric.buildActivity(DeepLinkActivity.class, intent).setup();
		DeepLinkActivity activity = controller.get();
		// Waits up to 30000 ms for a fragment in front whose view exists; the callers then read
		// and click views in that fragment.
		assertTrue("logged in, first screen shown", StartHost.runUntil(() -> shown(activity) != null
				&& shown(activity).getView() != null, 30000));
		return controller;
	}

	static String token() {
		// Throws if there is no profile yet, so callers use it only after start has returned.
		return FenberenApplication.Fenberen.getProfile().getToken().getToken();
	}

	static View findVisible(View view, int id) {
		// Stops at the first view that is not VISIBLE, so nothing inside a hidden or gone parent
		// can match.
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view.getId() == id) return view;
		// Depth-first over the children in order; the first visible match found is returned.
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findVisible(group.getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** No cast device: cast menu there, no demo, play is local; no invitation, guest start. */
	@Test
	public void withoutCastDeviceMenuIsThereAndVideoPlaysLocally() throws Exception {
		// A plain launcher start, with no link data and no saved login, so the session is a guest
		// one.
		DeepLinkActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();

		MenuItem castItem = activity.getToolbar().getMenu().findItem(R.id.media_route_menu_item);
		assertNotNull("cast menu item inflated", castItem);
		// The menu item exists even though the cast button is hidden, because no cast device was
		// found.
		assertFalse("no cast device: the cast button stays hidden", castItem.isVisible());
		assertFalse(FenberenApplication.getCastHelper().isConnected());

		// play on a super spotlight row: no cast connection, so the row's own video view plays it
		assertTrue("a spotlight row with a play button", StartHost.runUntil(() ->
				findVisible(activity.getWindow().getDecorView(), R.id.videoViewLightPlayPause) != null, 15000));
		// Found again after the wait, because the lambda's result was only a boolean.
		View play = findVisible(activity.getWindow().getDecorView(), R.id.videoViewLightPlayPause);
		// The row is the fourth ancestor of the play button, so this line depends on how deeply
		// the row layout nests the button.
		View row = (View) play.getParent().getParent().getParent().getParent();
		play.performClick();
		// With no cast connection the click starts the row's own video view, which must now be
		// visible.
		assertEquals(View.VISIBLE, row.findViewById(R.id.superVideoViewCustom).getVisibility());

		// 33: the first-time demo is marked as due on resume; with no cast button it is not shown 5 s later
		assertTrue(CastHelper.isFtuShown(activity));
		// The condition is never true, so this waits the full 6000 ms, past the 5 s delay after
		// which the demo would start.
		StartHost.runUntil(() -> false, 6000);
		assertNull("no RoboActivity without a cast button", shadowOf(activity).getNextStartedActivity());

		// 38: the App Invites stand-in finds no invitation: no partner data, the user is a guest
		assertNull(activity.onDeepLinkReady());
		// A guest session's token starts with "GT_".
		assertTrue(token().startsWith("GT_"));
	}

	/** A concerts.example link opens the concert; a push tapped while the app runs opens its destination. */
	@Test
	public void webLinkAndPushNotificationOpenTheirScreens() throws Exception {
		// A VIEW intent whose path ends in the concert's slug and id 102; start waits until the
		// concert screen is in front.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://concerts.example/concert/velvet-hours-102"));
		ActivityController<DeepLinkActivity> controller = start(link);
		DeepLinkActivity activity = controller.get();
		assertTrue(shown(activity) instanceof ConcertViewFragment);
		assertTrue("concert 102 shown", StartHost.runUntil(() ->
				StartHost.visibleTexts(shown(activity).getView()).contains("Velvet Hours"), 15000));

		// create() runs the service's setup before its message handler is called directly.
		FenberenFirebaseMessagingService service = Robolectric.buildService(FenberenFirebaseMessagingService.class).create().get();
		// The data payload names the destination by a short name; the notification's intent
		// carries the fragment's full class name instead.
		service.onMessageReceived(new RemoteMessage.Builder("fcm@example").addData("destination", "SetlistBrowseHandset")
				.addData("value", "true").build());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The push is posted with notification id 0.
		Notification shown = shadowOf(nm).getNotification(0);
		assertNotNull("push shown as notification 0", shown);
		// The shadow returns the intent wrapped in the content PendingIntent, which is what a tap
		// would send.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(DeepLinkActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(SetlistBrowseHandsetFragment.class.getName(), tap.getStringExtra("destination"));

		// newIntent hands the tap to the running activity instead of building a new one, as when
		// the app is already open.
		controller.newIntent(tap);
		assertTrue("setlist browse shown", StartHost.runUntil(() -> shown(activity) instanceof SetlistBrowseHandsetFragment, 10000));
	}

	/** On TV, the notification opens SpotlightGTV, which logs in and starts the destination screen. */
	@Test
	@Config(qualifiers = "television")
	public void tvPushNotificationOpensItsScreenThroughSpotlight() throws Exception {
		// With the television qualifier the same service builds a notification that targets
		// SpotlightGTV.
		FenberenFirebaseMessagingService service = Robolectric.buildService(FenberenFirebaseMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("fcm@example").addData("destination", "ConcertView")
				.addData("filter", "102").build());
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		assertNotNull("the notification opens a screen", tap.getComponent());
		assertEquals(SpotlightGTV.class.getName(), tap.getComponent().getClassName());

		// SpotlightGTV logs in first and only then starts the destination, hence the wait of up to
		// 30000 ms.
		SpotlightGTV spotlight = Robolectric.buildActivity(SpotlightGTV.class, tap).setup().get();
		assertTrue(StartHost.runUntil(() -> shadowOf(spotlight).peekNextStartedActivity() != null, 30000));
		Intent next = shadowOf(spotlight).getNextStartedActivity();
		assertEquals(ConcertViewGTV.class.getName(), next.getComponent().getClassName());
		// Index 1 of deepLinkParams carries the push's filter value, the concert id.
		assertEquals("102", next.getStringArrayExtra("deepLinkParams")[1]);
	}

	/** Facebook link and unlink reach the server (the SDK token is a local one); the invite dialog can't show in SDK 7. */
	@Test
	public void facebookLinkAndUnlinkReachTheServer() throws Exception {
		// The account is registered and remembered, so the app logs in as a full user rather than
		// a guest.
		rememberRegisteredUser("fb.fan@example.com");
		DeepLinkActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		// Before linking, the extended profile must not mention Facebook.
		assertFalse(post("users/profile_extended", "token=" + token()).contains("Facebook"));

		// A Facebook token valid for one hour (3600000 ms); linking takes the SDK's current token.
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", "fb-app", "fb-user-1", Arrays.asList("public_profile", "email"),
				null, null, AccessTokenSource.TEST_USER, new Date(System.currentTimeMillis() + 3600000L), null, null));
		// A one-slot array lets the callback lambda store the result, and its null value marks
		// that no answer has come yet.
		Boolean[] linked = new Boolean[1];
		activity.qFacebookHelper.linkFacebookAccountWithFenberenAccount(activity, null, null, null,
				(context, params) -> linked[0] = (Boolean) params.get("response"));
		assertTrue(StartHost.runUntil(() -> linked[0] != null, 10000));
		assertTrue("fbconnect/link accepted", linked[0]);
		assertTrue(post("users/profile_extended", "token=" + token()).contains("Facebook"));
		// After linking, the profile's login type stays 0.
		assertEquals(0, FenberenApplication.Fenberen.getProfile().getLoginType());

		// The SDK token is cleared before the revoke, so only the app's server side undoes the
		// link.
		AccessToken.setCurrentAccessToken(null);
		HashMap<?, ?>[] unlinked = new HashMap<?, ?>[1];
		activity.qFacebookHelper.revokeFenberenFacebookAccess((response, url, body, message) -> unlinked[0] = response);
		assertTrue(StartHost.runUntil(() -> unlinked[0] != null, 10000));
		// The revoke callback's response map must hold Boolean TRUE under "success".
		assertEquals(Boolean.TRUE, unlinked[0].get("success"));
		assertFalse(post("users/profile_extended", "token=" + token()).contains("Facebook"));

		activity.qFacebookHelper.sendFenberenInviteToFbFriends(activity);
		// No activity starts, because the invite dialog cannot be shown.
		assertNull("AppInviteDialog.canShow() is false in Facebook SDK 7", shadowOf(activity).getNextStartedActivity());
	}

	/** Firebase's instance id answers with the token that Firebase handed to the app, as on a device. */
	@Implements(FirebaseInstanceId.class)
	public static class InstanceIdWithToken {
		/**
		 * Replaces FirebaseInstanceId.getToken for tests that list this shadow; it returns the
		 * same token that onNewToken receives below, so the id sent to the server and the one
		 * checked match.
		 */
		@Implementation
		protected String getToken() {
			return "fcm-token-1";
		}
	}

	/** The Firebase key comes from the server, the push id reaches it, the Settings toggle turns notifications off. */
	@Test
	@Config(shadows = InstanceIdWithToken.class)
	public void pushKeyFromServerPushIdSentAndSettingsToggleSilencesPushes() throws Exception {
		// A remembered user, because the push id is stored for the session token of a logged-in
		// account.
		rememberRegisteredUser("push.fan@example.com");
		DeepLinkActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		Application app = activity.getApplication();
		// The setting was filled from the server's settings during start.
		assertEquals("local-stand-in-firebase-key", FenberenApplication.Fenberen.getSetting("firebase_api_key"));
		assertTrue("registerDevice set up Firebase with the server's key", StartHost.runUntil(() ->
				!FirebaseApp.getApps(app).isEmpty(), 5000));
		assertEquals("local-stand-in-firebase-key", FirebaseApp.getApps(app).get(0).getOptions().getApiKey());
		// Firebase hands a new token to the messaging service, which starts the instance id service (device/setpushid)
		Robolectric.buildService(FenberenFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
		// The intent that onNewToken started is replayed into the instance id service;
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(FenberenFirebaseInstanceIDService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		String token = token();
		// The token is read once into a local, so the lambda keeps asking about the same session.
		assertTrue("the server holds the push id", StartHost.runUntil(() -> api.server.pushIds(token).containsValue("fcm-token-1"), 15000));

		activity.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.SETTINGS_APP, 0, new Bundle());
		assertTrue(StartHost.runUntil(() -> shown(activity) instanceof SettingsFragment && shown(activity).getView() != null, 10000));
		CheckBox toggle = shown(activity).getView().findViewById(R.id.notificationsCheckBox);
		assertEquals(View.VISIBLE, toggle.getVisibility());
		assertTrue("on by default", toggle.isChecked());
		// The click goes to the container, not the box; it must flip the box and the stored
		// preference together.
		shown(activity).getView().findViewById(R.id.notificationsContainer).performClick();
		assertFalse(toggle.isChecked());
		assertFalse(FenberenFirebaseMessagingService.getUserNotificationsPreference(app));
		// deregisterDevice: the Firebase id is deleted, an empty push id is queued for the server and the choice is broadcast
		assertTrue(StartHost.runUntil(() -> {
			// A broadcast missing the extra reads as true and does not count; only an explicit
			// false choice ends the wait.
			for (Intent sent : shadowOf(app).getBroadcastIntents())
				if ("com.fenberen.USER_NOTIFICATION_CHOICE_INTENT_FILTER".equals(sent.getAction())
						&& !sent.getBooleanExtra("INTENT_EXTRA_NOTIFICATION_USER_CHOICE", true)) return true;
			return false;
		}, 10000));
		// The cleared push id reaches the server later than the broadcast, hence the longer wait
		// of up to 20000 ms.
		assertTrue("the empty push id reached the server", StartHost.runUntil(() -> api.server.pushIds(token).isEmpty(), 20000));

		Robolectric.buildService(FenberenFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage.Builder("fcm@example").addData("destination", "MainHome").build());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue("no notification once the user turned them off", shadowOf(nm).getAllNotifications().isEmpty());
	}

	/** The manifest routes INSTALL_REFERRER to the receiver, which hands it to the analytics stand-ins. */
	@Test
	public void installReferrerReachesTheReceiver() {
		// setPackage limits the lookup to receivers in this app, so exactly one must match.
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=partner")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(referrer, 0);
		assertEquals(1, receivers.size());
		assertEquals(CustomInstallReferrerReceiver.class.getName(), receivers.get(0).activityInfo.name);
		// The receiver is called directly; the test passes as long as handling the referrer does
		// not throw.
		new CustomInstallReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), referrer);
	}
}
