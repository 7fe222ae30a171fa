package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.lanvodor.traintimes.stubs.StubServer;

/** The feeds' latest posts, and the bundled network map. */
@RunWith(AppTestRunner.class)
public class FeedsAndNetworkMapTest {

	@After
	public void restoreExecutor() {
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void eachFeedShowsItsLatestPostWhichOpensInTheBrowser() {
		StubServer server = StubServer.start();
		int before = server.getRequests().size();
		// The feed download is held until the rows have shown.
		PausedExecutorService downloads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		FeedActivity activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.feed_list);

		assertEquals("News", row(list, 0, R.id.title_text));
		assertEquals("Loading…", row(list, 0, R.id.detail_text));
		assertEquals("Timetable Updates", row(list, 1, R.id.title_text));
		assertEquals("Loading…", row(list, 1, R.id.detail_text));

		downloads.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("/android/traintrapper/feeds/news.xml", "/android/traintrapper/feeds/updates.xml"), server.getRequests().subList(before, before + 2));
		assertEquals("New timetables for the Belgrave and Lilydale lines", row(list, 0, R.id.detail_text));
		// The second feed is Atom.
		assertEquals("Version 2.3.3: faster journey planner", row(list, 1, R.id.detail_text));

		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.appdev.example/android/traintrapper/updates/2.3.3.html"), browser.getData());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(Uri.parse("http://www.appdev.example/android/traintrapper/news/new-timetables.html"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void theNetworkMapLoadsTheBundledImage() throws Exception {
		NetworkMapActivity activity = Robolectric.buildActivity(NetworkMapActivity.class).setup().get();
		WebView map = activity.findViewById(R.id.webView);

		assertEquals("file:///android_asset/Network-Map.png", shadowOf(map).getLastLoadedUrl());
		activity.getAssets().open("Network-Map.png").close();
	}
}
