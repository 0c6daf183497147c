package com.fenberen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenberen.core.FenberenApplication;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.ConcertPlay;
import com.fenberen.fenberenGTV.ConcertViewGTV;
import com.fenberen.start.DeviceWithPlayServices;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** TV watch jobs (jobs.md #20, #21, #25): concert view, the preview/play decision, My Q add and remove. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", application = HostApplication.class, shadows = DeviceWithPlayServices.class)
public class WatchTvJobsTest {

	@Rule
	public final StartHost.Api api = new StartHost.Api();

	@After
	public void letRequestsFinish() throws Exception {
		// the screens' background requests (billing packages) come back within this test, not into the next one's app
		StartHost.runUntil(() -> false, 3000);
	}

	@Test
	public void guestSeesPreviewAndPreviewStartsConcertPlay() throws Exception {
		ConcertViewGTV view = openConcert("101");
		assertEquals("Live at the Harbour Lights", ((TextView) view.findViewById(R.id.concertPreviewTitle)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.concertPreviewButton).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.concertPlayButton).getVisibility());
		assertEquals("subscribe offered", View.VISIBLE, view.findViewById(R.id.concertPurchaseButton).getVisibility());

		view.playVideo(1, false); // a locked track: no player
		assertEquals(null, shadowOf(view).peekNextStartedActivity());

		view.findViewById(R.id.concertPreviewButton).performClick();
		Intent play = shadowOf(view).getNextStartedActivity();
		assertEquals(ConcertPlay.class.getName(), play.getComponent().getClassName());
		assertEquals("101", play.getStringExtra("id"));
		assertEquals(-1, play.getIntExtra("initArgCurrentTrack", 0));
		assertTrue("played as a preview", play.getBooleanExtra("promo", false));
		ConcertPlay player = Robolectric.buildActivity(ConcertPlay.class, play).setup().get();
		assertTrue("the player streams the concert", StartHost.runUntil(() -> String.valueOf(videoPath(player)).contains("/media/stream/101/"), 15000));
	}

	@Test
	public void myQAddsAndRemovesConcert() throws Exception {
		String email = "myq@example.com", password = "secret1";
		WatchJobsTest.api("users/register", "email", email, "password", password, "name", "Q");
		FenberenApplication.Fenberen.getSharedPrefs().edit().putBoolean("autologin", true).putBoolean("qpe", true)
				.putString("fenberen_login_email", email)
				.putString("fenberenPassword", Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)).commit();
		ConcertViewGTV view = openConcert("101");
		String token = FenberenApplication.Fenberen.getProfile().getToken().getToken();
		assertTrue("signed in", token.startsWith("UT_"));

		view.findViewById(R.id.my_q_heart).performClick();
		assertTrue("server holds the concert in My Q", StartHost.runUntil(() -> myQ(token).contains("\"concert_id\":\"101\""), 10000));
		String added = view.getString(R.string.my_q_concert_added);
		assertTrue("the screen took the answer", StartHost.runUntil(() -> added.equals(ShadowToast.getTextOfLatestToast()), 10000));
		view.findViewById(R.id.my_q_heart).performClick();
		assertTrue("and removed it again", StartHost.runUntil(() -> !myQ(token).contains("\"concert_id\":\"101\""), 10000));
	}

	private static String myQ(String token) {
		return WatchJobsTest.api("concerts/getlist", "token", token, "collection", "WatchLater");
	}

	/** The stream that the screen's video view was given. */
	static String videoPath(Activity screen) {
		for (View v : TvPlatformJobsTest.all(screen.getWindow().getDecorView()))
			if (v instanceof VideoView) return shadowOf((VideoView) v).getVideoPath();
		return null;
	}

	/** Logs in as the TV app does on its home screen, then opens the concert screen with its id. */
	private ConcertViewGTV openConcert(String id) throws Exception {
		DiscoverTvJobsTest.spotlightController(); // the home screen, its stage slideshow stopped
		assertTrue("logged in", StartHost.runUntil(() -> FenberenApplication.Fenberen.getProfile() != null
				&& FenberenApplication.Fenberen.getProfile().getToken() != null
				&& FenberenApplication.Fenberen.getProfile().getToken().getToken() != null, 30000));
		Intent intent = new Intent(FenberenApplication.Fenberen, ConcertViewGTV.class).putExtra("id", id);
		ConcertViewGTV view = Robolectric.buildActivity(ConcertViewGTV.class, intent).setup().get();
		assertTrue("concert loaded", StartHost.runUntil(() -> ((TextView) view.findViewById(R.id.concertPreviewTitle)).getText().length() > 0, 20000));
		return view;
	}
}
