package com.fenberen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenberen.billing.google.v3.util.IabHelper;
import com.fenberen.core.FenberenActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.video.VideoPlaybackMonitor;
import com.fenberen.core.video.VideoViewCustom;
import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.AddFromTrackToSetlistDialogGTV;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** TV watch jobs: concert view, the preview/play decision, My Q add and remove. */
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

	/** A live preview plays through a stall (the buffering overlay shows, then goes), and leaving it returns to the concert. */
	@Test
	public void livePreviewPlaysThroughStallAndLeavesToConcert() throws Exception {
		ConcertViewGTV view = openConcert("108");
		ActivityController<ConcertPlay> player = playPreview(view);
		VideoViewCustom video = videoView(player.get());

		View overlay = player.get().findViewById(R.id.progressBarOverlay);
		ReflectionHelpers.setField(shadowOf(video), "currentPosition", 5000); // plays to 0:05, then stalls there
		assertTrue("buffering overlay shown", StartHost.runUntil(() -> overlay.getVisibility() == View.VISIBLE, 10000));
		assertEquals(player.get().getString(R.string.General_Loading),
				((TextView) overlay.findViewById(R.id.textViewInsideProgressBarOverlay)).getText().toString());
		int[] position = {5000};
		VideoViewCustom playing = video;
		assertTrue("overlay gone once it plays on", StartHost.runUntil(() -> {
			ReflectionHelpers.setField(shadowOf(playing), "currentPosition", position[0] += 500);
			return overlay.getVisibility() != View.VISIBLE;
		}, 10000));

		// Back on a device ends in Activity.finishAfterTransition, which calls the player's finish(); Robolectric's
		// Activity.onBackPressed only marks the activity finished, so the test calls finish() as Android does.
		player.get().finish();
		player.pause().stop().destroy();
		StartHost.runUntil(() -> false, 2000); // the stopped player posts nothing more
		assertFalse("back on the concert screen", view.isFinishing());
	}

	/** The system destroys the player while it plays (no finish): its seek bar thread is stopped with it. */
	@Test
	public void playerDestroyedWhilePlayingStopsItsSeekBarThread() throws Exception {
		ActivityController<ConcertPlay> player = playPreview(openConcert("101"));
		VideoPlaybackMonitor monitor = player.get().qVideoPlaybackMonitor;
		assertTrue("seek bar thread running", monitor.getSeekbarStatus());

		player.pause().stop().destroy();
		assertFalse("seek bar thread stopped", monitor.getSeekbarStatus());
	}

	@Test
	public void myQAddsAndRemovesConcert() throws Exception {
		SessionJobsTest.register("myq@example.com", "secret1");
		SessionJobsTest.remember("myq@example.com", "secret1");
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

	/** A guest's Subscribe asks to sign in (31); the guest switches to sign-up, registers, and the purchase goes on. */
	@Test
	public void guestSubscribeSignsUpThenPurchaseGoesOn() throws Exception {
		ConcertViewGTV view = openConcert("101");
		view.findViewById(R.id.concertPurchaseButton).performClick();
		MoneyJobsTest.signUpThroughSubscribeSignIn(view, "tv16@example.com");
	}

	/** A subscriber adds a concert's tracks to a setlist through the TV dialog: first a new setlist, then the same one. */
	@Test
	public void subscriberAddsTracksToNewThenExistingSetlist() throws Exception {
		// an Android TV device: it has the leanback feature, so the dialog sets its own theme
		shadowOf(FenberenApplication.Fenberen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		SessionJobsTest.register("adds@example.com", "secret1");
		SessionJobsTest.remember("adds@example.com", "secret1");
		ConcertViewGTV view = openConcert("101");
		IabHelper.queueTestPurchase("GPA.adds", "adds-purchase-token");
		view.findViewById(R.id.concertPurchaseButton).performClick();
		assertTrue("subscribed", StartHost.runUntil(FenberenActivity::isUserSubscribed, 20000));
		String token = FenberenApplication.Fenberen.getProfile().getToken().getToken();

		AddFromTrackToSetlistDialogGTV dialog = addTrack(view, 0);
		dialog.findViewById(R.id.addTrackToSetlist).performClick(); // no setlists yet: create one
		((TextView) dialog.findViewById(R.id.addToNewSetlistEditText)).setText("Harbour Nights");
		dialog.findViewById(R.id.addToNewSetlistConfirm).performClick();
		assertTrue("track added to the new setlist", StartHost.runUntil(() ->
				dialog.findViewById(R.id.trackAddedLayout).getVisibility() == View.VISIBLE, 15000));
		String id = WatchJobsTest.api("setlist/getlist", "token", token).replaceAll(".*\"setlist_id\":\"(\\d+)\".*", "$1");

		AddFromTrackToSetlistDialogGTV again = addTrack(view, 1);
		ListView setlists = again.findViewById(R.id.seeAllSetlistsListView);
		assertTrue("the setlist is offered", StartHost.runUntil(() -> setlists.getChildCount() == 1, 15000));
		setlists.getChildAt(0).findViewById(R.id.addTrackToSetlist).performClick();
		assertTrue("track added to the existing setlist", StartHost.runUntil(() ->
				again.findViewById(R.id.trackAddedLayout).getVisibility() == View.VISIBLE, 15000));
		assertEquals(List.of("101/1", "101/2"), SetlistJobsTest.serverTracks(id));
	}

	/** The concert's preview opens in ConcertPlay, whose media player then reports the 10-minute stream ready. */
	private static ActivityController<ConcertPlay> playPreview(ConcertViewGTV view) throws Exception {
		view.findViewById(R.id.concertPreviewButton).performClick();
		ActivityController<ConcertPlay> player = Robolectric.buildActivity(ConcertPlay.class, shadowOf(view).getNextStartedActivity()).setup();
		assertTrue("the player streams the concert", StartHost.runUntil(() -> videoPath(player.get()) != null, 15000));
		String stream = videoPath(player.get());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
		MediaPlayer media = new MediaPlayer();
		media.setDataSource(stream);
		VideoViewCustom video = videoView(player.get());
		// Android's setVideoPath goes through setVideoURI (state LOAD_REQUESTED); Robolectric's shadow skips it.
		video.setCurrentVideoViewPlaybackState(VideoViewCustom.VideoViewPlaybackState.LOAD_REQUESTED);
		shadowOf(video).setDuration(600000);
		video.onPrepared(media);
		return player;
	}

	private static VideoViewCustom videoView(Activity screen) {
		VideoViewCustom video = null;
		for (View v : TvPlatformJobsTest.all(screen.getWindow().getDecorView()))
			if (v instanceof VideoViewCustom) video = (VideoViewCustom) v;
		return video;
	}

	/** The add button of the concert's track row opens the add-to-setlist dialog, once it has the user's setlists. */
	private static AddFromTrackToSetlistDialogGTV addTrack(ConcertViewGTV view, int row) throws Exception {
		ListView tracks = view.findViewById(R.id.tracklist_listview);
		assertTrue("tracks listed", StartHost.runUntil(() -> tracks.getChildCount() > row, 15000));
		tracks.getChildAt(row).findViewById(R.id.addTrackToSetlist).performClick();
		AddFromTrackToSetlistDialogGTV dialog = Robolectric.buildActivity(AddFromTrackToSetlistDialogGTV.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		assertTrue("setlists loaded", StartHost.runUntil(() -> dialog.findViewById(R.id.spinningProgress).getVisibility() == View.GONE, 15000));
		return dialog;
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
