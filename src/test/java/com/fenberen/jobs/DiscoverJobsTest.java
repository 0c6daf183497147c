/*
 * Robolectric tests that drive the handheld app through its discovery screens: super spotlight,
 * stage actions, browse, search, related concerts, Fenberen TV and the drawer's center stage
 * promos. Every test calls home() first, which fills the shared controller and activity fields
 * that all the helpers read. Screens load asynchronously, so each check polls with
 * StartHost.runUntil under a timeout instead of asserting at once. Lists are driven by finding an
 * item's position from the map values the adapters hold and clicking it through the adapter view,
 * so the app's own item listeners run. The subscriber test prepares an account through
 * StartHost.post before home().
 */
package com.fenberen.jobs;

import static com.fenberen.start.StartHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenberen.core.DeepLinkActivity;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenGallery;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.R;
import com.fenberen.core.widgets.headerGridView.HeaderGridView;
import com.fenberen.handheld.fragments.ConcertBrowseFragmentHandset;
import com.fenberen.handheld.fragments.ConcertViewFragment;
import com.fenberen.handheld.fragments.FenberenTVFragmentHandset;
import com.fenberen.handheld.setlist.fragments.SetlistBrowseHandsetFragment;
import com.fenberen.handheld.fragments.superspotlight.SuperSpotlightFragmentController;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;
import com.syrelia.json.Stage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

/** Discover jobs on the handheld front end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class DiscoverJobsTest {

	@Rule
	public final StartHost.Api api = new StartHost.Api();

	/**
	 * Kept so tests can rotate the running activity with configurationChange or hand it new
	 * intents with newIntent.
	 */
	private ActivityController<DeepLinkActivity> controller;
	/**
	 * Null until home() runs; main(), drawer() and the tests all dereference it.
	 */
	private DeepLinkActivity a;

	/** Starts the app as the launcher does and waits for the super spotlight tiles and the drawer's center stage rows. */
	private void home() throws Exception {
		// setup() takes the activity through create, start and resume before any polling begins.
		controller = Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		a = controller.get();
		// Waits up to 30000 ms for the current fragment to be the super spotlight and its grid to
		// hold at least three child views.
		assertTrue("super spotlight tiles shown", StartHost.runUntil(() -> main() instanceof SuperSpotlightFragmentController
				&& grid() != null && grid().getChildCount() > 2, 30000));
	}

	/** The Fenberen fragment on screen (video screens sit in sub_content_view, the others in main_content_view). */
	private Fragment main() {
		// Reads the activity's field directly; it is null until a fragment has been chosen.
		return a.mCurrentDynamicFenberenFragment;
	}

	private HeaderGridView grid() {
		// Returns null while there is no fragment or its view is not yet created, so polling
		// conditions can call grid() repeatedly without throwing.
		View v = main() == null ? null : main().getView();
		return v == null ? null : (HeaderGridView) v.findViewById(R.id.spotlightHeaderGridView);
	}

	/** Waits for the fragment shown in the main content view to be of the given type and have its view. */
	@SuppressWarnings("unchecked")
	private <T extends Fragment> T shown(Class<T> type) throws Exception {
		// Polls for up to 15000 ms; on timeout the assertion message names the expected fragment
		// class.
		assertTrue(type.getSimpleName() + " shown", StartHost.runUntil(() -> type.isInstance(main()) && main().getView() != null, 15000));
		return (T) main();
	}

	private static Bundle data(Fragment f) {
		// Screens take their input from a bundle nested under "fenberenDataBundle" in the fragment
		// arguments; a fragment without arguments makes this throw a NullPointerException.
		return f.getArguments().getBundle("fenberenDataBundle");
	}

	private static boolean hasText(View v, String text) {
		// The list holds whole visible strings, so this is an exact match: "Jazz" does not match
		// "Jazz Night".
		return v != null && StartHost.visibleTexts(v).contains(text);
	}

	private boolean waitText(Supplier<View> v, String text) throws Exception {
		// Takes a Supplier so the view is fetched again on every poll, which matters when a
		// fragment's view is created or replaced while waiting.
		return StartHost.runUntil(() -> hasText(v.get(), text), 15000);
	}

	/** Position of the first item of an adapter view that is a map holding key=value. */
	private static int position(AdapterView<?> list, String key, String value) {
		// Walks every adapter item, not only those laid out on screen.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// String.valueOf lets a numeric value such as 101 match "101"; a missing key compares
			// as "null".
			if (item instanceof HashMap && value.equals(String.valueOf(((HashMap<?, ?>) item).get(key)))) return i;
		}
		// Fails the test instead of returning -1, so a wrong id cannot turn into a click on
		// another item.
		throw new AssertionError(key + "=" + value + " not in the list");
	}

	private static void click(AdapterView<?> list, int position) {
		// Children are indexed from the first visible position: item 5 with first visible 3 is
		// child 2.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		// Invokes the adapter view's item click listener with the adapter's id for that position.
		list.performItemClick(child, position, list.getItemIdAtPosition(position));
	}

	private static List<View> all(View v, List<View> out) {
		out.add(v);
		// Depth-first, each parent before its children.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private ListView drawer() {
		// Finds the drawer fragment by its container id; its view must exist or this throws.
		View v = a.getSupportFragmentManager().findFragmentById(R.id.nav_drawer_menu_container).getView();
		// The drawer's rows live in the platform list id inside that fragment's view.
		return v.findViewById(android.R.id.list);
	}

	/** The drawer row with this title, as the drawer's adapter builds it (with its click listener). */
	private View drawerRow(String title) {
		ListView list = drawer();
		if (list == null || list.getAdapter() == null) return null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row fresh from the adapter with no recycled view, so rows that are off
			// screen are found too.
			View row = list.getAdapter().getView(i, null, list);
			if (hasText(row, title)) return row;
		}
		return null;
	}

	/** The super spotlight shows its tier tabs, tiles and stage gallery; a tile opens its concert. */
	@Test
	public void superSpotlightShowsTiersAndOpensConcert() throws Exception {
		// All tests begin from this launch, so the checks below see the super spotlight.
		home();
		List<String> texts = StartHost.visibleTexts(main().getView());
		// The failure message prints every visible text, which shows what the screen did show.
		assertTrue(texts.toString(), texts.contains("Featured Concerts") && texts.contains("Live at the Harbour Lights"));
		assertTrue(texts.toString(), texts.contains("Staff Picks"));
		// The stage gallery sits in the same fragment view as the tier tabs and tiles.
		FenberenGallery gallery = main().getView().findViewById(R.id.stageListGallery);
		assertTrue("stage gallery filled", gallery.getAdapter() != null && gallery.getAdapter().getCount() > 0);

		HeaderGridView grid = grid();
		// Picks the tile whose map has concert_id 101 and clicks it.
		click(grid, position(grid, "concert_id", "101"));
		ConcertViewFragment view = shown(ConcertViewFragment.class);
		// The concert view receives the clicked tile's id as a string under "id".
		assertEquals("101", data(view).getString("id"));
		assertTrue("concert shown", waitText(view::getView, "Live at the Harbour Lights"));
	}

	/** Turning the phone on the super spotlight and back keeps the app running with its tabs and tiles. */
	@Test
	public void superSpotlightSurvivesRotation() throws Exception {
		home();
		// Landscape then portrait, so the test ends in the orientation it started in.
		for (String orientation : new String[] {"+land", "+port"}) {
			RuntimeEnvironment.setQualifiers(orientation);
			controller.configurationChange();
			// Waits up to 10000 ms for more than one laid-out grid child and more than two adapter
			// items after the configuration change.
			assertTrue(orientation + ": tiles shown", StartHost.runUntil(() -> grid() != null && grid().getChildCount() > 1
					&& grid().getAdapter().getCount() > 2, 10000));
			List<String> texts = StartHost.visibleTexts(main().getView());
			assertTrue(texts.toString(), texts.contains("Staff Picks") && texts.contains("Featured Concerts"));
		}
	}

	/** Stage actions: a browse stage opens the filtered browse, a channel stage Fenberen TV, create-setlist the setlists. */
	@Test
	public void stageActionsOpenTheirScreens() throws Exception {
		home();
		FenberenGallery gallery = main().getView().findViewById(R.id.stageListGallery);
		// The stage entry is chosen by its concert_id among the gallery's item maps.
		click(gallery, position(gallery, "concert_id", "-700"));
		ConcertBrowseFragmentHandset browse = shown(ConcertBrowseFragmentHandset.class);
		// The browse screen receives the stage's filter value "Jazz".
		assertEquals("Jazz", data(browse).getString("value"));
		assertTrue("jazz concerts listed", waitText(browse::getView, "After Midnight Sessions"));
		// A concert of another genre must be absent, proving the list is filtered and not just
		// loaded.
		assertFalse(hasText(browse.getView(), "Signal Bloom"));

		// Built by hand in the shape of a gallery item: a concert_id plus a params map carrying
		// the channel.
		HashMap<String, Object> channel = new HashMap<>();
		channel.put("concert_id", "-800");
		channel.put("params", new HashMap<>(java.util.Map.of("channel", "Rock")));
		// Calls Stage.stageItemClick directly with the current browse fragment and the signed-in
		// profile, bypassing the gallery.
		new Stage(browse, FenberenApplication.Fenberen.getProfile()).stageItemClick(channel);
		FenberenTVFragmentHandset tv = shown(FenberenTVFragmentHandset.class);
		// The channel reaches Fenberen TV as its "filter" string.
		assertEquals("Rock", data(tv).getString("filter"));

		HashMap<String, Object> create = new HashMap<>();
		create.put("concert_id", "-520");
		// This item carries no params; the id alone selects the create-setlist action.
		new Stage(tv, FenberenApplication.Fenberen.getProfile()).stageItemClick(create);
		SetlistBrowseHandsetFragment setlists = shown(SetlistBrowseHandsetFragment.class);
		// The flag arrives as the string "true", not as a boolean.
		assertEquals("true", data(setlists).getString("showCreateSetlistDialog"));
	}

	/** Browse by genre from the terms tab, and the new releases list in created order. */
	@Test
	public void browseByGenreAndNewReleases() throws Exception {
		home();
		Bundle browse = new Bundle();
		browse.putBoolean("loadDefault", true);
		// Selects the browse screen through the activity as the drawer would, with loadDefault
		// set.
		a.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTBROWSE, 0, browse);
		ConcertBrowseFragmentHandset f = shown(ConcertBrowseFragmentHandset.class);
		assertTrue("A-Z terms listed", waitText(f::getView, "A-E"));

		// Clicking the genre tab only starts the pager's scroll; the loop below advances it.
		f.getView().findViewById(R.id.tabGenre).performClick();
		// the tab scrolls the pager; Robolectric draws no frames, so the test runs the pager's scroll step
		View pager = f.getView().findViewById(R.id.concertbrowse_viewPager);
		// A one-element array because the polling lambda can only capture effectively final
		// locals.
		AdapterView<?>[] terms = new AdapterView<?>[1];
		assertTrue("genre terms listed", StartHost.runUntil(() -> {
			// Each poll advances the pager's scroller by one step.
			pager.computeScroll();
			for (View v : all(f.getView(), new java.util.ArrayList<>()))
				if (v.getId() == R.id.browsegridview && ((AdapterView<?>) v).getCount() > 0
						&& "Rock".equals(((AdapterView<?>) v).getItemAtPosition(0))) terms[0] = (AdapterView<?>) v;
			// The genre grid is told apart from the other term grids because its first item is
			// "Rock".
			return terms[0] != null;
		}, 15000));
		// Linear search for "Electronic", relying on it being among the genre terms.
		int electronic = 0;
		while (!"Electronic".equals(terms[0].getItemAtPosition(electronic))) electronic++;
		// Passes a null view and id 0; the listener only needs the position.
		terms[0].performItemClick(null, electronic, 0);
		assertTrue("electronic concerts listed", waitText(f::getView, "Signal Bloom"));
		assertTrue(hasText(f.getView(), "Festival of Lights"));
		// A concert outside the genre must not appear.
		assertFalse(hasText(f.getView(), "Velvet Hours"));

		Bundle newReleases = new Bundle();
		newReleases.putString("filter", "orderby");
		newReleases.putString("value", "createddesc");
		// The check below reads f, so it expects the same browse fragment instance to serve the
		// new-releases selection.
		a.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTBROWSE_NEWRELEASES, 0, newReleases);
		assertTrue("newest first", StartHost.runUntil(() -> {
			AdapterView<?> g = f.getView().findViewById(R.id.concertsGridView);
			// Expects exactly 8 concerts with concert 108 first under descending created order.
			return g.getCount() == 8 && "108".equals(((HashMap<?, ?>) g.getItemAtPosition(0)).get("concert_id"));
		}, 15000));
	}

	/** A system search reaches the browse screen, which lists the matches under "Results for". */
	@Test
	public void systemSearchListsMatches() throws Exception {
		home();
		// newIntent delivers the search to the already running activity.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lanterns"));
		ConcertBrowseFragmentHandset f = shown(ConcertBrowseFragmentHandset.class);
		assertTrue("matches listed", waitText(f::getView, "Homecoming"));
		assertTrue(hasText(f.getView(), "Live at the Harbour Lights"));
		assertFalse(hasText(f.getView(), "Velvet Hours"));

		// no match: the screen says so
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzyzx"));
		// With no match the grid stays empty; the message view must be visible and quote the
		// query.
		assertTrue("no-results message", StartHost.runUntil(() -> {
			TextView m = main().getView().findViewById(R.id.concertsMessage);
			return m.getVisibility() == View.VISIBLE && m.getText().toString().contains("zzyzx");
		}, 15000));
	}

	/** The concert's Related tab lists related concerts; one opens its concert view. */
	@Test
	public void relatedConcertsOpenTheirConcert() throws Exception {
		home();
		Bundle b = new Bundle();
		b.putString("id", "101");
		// Opens the concert view directly with id 101 instead of going through a tile.
		a.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 0, b);
		ConcertViewFragment view = shown(ConcertViewFragment.class);
		assertTrue("related concerts listed", StartHost.runUntil(() -> {
			AdapterView<?> g = view.getView().findViewById(R.id.recommendationGrid);
			return g != null && g.getAdapter() != null && g.getCount() > 0;
		}, 20000));
		AdapterView<?> related = view.getView().findViewById(R.id.recommendationGrid);
		// The related list puts concert 106 first.
		assertEquals("same artist first", "106", ((HashMap<?, ?>) related.getItemAtPosition(0)).get("concert_id"));
		related.performItemClick(null, 0, 0);
		// Requires a new fragment instance: main() != view excludes the old concert view, which is
		// of the same class.
		assertTrue("related concert opened", StartHost.runUntil(() -> main() instanceof ConcertViewFragment
				&& main() != view && "106".equals(data(main()).getString("id")), 15000));
	}

	/** Fenberen TV for a channel lists the channels and plays a track of that channel; "go to concert" opens it. */
	@Test
	public void fenberenTvPlaysChannelAndGoesToConcert() throws Exception {
		home();
		Bundle b = new Bundle();
		b.putString("filter", "Jazz");
		a.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.FENBEREN_TV, 0, b);
		FenberenTVFragmentHandset tv = shown(FenberenTVFragmentHandset.class);
		assertTrue("a jazz track is up", StartHost.runUntil(() -> {
			TextView t = tv.getView().findViewById(R.id.nowPlayingTextView);
			// The now-playing text must end with the trio's name.
			return t.getText().toString().endsWith(" - Blue Harbor Trio");
		}, 20000));
		tv.getView().findViewById(R.id.goToConcertRelativeLayout).performClick();
		// "Go to concert" opens concert 103.
		assertTrue("concert opened", StartHost.runUntil(() -> main() instanceof ConcertViewFragment
				&& "103".equals(data(main()).getString("id")), 15000));
	}

	/** The drawer shows the center stage promos; a tagged one opens its collection. */
	@Test
	public void centerStagePromoOpensCollection() throws Exception {
		home();
		assertTrue("center stage rows", StartHost.runUntil(() -> drawerRow("Summer Nights") != null, 15000));
		// With no login the session is a guest's, so the subscribe promo is expected.
		assertNotNull("subscribe promo shown to a guest", drawerRow("Go unlimited"));
		drawerRow("Summer Nights").performClick();
		ConcertBrowseFragmentHandset f = shown(ConcertBrowseFragmentHandset.class);
		assertEquals("summer", data(f).getString("tag"));
		assertTrue("collection listed", waitText(f::getView, "Signal Bloom"));
		// The collection name may show in the view or in the action bar title; either passes.
		assertTrue(hasText(f.getView(), "Collection: Summer") || a.getSupportActionBar().getTitle().toString().contains("Summer"));
		assertFalse(hasText(f.getView(), "Velvet Hours"));
	}

	/** Rule (Stage): promos tagged "subscription" are hidden from a subscriber. */
	@Test
	public void subscriberSeesNoSubscribePromo() throws Exception {
		// Registers, logs in and buys a subscription through the API before the app starts, so
		// home() logs in as a subscriber.
		String email = "fan@example.com";
		assertTrue(post("users/register", "email=" + email + "&password=secret1&name=Fan").contains("true"));
		String login = post("users/login", "email=" + email + "&password=secret1");
		// The greedy leading .* keeps the last token value: {"token":"abc","x":1} gives abc.
		String token = login.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
		// The purchase answer must report "error":0.
		assertTrue(post("android/purchase", "token=" + token + "&package_id=1&subscription_token=t1").contains("\"error\":0"));
		// Stored for autologin and written with commit() so the values are in place when home()
		// starts the app.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autologin", true).putString("fenberen_login_email", email)
				.putString("fenberenPassword", "secret1").commit();

		home();
		assertTrue(FenberenActivity.isUserSubscribed());
		assertTrue("center stage rows", StartHost.runUntil(() -> drawerRow("Summer Nights") != null, 15000));
		// The subscribe promo row must be absent for the subscriber.
		assertEquals(null, drawerRow("Go unlimited"));
	}
}
