/*
 * Drives the service details screen end to end: each test downloads the timetable, taps a train in
 * the station list or in journey-planner results, and builds ServiceDetailsActivity from the
 * intent that tap started. openDetails hands back the pager's current page only once its loading
 * panel is gone. row and text read list rows through the adapter, so any position can be checked,
 * shown or not. The tests cover the line status, the stops with blank rows for skipped stations,
 * the searches a stop or the search key starts, and stops that still load after the screen is
 * recreated mid-query.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.lanvodor.traintimes.adapters.DetailsFragmentAdapter;
import com.lanvodor.traintimes.entities.TrainTime;

/** Service details (ServiceDetailsActivity / DetailsFragment) on the served timetable. */
@RunWith(AppTestRunner.class)
public class ServiceDetailsTest {
	/**
	 * The application's shadow records every activity started; getNextStartedActivity takes them
	 * one at a time in order, so each tap's intent is read once.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void download() {
		// The details screens query their stops from the downloaded timetable, so it must be in
		// the database before any test builds a screen.
		TestSupport.downloadTimetable();
	}

	/** Opens the details the tap started and returns the page shown, once its stops are in. */
	static View openDetails(Intent intent, ServiceDetailsActivity[] activity) {
		// The one-element array gives the caller the built activity as well as the page; setup
		// takes the activity through create, start and resume.
		activity[0] = Robolectric.buildActivity(ServiceDetailsActivity.class, intent).setup().get();
		ViewPager pager = activity[0].findViewById(R.id.viewpager);
		// The current item is the page of the tapped train, and its fragment's view holds the
		// status labels and the stop list.
		View page = ((DetailsFragmentAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		// Stops load off the main thread; pnlLoading turning GONE marks them in, so later
		// assertions see the full list rather than an empty one.
		TestSupport.waitFor(() -> page.findViewById(R.id.pnlLoading).getVisibility() == View.GONE);
		return page;
	}

	static View row(ListView list, int i) {
		// A null convertView makes the adapter build a fresh row for any position, not only the
		// laid-out children, so the last stop can be checked even when scrolled out.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void stationTrainOpensDetailsWithStatusStopsAndSearchesFromThere() {
		TestSupport.setClock(16, 55); // a weekday, when Belgrave and Lilydale trains take turns
		StationTimes station = Robolectric.buildActivity(StationTimes.class).setup().get();
		ListView times = station.findViewById(R.id.lstTimes);
		// The trains at Flinders Street are in, and the line statuses have arrived.
		TestSupport.waitFor(() -> times.getAdapter() != null && times.getAdapter().getCount() > 2
				&& row(times, 0).findViewById(R.id.imgStatus).getVisibility() == View.VISIBLE);
		int tapped = ((TrainTime) times.getAdapter().getItem(1)).getLineID() == 2 ? 1 : 2;
		TrainTime train = (TrainTime) times.getAdapter().getItem(tapped);
		row(times, tapped).performClick();

		ServiceDetailsActivity[] details = new ServiceDetailsActivity[1];
		View page = openDetails(shadowOf(app).getNextStartedActivity(), details);
		ViewPager pager = details[0].findViewById(R.id.viewpager);
		// The pager holds one page per train in the station list, so the counts match and the page
		// shown is the tapped position.
		assertEquals(times.getAdapter().getCount(), pager.getAdapter().getCount());
		assertEquals(tapped, pager.getCurrentItem());
		assertEquals("BELGRAVE", text(page, R.id.lblDestination));
		assertEquals(train.getTimeString(1), text(page, R.id.lblTime));
		assertEquals("Minor Delays", text(page, R.id.lblStatusDescription));
		assertTrue(text(page, R.id.lblStatusDetails).startsWith("Belgrave line: minor delays of up to 15 minutes"));

		// The last stop is Belgrave, in zone 2, with its travel time.
		ListView stops = page.findViewById(R.id.lstStops);
		View last = row(stops, stops.getAdapter().getCount() - 1);
		TrainTime lastStop = (TrainTime) stops.getAdapter().getItem(stops.getAdapter().getCount() - 1);
		// The stop list belongs to the tapped service: its last entry carries the same service and
		// line IDs.
		assertEquals(train.getServiceID(), lastStop.getServiceID());
		assertEquals(train.getLineID(), lastStop.getLineID());
		assertEquals("BELGRAVE", text(last, R.id.lblService));
		assertTrue(text(last, R.id.lblDeparts).endsWith(" mins travel time"));
		assertEquals(View.VISIBLE, last.findViewById(R.id.imgZoneTwo).getVisibility());
		assertEquals(View.GONE, last.findViewById(R.id.imgZoneOne).getVisibility());

		// A real stop starts a search from the shown station (72, Flinders Street) to the stop's
		// station (18, Belgrave), as the extras below assert.
		last.performClick();
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(SearchResultsActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(72, search.getIntExtra("origin", 0));
		assertEquals(18, search.getIntExtra("destination", 0));
		assertEquals("Belgrave", search.getStringExtra("destination_name"));

		// The search key and the menu open the planner from Flinders Street.
		details[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		// The search-key intent is built into a real SearchEntryActivity to check that its origin
		// button is filled with the station the details came from.
		SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("Flinders Street", ((Button) entry.findViewById(R.id.btnOrigin)).getText().toString());
		shadowOf(details[0]).clickMenuItem(R.id.menu_search);
		// The menu item starts the same planner, checked here only through its origin extra.
		assertEquals(72, shadowOf(app).getNextStartedActivity().getIntExtra("origin", 0));
	}

	@Test
	public void expressDetailsShowBlankRowsForTheStopsItSkips() {
		// Monday 06:25 from Upwey runs express from Ringwood, stopping only at Box Hill and Camberwell.
		ListView trains = JourneyPlannerTest.results(JourneyPlannerTest.search(202, "Upwey", 72, "Flinders Street", "620",
				JourneyPlannerTest.MONDAY)).get().findViewById(R.id.lstTrains);
		trains.performItemClick(null, 0, 0);
		ListView stops = openDetails(shadowOf(app).getNextStartedActivity(), new ServiceDetailsActivity[1]).findViewById(R.id.lstStops);

		// Every station from Upwey to Flinders Street gets a row, skipped ones included, so
		// positions follow the line's stops: 29 in all.
		assertEquals(29, stops.getAdapter().getCount());
		assertEquals("RINGWOOD", text(row(stops, 5), R.id.lblService));
		// Travel time counts from the 06:25 departure: 06:43 is 18 minutes later, 06:52 below is
		// 27, and 07:18 is 53.
		assertEquals("06:43 AM - 18 mins travel time", text(row(stops, 5), R.id.lblDeparts));
		// Positions 6 to 10 are the stations between Ringwood and Box Hill that the express
		// passes; they show dashes and hide their zone panel with INVISIBLE, which keeps the row's
		// layout space.
		for (int i = 6; i < 11; i++) {
			assertEquals("---------", text(row(stops, i), R.id.lblService));
			assertEquals(View.INVISIBLE, row(stops, i).findViewById(R.id.pnlZones).getVisibility());
		}
		assertEquals("BOX HILL", text(row(stops, 11), R.id.lblService));
		assertEquals("06:52 AM - 27 mins travel time", text(row(stops, 11), R.id.lblDeparts));
		assertEquals("CAMBERWELL", text(row(stops, 17), R.id.lblService));
		assertEquals(View.VISIBLE, row(stops, 17).findViewById(R.id.imgZoneOne).getVisibility());
		assertEquals("FLINDERS STREET", text(row(stops, 28), R.id.lblService));
		assertEquals("07:18 AM - 53 mins travel time", text(row(stops, 28), R.id.lblDeparts));

		// A blank row starts no search.
		row(stops, 6).performClick();
		// Null means the blank row's tap started no activity at all.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void detailsTurnedWhileTheirStopsLoadLoadThemAgain() {
		ListView trains = JourneyPlannerTest.results(JourneyPlannerTest.search(202, "Upwey", 72, "Flinders Street", "620",
				JourneyPlannerTest.MONDAY)).get().findViewById(R.id.lstTrains);
		trains.performItemClick(null, 0, 0);
		// The stop queries wait until the test lets them run.
		PausedExecutorService background = new PausedExecutorService();
		// Routing AsyncTasks to a paused executor holds the stop queries until runAll, so the
		// recreate below happens while they are still pending.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<ServiceDetailsActivity> details = Robolectric.buildActivity(ServiceDetailsActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();

		// Recreating destroys the activity and its fragments and rebuilds them while the first
		// screen's queries are still queued.
		details.recreate();
		// runAll runs the queued queries on this thread; idling the main looper then delivers
		// their results to the pages.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// this finds the first train's page in the rebuilt screen.
		Fragment first = details.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
		// The full 29 stops show that the page built after the recreate did get its stops.
		assertEquals(29, ((ListView) first.getView().findViewById(R.id.lstStops)).getAdapter().getCount());
	}
}
