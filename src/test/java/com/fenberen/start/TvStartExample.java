package com.fenberen.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenberen.coreGTV.R;
import com.fenberen.fenberenGTV.SplashScreen;
import com.fenberen.fenberenGTV.SpotlightGTV;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the TV app as the leanback launcher does: MAIN intent to SplashScreen, which opens SpotlightGTV
 * after its delay; that screen logs in as a guest and shows the spotlight with the TV navigation menu.
 * Prints the screen's text and saves target/tv-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television", application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvStartExample {

	@Rule
	public final StartHost.Api api = new StartHost.Api();

	@Test
	public void splashOpensSpotlightWithNavigationMenu() throws Exception {
		// The leanback launcher category, as a TV launcher sends it.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, main).setup().get();
		// Robolectric only records the started intent; peek leaves it in place for
		// getNextStartedActivity below, and the test builds SpotlightGTV itself.
		StartHost.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 10000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull("splash started the next screen", next);
		assertEquals(SpotlightGTV.class.getName(), next.getComponent().getClassName());

		SpotlightGTV spotlight = Robolectric.buildActivity(SpotlightGTV.class, next).setup().get();
		// Both views appear only after the guest login and spotlight requests to the local API
		// have answered, hence the longer wait.
		boolean loaded = StartHost.runUntil(() -> spotlight.findViewById(R.id.topMenu) != null
				&& spotlight.findViewById(R.id.concertItemContainerLayout) != null, 30000);
		// The screenshot is taken before the assertion, so a failed load still leaves
		// target/tv-start.png.
		StartHost.show(spotlight, "tv-start");
		assertTrue("TV navigation menu and the spotlight's concert rows shown", loaded);
	}
}
