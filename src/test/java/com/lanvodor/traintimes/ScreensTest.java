/*
 * Opens each activity with the intents its callers build. It then asserts that the view ids, first
 * list rows and options-menu items the screens look up all exist. open() builds an activity from
 * the class named in the intent, idles the main looper and checks ids on the window. checkRow
 * binds the first row through the adapter, and checkMenu reads the created options menu. Native
 * graphics mode lets screenshot() draw real windows to PNG files, and a timetable download before
 * each test gives the lists data.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.dialogs.StationSelectorDialog;
import com.lanvodor.traintimes.entities.Delay;
import com.lanvodor.traintimes.entities.Reminder;
import com.lanvodor.traintimes.entities.TrainTime;

/**
 * Every activity of the manifest opens, started with the extras its callers pass, and shows the
 * views, list rows and menu items its code looks up.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	/**
	 * Views of the drawer layout that the menu screens share, checked on StationTimes and
	 * SearchEntryActivity.
	 */
	static final int[] MENU = { R.id.content_frame, R.id.left_drawer, R.id.search_button, R.id.train_times_button,
			R.id.network_map_button, R.id.reminders_button, R.id.feeds_button, R.id.premium_button };

	@Before
	public void download() {
		TestSupport.downloadTimetable();
	}

	@Test
	public void trainSearchAndDetailScreensShowTrains() throws IOException {
		Activity main = open(new Intent(app(), StationTimes.class), MENU);
		ListView times = (ListView) main.findViewById(R.id.lstTimes);
		// The list must be shown and filled before its rows, the other views and the screenshot
		// are checked.
		TestSupport.waitFor(() -> times.isShown() && times.getCount() > 0);
		check(main, R.id.btnLocationSelector, R.id.btnStationFavourite, R.id.btnSlideHandle, R.id.sldLines,
				R.id.chkCitybound, R.id.chkOutbound, R.id.pnlLoading, R.id.lstLines, R.id.adHolder);
		// The selector shows the station with a "Station" suffix, while the search screen's origin
		// button further down shows the bare name.
		assertEquals("Flinders Street Station", text(main, R.id.btnLocationSelector));
		checkRow(times, R.id.lblService, R.id.lblDeparts, R.id.lblDelayReport, R.id.pnlData, R.id.pnlZones,
				R.id.pnlFavouriteStops, R.id.pnlDelay, R.id.imgZoneOne, R.id.imgZoneTwo, R.id.lblExpress, R.id.lblLoop,
				R.id.imgStatus, R.id.pnlLoading, R.id.pnlContent, R.id.btnContextMenu);
		checkRow((ListView) main.findViewById(R.id.lstLines), R.id.lblLine, R.id.imgRadioButton);
		checkMenu(main, R.id.menu_refresh, R.id.menu_search, R.id.menu_showonmap, R.id.menu_metro_feedback);
		screenshot(main, "StationTimes");

		// TrainTimesFragment's row click: the Flinders Street trains shown, and all lines.
		TrainDatabase db = new TrainDatabase();
		db.Open(app(), false);
		// Times for station 72, the station shown as Flinders Street, supply the train and list
		// for the details intent.
		ArrayList<TrainTime> shown = db.getStationTimes(72, 2, 10, true, true, 2, false, null);
		db.Close();
		// Details open for the second of those trains, with an empty delay list.
		Intent details = ServiceDetailsActivity.getStartIntent(app(), shown.get(1), 1, shown, new ArrayList<Delay>(), db.lines);
		Activity service = open(details, R.id.viewpager, R.id.lstStops, R.id.lblDestination, R.id.lblTime,
				R.id.lblLineName, R.id.lblStatusDescription, R.id.lblStatusDetails, R.id.imgStatus, R.id.pnlLoading);
		ListView stops = (ListView) service.findViewById(R.id.lstStops);
		TestSupport.waitFor(() -> stops.getCount() > 0);
		checkRow(stops, R.id.lblService, R.id.lblDeparts);
		checkMenu(service, R.id.menu_search);

		// SearchFragment.runSearch: Flinders Street to Box Hill from 08:00 today; it records the history.
		Intent results = new Intent(app(), SearchResultsActivity.class).putExtra("origin", 72).putExtra("destination", 26)
				.putExtra("origin_name", "Flinders Street").putExtra("destination_name", "Box Hill")
				.putExtra("time", "800").putExtra("calDate", Calendar.getInstance());
		Activity found = open(results, R.id.lblFrom, R.id.lblTo, R.id.lstTrains, R.id.pnlLoading);
		ListView trains = (ListView) found.findViewById(R.id.lstTrains);
		TestSupport.waitFor(() -> trains.getCount() > 0);
		checkRow(trains, R.id.lblServiceName, R.id.lblDepartsStation, R.id.lblDepartsTime, R.id.lblArrivesStation,
				R.id.lblArrivesTime, R.id.pnlSubTrain, R.id.lblSubServiceName, R.id.lblSubDepartsStation,
				R.id.lblSubDepartsTime, R.id.lblSubArrivesStation, R.id.lblSubArrivesTime);
		checkMenu(found, R.id.menu_refresh);

		// MenuFragment's search button with StationTimes' station as origin.
		Activity search = open(SearchEntryActivity.getIntent(app(), 72), MENU);
		check(search, R.id.btnOrigin, R.id.btnDestination, R.id.btnSearch, R.id.btnDate, R.id.btnTime,
				R.id.sldHistory, R.id.lstHistory);
		// The origin button shows the name of station 72, as passed to getIntent.
		assertEquals("Flinders Street", text(search, R.id.btnOrigin));
		checkRow((ListView) search.findViewById(R.id.lstHistory), R.id.lblHistory, R.id.btnFavourite, R.id.btnContextMenu);
		checkMenu(search, R.id.menu_clear_history);
		screenshot(search, "SearchEntryActivity");
	}

	@Test
	public void alarmWidgetAndMenuScreensOpenWithTheirCallersExtras() {
		// AlarmReceiver.onReceive when reminders show as a screen.
		open(new Intent(app(), AlarmActivity.class).putExtra("destination", "Belgrave").putExtra("station_name", "Flinders Street")
				.putExtra("time", 800).putExtra("time_string", "8:00 AM").putExtra("play_sound", true).putExtra("reminder_id", 7),
				R.id.lblReminder, R.id.btnDismiss, R.id.btnSnooze);

		// TrainWidget's station name click.
		Intent select = SelectStationActivity.createIntent(app(), 72).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
		// open with no ids only builds the screen; its views live in the station selector
		// fragment, which is found by tag and checked on the fragment's view.
		View dialog = ((SelectStationActivity) open(select)).getSupportFragmentManager()
				.findFragmentByTag(StationSelectorDialog.TAG).getView();
		check(dialog, R.id.txtSearch, R.id.btnAuto, R.id.lstStations);
		ListView stations = (ListView) dialog.findViewById(R.id.lstStations);
		TestSupport.waitFor(() -> stations.getCount() > 0);
		checkRow(stations, R.id.lblStationName, R.id.lblTitle, R.id.imgRadioButton);

		// MenuFragment's buttons; a reminder as SearchResultsActivity.setReminder stores it.
		TrainDatabase db = new TrainDatabase();
		db.Open(app(), true);
		// The alarm time is one minute ahead, so the reminders list has a row to check.
		db.addReminder(new Reminder(7, "Flinders Street", "Belgrave", "8:00 AM", 800, System.currentTimeMillis() + 60000));
		db.Close();
		Activity reminders = open(new Intent(app(), RemindersActivity.class), R.id.lstReminders, R.id.lblNoReminders);
		checkRow((ListView) reminders.findViewById(R.id.lstReminders), R.id.lblService, R.id.lblReminder);
		checkMenu(reminders, R.id.menu_preferences);
		// The feed list must have rows before its first row can be bound.
		ListView feed = (ListView) open(new Intent(app(), FeedActivity.class), R.id.feed_list).findViewById(R.id.feed_list);
		TestSupport.waitFor(() -> feed.getCount() > 0);
		checkRow(feed, R.id.title_text, R.id.detail_text);
		open(new Intent(app(), NetworkMapActivity.class), R.id.webView);
		open(new Intent(app(), PremiumActivity.class), R.id.premium_button);
		// RemindersActivity's preferences item.
		open(new Intent(app(), EditPreferences.class), android.R.id.list);
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Activity open(Intent intent, int... ids) {
		Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		// Idling runs work posted during setup, such as fragment commits, before the ids are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		check(activity.getWindow().getDecorView(), ids);
		return activity;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The intent's component names the class; a class that cannot be found fails the test
			// as an AssertionError.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void check(Activity activity, int... ids) {
		check(activity.getWindow().getDecorView(), ids);
	}

	static void check(View root, int... ids) {
		for (int id : ids) {
			// The id's entry name is the failure message, so a missing view is reported by name.
			assertNotNull(app().getResources().getResourceEntryName(id), root.findViewById(id));
		}
	}

	/** The list's first row, bound by its adapter as the list does, holds the given views. */
	static void checkRow(ListView list, int... ids) {
		assertTrue(list.getCount() > 0);
		// Passing null as convertView makes the adapter inflate and bind a new row, as the list
		// does for its first row.
		check(list.getAdapter().getView(0, null, list), ids);
	}

	static void checkMenu(Activity activity, int... ids) {
		// Null when the activity has not created its options menu, which the next line rejects.
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu);
		for (int id : ids) {
			assertNotNull(app().getResources().getResourceEntryName(id), menu.findItem(id));
		}
	}

	/** Draws the window into target/screenshots/NAME.png. */
	static void screenshot(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps full colour and
		// alpha.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		// When the folder already exists, mkdirs returns false and changes nothing.
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
