package com.fenberen.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenberen.apiserver.ApiServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The host's part of a start, under Robolectric: the API replacement on loopback, the main looper run
 * while the app's background requests come back, the visible text of a screen and its screenshot.
 */
public final class StartHost {

	/**
	 * Must match the port in the app's base URL resources. Api binds this fixed port, so two tests
	 * running at once would fail to start the second server.
	 */
	public static final int API_PORT = 8089;

	private StartHost() {
	}

	/** A test's own request straight to the API replacement (a JSON body when it starts with '{', else a form). */
	public static String post(String path, String body) throws IOException {
		// An answer of 400 or above makes getInputStream throw an IOException rather than return
		// the body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + API_PORT + "/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The API replacement on loopback for one test, at the port the app's base URL resources name. */
	public static class Api extends ExternalResource {
		public ApiServer server;

		@Override
		protected void before() {
			// A new server per test, so accounts, tokens and setlists made in one test are gone in
			// the next.
			server = ApiServer.start(API_PORT);
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	/** Runs the main looper in 100 ms steps, letting background tasks finish, until done or the timeout. */
	public static boolean runUntil(Supplier<Boolean> done, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			// idleFor moves the looper's clock on 100 ms and runs what is due, so delayed posts
			// such as the splash delay fire; the sleep gives the real background threads wall
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The timeout counts wall-clock time, not looper time.
			if (done.get()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// INVISIBLE and GONE both drop the view's whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}

	/** How many item views the list views (AdapterViews) under this view show: the screen's loaded content. */
	public static int listItems(View view) {
		if (view.getVisibility() != View.VISIBLE) return 0;
		// Counts only the item views laid out now, not the adapter's item count; nested
		// AdapterViews add up.
		int items = view instanceof AdapterView ? ((AdapterView<?>) view).getChildCount() : 0;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) items += listItems(group.getChildAt(i));
		}
		return items;
	}

	/** Draws the activity's window into target/NAME.png and prints its visible text. */
	public static File show(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getClass().getName());
		for (String text : visibleTexts(decor)) System.out.println("  " + text);
		// Before layout the decor is 0 wide or high; 1080 x 1920 is used then, because
		// createBitmap needs positive sizes.
		int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
		int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		// target is relative to the working directory of the test run.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + file.getAbsolutePath());
		return file;
	}
}
