/*
 * Launches DeepLinkActivity with a launcher MAIN intent while the Api rule serves requests on
 * loopback. It then runs the main looper through StartHost.runUntil until both fragment containers
 * hold a fragment and the main fragment's view shows at least one list item, or until 30 seconds
 * pass. The text dump and screenshot come before the assertion, so they are written even when
 * loading fails.
 */
package com.fenberen.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.fenberen.core.DeepLinkActivity;
import com.fenberen.core.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the handheld app as its launcher does: MAIN intent to DeepLinkActivity, which logs in as a guest
 * and shows the super spotlight with the navigation drawer. Prints the screen's text and saves
 * target/handheld-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandheldStartExample {

	/**
	 * Each test gets a new ApiServer, and with it a new Backend built from the catalogue, so this
	 * guest login starts from fresh server state.
	 */
	@Rule
	public final StartHost.Api api = new StartHost.Api();

	@Test
	public void startsOnSuperSpotlightWithDrawer() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<DeepLinkActivity> controller = Robolectric.buildActivity(DeepLinkActivity.class, main).setup();
		final DeepLinkActivity activity = controller.get();
		// runUntil returns false on timeout rather than throwing, so a slow start still reaches
		// the screenshot below.
		boolean loaded = StartHost.runUntil(() -> {
			Fragment main1 = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_view);
			Fragment drawer = activity.getSupportFragmentManager().findFragmentById(R.id.nav_drawer_menu_container);
			// A fragment that is attached but whose lists have no child views yet counts as not
			// loaded.
			return main1 != null && drawer != null && main1.getView() != null && StartHost.listItems(main1.getView()) > 0;
		}, 30000);
		StartHost.show(activity, "handheld-start");
		assertTrue("super spotlight with its tiles and the drawer shown", loaded);
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.nav_drawer_menu_container));
	}
}
