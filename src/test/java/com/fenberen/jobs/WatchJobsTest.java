/*
 * Robolectric tests that drive the handheld app through DeepLinkActivity. Each test launches it
 * from the launcher intent, waits for start-up login, and opens a concert view by id. It then taps
 * tracks, the codec picker, the toolbar menu and dialogs, and checks the video view's path, the
 * visible views and what the server records. openConcert fills the activity and controller fields
 * that every other instance helper reads, so it has to run first. Server state is set up and read
 * through form POSTs that post builds for StartHost.post, using the session token from the app's
 * current profile.
 */
package com.fenberen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenberen.auth.qelloauth.AuthActivity;
import com.fenberen.core.DeepLinkActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.R;
import com.fenberen.core.video.LiveVideoView;
import com.fenberen.core.video.SuperVideoViewCustom;
import com.fenberen.core.video.VideoCodecs;
import com.fenberen.core.video.VideoPingApi;
import com.fenberen.core.video.VideoViewCustom;
import com.fenberen.handheld.fragments.ConcertViewFragment;
import com.fenberen.handheld.fragments.VideoPlayingFragment;
import com.fenberen.recentlywatched.RecentlyWatchedDialogFragment;
import com.fenberen.start.DeviceWithPlayServices;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Handheld watch jobs: concert view, playing (lock rule, codec picker, ping), live, resume, share. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, shadows = DeviceWithPlayServices.class)
public class WatchJobsTest {

	/**
	 * The StartHost rule that supplies, for each test, the server that both the app's requests and
	 * this class's own POSTs reach.
	 */
	@Rule
	public final StartHost.Api api = new StartHost.Api();

	/**
	 * Set by openConcert; trackList, text, signInDialog and resumeDialog read it and throw
	 * NullPointerException if no concert has been opened yet.
	 */
	private DeepLinkActivity activity;
	/**
	 * Kept so the resume test can pause, stop, save and restart this same activity through its
	 * lifecycle.
	 */
	private ActivityController<DeepLinkActivity> screen;

	/**
	 * The condition is never true, so runUntil waits out its whole 3000 ms while the app's pending
	 * work runs; its false result is ignored.
	 */
	@After
	public void letRequestsFinish() throws Exception {
		// the screens' background requests (billing packages) come back within this test, not into the next one's app
		StartHost.runUntil(() -> false, 3000);
	}

	@Test
	public void viewConcertShowsDetailsTracksAndSubscribeForGuest() throws Exception {
		openConcert("101");
		assertEquals("Live at the Harbour Lights", text(R.id.ConcertDetailConcertName));
		assertEquals("The Paper Lanterns", text(R.id.ConcertDetailConcertArtist));
		// Concert 101 has five tracks, and the header text starts with that count.
		assertEquals(5, trackList().getAdapter().getCount());
		assertTrue(text(R.id.trackListTextView).startsWith("5 Tracks"));
		assertEquals("guest does not own it: subscribe offered", View.VISIBLE, activity.findViewById(R.id.infoSubscribeButton).getVisibility());
	}

	@Test
	public void playTrackLocksNonPromoPlaysPromoPingsAndSwitchesCodec() throws Exception {
		ConcertViewFragment fragment = openConcert("101");
		SuperVideoViewCustom video = activity.findViewById(R.id.superVideoViewCustom);

		tapTrack(1); // "Paper Boats", promo 0: locked for a guest, who is asked to sign in to subscribe
		// signInDialog() is checked for null first because the fragment is not added until the
		// locked tap has been handled.
		assertTrue("sign-in to subscribe", StartHost.runUntil(() -> signInDialog() != null && signInDialog().getDialog().isShowing(), 10000));
		// No path was ever set on the shadowed view, so it stays null.
		assertNull("locked track is not played", shadowOf(video).getVideoPath());
		signInDialog().dismiss();

		tapTrack(0); // "Opening Night", promo 1
		assertTrue(StartHost.runUntil(() -> shadowOf(video).getVideoPath() != null, 15000));
		String url = shadowOf(video).getVideoPath();
		// Track position 0 maps to track id 1 in the stream path, which is followed by a dot and
		// the file type.
		assertTrue(url, url.startsWith("http://127.0.0.1:8089/media/stream/101/1."));
		assertTrue("stream carries the session token", url.contains("token=" + token()));

		// onPrepared is called by hand with a bare MediaPlayer because nothing prepares the
		// shadowed view in these tests.
		video.onPrepared(new MediaPlayer()); // the media player is ready: playback starts and is monitored
		assertTrue(fragment.isPlaying());
		fragment.pauseVideo(true); // pause ping
		// The pause ping reaches the server asynchronously, so this polls video/recent; the match
		// is on an exact JSON fragment, so the key order and quoting must stay as the server
		// writes them.
		assertTrue("server recorded the watch", StartHost.runUntil(() -> api("video/recent", "token", token()).contains("\"concert_id\":\"101\",\"track_id\":\"1\""), 10000));

		String before = FenberenApplication.Fenberen.preferredVideoCodec;
		// Picks the codec that is not current: if before is "HLS-High", label becomes "SD" and
		// codec becomes "HLS-Low"; if before is "HLS-Low", the HD entry and HLS-High are expected.
		String label = before.equals("HLS-Low") ? "HD" : "SD", codec = before.equals("HLS-Low") ? "HLS-High" : "HLS-Low";
		activity.findViewById(R.id.videoQualityPickerImageView).performClick();
		// The picker is a PopupWindow, so it is read from the application shadow's latest popup
		// rather than from the view tree.
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("codec picker shown", picker != null && picker.isShowing());
		// find returns the TextView whose text equals the label exactly, and that view is the one
		// clicked.
		View item = find(picker.getContentView(), label);
		assertNotNull(item);
		item.performClick();
		assertTrue("track reloaded with the chosen codec", StartHost.runUntil(() -> shadowOf(video).getVideoPath().contains("codec=" + codec), 15000));
		assertTrue(shadowOf(video).getVideoPath().contains("/media/stream/101/1."));
		// The choice is also persisted under VideoCodecs.PREFERRED_CODEC.
		assertEquals(codec, FenberenApplication.Fenberen.getSharedPrefs().getString(VideoCodecs.PREFERRED_CODEC, null));
	}

	@Test
	public void liveStreamReloadsItsAssetAndShowsLiveIndicator() throws Exception {
		openConcert("108");
		SuperVideoViewCustom video = activity.findViewById(R.id.superVideoViewCustom);
		activity.findViewById(R.id.playIconImageView).performClick(); // play the whole (live) concert
		assertTrue(StartHost.runUntil(() -> shadowOf(video).getVideoPath() != null, 15000));
		// Playing the whole concert uses track id 0 in the path.
		assertTrue("live asset re-fetched, the concert's play URL: " + shadowOf(video).getVideoPath(), shadowOf(video).getVideoPath().startsWith("http://127.0.0.1:8089/media/stream/108/0."));

		String stream = shadowOf(video).getVideoPath();
		// Robolectric's ShadowMediaPlayer needs media info registered for a data source before
		// setDataSource accepts it; MediaInfo(0, 0) gives zero duration and zero preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(0, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(stream);
		// Android's setVideoPath goes through setVideoURI (state LOAD_REQUESTED); Robolectric's shadow skips it.
		video.setCurrentVideoViewPlaybackState(VideoViewCustom.VideoViewPlaybackState.LOAD_REQUESTED);
		shadowOf(video).setDuration(LiveVideoView.LIVE_STREAM_DURATION_MARK); // the player reports a live stream's length
		// With the duration at the live mark, preparing switches the view into its live layout.
		video.onPrepared(player);
		View live = activity.findViewById(R.id.liveIndicatorLayout);
		assertTrue("live indicator shown", live != null && live.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.videoQualityPickerImageView).getVisibility());
		// The seek bar is INVISIBLE, so it keeps its space, while the codec picker is GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.videoPlayerSeekbar).getVisibility());
	}

	@Test
	public void recentlyWatchedTrackOffersResume() throws Exception {
		openConcert("101");
		// an earlier session watched 60 s of track 1
		assertTrue(new VideoPingApi("video/ping").sendPing(FenberenApplication.Fenberen, token(), "101", "1", 60, 75, VideoPingApi.PING_TYPE_GENERIC));
		// Track position 0 is track id 1, which the ping above marked as watched, so the tap
		// offers resume or start over instead of playing.
		tapTrack(0);
		assertTrue("resume / start over offered", StartHost.runUntil(() -> resumeDialog() != null && resumeDialog().isShowing(), 10000));
		// the app goes to the background with the dialog up, and its stopped process is later restored from the saved state
		screen.pause().stop();
		// The saved bundle builds a second activity only to prove that the dialog fragment
		// survives restoration; the checks after that use the original activity.
		Bundle saved = new Bundle();
		screen.saveInstanceState(saved);
		DeepLinkActivity restored = Robolectric.buildActivity(DeepLinkActivity.class, screen.getIntent()).setup(saved).get();
		assertNotNull("dialog restored", restored.getSupportFragmentManager().findFragmentByTag(RecentlyWatchedDialogFragment.TAG));
		screen.start().resume();
		SuperVideoViewCustom video = activity.findViewById(R.id.superVideoViewCustom);
		// The path stays null until a button in the dialog is pressed.
		assertNull("waits for the user's choice", shadowOf(video).getVideoPath());
		resumeDialog().findViewById(R.id.recentlyWatchedResumePlayingButton).performClick();
		assertTrue(StartHost.runUntil(() -> shadowOf(video).getVideoPath() != null, 15000));
		assertTrue(shadowOf(video).getVideoPath().contains("/media/stream/101/1."));
		video.onPrepared(new MediaPlayer());
		// The ping's second position, 75 s, becomes 75 × 1000 = 75000 ms here.
		assertEquals("resumed where the server says playback stopped", 75000, video.getCurrentPosition());
	}

	@Test
	public void shareConcertOpensChooserWithLink() throws Exception {
		openConcert("101");
		// Invokes the toolbar item with id 13 without opening the menu; true means an item with
		// that id handled it.
		assertTrue(activity.getToolbar().getMenu().performIdentifierAction(13, 0));
		// The chooser is started through the application, so the application shadow records it.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://media-site.example/concert/101", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackLockRule() {
		// getTrackLockedStatus returns 0 for locked and 1 for open; its flags are hide-locks and
		// subscribed, and a missing or non-numeric promo such as "yes" is read as 0.
		assertEquals("non-promo, not subscribed: locked", 0, VideoPlayingFragment.getTrackLockedStatus(track("0"), false, false));
		assertEquals("promo track: open", 1, VideoPlayingFragment.getTrackLockedStatus(track("1"), false, false));
		assertEquals("subscriber: open", 1, VideoPlayingFragment.getTrackLockedStatus(track("0"), false, true));
		assertEquals("locks hidden: open", 1, VideoPlayingFragment.getTrackLockedStatus(track("0"), true, false));
		assertEquals("missing promo counts as 0", 0, VideoPlayingFragment.getTrackLockedStatus(new HashMap<>(), false, false));
		assertEquals("unparsable promo counts as 0", 0, VideoPlayingFragment.getTrackLockedStatus(track("yes"), false, false));
	}

	@Test
	public void ownedConcertHidesSubscribeAndPlaysAnyTrack() throws Exception {
		String email = "owner@example.com", password = "secret1";
		api("users/register", "email", email, "password", password, "name", "Owner");
		// The login reply's token is read straight from the JSON text and used for the purchase of
		// package 1.
		String userToken = json(api("users/login", "email", email, "password", password), "token");
		assertTrue(api("android/purchase", "token", userToken, "package_id", "1", "subscription_token", "test-purchase").contains("\"error\":0"));
		// Stores the same remembered-login preferences as an email login, with the password in
		// Base64, so that start-up logs this owner in.
		FenberenApplication.Fenberen.getSharedPrefs().edit().putBoolean("autologin", true).putBoolean("qpe", true)
				.putString("fenberen_login_email", email)
				.putString("fenberenPassword", Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)).commit();

		openConcert("101");
		assertEquals(View.GONE, activity.findViewById(R.id.infoSubscribeButton).getVisibility());
		SuperVideoViewCustom video = activity.findViewById(R.id.superVideoViewCustom);
		tapTrack(2); // "Lantern Road", promo 0
		assertTrue(StartHost.runUntil(() -> shadowOf(video).getVideoPath() != null, 15000));
		// Position 2 is track id 3; it plays even though its promo is 0, because the user owns the
		// concert.
		assertTrue(shadowOf(video).getVideoPath().contains("/media/stream/101/3."));
	}

	// ---- shared lines ----

	private ConcertViewFragment openConcert(String id) throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		screen = Robolectric.buildActivity(DeepLinkActivity.class, main).setup();
		activity = screen.get();
		// Any current fragment means start-up login has finished and the home screen is up.
		assertTrue("logged in, home shown", StartHost.runUntil(() -> activity.mCurrentDynamicFenberenFragment != null, 30000));
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		activity.selectFenberenFragment(NavDrawerActivity.FenberenFragmentEnum.CONCERTVIEW, 0L, bundle);
		// Waits until the concert fragment is current and its track list has at least one row,
		// because the details load asynchronously.
		assertTrue("concert loaded", StartHost.runUntil(() -> activity.mCurrentDynamicFenberenFragment instanceof ConcertViewFragment
				&& trackList() != null && trackList().getAdapter() != null && trackList().getAdapter().getCount() > 0, 20000));
		return (ConcertViewFragment) activity.mCurrentDynamicFenberenFragment;
	}

	/**
	 * Returns null until the sign-in fragment has been added.
	 */
	private DialogFragment signInDialog() {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AuthActivity.SignInDialogFragment.TAG);
	}

	private Dialog resumeDialog() {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(RecentlyWatchedDialogFragment.TAG);
		// Returns null when there is no fragment, and it can also be null before the fragment has
		// created its dialog.
		return f == null ? null : f.getDialog();
	}

	private ListView trackList() {
		return activity.findViewById(R.id.tracklist);
	}

	private void tapTrack(int position) {
		ListView list = trackList();
		// performItemClick needs a row view, so one is built from the adapter with no view to
		// reuse; the position is also passed as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first search in child order that returns the first TextView whose text equals text
	 * exactly, or null if none does.
	 */
	static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	private static HashMap<String, String> track(String promo) {
		HashMap<String, String> track = new HashMap<>();
		track.put("promo", promo);
		return track;
	}

	private static String token() {
		return FenberenApplication.Fenberen.getProfile().getToken().getToken();
	}

	private static String json(String body, String key) {
		// Skips past the opening quote, the key, and the closing quote, colon and opening quote,
		// which are key.length() + 4 characters; for "token":"UT_x" this lands on U and reads up
		// to the next quote, so it works only for string values without escaped quotes.
		int at = body.indexOf("\"" + key + "\":\"") + key.length() + 4;
		return body.substring(at, body.indexOf('"', at));
	}

	/** A form POST to the API replacement, as a test's own call. */
	static String api(String path, String... form) {
		// Turns the checked IOException into an unchecked one so that conditions passed to
		// runUntil can call this.
		try {
			return post(path, form);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String post(String path, String... form) throws IOException {
		StringBuilder body = new StringBuilder();
		// form holds alternating names and values; only the values are URL-encoded, so ("email",
		// "a@b", "name", "Owner") gives email=a%40b&name=Owner.
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		return StartHost.post(path, body.toString());
	}
}
