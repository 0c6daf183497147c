package com.fenberen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fenberen.core.FenberenApplication;
import com.fenberen.core.FenberenGallery;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.ConcertBrowseGTV;
import com.fenberen.fenberenGTV.ConcertPlay;
import com.fenberen.fenberenGTV.ConcertViewGTV;
import com.fenberen.fenberenGTV.FenberenTVGTV;
import com.fenberen.fenberenGTV.SpotlightGTV;
import com.fenberen.fenberenGTV.leanback.globalsearch.SearchSuggestionsContProvider;
import com.fenberen.fenberenGTV.leanback.globalsearch.SearchSuggestionsDb;
import com.fenberen.fenberenGTV.leanback.inappsearch.SearchInappActivity;
import com.fenberen.fenberenGTV.leanback.inappsearch.SearchInappFragment;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Discover jobs on the TV front end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", application = HostApplication.class)
public class DiscoverTvJobsTest {

	@Rule
	public final StartHost.Api api = new StartHost.Api();

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return startController(type, intent).get();
	}

	private static <T extends Activity> ActivityController<T> startController(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(FenberenApplication.Fenberen != null
				? FenberenApplication.Fenberen : org.robolectric.RuntimeEnvironment.getApplication(), type)).setup();
	}

	/** Starts the TV app's home screen as the launcher does (after the splash); it logs in as a guest. */
	private static SpotlightGTV spotlight() throws Exception {
		return spotlightController().get();
	}

	static ActivityController<SpotlightGTV> spotlightController() throws Exception {
		ActivityController<SpotlightGTV> c = Robolectric.buildActivity(SpotlightGTV.class, new Intent(Intent.ACTION_MAIN)).setup();
		SpotlightGTV s = c.get();
		assertTrue("spotlight rows shown", StartHost.runUntil(() -> find(s.getWindow().getDecorView(), R.id.concertItemContainerLayout) != null, 30000));
		// The stage slideshow flings the gallery with Gallery's self-posting runnable, which never ends under
		// Robolectric's paused clock (time stands still while it reposts); the tests stop it.
		((FenberenGallery) find(s.getWindow().getDecorView(), R.id.stageListGallery)).stopSlideShow();
		return c;
	}

	private static View find(View v, int id) {
		List<View> all = all(v, new ArrayList<>());
		for (View c : all) if (c.getId() == id && c.getVisibility() == View.VISIBLE) return c;
		return null;
	}

	private static List<View> all(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private static boolean shows(Activity a, String text) {
		return StartHost.visibleTexts(a.getWindow().getDecorView()).contains(text);
	}

	private static boolean waitText(Activity a, String text) throws Exception {
		boolean shown = StartHost.runUntil(() -> shows(a, text), 20000);
		if (!shown) System.out.println("not shown: " + text + " in " + StartHost.visibleTexts(a.getWindow().getDecorView()));
		return shown;
	}

	/** Concert ids of the browse screen's grid (its names only show on the selected item). */
	private static List<String> gridIds(Activity a) {
		List<String> ids = new ArrayList<>();
		AdapterView<?> grid = (AdapterView<?>) find(a.getWindow().getDecorView(), R.id.concert_grid_view);
		if (grid != null && grid.getAdapter() != null)
			for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.add(String.valueOf(((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("concert_id")));
		return ids;
	}

	private static boolean lists(Activity a, String id) throws Exception {
		return StartHost.runUntil(() -> gridIds(a).contains(id), 20000);
	}

	private static Intent next(Activity a) throws Exception {
		StartHost.runUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
		return shadowOf(a).getNextStartedActivity();
	}

	/** TV: the spotlight's rows open a concert; a channel stage opens Fenberen TV on that channel. */
	@Test
	public void spotlightOpensConcertAndStageBrowse() throws Exception {
		SpotlightGTV s = spotlight();
		find(s.getWindow().getDecorView(), R.id.concertItemContainerLayout).performClick();
		Intent concert = next(s);
		assertNotNull(concert);
		assertEquals(ConcertViewGTV.class.getName(), concert.getComponent().getClassName());
		assertNotNull(concert.getStringExtra("id"));

		// a channel stage opens Fenberen TV on that channel
		FenberenGallery gallery = (FenberenGallery) find(s.getWindow().getDecorView(), R.id.stageListGallery);
		int rock = -1;
		for (int i = 0; i < gallery.getAdapter().getCount(); i++)
			if ("-800".equals(String.valueOf(((HashMap<?, ?>) gallery.getAdapter().getItem(i)).get("concert_id")))) rock = i;
		gallery.performItemClick(null, rock, 0);
		Intent tv = next(s);
		assertEquals(FenberenTVGTV.class.getName(), tv.getComponent().getClassName());
		assertEquals("Rock", tv.getStringExtra("filter"));
	}

	/** TV: browsing a genre lists only that genre's concerts. */
	@Test
	public void browseGenreListsItsConcerts() throws Exception {
		spotlight();
		ActivityController<ConcertBrowseGTV> c = startController(ConcertBrowseGTV.class, new Intent().putExtra("filter", "Genre").putExtra("value", "Jazz"));
		ConcertBrowseGTV b = c.get();
		assertTrue("jazz concert listed", lists(b, "103"));
		assertFalse(gridIds(b).contains("104"));

		// the settings screen's safe-margin switch turns margins on; back on this screen the grid's images shrink to fit
		int wide = gridImageWidth(b);
		SafeMargin.mUseSafeMargin = true;
		c.pause().resume();
		assertTrue("images narrowed", StartHost.runUntil(() -> gridImageWidth(b) < wide, 10000));
	}

	private static int gridImageWidth(Activity a) {
		return ((AdapterView<?>) find(a.getWindow().getDecorView(), R.id.concert_grid_view)).getChildAt(0).findViewById(R.id.gridViewImage).getLayoutParams().width;
	}

	/** TV: a search intent reaches the browse screen, which lists the matches; the query is stripped to letters, digits and spaces. */
	@Test
	public void systemSearchListsMatches() throws Exception {
		spotlight();
		// the search a stage's "search" parameter starts: the query comes under the action's own key
		ConcertBrowseGTV b = start(ConcertBrowseGTV.class, new Intent(Intent.ACTION_SEARCH).putExtra(Intent.ACTION_SEARCH, "lan-terns!"));
		assertTrue("match listed", lists(b, "106"));
		assertTrue(gridIds(b).contains("101"));
		assertFalse(gridIds(b).contains("102"));
	}

	/** After login the suggestions database fills; in-app search and the global suggestions provider find a concert. */
	@Test
	public void inAppSearchAndGlobalSuggestionsFindConcert() throws Exception {
		// an Android TV device: it has the leanback feature
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		// the in-app search opened before anyone has logged in: the suggestions database is made without a token
		start(SearchInappActivity.class, new Intent());
		ActivityController<SpotlightGTV> sc = spotlightController();
		SpotlightGTV s = sc.get();
		assertTrue("suggestions database filled", StartHost.runUntil(() -> SearchSuggestionsDb.isDbFilled(s), 20000));

		// 16: the provider answers the global search
		Cursor c = s.getContentResolver().query(Uri.parse(SearchSuggestionsContProvider.URI), null, null, new String[]{"Velvet"}, null);
		assertNotNull(c);
		assertTrue(c.moveToFirst());
		assertEquals("Mara Quill - Velvet Hours", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String action = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
		assertEquals(Intent.ACTION_SEARCH + "/102", action);
		c.close();
		// a suggestion click reaches the (single-top) spotlight with the user's query as an extra; it plays the concert
		sc.newIntent(new Intent(action).putExtra(SearchManager.USER_QUERY, "velvet"));
		Intent play = next(s);
		assertNotNull(play);
		assertEquals(ConcertPlay.class.getName(), play.getComponent().getClassName());
		assertEquals("102", play.getStringExtra("id"));

		// 15: the search button opens the in-app search, whose result card opens the concert
		s.onSearchRequested();
		Intent search = next(s);
		assertEquals(SearchInappActivity.class.getName(), search.getComponent().getClassName());
		SearchInappActivity inapp = start(SearchInappActivity.class, search);
		SearchInappFragment f = (SearchInappFragment) inapp.getFragmentManager().findFragmentById(R.id.search_fragment_inapp);
		f.onQueryTextSubmit("velvet");
		assertTrue("result card", StartHost.runUntil(() -> f.hasResults() && shows(inapp, "Mara Quill - Velvet Hours"), 15000));
		View card = null;
		for (View v : all(inapp.getWindow().getDecorView(), new ArrayList<>()))
			if (v.hasOnClickListeners() && StartHost.visibleTexts(v).contains("Mara Quill - Velvet Hours")) card = v;
		assertNotNull(card);
		card.performClick();
		Intent view = next(inapp);
		assertEquals(ConcertViewGTV.class.getName(), view.getComponent().getClassName());
		assertEquals("102", view.getStringExtra("id"));
	}

	/** TV: the concert screen's related button opens the related-shows browse, which lists them. */
	@Test
	public void relatedShowsListed() throws Exception {
		spotlight();
		ConcertViewGTV v = start(ConcertViewGTV.class, new Intent().putExtra("id", "101"));
		assertTrue("concert shown", waitText(v, "Live at the Harbour Lights"));
		v.findViewById(R.id.related_button).performClick();
		Intent related = next(v);
		assertEquals(ConcertBrowseGTV.class.getName(), related.getComponent().getClassName());
		assertTrue(related.getBooleanExtra("is_related_shows", false));
		ConcertBrowseGTV b = start(ConcertBrowseGTV.class, related);
		assertTrue("related concert listed", lists(b, "106"));
		assertFalse(gridIds(b).contains("101"));
	}

	/** TV: Fenberen TV on a channel shows the channel and plays one of its concerts. */
	@Test
	public void fenberenTvPlaysChannel() throws Exception {
		spotlight();
		FenberenTVGTV tv = start(FenberenTVGTV.class, new Intent().putExtra("filter", "Jazz"));
		assertTrue("channel title", waitText(tv, "Jazz"));
		assertTrue("jazz concert up", waitText(tv, "After Midnight Sessions"));
		assertFalse(shows(tv, "Signal Bloom"));
	}
}
