/*
 * Exercises the handheld app's settings and help screens by starting DeepLinkActivity and
 * switching its shown fragment through the navigation enum. The tests then inspect visible texts,
 * started intents, shared preferences and popup windows. The open helper is the common entry
 * point: every test calls it after starting the activity, and it returns only once a fragment of
 * the requested class is shown with a view. Fragment lookup and activity start go through
 * LinksAndSocialJobsTest, and picker reads the latest popup window from the application shadow.
 */
package com.fenberen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenberen.core.DeepLinkActivity;
import com.fenberen.core.FenberenApplication;
import com.fenberen.core.NavDrawerActivity;
import com.fenberen.core.R;
import com.fenberen.core.video.VideoCodecs;
import com.fenberen.handheld.fragments.InfoFragment;
import com.fenberen.handheld.fragments.SettingsFragment;
import com.fenberen.start.HostApplication;
import com.fenberen.start.StartHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** Handheld Settings and the help / about screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SettingsJobsTest {

	@Rule
	public final StartHost.Api api = new StartHost.Api();

	/**
	 * Selects the screen with index 0 and the given arguments, then polls for up to ten seconds.
	 * Checking both the class and a non-null view means callers can use getView() on the result
	 * straight away.
	 */
	static Fragment open(DeepLinkActivity activity, NavDrawerActivity.FenberenFragmentEnum screen, Bundle bundle, Class<?> type)
			throws Exception {
		activity.selectFenberenFragment(screen, 0, bundle);
		assertTrue(StartHost.runUntil(() -> type.isInstance(LinksAndSocialJobsTest.shown(activity))
				&& LinksAndSocialJobsTest.shown(activity).getView() != null, 10000));
		return LinksAndSocialJobsTest.shown(activity);
	}

	/** A signed-in user's Settings show the account and basic plan; "send feedback" opens the mail client. */
	@Test
	public void settingsShowAccountAndSendFeedback() throws Exception {
		// The user is remembered before the activity starts, so the Settings screen opens for a
		// signed-in account.
		LinksAndSocialJobsTest.rememberRegisteredUser("settings.fan@example.com");
		DeepLinkActivity activity = LinksAndSocialJobsTest.start(new Intent(Intent.ACTION_MAIN)).get();
		View settings = open(activity, NavDrawerActivity.FenberenFragmentEnum.SETTINGS_APP, new Bundle(), SettingsFragment.class).getView();
		// Waits for the plan text first; the later text checks then read a single snapshot of the
		// visible texts.
		assertTrue(StartHost.runUntil(() -> StartHost.visibleTexts(settings).contains("You are a basic user."), 10000));
		List<String> texts = StartHost.visibleTexts(settings);
		assertTrue(texts.toString(), texts.contains("settings.fan@example.com"));
		assertTrue(texts.contains("Log Out"));

		activity.goToPage(settings.findViewById(R.id.sendFeedbackContainer));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getData().toString().startsWith("mailto:support@example.com?subject="));

		activity.goToPage(settings.findViewById(R.id.aboutContainer));
		assertTrue("About opens INFO", StartHost.runUntil(() -> LinksAndSocialJobsTest.shown(activity) instanceof InfoFragment, 10000));
	}

	/** Settings' video quality: the picker stores the chosen codec and marks it when reopened; the row names no quality. */
	@Test
	public void videoQualityPickerStoresChoice() throws Exception {
		DeepLinkActivity activity = LinksAndSocialJobsTest.start(new Intent(Intent.ACTION_MAIN)).get();
		View settings = open(activity, NavDrawerActivity.FenberenFragmentEnum.SETTINGS_APP, new Bundle(), SettingsFragment.class).getView();
		TextView row = settings.findViewById(R.id.SettingsToggleVideoQualityTextView);
		row.performClick();
		WatchJobsTest.find(picker().getContentView(), "SD").performClick();
		// Choosing the SD label stores the codec name HLS-Low under the preferred-codec key, so
		// the label shown and the value stored differ.
		assertEquals("HLS-Low", FenberenApplication.Fenberen.getSharedPrefs().getString(VideoCodecs.PREFERRED_CODEC, null));
		assertFalse("the row claims no quality", List.of("SD", "Medium", "HD").contains(row.getText().toString()));

		// Opening the picker again makes picker() return the newest popup, so the selection marks
		// checked below reflect the stored choice.
		row.performClick();
		assertTrue("SD marked as chosen", WatchJobsTest.find(picker().getContentView(), "SD").isSelected());
		assertFalse(WatchJobsTest.find(picker().getContentView(), "HD").isSelected());
	}

	/**
	 * Returns the newest popup window recorded by the application shadow, failing the test if
	 * there is none or it is not showing.
	 */
	private static PopupWindow picker() {
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("quality picker shown", picker != null && picker.isShowing());
		return picker;
	}

	/** Help & Info shows the about text; 20 taps on it reveal the device identifier. */
	@Test
	public void aboutShowsTextAndDeviceIdentifierAfterTwentyTaps() throws Exception {
		DeepLinkActivity activity = LinksAndSocialJobsTest.start(new Intent(Intent.ACTION_MAIN)).get();
		Bundle about = new Bundle();
		about.putString("info", "about");
		View info = open(activity, NavDrawerActivity.FenberenFragmentEnum.INFO, about, InfoFragment.class).getView();
		TextView text = info.findViewById(R.id.infoTextView);
		assertEquals(activity.getString(R.string.About), text.getText().toString());
		TextView id = info.findViewById(R.id.infoDeviceIdentifierTextView);
		// Nineteen taps leave the identifier empty and the twentieth fills it, which pins the
		// threshold at exactly twenty taps.
		for (int i = 0; i < 19; i++) text.performClick();
		assertTrue(id.getText().length() == 0);
		text.performClick();
		assertEquals(View.VISIBLE, id.getVisibility());
		assertEquals(FenberenApplication.Fenberen.getDevice().getDeviceID(), id.getText().toString());
	}
}
