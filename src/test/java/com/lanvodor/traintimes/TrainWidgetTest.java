/*
 * Exercises the TrainWidget home screen widget through ShadowAppWidgetManager: without premium
 * every widget shows an offer and no update runs, with premium each update goes through
 * TrainWidget.UpdateService, which the test runs by hand from the recorded intent. ProviderUpdates
 * sends views addressed to the whole provider on to each widget, so getViewFor sees them.
 * becomePremium sets the clock, downloads the timetable, marks the purchase owned and waits until
 * AppData reports premium; resetStore clears that ownership after each test.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.lanvodor.traintimes.billing.IabHelper;
import com.lanvodor.traintimes.data.AppData;
import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.dialogs.StationSelectorDialog;

/** The home screen widget: an offer without premium, the next trains with it. */
@RunWith(AppTestRunner.class)
@Config(shadows = TrainWidgetTest.ProviderUpdates.class)
public class TrainWidgetTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Creates the widgets and keeps the last views applied to each.
	 */
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	/** Views sent for the provider go to each of its widgets, as the system does (Robolectric drops them). */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@After
	public void resetStore() {
		// Clears the ownership set by becomePremium so the next test starts without premium.
		IabHelper.setOwned("premium", false);
	}

	String text(int widgetId, int viewId) {
		// Reads a text from the views last applied to the widget.
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	/** Taps a view of the widget and returns the activity it starts, if any. */
	Intent tap(int widgetId, int viewId) {
		widgets.getViewFor(widgetId).findViewById(viewId).performClick();
		// Idling runs the work the click posts before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs the UpdateService that the app started, until it stops itself. */
	void runUpdateService() {
		Intent started = shadowOf(app).getNextStartedService();
		// The next started service must be the update service and not another one.
		assertEquals(TrainWidget.UpdateService.class.getName(), started.getComponent().getClassName());
		ServiceController<TrainWidget.UpdateService> service = Robolectric.buildService(TrainWidget.UpdateService.class, started).create().startCommand(0, 1);
		TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void withoutPremiumEveryWidgetOffersPremium() {
		int first = widgets.createWidget(TrainWidget.class, R.layout.widget_trains_loading);
		int second = widgets.createWidget(TrainWidget.class, R.layout.widget_trains_loading);

		for (int id : new int[] { first, second }) {
			// Each widget shows the offer in R.id.widget, and tapping it opens the premium screen.
			assertEquals(app.getString(R.string.content_get_premium), text(id, R.id.widget));
			assertEquals(PremiumActivity.class.getName(), tap(id, R.id.widget).getComponent().getClassName());
		}
		// Without premium no update service is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Premium restored from the store as the premium screen opens. */
	void becomePremium() {
		TestSupport.setClock(16, 55); // a weekday: four trains to come
		TestSupport.downloadTimetable();
		IabHelper.setOwned("premium", true);
		PremiumTest.premiumScreen();
		// The restore finishes in later tasks, so the flag is waited for.
		TestSupport.waitFor(() -> AppData.isPremium(app));
	}

	@Test
	public void premiumWidgetShowsNextTrainsRefreshesAndTakesTheChosenStation() {
		becomePremium();

		// no station chosen and no location: the last station shown, Flinders Street
		int id = widgets.createWidget(TrainWidget.class, R.layout.widget_trains_loading);
		runUpdateService();
		assertEquals("Flinders Street", text(id, R.id.station_text));
		// Rows one and four each hold a destination and a time, so four trains are listed.
		for (int row : new int[] { R.id.destination_1_text, R.id.time_1_text, R.id.destination_4_text, R.id.time_4_text }) {
			assertFalse(text(id, row).isEmpty());
		}

		tap(id, R.id.refresh_button);
		// The refresh shows the loading text until the service runs again.
		assertEquals(app.getString(R.string.loading), text(id, R.id.widget));
		runUpdateService();
		assertEquals("Flinders Street", text(id, R.id.station_text));

		Intent select = tap(id, R.id.station_text);
		// The tap opens the selector with the widget's current station, 72.
		assertEquals(72, select.getIntExtra("SelectedStation", 0));
		SelectStationActivity selector = Robolectric.buildActivity(SelectStationActivity.class, select).setup().get();
		// SelectStationActivity shows the station selector dialog, found by its tag.
		DialogFragment dialog = (DialogFragment) selector.getSupportFragmentManager().findFragmentByTag(StationSelectorDialog.TAG);
		((EditText) dialog.getDialog().findViewById(R.id.txtSearch)).setText("Croyd");
		ListView stations = dialog.getDialog().findViewById(R.id.lstStations);
		// The text "Croyd" leaves Croydon first in the list, so position 0 picks it.
		shadowOf(stations).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The choice is stored as this widget's station, 49, and the next update shows it.
		assertEquals(49, AppData.getWidgetPreference(app, id));
		runUpdateService();
		assertEquals("Croydon", text(id, R.id.station_text));
		assertTrue(selector.isFinishing());
		// The next tap passes the new station on.
		assertEquals(49, tap(id, R.id.station_text).getIntExtra("SelectedStation", 0));
	}

	@Test
	public void nearestStationComesFromTheNetworkFixFavouritesFirst() {
		becomePremium();
		Location croydon = new Location(LocationManager.NETWORK_PROVIDER);
		croydon.setLatitude(-37.795446);
		croydon.setLongitude(145.280578);
		// The last known network fix is placed at Croydon.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, croydon);
		TrainDatabase db = new TrainDatabase();
		db.Open(app, true);
		db.addToStationFavourites(163); // Ringwood, fifth nearest
		db.Close();

		int id = widgets.createWidget(TrainWidget.class, R.layout.widget_trains_loading);
		runUpdateService();
		// With no preference set the favourite Ringwood wins over nearer stations.
		assertEquals("Ringwood", text(id, R.id.station_text));

		// commit writes before it returns, so the refresh already sees the bias turned off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("favouriteBias", false).commit();
		tap(id, R.id.refresh_button);
		runUpdateService();
		// Without the bias the nearest station, Croydon, is shown.
		assertEquals("Croydon", text(id, R.id.station_text));
	}

	@Test
	public void aWidgetWhoseStationIsGoneLeavesTheOthersUpdated() {
		becomePremium();
		int gone = widgets.createWidget(TrainWidget.class, R.layout.widget_trains_loading);
		int next = widgets.createWidget(TrainWidget.class, R.layout.widget_trains_loading);
		// Services started as the widgets were created are cleared, so runUpdateService takes the
		// one onUpdate starts.
		shadowOf(app).clearStartedServices();
		AppData.setWidgetPreference(app, gone, 9999); // a station the database does not hold

		// the system's periodic update, for both widgets at once
		new TrainWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { gone, next });
		runUpdateService();
		// The unknown station in the same update does not stop the other widget from getting its
		// trains at Flinders Street.
		assertEquals("Flinders Street", text(next, R.id.station_text));
	}
}
