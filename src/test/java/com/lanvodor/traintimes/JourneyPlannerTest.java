package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.lanvodor.traintimes.dialogs.StationSelectorDialog;
import com.lanvodor.traintimes.entities.TrainTime;

/** The journey planner (SearchEntryActivity / SearchFragment and SearchResultsActivity) on the served timetable. */
@RunWith(AppTestRunner.class)
public class JourneyPlannerTest {
	static final Calendar MONDAY = new GregorianCalendar(2026, Calendar.DECEMBER, 14);
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void download() {
		TestSupport.downloadTimetable();
	}

	/** The intent SearchFragment.runSearch sends (origin and destination ids and names, time, calDate). */
	static Intent search(int origin, String originName, int destination, String destinationName, String time, Calendar date) {
		return new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class).putExtra("origin", origin)
				.putExtra("destination", destination).putExtra("origin_name", originName)
				.putExtra("destination_name", destinationName).putExtra("time", time).putExtra("calDate", (Calendar) date.clone());
	}

	/** Starts the results screen and waits until its search has finished. */
	static ActivityController<SearchResultsActivity> results(Intent intent) {
		ActivityController<SearchResultsActivity> c = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
		View loading = c.get().findViewById(R.id.pnlLoading);
		TestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
		return c;
	}

	static String text(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void plannerSearchesFromSelectorAndPickersAndShowsTheConnection() {
		// The station screen's search passes its station as the origin.
		SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class, SearchEntryActivity.getIntent(app, 202)).setup().get();
		assertEquals("Upwey", ((Button) entry.findViewById(R.id.btnOrigin)).getText().toString());
		entry.findViewById(R.id.btnSearch).performClick();
		assertNull("no destination: no search", next());

		entry.findViewById(R.id.btnDestination).performClick();
		TestSupport.waitFor(() -> entry.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		StationSelectorDialog selector = (StationSelectorDialog) entry.getSupportFragmentManager().findFragmentByTag("dialog");
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) selector.getDialog().findViewById(R.id.txtSearch)).setText("Croy");
		ListView stations = selector.getDialog().findViewById(R.id.lstStations);
		stations.performItemClick(null, 0, 0);
		assertEquals("Croydon", ((Button) entry.findViewById(R.id.btnDestination)).getText().toString());

		entry.findViewById(R.id.btnDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2026, Calendar.DECEMBER, 14);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		entry.findViewById(R.id.btnTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(8, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("14/12/2026", ((Button) entry.findViewById(R.id.btnDate)).getText().toString());
		assertEquals("08:00 AM", ((Button) entry.findViewById(R.id.btnTime)).getText().toString());

		entry.findViewById(R.id.btnSearch).performClick();
		SearchResultsActivity results = results(next()).get();
		ListView trains = results.findViewById(R.id.lstTrains);
		assertEquals(10, trains.getAdapter().getCount());
		// Belgrave line in to Ringwood, then the Lilydale line out to Croydon.
		assertEquals(" FLINDERS STREET (1) ", text(trains, 0, R.id.lblServiceName));
		assertEquals("Departs 08:05 AM", text(trains, 0, R.id.lblDepartsTime));
		assertEquals(" Ringwood", text(trains, 0, R.id.lblArrivesStation));
		assertEquals("Arrives 08:23 AM", text(trains, 0, R.id.lblArrivesTime));
		assertEquals(" LILYDALE (3) ", text(trains, 0, R.id.lblSubServiceName));
		assertEquals("Departs 08:32 AM", text(trains, 0, R.id.lblSubDepartsTime));
		assertEquals(" Croydon", text(trains, 0, R.id.lblSubArrivesStation));
		assertEquals("Arrives 08:39 AM", text(trains, 0, R.id.lblSubArrivesTime));

		trains.performItemClick(null, 2, 0);
		Intent details = next();
		assertEquals(ServiceDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(2, details.getIntExtra("selected_index", -1));
		assertEquals(10, details.<TrainTime>getParcelableArrayListExtra("train_array").size());
	}

	@Test
	public void refreshAndRecreateKeepTheResultsAndRecordTheSearchOnce() {
		ActivityController<SearchResultsActivity> c = results(search(72, "Flinders Street", 26, "Box Hill", "800", MONDAY));
		ListView trains = c.get().findViewById(R.id.lstTrains);
		assertEquals(10, trains.getAdapter().getCount());
		assertEquals(" LILYDALE (2/3) ", text(trains, 0, R.id.lblServiceName));
		assertEquals("Departs 08:10 AM", text(trains, 0, R.id.lblDepartsTime));
		assertEquals("Arrives 08:38 AM", text(trains, 0, R.id.lblArrivesTime));
		assertEquals(View.GONE, trains.getAdapter().getView(0, null, trains).findViewById(R.id.pnlSubTrain).getVisibility());
		results(search(26, "Box Hill", 72, "Flinders Street", "800", MONDAY)).destroy();

		shadowOf(c.get()).clickMenuItem(R.id.menu_refresh);
		TestSupport.waitFor(() -> c.get().findViewById(R.id.pnlLoading).getVisibility() == View.GONE);
		c.recreate();
		ListView again = c.get().findViewById(R.id.lstTrains);
		assertEquals(10, again.getAdapter().getCount());
		assertEquals("Departs 09:40 AM", text(again, 9, R.id.lblDepartsTime));

		// Neither the refresh nor the recreation recorded the first search again (it would be newest).
		ListView history = Robolectric.buildActivity(SearchEntryActivity.class).setup().get().findViewById(R.id.lstHistory);
		assertHistory(history, "Box Hill → Flinders Street", "Flinders Street → Box Hill");
	}

	@Test
	public void noResultsMessageWhenOnlyConnectionsRunAndTheyAreHidden() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hideConnectingTrains", true).commit();
		results(search(202, "Upwey", 49, "Croydon", "800", MONDAY));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("There are no results for your query", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void historyListsNewestFirstWithFavouritesOnTopAndRemovesAndClears() {
		results(search(72, "Flinders Street", 26, "Box Hill", "800", MONDAY)).destroy();
		results(search(202, "Upwey", 49, "Croydon", "800", MONDAY)).destroy();
		results(search(26, "Box Hill", 72, "Flinders Street", "800", MONDAY)).destroy();
		SearchEntryActivity entry = Robolectric.buildActivity(SearchEntryActivity.class).setup().get();
		ListView history = entry.findViewById(R.id.lstHistory);
		assertHistory(history, "Box Hill → Flinders Street", "Upwey → Croydon", "Flinders Street → Box Hill");

		// The star brings the oldest to the top; Remove drops the middle one; clear keeps the favourite.
		history.getAdapter().getView(2, null, history).findViewById(R.id.btnFavourite).performClick();
		history = entry.findViewById(R.id.lstHistory);
		assertHistory(history, "Flinders Street → Box Hill", "Box Hill → Flinders Street", "Upwey → Croydon");
		history.getAdapter().getView(2, null, history).findViewById(R.id.btnContextMenu).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		history = entry.findViewById(R.id.lstHistory);
		assertHistory(history, "Flinders Street → Box Hill", "Box Hill → Flinders Street");
		shadowOf(entry).clickMenuItem(R.id.menu_clear_history);
		history = entry.findViewById(R.id.lstHistory);
		assertHistory(history, "Flinders Street → Box Hill");

		history.getAdapter().getView(0, null, history).performClick();
		Intent search = next();
		assertEquals(72, search.getIntExtra("origin", 0));
		assertEquals(26, search.getIntExtra("destination", 0));
	}

	static void assertHistory(ListView history, String... rows) {
		ArrayList<String> shown = new ArrayList<>();
		for (int i = 0; i < history.getAdapter().getCount(); i++) {
			shown.add(text(history, i, R.id.lblHistory));
		}
		assertEquals(Arrays.asList(rows), shown);
	}

	@Test
	public void connectionsRidingATrainAlreadyListedAreLeftOut() {
		// Flinders Street to Upwey: the Belgrave trains run direct; a change at Ringwood from a Lilydale
		// train, or a ride to Belgrave and back, would only put the same trains in the list again.
		ListView trains = results(search(72, "Flinders Street", 202, "Upwey", "800", MONDAY)).get().findViewById(R.id.lstTrains);
		assertEquals(10, trains.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			TrainTime train = (TrainTime) trains.getAdapter().getItem(i);
			assertEquals(2, train.getLineID());
			assertNull(train.getSubTrain());
		}
		assertEquals("Departs 08:20 AM", text(trains, 0, R.id.lblDepartsTime));
	}

	@Test
	public void searchAfterMidnightListsThePreviousServiceDaysLateTrains() {
		// 00:30 on Friday 1 January 2027 is still Thursday's service day: its 00:40 train (Mon-Thu
		// nights) comes first, not the 01:00 one that runs on Friday nights.
		ListView trains = results(search(72, "Flinders Street", 26, "Box Hill", "30", new GregorianCalendar(2027, Calendar.JANUARY, 1)))
				.get().findViewById(R.id.lstTrains);
		assertEquals("Departs 12:40 AM", text(trains, 0, R.id.lblDepartsTime));
		assertEquals("Arrives 01:08 AM", text(trains, 0, R.id.lblArrivesTime));
	}
}
