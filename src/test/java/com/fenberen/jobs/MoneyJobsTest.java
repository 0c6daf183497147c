/*
 * Robolectric tests that register accounts on the server, log in through saved preferences or the
 * sign-in dialog, open Settings or a concert, and tap Subscribe. After each tap they check the
 * local subscription flag, the Settings labels, started intents and dialogs, and what the server
 * reports for the session token. A purchase is paid only when a test queues it on IabHelper or
 * PurchasingService before the tap; otherwise the store answers unpaid and nothing changes.
 * startAs and openSettings must run first, because the Settings views and billing packages they
 * wait for are what the clicks need. signUpThroughSubscribeSignIn is package-visible and leans on
 * SessionJobsTest for form submission and login checks.
 */
package com.fenberen.jobs;

import static com.fenberen.start.StartHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amazon.device.iap.PurchasingService;
import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.auth.qelloauth.SignInCredentialsFragment;
import com.fenberen.billing.BillingHelper;
import com.fenberen.billing.BillingPicker;
import com.fenberen.billing.amazon.v2.AmazonV2BillingHelper;
import com.fenberen.billing.google.v3.util.IabHelper;
import com.fenberen.core.DeepLinkActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.R;
import com.fenberen.handheld.fragments.SettingsFragment;
import com.fenberen.handheld.fragments.VideoPlayingFragment;
import com.fenberen.start.DeviceWithPlayServices;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;
import com.fenberen.utils.SubscriptionPurchasedDialogActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Money jobs (subscribe through Google Play / Amazon IAP, manage the subscription, expired notice and
 * "thank you"), on the handheld app against the API replacement. The billing stand-ins answer unpaid; only
 * queueTestPurchase makes a purchase go through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = DeviceWithPlayServices.class)
public class MoneyJobsTest {

	/**
	 * JUnit rule applied around every test here; the tests reach the server through
	 * StartHost.post.
	 */
	@Rule
	public final StartHost.Api api = new StartHost.Api();

	@Test
	public void job07_subscribeThroughGooglePlay() throws Exception {
		DeepLinkActivity activity = startAs("g7@example.com");
		SettingsFragment settings = openSettings(activity);

		// Queued before the tap, so the Play flow started by the click finds a paid purchase.
		IabHelper.queueTestPurchase("GPA.7", "play-token-7");
		settings.getView().findViewById(R.id.subscribeContainer).performClick();
		// isUserSubscribed is static, so the method reference needs no activity.
		assertTrue("subscribed after the Play purchase", StartHost.runUntil(FenberenActivity::isUserSubscribed, 20000));
		assertTrue("server holds the Play subscription", server("general/status").contains("\"payment_method\":\"AndroidPublisher\""));
		// expirationSeconds is in seconds and the clock in milliseconds; multiplying by 1000
		// compares them in the same unit.
		assertTrue(expirationSeconds() * 1000 > System.currentTimeMillis());

		// the "thank you" dialog (job 10)
		Intent thanks = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubscriptionPurchasedDialogActivity.class.getName(), thanks.getComponent().getClassName());
		Robolectric.buildActivity(SubscriptionPurchasedDialogActivity.class, thanks).setup();
		assertEquals(activity.getString(R.string.General_SubscriptionActivatedAllAccess),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void job08_subscribeThroughAmazonIap() throws Exception {
		DeepLinkActivity activity = startAs("a8@example.com");
		SettingsFragment settings = openSettings(activity);
		// On an Amazon build initializeBilling sets up Amazon IAP like this, and the billing chooser offers "Amazon Market".
		activity.amazonV2BillingHelper = new AmazonV2BillingHelper(activity);
		activity.amazonV2BillingHelper.registerPurchasingListener();
		activity.amazonV2BillingHelper.getUserDataAndPurchaseUpdates();
		// The dialog argument is null; the listener only uses the position, 0 here.
		BillingHelper.billingMethodItemListener(new CharSequence[] {BillingPicker.BILLING_METHOD_AMAZON_MARKET}).onClick(null, 0);

		PurchasingService.queueTestPurchase("amzn-receipt-8");
		settings.getView().findViewById(R.id.subscribeContainer).performClick();
		assertTrue("subscribed after the Amazon purchase", StartHost.runUntil(FenberenActivity::isUserSubscribed, 20000));
		assertTrue("server holds the Amazon subscription", server("users/subscribesource").contains("\"Amazon\""));

		// managing it (job 9, Amazon branch) leads to the Amazon appstore page
		assertTrue(StartHost.runUntil(() -> text(settings, R.id.userAccountType).endsWith("(Amazon)"), 10000));
		settings.getView().findViewById(R.id.subscribeContainer).performClick();
		// The positive button confirms leaving the app; the main looper is then run so the posted
		// store start happens before the check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("amzn://apps/android?p=com.fenberen.handheld", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void job09_manageSubscriptionOpensPlayStore() throws Exception {
		DeepLinkActivity activity = startAs("m9@example.com");
		SettingsFragment settings = openSettings(activity);
		IabHelper.queueTestPurchase("GPA.9", "play-token-9");
		settings.getView().findViewById(R.id.subscribeContainer).performClick();
		// The "(Google)" label shows the Play subscription has loaded, so the button now offers
		// cancelling and the time line shows an end date.
		assertTrue(StartHost.runUntil(() -> text(settings, R.id.userAccountType).endsWith("(Google)"), 20000));
		assertTrue(text(settings, R.id.subscribeOrUnsubscribeButtonTextView).startsWith(activity.getString(R.string.General_Cancel)));
		assertTrue(text(settings, R.id.settingsSubscriptionTime).startsWith(activity.getString(R.string.General_YourSubscriptionEndsOn)));

		// The second tap on the same container manages the subscription instead of buying, opening
		// the store page for the app.
		settings.getView().findViewById(R.id.subscribeContainer).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.fenberen.handheld", store.getDataString());
	}

	@Test
	public void job10_expiredNoticeOffersRenewal() throws Exception {
		DeepLinkActivity activity = startAs("e10@example.com");
		// Login keeps users/subscribecheck's notify here: true once after a subscription ran out, which the API
		// replacement can't reach within a test run (its subscriptions last 30 days).
		FenberenApplication.Fenberen.subscriptionNotify = true;
		// The Spotlight screen is where the notice for the flag set above is shown.
		activity.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.SPOTLIGHT, 0, new Bundle());
		assertTrue("expired notice shown", StartHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.General_SubscriptionExpired).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 15000));
		// Showing the notice clears the flag, so it cannot appear a second time.
		assertFalse("shown once", FenberenApplication.Fenberen.subscriptionNotify);

		// Queued before the renew button is tapped, so the renewal goes through as paid.
		IabHelper.queueTestPurchase("GPA.10", "play-token-10");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("renewed", StartHost.runUntil(FenberenActivity::isUserSubscribed, 20000));
	}

	/** Rules: a guest who subscribes is sent to log in (31) and then back to the purchase; an unpaid purchase changes nothing. */
	@Test
	public void rules_guestLogsInFirstAndUnpaidPurchaseLeavesTracksLocked() throws Exception {
		// Registered, but nothing is saved for auto-login, so the app starts as a guest.
		post("users/register", "email=r31@example.com&password=secret1");
		DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// A guest has no billing packages, so only the first screen is awaited here.
		assertTrue("guest session", StartHost.runUntil(() -> activity.mCurrentDynamicFenberenFragment != null, 30000));
		assertTrue(activity.isGuestUser());
		SettingsFragment settings = openSettings(activity);

		settings.getView().findViewById(R.id.subscribeContainer).performClick();
		assertTrue("sign-in dialog", StartHost.runUntil(() -> signIn(activity) != null && signIn(activity).getView() != null, 10000));
		// The redirect argument sits on the parent dialog fragment, not on the credentials form,
		// and 31 is what returns to the purchase after login.
		assertEquals(31, signIn(activity).getParentFragment().getArguments().getInt("redirect"));
		// -1 means no billing mechanism was chosen, so no purchase started.
		assertEquals("no purchase for a guest", -1, BillingPicker.getCurrentBillingMechanism());

		View form = signIn(activity).getView();
		((EditText) form.findViewById(R.id.login_dialog_user_email_edittext)).setText("r31@example.com");
		((EditText) form.findViewById(R.id.login_dialog_user_pw_edittext)).setText("secret1");
		form.findViewById(R.id.login_dialog_sign_in_or_register_layout).performClick();
		// The purchase counts as started once Google Play billing is chosen and no progress dialog
		// is still open.
		assertTrue("after login the Play purchase is started", StartHost.runUntil(() ->
				BillingPicker.getCurrentBillingMechanism() == BillingPicker.GOOGLE_PLAY_BILLING && !activity.isProgressDialogShowing(), 30000));
		// The condition is never true, so this waits the full 1000 ms, giving the store's answer
		// time to arrive.
		StartHost.runUntil(() -> false, 1000); // any late answer lands

		// the stand-in store answers "cancelled": nothing was bought
		assertFalse(activity.isGuestUser());
		assertFalse(FenberenActivity.isUserSubscribed());
		// With nothing bought, users/subscribecheck reports an expiration of 0.
		assertEquals(0, expirationSeconds());
		assertTrue(server("general/status").contains("\"active_recurring\":[]"));
		assertEquals(activity.getString(R.string.General_SubscribeToday), text(settings, R.id.subscribeOrUnsubscribeButtonTextView));
		// Two track maps differ only in "promo": unsubscribed, "0" gives status 0 and "1" gives
		// status 1.
		HashMap<String, String> locked = new HashMap<>(), promo = new HashMap<>();
		locked.put("promo", "0");
		promo.put("promo", "1");
		assertEquals(0, VideoPlayingFragment.getTrackLockedStatus(locked, false, FenberenActivity.isUserSubscribed()));
		assertEquals(1, VideoPlayingFragment.getTrackLockedStatus(promo, false, FenberenActivity.isUserSubscribed()));
	}

	/** A guest's locked track asks to sign in (31); the guest switches to sign-up, registers, and the purchase goes on. */
	@Test
	public void guestTappingLockedTrackSignsUpThenPurchaseGoesOn() throws Exception {
		DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertTrue("guest session", StartHost.runUntil(() -> activity.mCurrentDynamicFenberenFragment != null, 30000));
		Bundle concert = new Bundle();
		// Concert 101 has a locked track at row 1.
		concert.putString("id", "101");
		activity.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 0L, concert);
		assertTrue("concert loaded", StartHost.runUntil(() -> tracks(activity) != null && tracks(activity).getAdapter() != null
				&& tracks(activity).getAdapter().getCount() > 0, 20000));

		ListView tracks = tracks(activity);
		// getView builds row 1 so performItemClick can pass it along with position 1 and id 1, as
		// a real tap would.
		tracks.performItemClick(tracks.getAdapter().getView(1, null, tracks), 1, 1); // "Paper Boats", locked
		signUpThroughSubscribeSignIn(activity, "fresh16@example.com");
	}

	/**
	 * A guest's Subscribe opened the sign-in dialog (31): the guest switches it to sign-up, an empty password is refused,
	 * the guest registers, and after the login the Play purchase starts; the stand-in store answers unpaid.
	 */
	static void signUpThroughSubscribeSignIn(FenberenActivity activity, String email) throws Exception {
		// Only the dialog's appearance is awaited here; the caller's tap has already asked a guest
		// to sign in.
		assertTrue("sign-in dialog", StartHost.runUntil(() -> signIn(activity) != null && signIn(activity).getView() != null, 10000));
		assertEquals(31, signIn(activity).getParentFragment().getArguments().getInt("redirect"));
		assertEquals("no purchase for a guest", -1, BillingPicker.getCurrentBillingMechanism());

		// The switch link lives in the parent dialog's view, outside the credentials form.
		TextView switchType = signIn(activity).getParentFragment().getView().findViewById(R.id.dialog_fragment_switch_type);
		assertEquals(activity.getString(R.string.Login_SignUpForFenberen), switchType.getText().toString());
		switchType.performClick();
		// The form is replaced after the switch, so the new one is recognised by its promo code
		// layout being visible.
		assertTrue("sign-up form", StartHost.runUntil(() -> signIn(activity) != null && signIn(activity).getView() != null
				&& signIn(activity).getView().findViewById(R.id.login_dialog_promo_code_layout).getVisibility() == View.VISIBLE, 10000));
		// Switching to sign-up keeps redirect 31, so the purchase still follows registration.
		assertEquals(31, signIn(activity).getParentFragment().getArguments().getInt("redirect"));

		// An empty password must be refused on the client, and no account may be created on the
		// server.
		SessionJobsTest.submit(signIn(activity).getView(), email, "", "");
		SessionJobsTest.dialogShowing(activity.getString(R.string.Login_FailedEmptyEmailOrPasswordDesc));
		assertFalse("no account without a password", SessionJobsTest.login(email, ""));

		SessionJobsTest.submit(signIn(activity).getView(), email, "lantern5", "");
		// The purchase starts only after registration and login have finished, shown by Play
		// billing being chosen with no progress dialog open.
		assertTrue("after sign-up the Play purchase is started", StartHost.runUntil(() ->
				BillingPicker.getCurrentBillingMechanism() == BillingPicker.GOOGLE_PLAY_BILLING && !activity.isProgressDialogShowing(), 30000));
		assertEquals(email, FenberenApplication.Fenberen.getProfile().getEmail());
		assertTrue(SessionJobsTest.login(email, "lantern5"));
		StartHost.runUntil(() -> false, 1000); // the stand-in store answers "cancelled"
		assertFalse(FenberenActivity.isUserSubscribed());
	}

	// ---- shared lines ----

	private static ListView tracks(DeepLinkActivity activity) {
		// Null until the concert view is inflated, which is why callers check for null before
		// using the adapter.
		return activity.findViewById(R.id.tracklist);
	}

	private DeepLinkActivity startAs(String email) throws Exception {
		// Registers with no name; the answer is not checked, so the login wait below is what shows
		// the account exists.
		post("users/register", "email=" + email + "&password=secret1");
		// Unlike rememberRegisteredUser in the other test class, this stores the password
		// Base64-encoded and also sets "qpe", then commits synchronously before the activity
		// starts.
		FenberenApplication.Fenberen.getSharedPrefs().edit().putBoolean("autologin", true).putBoolean("qpe", true)
				.putString("fenberen_login_email", email)
				.putString("fenberenPassword", Base64.encodeToString("secret1".getBytes(), Base64.DEFAULT)).commit();
		DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Waits up to 30000 ms for a fragment and a profile whose login type is -1.
		assertTrue("logged in", StartHost.runUntil(() -> activity.mCurrentDynamicFenberenFragment != null
				&& FenberenApplication.Fenberen.getProfile() != null
				&& FenberenApplication.Fenberen.getProfile().getLoginType() == -1, 30000));
		return activity;
	}

	/** Settings, once it shows and (for a user; guests get none) the billing packages are there. */
	private static SettingsFragment openSettings(DeepLinkActivity activity) throws Exception {
		activity.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.SETTINGS_APP, 0, new Bundle());
		// A signed-in user must also have billing packages from the API before Settings counts as
		// ready; for a guest that part is skipped.
		assertTrue("settings shown", StartHost.runUntil(() ->
				activity.mCurrentDynamicFenberenFragment instanceof SettingsFragment
						&& activity.mCurrentDynamicFenberenFragment.getView() != null && !activity.isProgressDialogShowing()
						&& (activity.isGuestUser() || BillingPicker.billingPackagesFromApi != null), 20000));
		return (SettingsFragment) activity.mCurrentDynamicFenberenFragment;
	}

	static Fragment signIn(FragmentActivity activity) {
		// A two-step lookup: the sign-in dialog by its tag, then the credentials fragment inside
		// its child fragment manager; null if the dialog is not showing.
		Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(AuthActivity.SignInDialogFragment.TAG);
		return dialog == null ? null : dialog.getChildFragmentManager().findFragmentByTag(SignInCredentialsFragment.TAG);
	}

	private static String text(SettingsFragment settings, int id) {
		return ((TextView) settings.getView().findViewById(id)).getText().toString();
	}

	private static long expirationSeconds() throws Exception {
		// The server sends expiration as a quoted string of digits; the group captures those
		// digits, and a missing field fails the test.
		Matcher m = Pattern.compile("\"expiration\":\"(\\d+)\"").matcher(server("users/subscribecheck"));
		assertTrue(m.find());
		return Long.parseLong(m.group(1));
	}

	private static String server(String path) throws Exception {
		// Every server query is made with the current session token, so a profile must exist.
		return post(path, "token=" + FenberenApplication.Fenberen.getProfile().getToken().getToken());
	}
}
