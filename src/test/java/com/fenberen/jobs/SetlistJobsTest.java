/*
 * Drives the handheld setlist screens against the local API server from the StartHost.Api rule,
 * with the DeviceWithPlayServices shadow installed. Each test launches the app with home(), may
 * make the user a subscriber with subscribe(), then opens screens through selectFenberenFragment
 * and acts on them by clicks, menu ids and dialog buttons. Results are read back from the server
 * with server and serverTracks, which send the profile's current token, so they follow whichever
 * session the app holds at that moment. find, trackList and concertList search view trees
 * depth-first, and every wait polls through StartHost.runUntil.
 */
package com.fenberen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.fenberen.billing.BillingPicker;
import com.fenberen.billing.google.v3.util.IabHelper;
import com.fenberen.core.DeepLinkActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.R;
import com.fenberen.handheld.setlist.fragments.SetlistBrowseHandsetFragment;
import com.fenberen.start.DeviceWithPlayServices;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;
import com.syrelia.json.UserProfile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.VideoView;

import com.fenberen.core.TrackAdapter;
import com.fenberen.handheld.fragments.AddFromTrackToSetlistDialogFragment;
import com.fenberen.handheld.fragments.ConcertViewFragment;
import com.fenberen.handheld.setlist.AddToSetlistDialog;
import com.mobeta.android.dslv.DragSortListView;

import org.robolectric.shadows.ShadowAlertDialog;
import android.widget.EditText;

import com.fenberen.handheld.setlist.fragments.SetlistViewHandsetFragment;

import android.content.Context;

import com.fenberen.core.FenberenApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Rule;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Setlist jobs on the handheld front end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = DeviceWithPlayServices.class)
public class SetlistJobsTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own Api object;
	 * featuredSetlistsWithoutServerShowNetworkLost stops that server partway through.
	 */
	@Rule
	public final StartHost.Api api = new StartHost.Api();

	/** What the API replacement answers this user now: a form POST with the session token and more fields. */
	static String server(String path, String form) throws Exception {
		// The token is read at each call, so after a sign-in it is the new session's token. Extra
		// fields must start with "&": for example, form "&name=Mix" sends token=<token>&name=Mix,
		// and an empty form sends the token alone.
		return StartHost.post(path, "token=" + FenberenApplication.Fenberen.getProfile().getToken().getToken() + form);
	}

	/** The track keys "concert/track" of a setlist as the server holds it, in order. */
	static List<String> serverTracks(String id) throws Exception {
		List<String> out = new ArrayList<>();
		// Each match of a concert_id directly followed by its track gives one key, in the order of
		// the body; for example, "concert_id":"102","track":"3" becomes "102/3". Fields in another
		// order, or with spaces between them, are not matched.
		Matcher m = Pattern.compile("\"concert_id\":\"(\\d+)\",\"track\":\"(\\d+)\"").matcher(server("setlist/info/" + id, ""));
		while (m.find()) out.add(m.group(1) + "/" + m.group(2));
		return out;
	}

	/**
	 * The cast is made only after type.isInstance has checked it.
	 */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type) {
		// Pre-order search: the root itself is tested before its children, the first match in
		// child order wins, and the result is null when nothing under root matches.
		if (type.isInstance(root)) return (T) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) return v;
			}
		}
		return null;
	}

	private DeepLinkActivity home() throws Exception {
		// Unlike SessionJobsTest.home, this accepts any fragment in main_content_view once it has
		// a view, not only a visible spotlight.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		DeepLinkActivity a = Robolectric.buildActivity(DeepLinkActivity.class, main).setup().get();
		assertTrue("home shown", StartHost.runUntil(() -> {
			Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.main_content_view);
			return f != null && f.getView() != null;
		}, 30000));
		return a;
	}

	private SetlistBrowseHandsetFragment browse(DeepLinkActivity a, String featured) throws Exception {
		Bundle b = new Bundle();
		b.putString("featured", featured);
		// The "featured" value picks the page: the tests pass "true" for the featured setlists and
		// "false" for the user's own.
		a.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.SETLISTBROWSE, 0L, b);
		StartHost.runUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.main_content_view)
				instanceof SetlistBrowseHandsetFragment, 10000);
		return (SetlistBrowseHandsetFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_content_view);
	}

	/**
	 * A registered user who buys the subscription: register through the app, a purchase queued in the
	 * Google Play stand-in, then the app's own subscribe flow (general/status, packages, IabHelper,
	 * SendFenberenSubscription to android/purchase, profile update).
	 */
	private void subscribe(DeepLinkActivity a) throws Exception {
		// Registration goes through the activity, and the wait for a non-guest profile makes sure
		// the purchase below belongs to this account.
		a.doRegister("setl@example.com", "secret12", null);
		assertTrue("registered and logged in", StartHost.runUntil(() -> !UserProfile.isGuest(), 15000));
		a.initializeBilling();
		// The test waits for at least one billing package from the API before it starts the
		// purchase, and fails here if none arrive.
		assertTrue("billing packages", StartHost.runUntil(() -> BillingPicker.billingPackagesFromApi != null
				&& BillingPicker.billingPackagesFromApi.length > 0, 15000));
		// Queued before doSubscribe, so the purchase flow finds it waiting.
		IabHelper.queueTestPurchase("GPA.setl-1", "setl-purchase-token");
		a.doSubscribe(null, a, "SetlistJobsTest");
		assertTrue("subscribed", StartHost.runUntil(FenberenActivity::isUserSubscribed, 15000));
		// A fixed 500 ms pause after the subscribed flag is set, so the work that follows the
		// purchase can settle.
		StartHost.runUntil(() -> false, 500);
	}

	/**
	 * Selects the screen and waits up to 15 s until the current dynamic fragment has the wanted
	 * type and a view, then returns it cast; openSetlist and the concert test use it.
	 */
	private <T extends Fragment> T open(DeepLinkActivity a, NavDrawerActivity.FenberenFragmentEnum e, Bundle b, Class<T> type)
			throws Exception {
		a.selectFenberenFragment(e, 0L, b);
		assertTrue(e + " shown", StartHost.runUntil(() -> type.isInstance(a.mCurrentDynamicFenberenFragment)
				&& a.mCurrentDynamicFenberenFragment.getView() != null, 15000));
		return type.cast(a.mCurrentDynamicFenberenFragment);
	}

	/** "Create New Setlist" from the browse menu: the named setlist is made and opens. */
	private static void createSetlist(DeepLinkActivity a, String name) throws Exception {
		a.onOptionsItemSelected(new RoboMenuItem(12));
		// The latest dialog is taken to be the name dialog that the menu item above opened.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.setlistNameEditText)).setText(name);
		d.findViewById(R.id.createSetlistOkButton).performClick();
		// Confirming the name ends in the new setlist's own view, which this wait requires.
		assertTrue("new setlist opened", StartHost.runUntil(() -> a.mCurrentDynamicFenberenFragment instanceof SetlistViewHandsetFragment
				&& a.mCurrentDynamicFenberenFragment.getView() != null, 15000));
	}

	/**
	 * tracks is an exact count: the wait ends only when the list's adapter holds that many rows,
	 * so a wrong number fails after 15 s.
	 */
	private SetlistViewHandsetFragment openSetlist(DeepLinkActivity a, String id, int tracks) throws Exception {
		Bundle b = new Bundle();
		b.putString("setlist_id", id);
		SetlistViewHandsetFragment f = open(a, NavDrawerActivity.FenberenFragmentEnum.SETLISTVIEW, b, SetlistViewHandsetFragment.class);
		assertTrue("setlist tracks listed", StartHost.runUntil(() -> {
			ListView l = f.getView().findViewById(R.id.setlistListView);
			return l.getAdapter() != null && l.getAdapter().getCount() == tracks;
		}, 15000));
		return f;
	}

	/** A guest browses the featured setlists; "my setlists" shows the subscribe prompt instead of a list. */
	@Test
	public void browseFeaturedAsGuestAndMineIsLocked() throws Exception {
		DeepLinkActivity a = home();
		assertTrue(UserProfile.isGuest());
		SetlistBrowseHandsetFragment f = browse(a, "true");
		// Exactly two featured setlists are expected, and their titles are checked below.
		assertTrue("featured setlists listed", StartHost.runUntil(() -> {
			GridView g = f.getView() == null ? null : f.getView().findViewById(R.id.setlistsGridView);
			return g != null && g.getAdapter() != null && g.getAdapter().getCount() == 2;
		}, 15000));
		List<String> texts = StartHost.visibleTexts(f.getView());
		assertTrue(texts.toString(), texts.contains("Staff Favourites") && texts.contains("Late Night"));

		// Page index 1 holds fragmentMySetlists, which the lines below read.
		f.setViewPagerItem(1, false);
		StartHost.runUntil(() -> f.fragmentMySetlists != null && f.fragmentMySetlists.getView() != null, 5000);
		View mine = f.fragmentMySetlists.getView();
		// A guest gets the subscribe prompt, while the subscriber layout stays gone.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.basicSubscribeLayoutRoot).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.subscribedUserSetlistLayout).getVisibility());
	}

	/** When the server can't be reached, the featured page offers the network-lost retry. */
	@Test
	public void featuredSetlistsWithoutServerShowNetworkLost() throws Exception {
		DeepLinkActivity a = home();
		// Stopped only after home() has loaded, so only the featured-setlist request that follows
		// finds no server.
		api.server.stop();
		SetlistBrowseHandsetFragment f = browse(a, "true");
		assertTrue("network lost shown", StartHost.runUntil(() -> f.getView() != null
				&& f.getView().findViewById(R.id.networkLostTextView).isShown(), 15000));
	}

	/** A guest opens a featured setlist and plays its free track; a locked track does not play. */
	@Test
	public void viewAndPlayFeaturedSetlist() throws Exception {
		DeepLinkActivity a = home();
		// Featured setlist 9001 is expected to list four tracks.
		SetlistViewHandsetFragment f = openSetlist(a, "9001", 4);
		ListView list = f.getView().findViewById(R.id.setlistListView);
		assertTrue(StartHost.visibleTexts(list).toString(), StartHost.visibleTexts(list).contains("Opening Night"));

		VideoView video = find(f.getView(), VideoView.class);
		// Row 0 is the free track. Its stream path names concert 101, track 1, the same
		// concert/track pair that serverTracks writes as "101/1".
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue("free track plays", StartHost.runUntil(() -> String.valueOf(shadowOf(video).getVideoPath())
				.contains("/media/stream/101/1"), 15000));

		list.performItemClick(list.getChildAt(1), 1, 1);
		// A fixed 2 s pause: a locked row gives no event to wait for, so the test checks
		// afterwards that the path still names the first track.
		StartHost.runUntil(() -> false, 2000);
		assertTrue("locked track not played", shadowOf(video).getVideoPath().contains("/media/stream/101/1"));
		assertFalse(FenberenActivity.isUserSubscribed());
	}

	/** A subscriber creates a setlist from the browse menu; it opens, the server holds it, "mine" lists it. */
	@Test
	public void subscriberCreatesSetlist() throws Exception {
		DeepLinkActivity a = home();
		subscribe(a);
		SetlistBrowseHandsetFragment f = browse(a, "false");
		// Gives the "my setlists" page time to appear before the create menu item is used.
		StartHost.runUntil(() -> f.fragmentMySetlists != null && f.fragmentMySetlists.getView() != null, 10000);
		createSetlist(a, "Road Trip");
		// Checked on the server under the subscriber's token.
		assertTrue(server("setlist/getlist/", "").contains("\"name\":\"Road Trip\""));

		// The browse screen is opened again, so the list is fetched after the new setlist exists.
		SetlistBrowseHandsetFragment mine = browse(a, "false");
		assertTrue("my setlist listed", StartHost.runUntil(() -> mine.fragmentMySetlists != null
				&& mine.fragmentMySetlists.getView() != null
				&& StartHost.visibleTexts(mine.fragmentMySetlists.getView()).contains("Road Trip"), 15000));
	}

	/**
	 * A guest opens Setlists from the drawer (featured page), taps "Create New Setlist", is asked to subscribe,
	 * signs in with an e-mail account and subscribes (a purchase waiting in the store stand-in). The page that was
	 * not in view at login and purchase ("my setlists") then uses the new session: it lists the user's own
	 * setlists, and a new setlist is made for the user and opens.
	 */
	@Test
	public void guestSignsInAndSubscribesFromMySetlists() throws Exception {
		SessionJobsTest.register("own@example.com", "secret12");
		// The greedy pattern keeps the last quoted value starting with UT_ in the login answer; if
		// none is present, the whole body is left unchanged.
		String token = StartHost.post("users/login/", "{\"email\":\"own@example.com\",\"password\":\"secret12\"}").replaceAll(".*\"(UT_[^\"]+)\".*", "$1");
		// Both setlists are made straight on the server before the app starts, so only the new
		// session can make them appear in "my setlists".
		StartHost.post("setlist/create/", "token=" + token + "&name=Sunday Set");
		StartHost.post("setlist/create/", "token=" + token + "&name=Quiet Hours");
		DeepLinkActivity a = home();
		// the drawer's "Setlists" row: an empty bundle, the featured page
		a.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.SETLISTBROWSE, 0L, new Bundle());
		assertTrue(StartHost.runUntil(() -> a.mCurrentDynamicFenberenFragment instanceof SetlistBrowseHandsetFragment
				&& a.mCurrentDynamicFenberenFragment.getView() != null, 10000));
		SetlistBrowseHandsetFragment f = (SetlistBrowseHandsetFragment) a.mCurrentDynamicFenberenFragment;
		assertTrue("featured setlists listed", StartHost.runUntil(() -> {
			GridView g = f.getView().findViewById(R.id.setlistsGridView);
			return g.getAdapter() != null && g.getAdapter().getCount() == 2;
		}, 15000));

		// Queued before the menu is used, since the sign-in and purchase that follow run as one
		// flow from the subscribe button.
		IabHelper.queueTestPurchase("GPA.own-1", "own-purchase-token");
		a.onOptionsItemSelected(new RoboMenuItem(12)); // "Create New Setlist": only subscribers can build setlists
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Subscribe
		SessionJobsTest.submit(SessionJobsTest.signInForm(a), "own@example.com", "secret12", null);
		// The 30 s wait covers both the sign-in and the purchase.
		assertTrue("signed in and subscribed", StartHost.runUntil(() -> FenberenActivity.isUserSubscribed() && !UserProfile.isGuest(), 30000));
		assertEquals(com.fenberen.utils.SubscriptionPurchasedDialogActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName()); // the "thank you"

		f.getView().findViewById(R.id.tab2Container).performClick(); // the "My setlists" tab
		// f is the browse fragment held from before the sign-in; both setlists being listed shows
		// that this page now uses the new session.
		assertTrue("my setlists lists the user's own", StartHost.runUntil(() -> f.fragmentMySetlists.getView() != null
				&& StartHost.visibleTexts(f.fragmentMySetlists.getView()).containsAll(List.of("Sunday Set", "Quiet Hours")), 15000));

		createSetlist(a, "Harbour Nights");
		// server reads the token from the profile at call time, so this asks under the signed-in
		// user's session.
		assertTrue("held for the user", server("setlist/getlist/", "").contains("\"name\":\"Harbour Nights\""));
		SetlistViewHandsetFragment opened = (SetlistViewHandsetFragment) a.mCurrentDynamicFenberenFragment;
		// A fixed 2 s pause lets the opened setlist load before its texts are read.
		StartHost.runUntil(() -> false, 2000);
		assertFalse(StartHost.visibleTexts(opened.getView()).toString(),
				StartHost.visibleTexts(opened.getView()).contains(a.getString(R.string.General_NetworkUnavailable)));
	}

	/** A subscriber adds a concert's track to one of the setlists from the concert's track list. */
	@Test
	public void addTrackFromConcert() throws Exception {
		DeepLinkActivity a = home();
		subscribe(a);
		// The greedy pattern keeps the last "setlist_id" digits in the answer, which is the id of
		// the new setlist.
		String id = server("setlist/create/", "&name=Mix").replaceAll(".*\"setlist_id\":\"(\\d+)\".*", "$1");
		Bundle b = new Bundle();
		b.putString("id", "102");
		// Concert 102 is expected to list four tracks.
		Fragment concert = open(a, NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, b, ConcertViewFragment.class);
		assertTrue("tracks listed", StartHost.runUntil(() -> {
			ListView l = trackList(concert.getView());
			// More than two rows must be laid out, because the third row's child view is clicked
			// next.
			return l != null && l.getAdapter().getCount() == 4 && l.getChildCount() > 2;
		}, 15000));
		// Row index 2 is the concert's third track, which is why the server is expected to hold
		// "102/3" below.
		trackList(concert.getView()).getChildAt(2).findViewById(R.id.ConcertViewSetlistBtnHolder).performClick();
		assertTrue("setlists offered", StartHost.runUntil(() -> {
			Fragment dlg = a.getSupportFragmentManager().findFragmentByTag(AddFromTrackToSetlistDialogFragment.TAG);
			ListView l = dlg == null || dlg.getView() == null ? null : dlg.getView().findViewById(R.id.seeAllSetlistsListView);
			// The subscriber owns only the "Mix" setlist, so the dialog must offer exactly one
			// row, laid out as one child.
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 1 && l.getChildCount() == 1;
		}, 15000));
		ListView setlists = a.getSupportFragmentManager().findFragmentByTag(AddFromTrackToSetlistDialogFragment.TAG)
				.getView().findViewById(R.id.seeAllSetlistsListView);
		setlists.performItemClick(setlists.getChildAt(0), 0, 0);
		assertTrue("track added on the server", StartHost.runUntil(() -> {
			try {
				return serverTracks(id).equals(List.of("102/3"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, 15000));
	}

	/**
	 * Inside a featured setlist a subscriber asks to add tracks: the setlist is copied first, the copy
	 * opens from "my setlists", and AddToSetlistDialog adds a chosen track to the copy (result 116, added).
	 */
	@Test
	public void addTracksFromInsideSetlistCopiesSharedFirst() throws Exception {
		DeepLinkActivity a = home();
		subscribe(a);
		// Featured setlist 9002 has three tracks. Menu item 11 asks to add tracks, and on a
		// featured setlist it first asks to copy it.
		openSetlist(a, "9002", 3);
		a.onOptionsItemSelected(new RoboMenuItem(11));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The copy keeps the name "Late Night", so that name appearing in the user's own list
		// shows the copy was made.
		assertTrue("copied", StartHost.runUntil(() -> server0("setlist/getlist/").contains("Late Night"), 15000));
		// A different latest dialog shows that the screen has handled the server's answer; its
		// positive button then leads to "my setlists".
		assertTrue("the screen took the answer", StartHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 15000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The user owns only the copy, so the last setlist_id in the list is the copy's id.
		String copy = server("setlist/getlist/", "").replaceAll(".*\"setlist_id\":\"(\\d+)\".*", "$1");
		assertTrue("copy listed in my setlists", StartHost.runUntil(() -> a.mCurrentDynamicFenberenFragment instanceof SetlistBrowseHandsetFragment
				&& ((SetlistBrowseHandsetFragment) a.mCurrentDynamicFenberenFragment).fragmentMySetlists != null
				&& ((SetlistBrowseHandsetFragment) a.mCurrentDynamicFenberenFragment).fragmentMySetlists.getView() != null
				&& StartHost.visibleTexts(((SetlistBrowseHandsetFragment) a.mCurrentDynamicFenberenFragment).fragmentMySetlists.getView())
				.contains("Late Night"), 15000));

		// The copy holds the same three tracks as the featured setlist.
		openSetlist(a, copy, 3);
		// On the user's own setlist, the same menu item starts AddToSetlistDialog, with the
		// setlist's id as an extra.
		a.onOptionsItemSelected(new RoboMenuItem(11));
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(AddToSetlistDialog.class.getName(), add.getComponent().getClassName());
		assertEquals(copy, add.getStringExtra("currentSetlistId"));

		// Robolectric only records a started activity, so the test builds this one itself from the
		// recorded intent.
		AddToSetlistDialog d = Robolectric.buildActivity(AddToSetlistDialog.class, add).setup().get();
		View browse = d.findViewById(R.id.concertBrowseFragmentContainer);
		// The first GridView under the browse container is the A-Z term grid.
		GridView terms = find(browse, GridView.class);
		assertTrue("A-Z terms listed", StartHost.runUntil(() -> terms.getChildCount() > 0, 15000));
		terms.performItemClick(terms.getChildAt(0), 0, 0);
		// concertList returns null until a concert list is shown with rows, so this wait covers
		// the load that follows choosing a term.
		assertTrue("concerts listed", StartHost.runUntil(() -> concertList(browse) != null, 15000));
		AdapterView<?> concerts = concertList(browse);
		// Kept because which concert comes first depends on the term's answer; it forms the last
		// expected key.
		String first = ((java.util.HashMap<?, ?>) concerts.getAdapter().getItem(0)).get("concert_id").toString();
		concerts.performItemClick(concerts.getChildAt(0), 0, 0);
		ListView tracks = d.findViewById(R.id.addToSetlistListView);
		assertTrue("tracks listed", StartHost.runUntil(() -> tracks.getAdapter() != null && tracks.getChildCount() > 1, 15000));
		// Row 1 is the concert's second track, hence the "/2" in the last expected key.
		tracks.performItemClick(tracks.getChildAt(1), 1, 1);
		// Both button handlers are called directly with no view: the first adds the chosen track
		// to the temporary setlist, and the second sends it.
		d.addSongsToTempSetlist(null);
		d.sendToServer(null);
		assertTrue("dialog finished", StartHost.runUntil(d::isFinishing, 15000));
		assertEquals(116, shadowOf(d).getResultCode());
		assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("added", false));
		// The copy's three tracks keep their order and the new track is appended after them.
		assertEquals(List.of("103/1", "103/3", "102/4", first + "/2"), serverTracks(copy));
	}

	/** A subscriber reorders a setlist and saves it, removes a track, then deletes the setlist. */
	@Test
	public void editSetlistReorderRemoveDelete() throws Exception {
		DeepLinkActivity a = home();
		subscribe(a);
		// Built on the server: three additions in indexed form fields give the tracks 101/1, 102/2
		// and 103/3, in that order.
		String id = server("setlist/create/", "&name=Edit Me").replaceAll(".*\"setlist_id\":\"(\\d+)\".*", "$1");
		server("setlist/add/" + id, "&additions[0][concert_id]=101&additions[0][track]=1&additions[1][concert_id]=102"
				+ "&additions[1][track]=2&additions[2][concert_id]=103&additions[2][track]=3");
		SetlistViewHandsetFragment f = openSetlist(a, id, 3);
		DragSortListView list = f.getView().findViewById(R.id.setlistListView);
		VideoView video = find(f.getView(), VideoView.class);
		// Row 1 plays 102/2, so the highlight check after the move has a playing track to follow.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue("second track plays", StartHost.runUntil(() -> String.valueOf(shadowOf(video).getVideoPath())
				.contains("/media/stream/102/2"), 15000));

		// Moving row 0 to position 2 gives [102/2, 103/3, 101/1]: 101/1 is taken out, leaving
		// [102/2, 103/3], and is put back at index 2.
		list.moveItem(0, 2);
		StartHost.runUntil(() -> false, 500);
		assertTrue("the playing track, now first, stays highlighted",
				list.getChildAt(0).findViewById(R.id.setlistViewTrackName).isSelected());
		f.getView().findViewById(R.id.saveSetlistImageButton).performClick();
		// The new order reaches the server only through the save button.
		assertTrue("new order saved", StartHost.runUntil(() -> tracksAre(id, "102/2", "103/3", "101/1"), 15000));

		// Removing row 0 (102/2) asks for confirmation; the 1 s pause lets that dialog open before
		// its OK button is clicked.
		list.removeItem(0);
		StartHost.runUntil(() -> false, 1000);
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteSongOkButton).performClick();
		assertTrue("track removed", StartHost.runUntil(() -> tracksAre(id, "103/3", "101/1"), 15000));

		SetlistBrowseHandsetFragment mine = browse(a, "false");
		assertTrue(StartHost.runUntil(() -> mine.fragmentMySetlists != null && mine.fragmentMySetlists.getView() != null
				&& StartHost.visibleTexts(mine.fragmentMySetlists.getView()).contains("Edit Me"), 15000));
		ListView setlists = mine.fragmentMySetlists.getView().findViewById(R.id.setlistsListView);
		// "Edit Me" is the user's only setlist, so it is row 0; a long click asks to delete it,
		// and the positive button confirms.
		setlists.getOnItemLongClickListener().onItemLongClick(setlists, setlists.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// server0 lets the server call run inside the lambda.
		assertTrue("setlist deleted", StartHost.runUntil(() -> !server0("setlist/getlist/").contains("Edit Me"), 15000));
	}

	/**
	 * The subscription lock on setlists: a registered user whose purchase is cancelled (the store stand-in
	 * answers unpaid) stays unsubscribed; "create" then offers the subscription and makes no setlist, and
	 * "my setlists" shows the subscribe prompt.
	 */
	@Test
	public void unpaidUserCannotBuildSetlists() throws Exception {
		DeepLinkActivity a = home();
		// The same steps as subscribe(), but with no purchase queued; the end of the subscribe
		// flow is taken as the progress dialog closing plus a fixed 1 s pause.
		a.doRegister("setl-unpaid@example.com", "secret12", null);
		assertTrue(StartHost.runUntil(() -> !UserProfile.isGuest(), 15000));
		a.initializeBilling();
		StartHost.runUntil(() -> BillingPicker.billingPackagesFromApi != null, 15000);
		a.doSubscribe(null, a, "SetlistJobsTest");
		StartHost.runUntil(() -> !a.isProgressDialogShowing(), 10000);
		StartHost.runUntil(() -> false, 1000);
		assertFalse(FenberenActivity.isUserSubscribed());

		SetlistBrowseHandsetFragment f = browse(a, "false");
		StartHost.runUntil(() -> f.fragmentMySetlists != null && f.fragmentMySetlists.getView() != null, 10000);
		assertEquals(View.VISIBLE, f.fragmentMySetlists.getView().findViewById(R.id.basicSubscribeLayoutRoot).getVisibility());
		// For an unsubscribed user, the create menu item opens a prompt whose positive button
		// reads Subscribe.
		a.onOptionsItemSelected(new RoboMenuItem(12));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.General_Subscribe), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The user's list has no setlist_id at all, so the refused create made nothing.
		assertFalse(server("setlist/getlist/", "").contains("setlist_id"));
	}

	/**
	 * Searches depth-first like find, but only a ListView whose adapter is a TrackAdapter counts,
	 * which singles out the concert's track list.
	 */
	private static ListView trackList(View root) {
		if (root instanceof ListView && ((ListView) root).getAdapter() instanceof TrackAdapter) return (ListView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView l = trackList(((ViewGroup) root).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	/** The browse list (under root) whose items are concerts, once it shows some. */
	private static AdapterView<?> concertList(View root) {
		// All the conditions must hold: the list is shown, its rows are laid out, and its first
		// item is a Map with a "concert_id" key. So the search returns null while concerts are
		// still loading, and it passes over term lists whose items lack that key.
		if (root instanceof AdapterView && root.isShown() && ((AdapterView<?>) root).getChildCount() > 0
				&& ((AdapterView<?>) root).getAdapter().getItem(0) instanceof java.util.Map
				&& ((java.util.Map<?, ?>) ((AdapterView<?>) root).getAdapter().getItem(0)).containsKey("concert_id")) {
			return (AdapterView<?>) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				AdapterView<?> l = concertList(((ViewGroup) root).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	/**
	 * Wraps server's checked exceptions as unchecked so the call can be made from runUntil
	 * lambdas; with an empty form, only the token is sent.
	 */
	private static String server0(String path) {
		try {
			return server(path, "");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True only for exactly these keys in exactly this order, so both a reorder and a removal can
	 * be checked.
	 */
	private static boolean tracksAre(String id, String... keys) {
		try {
			return serverTracks(id).equals(List.of(keys));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
