/*
 * Writes a small two-line timetable straight through TrainDatabase's storing calls, then reads it
 * back with the app's own queries: station times, journey search with a change of train,
 * parcelling of trains and lines, and the upgrade of a version 2 database. The setup stores the
 * services in one transaction, closes, and opens a new TrainDatabase, since the station list is
 * read at Open. Each test uses that fresh instance, and close() releases it after the test.
 */
package com.lanvodor.traintimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.lanvodor.traintimes.data.TrainDatabase;
import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.entities.TrainTime;

/** A timetable stored the way ProcessDataService.readCSV stores it, read back by the app's queries. */
@RunWith(AppTestRunner.class)
public class TrainDatabaseTest {
	// Belgrave (2): Flinders Street, Richmond, Chatham, Box Hill. Lilydale (9): Box Hill, Croydon.
	static final int[] BELGRAVE = { 72, 162, 37, 26 };
	/**
	 * Each array lists station ids in stop order; the times in addService rows follow the same
	 * order.
	 */
	static final int[] LILYDALE = { 162, 12, 26, 49 };

	TrainDatabase db;

	@Before
	public void storeTimetable() {
		db = new TrainDatabase();
		db.Open(RuntimeEnvironment.getApplication(), true);
		db.beginTransaction();
		// Tables for WD, SA and SU, so the day code of any date finds services.
		for (String day : new String[] { "WD", "SA", "SU" }) {
			String belgrave = db.createServiceTable(2, day, "O", BELGRAVE);
			// A row is the service id, "A", then one time per stop: 2001 leaves Flinders Street at
			// 08:00 and reaches Box Hill (26) at 08:30.
			db.addService(belgrave, new String[] { "2001", "A", "08:00", "08:10", "08:20", "08:30" }, BELGRAVE);
			// 2002 has no time at the third stop, 37, so it passes it; the first test reads it
			// back as express.
			db.addService(belgrave, new String[] { "2002", "A", "09:00", "09:10", "", "09:25" }, BELGRAVE);
			String lilydale = db.createServiceTable(9, day, "O", LILYDALE);
			// 9001 reaches Box Hill, its third stop, at 08:38 and Croydon (49) at 08:50.
			db.addService(lilydale, new String[] { "9001", "A", "08:05", "08:15", "08:38", "08:50" }, LILYDALE);
		}
		db.endTransaction(true);
		db.Close();

		// The station list is read at Open, as each screen does with a new TrainDatabase.
		db = new TrainDatabase();
		db.Open(RuntimeEnvironment.getApplication(), false);
	}

	@After
	public void close() {
		db.Close();
	}

	@Test
	public void stationTimesListTheLinesTrainsWithPlatformAndExpress() {
		// From Flinders Street after 07:00 both Belgrave trains come back; times become hhmm
		// integers, "08:00" giving 800, and the destination is the last stop, Box Hill.
		ArrayList<TrainTime> trains = db.getStationTimes(72, 2, 2, false, true, 2, false, "0700");

		assertEquals(2, trains.size());
		TrainTime first = trains.get(0);
		assertEquals(2001, first.getServiceID());
		assertEquals(800, first.getTime());
		assertEquals("Box Hill", first.getDestination());
		assertEquals("2/3", first.getPlatform());
		assertFalse(first.isExpress());
		// The second train is 2002, which skips a stop.
		assertTrue(trains.get(1).isExpress());
	}

	@Test
	public void searchFindsDirectTrainsAndConnections() {
		Calendar monday = new GregorianCalendar(2026, Calendar.DECEMBER, 14);

		// 2001 runs straight from 72 to 26, arriving at 830.
		TrainTime[] direct = db.searchNextTrains(72, 26, "0700", (Calendar) monday.clone(), 2, false);
		assertEquals(2001, direct[0].getServiceID());
		assertEquals(830, direct[0].getDestinationTime());

		// No stored service stops at both 72 and 49, so the search joins 2001 to Box Hill at 08:30
		// with 9001 leaving there at 08:38 and reaching Croydon at 08:50, one result carrying a
		// sub train.
		TrainTime[] connecting = db.searchNextTrains(72, 49, "0700", (Calendar) monday.clone(), 2, false);
		assertEquals(1, connecting.length);
		assertEquals(2001, connecting[0].getServiceID());
		TrainTime subTrain = connecting[0].getSubTrain();
		assertNotNull(subTrain);
		assertEquals(9001, subTrain.getServiceID());
		assertEquals(850, subTrain.getDestinationTime());
	}

	/** Writes a train or line to a parcel and reads it back, as saved screen state and intents are. */
	static <T> T throughParcel(android.os.Parcelable item, android.os.Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Reading must start at the beginning; without the rewind it starts after the written
		// data.
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void aTrainKeepsItsPlatformAndALineItsFavouriteThroughAParcel() {
		TrainTime train = db.getStationTimes(72, 2, 1, false, true, 2, false, "0700").get(0);
		assertEquals("2/3", throughParcel(train, TrainTime.CREATOR).getPlatform());

		Line belgrave = db.getLine(2);
		belgrave.setFavourite(true);
		assertTrue(throughParcel(belgrave, Line.CREATOR).isFavourite());
	}

	@Test
	public void aVersion2DatabaseUpgradesWithEveryStationAndTheFlemingtonLine() {
		db.Close();
		Application app = RuntimeEnvironment.getApplication();
		// The file is deleted and a version 2 schema built by hand, so the next Open has to
		// upgrade it.
		app.deleteDatabase("db");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("db"), null);
		old.execSQL("CREATE TABLE lines (line_id INT PRIMARY KEY, line_name TEXT, line_version TEXT)");
		old.execSQL("CREATE TABLE station_lines (station_id INT, line_id INT, day_code TEXT, direction TEXT, stop_number INT)");
		old.execSQL("CREATE TABLE stations (station_id INT PRIMARY KEY, station_name TEXT, longitude DOUBLE, latitude DOUBLE, zone INT)");
		old.execSQL("CREATE TABLE history (origin_id INT, destination_id INT)");
		old.setVersion(2);
		old.close();

		db = new TrainDatabase();
		db.Open(app, false);
		db.Close();

		// The counts are read from the file directly, read-only, without TrainDatabase.
		SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(app.getDatabasePath("db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(222, DatabaseUtils.queryNumEntries(upgraded, "stations"));
		assertEquals(1, DatabaseUtils.queryNumEntries(upgraded, "lines", "line_id = 17 AND line_name = 'Flemington Line'"));
		upgraded.close();
	}
}
