/*
 * Tests the station selector, favourite stations, following the user's location and proximity
 * notifications on StationTimes. Each test sets a weekday clock, downloads the timetable and opens
 * its own TrainDatabase to look up stations and favourites and to seed them. Locations are
 * simulated at a station's stored coordinates through the shadow LocationManager, and each move
 * waits until the shown times have loaded, so assertions see the screen after the app has handled
 * the new position. Notifications and alarms are read from the shadow NotificationManager and
 * AlarmManager, and settings are written straight to the default shared preferences.
 */
package com.lanvodor.traintimes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Station;
import com.lanvodor.traintimes.entities.TrainTime;

/** Station selector, favourite stations, location awareness and proximity notifications. */
@RunWith(AppTestRunner.class)
public class StationLocationTest {
	/**
	 * Station IDs as the timetable numbers them; 72 and 18 are also the origin and destination the
	 * other tests assert.
	 */
	static final int FLINDERS = 72, RICHMOND = 162, EAST_RICHMOND = 60, BOX_HILL = 26, BELGRAVE = 18;

	Application app;
	TrainDatabase db;
	ActivityController<StationTimes> controller;
	StationTimes activity;

	@Before
	public void download() {
		TestSupport.setClock(16, 55); // a weekday: the next trains and their times depend on it
		TestSupport.downloadTimetable();
		app = RuntimeEnvironment.getApplication();
		db = new TrainDatabase();
		// The test's own connection, used to read coordinates and favourites and to store a
		// favourite as an earlier run would.
		db.Open(app, true);
	}

	/** A GPS fix at the station's coordinates, as the app stores them. */
	Location at(int stationID) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(db.getStation(stationID).getLocation().getLatitude());
		location.setLongitude(db.getStation(stationID).getLocation().getLongitude());
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Moves there, then waits as a user does until the times shown have loaded. */
	void moveTo(int stationID) {
		// The shadow delivers the location to the app's registered listeners, which may move the
		// display or trip a geofence.
		shadowOf(locationManager()).simulateLocation(at(stationID));
		TestSupport.waitForTimes(times());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	void start() {
		controller = Robolectric.buildActivity(StationTimes.class).setup();
		activity = controller.get();
		// Waits for the first station's times, so each test starts from a loaded screen.
		TestSupport.waitForTimes(times());
	}

	ListView times() {
		return activity.findViewById(R.id.lstTimes);
	}

	String shown() {
		return ((Button) activity.findViewById(R.id.btnLocationSelector)).getText().toString();
	}

	Dialog openSelector() {
		activity.findViewById(R.id.btnLocationSelector).performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	static List<String> rows(Dialog selector) {
		ListView list = selector.findViewById(R.id.lstStations);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Headers such as "Favourites" and "Nearest" are items in the list too, so they appear
			// among the names.
			names.add(((Station) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	static List<String> search(Dialog selector, String text) {
		((EditText) selector.findViewById(R.id.txtSearch)).setText(text);
		return rows(selector);
	}

	void pick(Dialog selector, String name) {
		ListView list = selector.findViewById(R.id.lstStations);
		int position = rows(selector).indexOf(name);
		// The row view is built through the adapter because the picked station may not be laid
		// out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		TestSupport.waitForTimes(times());
	}

	List<Integer> favourites() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Station station : db.getFavouriteStations()) {
			ids.add(station.getID());
		}
		return ids;
	}

	Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(LocationReceiver.LOCATION_NOTIFICATION_ID);
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	void setting(String key, boolean value) {
		// commit writes synchronously, so the app reads the new value on its next check.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	// Favourites then the five nearest, search by name or initials, a pick shows and stores the station.
	@Test
	public void selectorListsFavouritesAndNearestSearchesAndPicks() {
		// A last known position at Box Hill before start makes the Nearest section list Box Hill
		// and its four nearest neighbours.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(BOX_HILL));
		start();
		assertEquals("Flinders Street Station", shown());
		// Starring Flinders Street makes it the one favourite, listed above the nearest.
		activity.findViewById(R.id.btnStationFavourite).performClick();

		Dialog selector = openSelector();
		assertEquals(asList("Favourites", "Flinders Street", "Nearest", "Box Hill", "Mont Albert", "Laburnum",
				"Surrey Hills", "Blackburn"), rows(selector));
		// "rich" gives only Richmond, not East Richmond, so a name search matches from the name's
		// start; "ER" finds East Richmond by its initials.
		assertEquals(asList("Richmond"), search(selector, "rich"));
		assertEquals(asList("East Richmond"), search(selector, "ER"));
		pick(selector, "East Richmond");

		assertEquals("East Richmond Station", shown());
		assertEquals(EAST_RICHMOND, ((TrainTime) times().getItemAtPosition(0)).getStationID());
		// A long press maps the station at its stored coordinates, every digit kept.
		activity.findViewById(R.id.btnLocationSelector).performLongClick();
		// The map intent carries the stored coordinates with all six decimal places.
		assertEquals("geo:-37.826421,144.996431", shadowOf(activity).getNextStartedActivity().getDataString());
		controller.pause();
		// The picked station is stored once the screen pauses.
		assertEquals(EAST_RICHMOND, AppData.getLastStation(app));
	}

	// Without a fix the nearest are Flinders Street's; with neither nearest nor favourites, the complete list.
	@Test
	public void selectorFallsBackToFlindersStreetThenToTheCompleteList() {
		start();
		Dialog selector = openSelector();
		assertEquals(asList("Nearest", "Flinders Street", "Parliament", "Melbourne Central", "Flagstaff",
				"Southern Cross"), rows(selector));
		// A search of a single space leaves the list as it was: the first six rows.
		assertEquals(rows(selector).subList(0, 6), search(selector, " "));
		selector.dismiss();

		setting("showNearestList", false);
		List<String> complete = rows(openSelector());
		assertEquals(asList("Complete List", "Auburn", "Bayswater"), complete.subList(0, 3));
		// One more row than there are stations: the "Complete List" header.
		assertEquals(db.stations.size() + 1, complete.size());
	}

	// The star stores and clears the favourite, and adds and removes its geofence.
	@Test
	public void starStoresFavouriteAndGeofence() {
		start();
		activity.findViewById(R.id.btnStationFavourite).performClick();
		assertEquals(asList(FLINDERS), favourites());
		activity.findViewById(R.id.btnStationFavourite).performClick();
		assertEquals(asList(), favourites());
		moveTo(FLINDERS);
		// With the favourite cleared, arriving there posts nothing.
		assertNull(notification());

		activity.findViewById(R.id.btnStationFavourite).performClick();
		moveTo(FLINDERS);
		// Once starred again, arriving at Flinders Street posts the next train from there.
		assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).endsWith(" from Flinders Street"));
	}

	// Location updates move the display to the nearest station until one is picked by hand.
	@Test
	public void locationUpdatesMoveTheDisplayUntilPickedByHand() {
		start();
		moveTo(RICHMOND);
		assertEquals("Richmond Station", shown());
		moveTo(BOX_HILL);
		assertEquals("Box Hill Station", shown());

		// A station picked by hand stops the display following later positions.
		pick(openSelector(), "Mont Albert");
		moveTo(RICHMOND);
		assertEquals("Mont Albert Station", shown());
	}

	// A favourite among the five nearest wins while favourite bias is on; one further away does not.
	@Test
	public void favouriteBiasPrefersAFavouriteAmongTheFiveNearest() {
		start();
		moveTo(RICHMOND);
		activity.findViewById(R.id.btnStationFavourite).performClick();
		// East Richmond's five nearest include favourite Richmond, so Richmond is shown; Box
		// Hill's five nearest do not, so Box Hill is shown.
		moveTo(EAST_RICHMOND);
		assertEquals("Richmond Station", shown());
		moveTo(BOX_HILL);
		assertEquals("Box Hill Station", shown());

		setting("favouriteBias", false);
		// Paused and resumed before the next move, so the changed setting is read.
		controller.pause().resume();
		moveTo(EAST_RICHMOND);
		assertEquals("East Richmond Station", shown());
	}

	// The nearest button with no fix: the "location" toast and the last station, then updates are followed again.
	@Test
	public void nearestButtonWithoutLocationShowsLastStation() {
		AppData.setLastStation(app, BOX_HILL);
		start();
		pick(openSelector(), "Parliament");
		assertEquals("Parliament Station", shown());

		// With no known position the button shows the "showing nearest" toast, then the provider
		// error, and falls back to the last station, Box Hill.
		openSelector().findViewById(R.id.btnAuto).performClick();
		idle();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.showing_nearest)));
		assertEquals(app.getString(R.string.toast_location_provider_error), ShadowToast.getTextOfLatestToast());
		assertEquals("Box Hill Station", shown());
		moveTo(RICHMOND);
		// A later location update is followed again.
		assertEquals("Richmond Station", shown());
	}

	// A favourite left by an earlier run, with its directions, as displaying it stores them.
	void storedFavourite(int stationID) {
		db.addToStationFavourites(stationID);
		db.setStationIO(stationID, true, true);
	}

	// Entering a favourite's geofence (registered on connect) posts the next train, updated each minute.
	@Test
	public void enteringAFavouritePostsNextTrainUpdatedEachMinute() throws Exception {
		storedFavourite(RICHMOND);
		start();
		moveTo(RICHMOND);
		Notification posted = notification();
		// The pattern takes both "min" and "mins".
		assertTrue(posted.extras.getString(Notification.EXTRA_TITLE).matches("Next train in \\d+ mins?"));
		assertTrue(posted.extras.getString(Notification.EXTRA_TEXT).endsWith(" from Richmond"));
		// The first post uses DEFAULT_ALL for sound, vibration and lights; the minute updates
		// below use 0, so they are silent.
		assertEquals(Notification.DEFAULT_ALL, posted.defaults);
		ShadowAlarmManager.ScheduledAlarm minute = alarms().peekNextScheduledAlarm();
		// The refresh alarm is set at most a minute ahead.
		assertTrue(minute.triggerAtTime - System.currentTimeMillis() <= 60000);

		alarms().fireAlarm(minute);
		idle();
		assertEquals(0, notification().defaults);
		assertTrue(notification().extras.getString(Notification.EXTRA_TITLE).startsWith("Next train in "));
		// Each fired alarm refreshes the notification and schedules exactly one next alarm.
		assertEquals(1, alarms().getScheduledAlarms().size());

		// Dismissing the notification sends its delete intent, which cancels the refresh alarm.
		notification().deleteIntent.send();
		idle();
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	// Nothing with the setting off, an exit clears both, and two hours pass before the next notification.
	@Test
	public void proximityNotificationRules() {
		storedFavourite(RICHMOND);
		setting("proximityNotifications", false);
		start();
		moveTo(RICHMOND);
		assertNull(notification());

		setting("proximityNotifications", true);
		// Moving to far-off Belgrave leaves the geofence, so the next move back is a fresh entry.
		moveTo(BELGRAVE);
		moveTo(RICHMOND);
		assertTrue(notification() != null);
		moveTo(BELGRAVE);
		// Leaving the geofence removes the notification and its refresh alarm.
		assertNull(notification());
		assertEquals(0, alarms().getScheduledAlarms().size());

		moveTo(RICHMOND);
		// Within two hours of the last notification a fresh entry posts nothing.
		assertNull(notification());
		// Backdates the last notification by 2 × 60 × 60 × 1000 + 1000 = 7,201,000 ms, one second
		// past the two-hour gap, so the next entry posts again.
		AppData.setLastProximityNotificationTime(app, System.currentTimeMillis() - 2 * 60 * 60 * 1000 - 1000);
		moveTo(BELGRAVE);
		moveTo(RICHMOND);
		assertTrue(notification() != null);
	}
}
