/*
 * Drives the StationTimes screen under Robolectric against a StubServer, checking the first
 * timetable download, the rows of the times list, the lines drawer and the station menu. Each test
 * fixes the clock before it runs, mostly fills the database with TestSupport.downloadTimetable,
 * then builds the activity and waits until the list shows trains and no background task is left.
 * Tests that count server requests take the request count before acting, so only the requests
 * their own steps caused are compared.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import com.lanvodor.traintimes.adapters.BasicTrainAdapter;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.entities.TrainTime;
import com.lanvodor.traintimes.stubs.StubServer;

/** StationTimes as it starts: the first download, the times list, the lines drawer and the station menu. */
@RunWith(AppTestRunner.class)
public class StationTimesTest {
	final Application app = RuntimeEnvironment.getApplication();
	final StubServer server = StubServer.start();
	StationTimes activity;
	ListView times;

	/** The trains shown depend on the day and the time: a weekday at 16:55. */
	@Before
	public void setClock() {
		TestSupport.setClock(16, 55);
	}

	@Test
	public void firstStartDownloadsTheTimetableThenShowsTheStationTimes() {
		// The count before the activity starts, so timetableRequests returns only what this
		// download fetches.
		int sent = server.getRequests().size();
		activity = Robolectric.buildActivity(StationTimes.class).setup().get();
		assertTrue(activity.findViewById(R.id.prgUpdate).isShown());

		// Robolectric records a started service without running it, so the service is built from
		// the intent the activity sent and started once by hand.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<ProcessDataService> service = Robolectric.buildService(ProcessDataService.class, started).create().startCommand(0, 1);
		waitForTimes();

		// The service stops itself only once the download is done, and the update flag is then
		// cleared.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(AppData.isUpdateRequired(app));
		// The index file comes first, then one CSV per line, in this order.
		assertEquals(List.of("/v2/timetable.data", "/v2/belgrave.csv", "/v2/lilydale.csv"), timetableRequests(sent));
		// the progress bar fills: the last progress sent is the target (every line is checked)
		Intent progress = shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getIntExtra("display", 0) == 2)
				.reduce((first, second) -> second).get();
		// Of the broadcasts with display 2, reduce keeps the last; its progress equal to its
		// target means every line was counted.
		assertEquals(progress.getIntExtra("target", -1), progress.getIntExtra("progress", 0));
		// The bar is taken out of the layout once the times show, so findViewById returns null.
		assertNull(activity.findViewById(R.id.prgUpdate));
		assertEquals("Flinders Street Station", text(R.id.btnLocationSelector));
		// At 16:55 either line may run first from Flinders Street, both from platform 2/3.
		assertTrue(row(0).matches("(BELGRAVE|LILYDALE) \\| .*Departing platform 2/3 .*"));
	}

	@Test
	public void theLoadingBarSlidesBackWhenTheProgressStartsAgain() {
		activity = Robolectric.buildActivity(StationTimes.class).setup().get();
		ProgressBar bar = activity.findViewById(R.id.prgUpdate);
		// as ProcessDataService sends it: the lines done so far, of 17; the bar slides to each and stops there
		for (int progress : new int[] { 17, 0 }) {
			app.sendBroadcast(new Intent(ProcessDataService.BROADCAST_ACTION).putExtra("display", 2).putExtra("progress", progress).putExtra("target", 17));
			// The bar's scale is a hundred times the line count, so 17 of 17 waits for 1700 and
			// then 0 waits for 0; reaching both shows the bar moves back down as well as up.
			TestSupport.waitFor(() -> bar.getProgress() == progress * 100 && TestSupport.tasksDone());
		}
	}

	@Test
	public void onlyLinesWhoseVersionChangedAreDownloadedAgain() {
		TestSupport.downloadTimetable();
		TrainDatabase db = open();
		db.setVersion(9, "0");
		db.Close();
		int sent = server.getRequests().size();

		TestSupport.downloadTimetable();

		assertEquals(List.of("/v2/timetable.data", "/v2/lilydale.csv"), timetableRequests(sent));
	}

	@Test
	public void timesListTheNextTrainsWithTheirMarksAndFavouriteStopsAndMoreAtTheEnd() {
		TestSupport.downloadTimetable();
		TrainDatabase db = open();
		db.addToStationFavourites(26); // Box Hill
		db.Close();
		start();

		// At 16:55 the 5:00 PM train is 5 minutes off; each row ends with the favourite Box Hill
		// and the train's time there.
		assertEquals("BELGRAVE | Via City Loop | 5:00 PM - Departing platform 2/3 in 5 mins | 5:37 PM - Box Hill", row(0));
		assertEquals("LILYDALE | Via City Loop | 5:10 PM - Departing platform 2/3 in 15 mins | 5:47 PM - Box Hill", row(1));
		assertEquals("BELGRAVE | Express | Via City Loop | 5:20 PM - Departing platform 2/3 in 25 mins | 5:47 PM - Box Hill", row(2));

		// scrolling to the last row loads the trains after it
		BasicTrainAdapter adapter = (BasicTrainAdapter) times.getAdapter();
		// The list first holds ten trains, so position 9 is its last row.
		assertEquals(10, adapter.getCount());
		times.setSelection(9);
		// Waits until more rows are appended and the loading task has finished.
		TestSupport.waitFor(() -> adapter.getCount() > 10 && TestSupport.tasksDone());
		// Every train must keep time order and no service may appear twice, so the loaded page
		// starts where the first ended without overlap.
		for (int i = 1; i < adapter.getCount(); i++) {
			TrainTime before = adapter.getItem(i - 1), train = adapter.getItem(i);
			assertTrue(before.getTime() <= train.getTime());
			for (int j = 0; j < i; j++) {
				assertTrue(adapter.getItem(j).getServiceID() != train.getServiceID());
			}
		}
	}

	@Test
	public void linesDrawerStoresFavouriteLinesKeepsOneDirectionAndReloadsOnClose() {
		TestSupport.downloadTimetable();
		start();
		TextView handle = activity.findViewById(R.id.btnSlideHandle);
		// Flinders Street lies on both lines, so the handle counts them.
		assertEquals("2 lines", handle.getText().toString());

		handle.performClick();
		// The drawer slides open over time; one second of looper time lets the slide finish.
		idleFor(1);
		ListView lines = activity.findViewById(R.id.lstLines);
		// The search starts at the entry after the first and steps on until it reaches the
		// Belgrave line.
		int belgrave = 1;
		while (!"Belgrave Line".equals(((Line) lines.getAdapter().getItem(belgrave)).getName())) {
			belgrave++;
		}
		shadowOf(lines).performItemClick(belgrave);
		CheckBox citybound = activity.findViewById(R.id.chkCitybound), outbound = activity.findViewById(R.id.chkOutbound);
		// Ticking outbound and then clicking citybound must leave only outbound ticked: one
		// direction is kept for the chosen line.
		outbound.performClick();
		citybound.performClick();
		assertTrue(outbound.isChecked());
		assertFalse(citybound.isChecked());
		// Closing the drawer reloads the times for the chosen line and direction, hence the wait.
		handle.performClick();
		idleFor(1);
		waitForTimes();

		assertEquals("Belgrave Line (Outbound)", handle.getText().toString());
		for (int i = 0; i < times.getAdapter().getCount(); i++) {
			assertEquals("Belgrave", ((TrainTime) times.getAdapter().getItem(i)).getDestination());
		}
		// The choices are stored: Belgrave (2) a favourite, Lilydale (9) not, and Flinders Street
		// (72) set to outbound.
		TrainDatabase db = open();
		assertTrue(db.getLine(2).isFavourite());
		assertFalse(db.getLine(9).isFavourite());
		assertFalse(db.getStation(72).Inbound());
		db.Close();
	}

	@Test
	public void aStationWithOneLineShowsItWhicheverLinesAreFavourites() {
		TestSupport.downloadTimetable();
		TrainDatabase db = open();
		// Belgrave is made a favourite in the database before the screen starts.
		Line belgrave = db.getLine(2);
		belgrave.setFavourite(true);
		db.setLineFavourite(belgrave);
		db.Close();
		AppData.setLastStation(app, 49); // Croydon, on the Lilydale line only
		start();

		assertEquals("Croydon Station", text(R.id.btnLocationSelector));
		assertEquals("Lilydale Line", text(R.id.btnSlideHandle));
		// From Croydon trains head either out to Lilydale or in to the city.
		assertTrue(row(0).matches("(LILYDALE|FLINDERS STREET) \\| .*"));
	}

	@Test
	public void stationMenuRefreshesSearchesFromHereShowsTheMapAndOpensFeedback() {
		TestSupport.downloadTimetable();
		TestSupport.setClock(17, 0); // line statuses are fetched at most once a minute, also in an hour's first minute
		start();
		ShadowActivity shadow = shadowOf(activity);
		// Line status requests go to /api; their count after the start is the baseline.
		long statuses = server.getRequests().stream().filter(r -> r.startsWith("/api?")).count();

		shadow.clickMenuItem(R.id.menu_refresh);
		// A refresh hides the list until the new times arrive.
		assertEquals(View.GONE, times.getVisibility());
		waitForTimes();
		// A refresh within the same minute sends no new status request.
		assertEquals(statuses, server.getRequests().stream().filter(r -> r.startsWith("/api?")).count());

		shadow.clickMenuItem(R.id.menu_search);
		Intent search = shadow.getNextStartedActivity();
		assertEquals(SearchEntryActivity.class.getName(), search.getComponent().getClassName());
		// The search starts from the shown station, Flinders Street (72).
		assertEquals(72, search.getIntExtra("origin", 0));

		shadow.clickMenuItem(R.id.menu_showonmap);
		Intent map = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertTrue(map.getDataString().matches("geo:-37\\.818\\d*,144\\.967\\d*")); // Flinders Street

		shadow.clickMenuItem(R.id.menu_metro_feedback);
		Intent feedback = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		// The feedback link is opened as an http URL by whichever app views such links.
		assertEquals("http", feedback.getData().getScheme());
	}

	/**
	 * Builds the activity through its full start and waits for the times, leaving activity and
	 * times set for the test.
	 */
	private void start() {
		activity = Robolectric.buildActivity(StationTimes.class).setup().get();
		waitForTimes();
	}

	private void waitForTimes() {
		times = activity.findViewById(R.id.lstTimes);
		TestSupport.waitForTimes(times);
	}

	/**
	 * getView with no recycled view builds a fresh row from the adapter, so rows not laid out on
	 * screen can be read too.
	 */
	private String row(int position) {
		return TestSupport.shownText(times.getAdapter().getView(position, null, times));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Each call opens its own connection; callers close it before starting the screen.
	 */
	private TrainDatabase open() {
		TrainDatabase db = new TrainDatabase();
		db.Open(app, true);
		return db;
	}

	/**
	 * from is an index into the server's request list; only timetable paths under /v2/ are kept,
	 * in the order sent.
	 */
	private List<String> timetableRequests(int from) {
		List<String> requests = server.getRequests();
		return requests.subList(from, requests.size()).stream().filter(r -> r.startsWith("/v2/")).collect(Collectors.toList());
	}

	/**
	 * Moves the main looper's clock forward, running delayed work such as the drawer slide.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
