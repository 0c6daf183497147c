/*
 * Drives the TV setlist browser as a guest on a landscape television configuration. It opens the
 * browser through the home screen's top menu and waits for the first featured setlist to load. It
 * then checks that playing that setlist starts ConcertPlay at the first of four tracks, and that
 * asking for one's own setlists brings up a dialog asking the guest to subscribe.
 */
package com.fenberen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.ConcertPlay;
import com.fenberen.fenberenGTV.SetlistBrowseGTV;
import com.fenberen.start.DeviceWithPlayServices;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** TV setlist jobs: featured setlists, play one in ConcertPlay; own setlists only for subscribers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", application = HostApplication.class, shadows = DeviceWithPlayServices.class)
public class SetlistTvJobsTest {

	@Rule
	public final StartHost.Api api = new StartHost.Api();

	@Test
	public void guestPlaysFeaturedSetlistButMustSubscribeForOwn() throws Exception {
		Intent open = TvPlatformJobsTest.openFromTopMenu(R.id.gtvbtn_Setlists, "Setlists");
		SetlistBrowseGTV browse = Robolectric.buildActivity(SetlistBrowseGTV.class, open).setup().get();
		TextView name = browse.findViewById(R.id.setlistNameText);
		// The name is polled for up to 20 seconds rather than read once after setup, so the check
		// waits for the featured list to arrive.
		assertTrue("first featured setlist loaded", StartHost.runUntil(() -> "Staff Favourites".equals(name.getText().toString()), 20000));

		browse.findViewById(R.id.playSetlistButton).performClick();
		Intent play = shadowOf(browse).getNextStartedActivity();
		assertEquals(ConcertPlay.class.getName(), play.getComponent().getClassName());
		// The default of -1 makes a missing track-index extra fail instead of passing as 0. The
		// value 0 means playback starts at the first track.
		assertEquals(0, play.getIntExtra("initArgCurrentTrack", -1));
		assertEquals(4, ((Object[]) play.getSerializableExtra("setlistTracks")).length);

		browse.findViewById(R.id.setlists_mysetlists_btn).performClick();
		assertTrue("a guest is asked to subscribe", StartHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(browse.getString(R.string.SetlistBrowseHandset_OnlySubscribedCanBuildSetlist)));
	}
}
