/*
 * Keeps one SQLite database of lines, stations, platforms, station_lines stop entries, search
 * history, reminders and one service table per line, day code and direction, and answers timetable
 * questions from it. Open must run first: it opens the handle and fills the cached station, line
 * and platform lists that getStation, getLine, getPlatform and getLineName scan instead of
 * querying. Times are HHMM integers where hours before 4:00 are pushed past 2400, so one service
 * day runs from 0400 up to 2759, and day, date and available codes are picked for that service
 * day. Journey searches first read station_lines to learn which service tables apply, then build
 * and run one UNION query over those tables. The updater methods drop and rebuild service tables
 * with their station_lines rows, and the nested helper creates and migrates the fixed tables.
 */
package com.lanvodor.traintimes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.lanvodor.traintimes.entities.Line;
import com.lanvodor.traintimes.entities.Platform;
import com.lanvodor.traintimes.entities.Reminder;
import com.lanvodor.traintimes.entities.SearchHistory;
import com.lanvodor.traintimes.entities.Station;
import com.lanvodor.traintimes.entities.TrainComparator;
import com.lanvodor.traintimes.entities.TrainTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * An instance owns one open handle plus the cached lists; each list is filled once and never
 * reloaded, so rows written later through the updater functions reach the lists only in a fresh
 * instance.
 */
public class TrainDatabase {

	/**
	 * Null until Open runs; every query method calls it directly, so any query before Open throws
	 * a NullPointerException.
	 */
	SQLiteDatabase db;
	/**
	 * Written by getStationLines and read back by getSelectedStationIndex; it is 0 until the first
	 * getStationLines call.
	 */
	int selectedStationID;
	
	/**
	 * Holds only stations that have at least one station_lines row, sorted by name, so getStation
	 * by ID or by name finds nothing for a station with no timetable loaded.
	 */
	public ArrayList<Station> stations;
	/**
	 * All lines sorted by name; getLineName calls getAllLines first, so it works even if Open
	 * skipped the load.
	 */
	public ArrayList<Line> lines;
	/**
	 * Platform labels per station and line in station order; getPlatform takes the first matching
	 * entry, so a repeated pair has its later rows ignored.
	 */
	public ArrayList<Platform> platforms;
	
	/**
	 * Table and column names for the SQL built below; many queries also write these names as
	 * literals, so renaming a column means changing both the constant and those string literals.
	 */
	public static final String LINE_TABLE = "lines";
	public static final String LINE_ID = "line_id";
	public static final String LINE_NAME = "line_name";
	public static final String VERSION = "line_version";
	/**
	 * Stored as 1 or 0 in the lines, stations and history tables; readers treat only the value 1
	 * as a favourite.
	 */
	public static final String FAVOURITE = "favourite";
	
	public static final String PLATFORM_TABLE = "platforms";
	/**
	 * Used for integer flags (1 or 0) in the stations table but for platform label text such as
	 * "1/2" in the platforms table; OUTBOUND is used the same way.
	 */
	public static final String INBOUND = "inbound";
	public static final String OUTBOUND = "outbound";
	
	public static final String STATION_LINES_TABLE = "station_lines";
	public static final String STOP_NUMBER = "stop_number";
	/**
	 * Holds either a weekday code (SA, SU or WD) or a date code built by getDateCode, and the same
	 * text forms the middle part of a service table name.
	 */
	public static final String DAY_CODE = "day_code";
	/**
	 * Holds "I" or "O", which is also the last part of a service table name.
	 */
	public static final String DIRECTION = "direction";
	
	public static final String STATION_TABLE = "stations";
	public static final String STATION_ID = "station_id";
	public static final String STATION_NAME = "station_name";
	public static final String ZONE = "zone";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	
	public static final String HISTORY_TABLE = "history";
	public static final String ORIGIN_ID = "origin_id";
	public static final String DESTINATION_ID = "destination_id";

	public static final String REMINDER_TABLE = "reminders";
	public static final String REMINDER_ID = "reminder_id";
	public static final String DESTINATION = "destination";
	/**
	 * TIME_STRING keeps display text while TRAIN_TIME and ALARM_TIME keep the numeric train time
	 * and alarm moment used for ordering.
	 */
	public static final String TIME_STRING = "time_string";
	public static final String TRAIN_TIME = "train_time";
	public static final String ALARM_TIME = "alarm_time";
	
	public static final String SERVICE_ID = "service_id";
	public static final String AVAILABLE = "available";
	
	
	/**
	 * Does nothing when the handle is already open, so a second call keeps the first call's mode.
	 * Building the helper and asking for the database is what runs onCreate or onUpgrade when the
	 * stored version is not 31.
	 */
	public void Open(Context context, boolean writeable) {
        if (db == null || !db.isOpen()) {
        	// Open database
            if (writeable) {
            	db = new DatabaseHelper(context).getWritableDatabase();
            }
            else {
            	db = new DatabaseHelper(context).getReadableDatabase();
            }
            // Populate lists
            if (db != null ){
            	// When another thread holds the lock the lists stay null, and getStation or
            	// getPlatform will throw until a later Open fills them.
            	if(!db.isDbLockedByOtherThreads()){
            		getAllLines();
                    getAllStations();
                    getAllPlatforms();
            	}
            }
        }
    }
	
	
    /**
     * Skips closing while any thread holds the database lock, so the handle can remain open after
     * this returns; the cached lists survive either way.
     */
    public void Close() {
        if (db != null) {
        	if (db.isOpen()) {
        		if (!db.isDbLockedByCurrentThread() && !db.isDbLockedByOtherThreads()) {
        			db.close();
	        	}
        	}
        }
    }
    
    /**
     * Reads the stations table directly rather than the cached list, so a favourite with no
     * station_lines rows is still returned; each result is marked favourite without reading the
     * column.
     */
    public ArrayList<Station> getFavouriteStations(){
    	String query = "SELECT " + STATION_ID + ", " + STATION_NAME + 
    			", " + LONGITUDE + ", " + LATITUDE +
    			", " + ZONE +
    			", " + INBOUND + ", " + OUTBOUND +
    			" FROM " + STATION_TABLE +
    			" WHERE " + FAVOURITE + " = 1" +
    			" ORDER BY " + STATION_NAME;
    	Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		ArrayList<Station> favStations = new ArrayList<Station>();
		while (!result.isAfterLast()) {
    		int stationID = result.getInt(0);
    		String stationName = result.getString(1);
    		// Column indexes follow the SELECT order, where longitude (2) comes before latitude
    		// (3).
    		double longitude = result.getDouble(2);
    		double latitude = result.getDouble(3);
    		int zone = result.getInt(4);
    		int inbound = result.getInt(5);
    		int outbound = result.getInt(6);
    		
    		// Each station gets a Location with provider name "DATABASE" and a fixed altitude of
    		// 50, since the table stores no altitude.
    		Location loc = new Location("DATABASE");
    		loc.setLongitude(longitude);
    		loc.setLatitude(latitude);
    		loc.setAltitude(50);
    		Station newStation = new Station(loc, stationName, stationID, zone, true, (inbound == 1), (outbound == 1));
    		favStations.add(newStation);       		
    		result.moveToNext();
    	}
		result.close();
    	return favStations;
    }
    
    /**
     * Runs its query only while the list is null, so calling it again after tables change keeps
     * the old list.
     */
    public void getAllStations() {
    	if (stations == null) {
    		// Get all stations that have service stops and their details
	    	String query = "SELECT DISTINCT s." + STATION_ID + ", s." + STATION_NAME + 
	    			", s." + LONGITUDE + ", s." + LATITUDE +
	    			", s." + ZONE +
	    			", s." + FAVOURITE + 
	    			", s." + INBOUND + ", s." + OUTBOUND +
	    			" FROM " + STATION_TABLE + " s, " + STATION_LINES_TABLE + " sl" +
	    			" WHERE s." + STATION_ID + " = sl." + STATION_ID +
	    			" ORDER BY s." + STATION_NAME;
	    	// DISTINCT is needed because the join gives one row per station_lines entry: a station
	    	// on two lines, in two directions, for three day codes would otherwise appear twelve
	    	// times.
	    	Cursor result = db.rawQuery(query, null);
			result.moveToFirst();
			stations = new ArrayList<Station>();
			while (!result.isAfterLast()) {
	    		int stationID = result.getInt(0);
	    		String stationName = result.getString(1);
	    		double longitude = result.getDouble(2);
	    		double latitude = result.getDouble(3);
	    		int zone = result.getInt(4);
	    		int favourite = result.getInt(5);
	    		int inbound = result.getInt(6);
	    		int outbound = result.getInt(7);
	    		
	    		Location loc = new Location("DATABASE");
	    		loc.setLongitude(longitude);
	    		loc.setLatitude(latitude);
	    		loc.setAltitude(50);
	    		Station newStation = new Station(loc, stationName, stationID, zone, (favourite == 1), (inbound == 1), (outbound == 1));
	    		stations.add(newStation);
	    		result.moveToNext();
	    	}
			result.close();
    	}
    }
    
    /**
     * Loads every platforms row once per instance, the same way the station and line loaders do.
     */
    public void getAllPlatforms() {
    	if (platforms == null) {

	    	String query = "SELECT station_id, line_id, inbound, outbound" +
					" FROM " + PLATFORM_TABLE +
					" ORDER BY station_id";
			Cursor result = db.rawQuery(query, null);
			result.moveToFirst();
			platforms = new ArrayList<Platform>();
			while (!result.isAfterLast()) {
			    int stationID = result.getInt(0);
			    int lineID = result.getInt(1);
			    // Labels are text because they can list alternatives such as "2/3".
			    String inbound = result.getString(2);
			    String outbound = result.getString(3);

			    Platform newPlatform = new Platform(stationID, lineID, inbound, outbound);
			    platforms.add(newPlatform);
			    result.moveToNext();
			}
			result.close();
	    }
    }
    
    /**
     * Loads every line once per instance; getLineName relies on this to map IDs to names.
     */
    public void getAllLines() {
    	if (lines == null) {
    		// Get all lines and their details
	    	String query = "SELECT " + LINE_ID + ", " + LINE_NAME + ", " + VERSION + ", favourite" +
					" FROM " + LINE_TABLE +
					" ORDER BY " + LINE_NAME;
			Cursor result = db.rawQuery(query, null);
			result.moveToFirst();
			
			lines = new ArrayList<Line>();
			while (!result.isAfterLast()) {
				int lineID = result.getInt(0);
				String lineName = result.getString(1);
				String version = result.getString(2);
				// Only a stored 1 marks a favourite; 0 or any other number reads as not favourite.
				boolean isFavourite = (result.getInt(3) == 1);

				Line originalLine = new Line(lineName, lineID, version, isFavourite);
				lines.add(originalLine);
				result.moveToNext();
			}
			result.close();
    	}
    }
    
    /**
     * Linear scan of the cached lines; returns null for an unknown ID, and needs the list loaded
     * first.
     */
    public Line getLine(int lineID) {
    	Line line = null;
    	for (int i = 0; i < lines.size(); i++) {
    		if (lines.get(i).getID() == lineID) {
    			line = lines.get(i);
    			break;
    		}
    	}
    	return line;
    }
    
    private String getPlatform(int stationID, int lineID, String direction) {
    	String platformNumber;

    	for (int i = 0; i < platforms.size(); i++) {
    		Platform platform = platforms.get(i);
    		if (platform.getStationId() == stationID && platform.getLineId() == lineID) {
    			if (direction.equalsIgnoreCase("I")) {
    				platformNumber = platform.getInbound();
    			} else {
    				platformNumber = platform.getOutbound();
    			}
    			return platformNumber;
    		}
    	}

		if (direction.equalsIgnoreCase("I")) {
			platformNumber = "1";
		}
		else {
			platformNumber = "2";
		}

		return platformNumber;
    }
    
    /**
     * Changes only the stored row; the cached Line keeps its old version until a new instance
     * loads the lines again.
     */
    public void setVersion(int lineID, String lineVersion) {
    	ContentValues cv = new ContentValues(2);
		cv.put(VERSION, lineVersion);
		db.update(LINE_TABLE, cv, LINE_ID + "=" + lineID, null);    	
    }
    
    /**
     * Returns null for an ID not in the cached list, which holds only stations that have
     * station_lines rows.
     */
    public Station getStation(int stationID) {
    	Station station = null;
    	for (int i = 0; i < stations.size(); i++) {
    		if (stations.get(i).getID() == stationID) {
    			station = stations.get(i);
    			break;
    		}
    	}
    	return station;
    }
    
    /**
     * Matches names ignoring case and returns the first hit, or null if none.
     */
    public Station getStation(String stationName) {
    	Station station = null;
    	for (int i = 0; i < stations.size(); i++) {
    		if (stations.get(i).getName().equalsIgnoreCase(stationName)) {
    			station = stations.get(i);
    			break;
    		}
    	}
    	return station;
    }
 
    
    /**
     * Remembers the station for getSelectedStationIndex, then finds the distinct lines serving it
     * on the current service day by weekday or date code. The empty time string makes the codes
     * follow the clock, so before 4:00 the previous day's codes are used.
     */
    public int[] getStationLines(int stationID) {
    	selectedStationID = stationID;
    	// Get line IDs for requested station
    	String query = "SELECT DISTINCT " + LINE_ID + " FROM " + STATION_LINES_TABLE +
    		" WHERE " + STATION_ID + "=" + stationID + " AND " + DAY_CODE + " IN ('" + getTodayDayCode("") + "','" + getTodayDateCode("") + "')";
    	Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		// The array is sized from the row count, so its length equals the number of distinct lines
		// found and is 0 when none match.
		int[] lineIDs = new int[result.getCount()];
		int counter = 0;
		while (!result.isAfterLast()) {
    		lineIDs[counter] = result.getInt(0);
    		result.moveToNext();
    		counter++;
    	} 
		result.close();
    	return lineIDs;
    }
    
    /**
     * Returns 0 when the remembered station is not in the list, which looks the same as the first
     * station being selected.
     */
    public int getSelectedStationIndex() {
    	for (int i = 0; i < stations.size(); i++) {
    		if (stations.get(i).getID() == selectedStationID) {
    			return i;
    		}
    	}
    	return 0;
    }
    
    
    // STATION FAVOURITES Functions   
    public void addToStationFavourites(int stationID) {
    	// Writes the flag and then updates the cached Station; the ID must belong to a loaded
    	// station, since getStation returning null makes the second step throw.
    	String query = "UPDATE " + STATION_TABLE + " SET " + FAVOURITE + "=1 WHERE " + STATION_ID + "=" + stationID;
    	db.execSQL(query);
    	getStation(stationID).setFavourite(true);
    }
    
    /**
     * Mirror of addToStationFavourites with the flag set to 0; the same loaded-station requirement
     * holds.
     */
    public void removeFromStationFavourites(int stationID) {
    	String query = "UPDATE " + STATION_TABLE + " SET " + FAVOURITE + "=0 WHERE " + STATION_ID + "=" + stationID;
    	db.execSQL(query);
    	getStation(stationID).setFavourite(false);
    }
    
    
    /**
     * Booleans become 1 or 0 for the stations table and are then copied onto the cached Station,
     * which must be loaded.
     */
    public void setStationIO(int stationID, boolean inbound, boolean outbound) {
    	int inboundInt = (inbound ? 1 : 0);
    	int outboundInt = (outbound ? 1 : 0);
    	String query = "UPDATE " + STATION_TABLE + " SET " + INBOUND + "=" + inboundInt + ", " + OUTBOUND + "=" + outboundInt + " WHERE " + STATION_ID + "=" + stationID;
    	db.execSQL(query);
    	getStation(stationID).setIO(inbound, outbound);
    }
    
    /**
     * Takes the flag from the given Line and copies it onto the cached Line with the same ID,
     * which matters when the caller holds a separate object; a null line is ignored.
     */
    public void setLineFavourite(Line line) {
    	if (line != null) {
	    	int favInt = (line.isFavourite() ? 1 : 0);
	    	String query = "UPDATE " + LINE_TABLE + " SET " + FAVOURITE + " = " + favInt + " WHERE " + LINE_ID + "=" + line.getID();
	    	db.execSQL(query);
	    	Line thisLine = getLine(line.getID());
	    	if (thisLine != null) {
	    		thisLine.setFavourite(line.isFavourite());
	    	}
    	}
    }
    
    
    // HISTORY Functions
    public void addHistory(int originID, int destinationID) {  	
    	// Keeps one history row per origin and destination pair. An existing non-favourite row is
    	// deleted and inserted again so the pair counts as a new search, while a favourite row is
    	// left alone and nothing is added.
    	String query = "SELECT " + FAVOURITE + " FROM " + HISTORY_TABLE +
    		" WHERE " + ORIGIN_ID + "=" + originID + " AND " + DESTINATION_ID + "=" + destinationID;
    	Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		boolean addHistory = true;
		// If search in list, check if favourite - if not, delete
		if (!result.isAfterLast()) {
			String favourite = result.getString(0);	
			// The integer 1 reads back as the string "1"; a null favourite, as left by an older
			// migration, counts as not favourite.
			if (favourite == null || !favourite.equals("1")) {
				query = "DELETE FROM " + HISTORY_TABLE +
					" WHERE " + ORIGIN_ID + "=" + originID + " AND " + DESTINATION_ID + "=" + destinationID;
					db.execSQL(query);
					addHistory = true;
			}
			else {
				// Do not need to add
				addHistory = false;
			}
		}
		if (addHistory) {
			ContentValues cv = new ContentValues();
			cv.put(ORIGIN_ID, originID);
			cv.put(DESTINATION_ID, destinationID);
			cv.put(FAVOURITE, 0);
			// New or re-added rows start as non-favourites.
			db.insert(HISTORY_TABLE, ORIGIN_ID, cv); 
		}
		result.close();
    }
    
    /**
     * Favourite pairs survive a clear; every other row goes.
     */
    public void clearHistory() {
    	String query = "DELETE FROM " + HISTORY_TABLE +
		" WHERE " + FAVOURITE + " <> 1";
		db.execSQL(query);
    }
    
    /**
     * History entries carry station names, so both names are mapped back to IDs by a name lookup;
     * both must match loaded stations or the lookup result is null and the call throws.
     */
    public void removeHistory(SearchHistory history) {
    	int originID = getStation(history.getOrigin()).getID();
    	int destinationID = getStation(history.getDestination()).getID();
        String query = "DELETE FROM " + HISTORY_TABLE +
    		" WHERE " + ORIGIN_ID + "=" + originID + " AND " + DESTINATION_ID + "=" + destinationID;
        db.execSQL(query);
    }
    
    /**
     * Same name-to-ID mapping as removeHistory, then sets the pair's flag to 1.
     */
    public void addToHistoryFavourites(SearchHistory history) {
    	int originID = getStation(history.getOrigin()).getID();
    	int destinationID = getStation(history.getDestination()).getID();
    	String query = "UPDATE " + HISTORY_TABLE + " SET " + FAVOURITE + "=1" +
    		" WHERE " + ORIGIN_ID + "=" + originID + " AND " + DESTINATION_ID + "=" + destinationID;
        db.execSQL(query);
    }
    
    /**
     * Same name-to-ID mapping, then sets the pair's flag to 0 so a later clearHistory removes it.
     */
    public void removeFromHistoryFavourites(SearchHistory history) {
    	int originID = getStation(history.getOrigin()).getID();
    	int destinationID = getStation(history.getDestination()).getID();
    	String query = "UPDATE " + HISTORY_TABLE + " SET " + FAVOURITE + "=0" +
    		" WHERE " + ORIGIN_ID + "=" + originID + " AND " + DESTINATION_ID + "=" + destinationID;
        db.execSQL(query);
    }
 
    /**
     * Builds the list by inserting each row at index favCount, so favourites stay at the front in
     * cursor order and non-favourites follow in reverse. For rows A (plain), B (favourite), C
     * (plain): A goes to 0 giving [A], B to 0 giving [B, A] with favCount 1, C to 1 giving [B, C,
     * A].
     */
    public ArrayList<SearchHistory> getHistory() {
    	ArrayList<SearchHistory> searchHistory = new ArrayList<SearchHistory>();
    	String query = "SELECT " + ORIGIN_ID + ", " + DESTINATION_ID + ", " + FAVOURITE + " FROM " + HISTORY_TABLE;
    	Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		int favCount = 0;	
		while (!result.isAfterLast()) {
    		// Favourites are kept at the front of the list
			try {
				String favourite = result.getString(2);	
				boolean isFavourite;
				if (favourite == null || !favourite.equals("1")) {
					isFavourite = false;
				} else {
					isFavourite = true;
				}
	    		// A row whose station ID is missing from the cached list throws here; the empty
	    		// catch drops that row and the loop moves on.
	    		SearchHistory history = new SearchHistory(getStation(result.getInt(0)).getName(), getStation(result.getInt(1)).getName(), isFavourite);
	    		searchHistory.add(favCount ,history);
	    		if (isFavourite) {
	    			favCount++;
	    		}
			} catch (Exception ex) {
				
			}
    		result.moveToNext();
    	}
		result.close();
		return searchHistory;
    }
 
    
    // REMINDER Functions    
    public void addReminder(Reminder reminder) {
    	ContentValues cv = new ContentValues();
    	cv.put(REMINDER_ID, reminder.getID());
		cv.put(DESTINATION, reminder.getDestination());
		cv.put(STATION_NAME, reminder.getStationName());
		cv.put(TIME_STRING, reminder.getTimeString());
		cv.put(TRAIN_TIME, reminder.getTime());
		cv.put(ALARM_TIME, reminder.getAlarmTime());
		db.insert(REMINDER_TABLE, REMINDER_ID, cv); 
    }
    
    
    /**
     * Deletes every reminder row with the given ID.
     */
    public void removeReminder(int reminderID) {
    	String query = "DELETE FROM " + REMINDER_TABLE +
		" WHERE " + REMINDER_ID + "=" + reminderID;
		db.execSQL(query);
    }
    
    
    public void clearReminders() {
    	String query = "DELETE FROM " + REMINDER_TABLE;
		db.execSQL(query);
    }
    
    /**
     * Ordered by alarm time so the soonest alarm comes first; the train time is stored in a text
     * column and read back as an int.
     */
    public ArrayList<Reminder> getReminders() {
    	ArrayList<Reminder> reminders = new ArrayList<Reminder>();
    	String query = "SELECT " + REMINDER_ID + ", " + STATION_NAME + ", " + DESTINATION + ", " + TIME_STRING + ", " + TRAIN_TIME + ", " + ALARM_TIME +
    		" FROM " + REMINDER_TABLE + " ORDER BY " + ALARM_TIME;
    	Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
			
		while (!result.isAfterLast()) {
			int id = result.getInt(0);
			String stationName = result.getString(1);
			String destination = result.getString(2);
			String timeString = result.getString(3);
			int time = result.getInt(4);
			long alarmTime = result.getLong(5);
    		Reminder reminder = new Reminder(id, stationName, destination, timeString, time, alarmTime);	
    		reminders.add(reminder);
    		result.moveToNext();
    	}
		result.close();
		return reminders;
    }
   
   
    
    // TIMES Functions
    public TrainTime[] searchNextTrains(int originStationID, int destinationStationID, String time, Calendar calDate, int timeBuffer, boolean hideConnectingTrains) {
    	
    	if (time == null || time.equals("")) {
    		time = getCurrentTime(timeBuffer);
    	} else {
    		// A non-numeric time throws NumberFormatException. Early hours join the previous
    		// service day: "0130" becomes 2530 and calDate moves back one day, so the codes come
    		// from the day whose service started the morning before.
    		int timeInt = Integer.parseInt(time);
    		if (timeInt < 400) {
    			timeInt+=2400;
    			time = String.valueOf(timeInt);
    			if (calDate != null) {
    				calDate.add(Calendar.DAY_OF_YEAR, -1);
    			}
    		}
    	}
    	
    	// Todays codes
    	String dayCode;
    	String dateCode;
    	String availableCode;
    	// Tomorrows codes
    	String tomorrowDateCode;
    	String tomorrowDayCode;
    	String tomorrowAvailableCode;

    	// calDate is changed in place here and above, so afterwards the caller's Calendar points
    	// one day after the service day searched.
    	if (calDate != null) {
	    	dayCode = getDayCode(calDate);
	    	dateCode = getDateCode(calDate);
	    	availableCode = getAvailableCode(calDate);
	    	
	    	calDate.add(Calendar.DATE, 1);
	    	tomorrowDateCode = getDateCode(calDate);
	    	tomorrowDayCode = getDayCode(calDate);
	    	tomorrowAvailableCode = getAvailableCode(calDate);
    	} else {
	    	// Without a date the codes come from the time string, which getDateCalendar also uses
	    	// to decide whether it belongs to the previous day.
	    	dayCode = getTodayDayCode(time);
	    	dateCode = getTodayDateCode(time);
	    	availableCode = getTodayAvailableCode(time);
	    	tomorrowDateCode = getTomorrowDateCode(time);
	    	tomorrowDayCode = getTomorrowDayCode(time);
	    	tomorrowAvailableCode = getTomorrowAvailableCode(time);
    	}
    	
    	TrainTime[] singleTrains;
    	TrainTime[] extraSingleTrains = new TrainTime[0];
    	TrainTime[] multiTrains1 = new TrainTime[0]; // Current
    	TrainTime[] extraMultiTrains1 = new TrainTime[0];
    	TrainTime[] multiTrains2 = new TrainTime[0]; // New
    	TrainTime[] extraMultiTrains2 = new TrainTime[0];
    	
    	ArrayList<TrainTime> combined = new ArrayList<TrainTime>();
    	
    	// Single line trains
    	singleTrains = singleLineSearch(originStationID, destinationStationID, dayCode, dateCode, availableCode, time, 10, false);   	
    	// If not enough trains, look for alternatives
    	if (singleTrains == null || singleTrains.length < 10) {
    		// Fills the gap from 0400 on the next day: 7 trains today leave room for 3 more, and
    		// the tomorrow flag adds 2400 to their times so they sort after today's.
    		extraSingleTrains = singleLineSearch(originStationID, destinationStationID, tomorrowDayCode, tomorrowDateCode, tomorrowAvailableCode, "0400", 10 - (singleTrains == null ? 0 : singleTrains.length), true);
    	} 
 
    	// Connections are searched twice, once with firstRun true, taking each line's last
    	// transfer station in stop order, and once with it false, taking the first. Each pass is
    	// topped up from the next day the same way as direct trains.
    	if (!hideConnectingTrains) {
    	// Multiple line trains
    	// Old multi-line
    	multiTrains1 = multiLineSearch(originStationID, destinationStationID, time, dayCode, dateCode, availableCode, 10, true, false);
    	// If not enough trains, look for alternatives
    	if (multiTrains1 == null || multiTrains1.length < 10) {
    		// Asks for just enough next-day connections to bring this pass up to 10.
    		extraMultiTrains1 = multiLineSearch(originStationID, destinationStationID, "0400", tomorrowDayCode, tomorrowDateCode, tomorrowAvailableCode, 10 - (multiTrains1 == null ? 0 : multiTrains1.length), true, true);
    	}

    	// New multi-line
    	multiTrains2 = multiLineSearch(originStationID, destinationStationID, time, dayCode, dateCode, availableCode, 10, false, false);
    	// If not enough trains, look for alternatives
    	if (multiTrains2 == null || multiTrains2.length < 10) {
    		// Same top-up for the second connection pass.
    		extraMultiTrains2 = multiLineSearch(originStationID, destinationStationID, "0400", tomorrowDayCode, tomorrowDateCode, tomorrowAvailableCode, 10 - (multiTrains2 == null ? 0 : multiTrains2.length), false, true);
    	}}
    	
    	// Collects every service already shown so connections that reuse one are dropped; direct
    	// trains go in first, so they take priority over connections.
    	ArrayList<Integer> serviceIDs = new ArrayList<Integer>();
    	// Add original trains as ArrayList
    	for (int i = 0; singleTrains != null && i < singleTrains.length; i++) {
    		if (singleTrains[i] != null) {
    			combined.add(singleTrains[i]);
        		serviceIDs.add(singleTrains[i].getServiceID());
    		}
    	}
    	
    	// Add any other single trains
    	for (int i = 0; extraSingleTrains != null && i < extraSingleTrains.length; i++) {
    		if (extraSingleTrains[i] != null) {
    			combined.add(extraSingleTrains[i]);
    			serviceIDs.add(extraSingleTrains[i].getServiceID());
    		}
    	}
    	
    	
    	ArrayList<TrainTime> combinedMulti = new ArrayList<TrainTime>();
    	// Merge order sets priority when two connections share a first leg: today's last-transfer
    	// pass, then today's first-transfer pass, then the two next-day passes.
    	combinedMulti = combineMultiTrains(combinedMulti, multiTrains1, serviceIDs);   
    	combinedMulti = combineMultiTrains(combinedMulti, multiTrains2, serviceIDs);
    	combinedMulti = combineMultiTrains(combinedMulti, extraMultiTrains1, serviceIDs);
    	combinedMulti = combineMultiTrains(combinedMulti, extraMultiTrains2, serviceIDs);
    	
    	TrainComparator comparator = new TrainComparator();
    	
    	// Sort combined multi-lines by time departing
    	Collections.sort(combinedMulti, comparator);
    	
    	// Remove connections whose services are already used by an earlier train
    	int pointer = 0;
    	// After sorting, the first connection in comparator order claims both its services, and
    	// any later one that uses either is removed. If two connections share first-leg service
    	// 501, only the earlier-sorted one stays.
    	while (pointer < combinedMulti.size()) {
    		// Every connection here has a sub-train, since multiLineSearch keeps only entries
    		// whose onward leg was found.
    		if (serviceIDs.contains(combinedMulti.get(pointer).getServiceID()) || serviceIDs.contains(combinedMulti.get(pointer).getSubTrain().getServiceID())) {
    			combinedMulti.remove(pointer);
    		} else {
    			serviceIDs.add(combinedMulti.get(pointer).getServiceID());
    			serviceIDs.add(combinedMulti.get(pointer).getSubTrain().getServiceID());
    			pointer++;
    		}
    	}
    	
    	combined.addAll(combinedMulti);
    	
    	// Sort by time departing
    	Collections.sort(combined, comparator);
    	
    	// Only get 10 max
    	while (combined.size() > 10) combined.remove(10);  	
    	    	
    	// At most 10 entries remain, direct trains and connections mixed in comparator order.
    	return combined.toArray(new TrainTime[combined.size()]);
    }
    
    // Combine together 2 lists of multi-connections removing duplicates with longer overall travel times
	private ArrayList<TrainTime> combineMultiTrains(ArrayList<TrainTime> combinedMulti, TrainTime[] multiTrains, ArrayList<Integer> serviceIDs) {
		// Adds to and returns the list passed in. A connection is skipped if either leg's service
		// is already taken, or if the list holds one with the same first-leg service that reaches
		// the destination sooner: against an existing 501 arriving 912, a new 501 arriving 925 is
		// skipped but one arriving 905 is added, leaving the final sweep to choose between them.
		for (int i = 0; multiTrains != null && i < multiTrains.length; i++) {
    		if (multiTrains[i] != null) {
					// Check train has not already been added to the list
					if (!serviceIDs.contains(multiTrains[i].getServiceID()) && !serviceIDs.contains(multiTrains[i].getSubTrain().getServiceID())) {					
						// Skip if the same service was already added with an earlier arriving connection
						boolean addTrain = true;
						for (int j = 0; j < combinedMulti.size(); j++) {
							if (multiTrains[i].getServiceID() == combinedMulti.get(j).getServiceID()) {
								// Got current train, see if longer 
								if (multiTrains[i].getSubTrain().getDestinationTime() > combinedMulti.get(j).getSubTrain().getDestinationTime()) {
									addTrain = false;
								}
							}
						}
						if (addTrain) {
							combinedMulti.add(multiTrains[i]);
						}
					}
				}
    	}
    	
    	return combinedMulti;
	}
	
    
    // Searches for trains that require a change between two lines
    private TrainTime[] multiLineSearch(int originStationID, int destinationStationID, String time, String dayCode, String dateCode, String availableCode, int limit, boolean firstRun, boolean tomorrow) {   	
    	// Returns null when no transfer station links the two stations, an empty array when no
    	// origin line reaches a transfer point later in its stop order, and otherwise an array
    	// sized to the rows fetched. Slots at the end stay null when some first legs have no
    	// onward train.
    	Station originStation = getStation(originStationID);
    	
    	String query;

    	// This is pretty complicated... 
    	// Inner one finds stations which are on lines the origin station goes through (A)
    	// Then get those stations which are on lines the destination station goes through (B)
    	// Find intersection of A and B
    	// Should now have stations which can be used to transfer between A and B
    	// Then find lines which go between origin and intermediate transfer station (C)
    	// (as intermediate stations may not be on C)
    	query =   "SELECT station_id, line_id, stop_number, direction" +
    			" FROM station_lines" + 
    			" WHERE station_id IN ("+
			    				  "SELECT DISTINCT station_id" +
			    			      " FROM station_lines" +
			    				  " WHERE line_id IN (" +
			    				  			 "SELECT line_id" +
			    					         " FROM station_lines" +		
			    				  			 " WHERE station_id = " + originStationID +
			    				  			 " AND " + DAY_CODE + " IN ('" + dayCode + "','" + dateCode + "')) " + 
			    				  "INTERSECT" +
			    				  " SELECT DISTINCT station_id" +
			    				  " FROM station_lines" +
			    				  " WHERE line_id IN (" +
			                              "SELECT line_id" +
			                              " FROM station_lines" +			
			    				  			 " WHERE station_id = " + destinationStationID +
			    				  			 " AND " + DAY_CODE + " IN ('" + dayCode + "','" + dateCode + "')))" +
				   " AND line_id IN (" +	
				   			 "SELECT line_id" +
				   			 " FROM station_lines" +		
				   			 " WHERE station_id = " + originStationID +
				   			 " AND " + DAY_CODE + " IN ('" + dayCode + "','" + dateCode + "'))" +
		   			 " AND " + DAY_CODE + " IN ('" + dayCode + "','" + dateCode + "')" +
		   			 " ORDER BY line_id, direction, stop_number";
    	
    	
    	// DESC applies only to stop_number, so the first row for each line becomes its
    	// highest-numbered transfer stop instead of its lowest.
    	if (firstRun) {
    		query += " DESC";
    	} 	

    	Cursor intermediateResult = db.rawQuery(query, null);
    	
    	String intermediateIDs = "";
    	int currentLineID = 0;
    	boolean addedFirst = false;
    	// No candidate transfer stations means no connection exists, which is reported as null
    	// rather than an empty array.
    	if (intermediateResult.getCount() == 0) {
    		intermediateResult.close();
    		return null;
    	}
    	intermediateResult.moveToFirst();
    	while (!intermediateResult.isAfterLast()) {
    		int stationID = intermediateResult.getInt(0);
    		int lineID = intermediateResult.getInt(1);
    		
    		// currentLineID starts at 0, so the first row always opens a block as long as no line
    		// uses ID 0.
    		if (lineID != currentLineID) {
    			if (addedFirst) {
    				intermediateIDs += ", ";
    			} else {
    				addedFirst = true;
    			}
    			intermediateIDs += stationID;
    			currentLineID = lineID;
    		}
    		intermediateResult.moveToNext();
    	}
    	intermediateResult.close();
    	
    	query = "SELECT o.line_id, o.direction, o.stop_number, d.station_id" +
    			" FROM station_lines o, station_lines d" +
    			" WHERE o.line_id = d.line_id" +
    			" AND o.direction = d.direction" +
    			" AND o.day_code = d.day_code" +
    			" AND o.station_id = " + originStationID +
    			" AND d.station_id IN (" + intermediateIDs + ")" +
    			" AND o.day_code IN ('" + dayCode + "','" + dateCode + "')" +
    			" AND o.stop_number < d.stop_number";
    	
    	
    	Cursor linesOtoIResult = db.rawQuery(query, null);
    	linesOtoIResult.moveToFirst();

    	String union = " UNION ";
    	// Applied once to the whole UNION, so the limit counts first legs across all tables
    	// together, earliest departure first.
    	String orderBy = " ORDER BY S" + originStationID + " LIMIT " + limit; 
		String timeQuery;
		timeQuery = "";
			
		// No usable first leg gives an empty array, not null.
		if (linesOtoIResult.getCount() == 0) {
			linesOtoIResult.close();
			return new TrainTime[0];
		}
		while (!linesOtoIResult.isAfterLast()) {
			int firstLegLineID = linesOtoIResult.getInt(0);
			String direction = linesOtoIResult.getString(1);
			int stopNumber = linesOtoIResult.getInt(2);
			int targetID = linesOtoIResult.getInt(3);
					
			timeQuery += getSelectMulti(firstLegLineID, originStationID, targetID, time, direction, stopNumber, (firstLegLineID != 17 ? dayCode : dateCode), availableCode);
			// Each select is joined with UNION, and only the last one gets the ORDER BY and LIMIT
			// suffix.
			if (!linesOtoIResult.isLast()) {
				timeQuery += union;
			} else {
				timeQuery += orderBy;
			}
			linesOtoIResult.moveToNext();
		}
		linesOtoIResult.close();
		Cursor timesResult = db.rawQuery(timeQuery, null);
		timesResult.moveToFirst();
		
		TrainTime[] trains = new TrainTime[timesResult.getCount()];
		int counter = 0;

		while (!timesResult.isAfterLast()) {
			int serviceID = timesResult.getInt(0);
			int destinationID = timesResult.getInt(1);
			int originTime = timesResult.getInt(2);
			int destinationTime = timesResult.getInt(3);
			String direction = timesResult.getString(4);
			int lineID = timesResult.getInt(5);
			int stopNumber = timesResult.getInt(6);
			int targetID = timesResult.getInt(7);
		
			String lineName = getLineName(lineID);
			String destination = getStation(destinationID).getName();
				
			// Create new train time to hold originating part of train
			trains[counter] = new TrainTime(originStationID, serviceID, lineID, stopNumber, direction, originTime + (tomorrow ? 2400 : 0), lineName, destination, originStation.getName(), (lineID != 17 ? dayCode : dateCode));
			// For next-day runs, 2400 is added to both times so they sort after today's: 0615
			// becomes 3015.
			trains[counter].setDestinationTime(destinationTime + (tomorrow ? 2400 : 0));
			trains[counter].setTarget(targetID, getStation(targetID).getName());
			trains[counter].setPlatform(getPlatform(originStationID, lineID, direction));
			// Get the second train
			TrainTime[] subTrains = singleLineSearch(targetID, destinationStationID, dayCode, dateCode, availableCode, String.valueOf(destinationTime), 1, tomorrow);
			// The onward leg is the first direct train from the transfer station after this leg
			// arrives there, searched from the raw arrival time. With none found the slot is
			// cleared and counter stays put, so the next row overwrites it.
			if (subTrains == null || subTrains.length <= 0) {
				// No subtrain found
				trains[counter] = null;
			} else {
				trains[counter].setSubTrain(subTrains[0]);
				counter++;
			}
			timesResult.moveToNext();
		}
		timesResult.close();
		
		return trains;
    }
 
    
    // Formulate query to select service info
    private String getSelectMulti(int lineID, int originID, int targetID, String time, String direction, int stopNumber, String dayCode, String availableCode) {
     	// The AS aliases give every UNION part the same column layout no matter which station
     	// columns each table has.
     	String tableName = getTableName(lineID, dayCode, direction);
		String query = "SELECT service_id, destination, S" + originID + " AS origin, S" + targetID + " AS target, '" + direction + "' AS direction, " + lineID + " AS line_id, " + stopNumber + " AS stop_number, " + targetID + " AS target_id FROM " + tableName + " ";
		// A service qualifies only if it stops at both stations, indicated by a non-empty time,
		// reaches the target after leaving the origin, leaves after the given time, and runs every
		// day ('A') or on the current available code.
		query += "WHERE S" + originID + " > " + time + " AND S" + originID + " <> '' AND S" + targetID + " > S" + originID + " AND S" + targetID + " > " + time + " AND S" + targetID + " <> '' AND available IN ('A', '" + availableCode + "')"; 				
    	return query;
    }
    
    // Searches for trains that just go between 2 stations, without changes
    private TrainTime[] singleLineSearch(int originStationID, int destinationStationID, String dayCode, String dateCode, String availableCode, String time, int limit, boolean tomorrow) {
    	
    	// Finds each line, direction and day code in which the origin comes before the
    	// destination, one row per service table to search. Returns null when the two stations
    	// share no such line; otherwise an array sized to the rows fetched.
    	String query = "SELECT o.line_id, o.direction, o.stop_number" +
    			" FROM station_lines o, station_lines d" +
    			" WHERE o.line_id = d.line_id" +
    			" AND o.direction = d.direction" +
    			" AND o.day_code = d.day_code" +
    			" AND o.station_id = " + originStationID +
    			" AND d.station_id = " + destinationStationID +
    			" AND o.day_code IN ('" + dayCode + "', '" + dateCode + "')" +
    			" AND o.stop_number < d.stop_number";


    	// Both stations come from the cached list; the origin must be loaded, since its name is
    	// read for every train built below.
    	Station originStation = getStation(originStationID);
    	Station destinationStation = getStation(destinationStationID);
    	

		String select = "SELECT service_id, destination, S" + originStationID + ", S" + destinationStationID + ", '";
		String asDirection = "' AS direction, ";
		String asLineID = " AS line_id, ";
		String asStopNumber = " AS stop_number";
		String from = " FROM ";

		// Times compare as numbers, and an empty string marks a service that skips the station, so
		// both conditions are needed: an empty cell must not count as a stop.
		String where = " WHERE S" + originStationID + " > " + time + " AND S" + originStationID + " <> ''" +
				" AND S" + destinationStationID + " > S" + originStationID + " AND S" + destinationStationID + " > " + time + " AND S" + destinationStationID + " <> '' " +
				" AND available IN ('A', '" + availableCode +"')";			
		String union = " UNION ";
		String orderBy = " ORDER BY S" + originStationID + " LIMIT " + limit;
		
		String timeQuery;
		timeQuery = "";
		
		Cursor linesResult = db.rawQuery(query, null);
		
		// No line runs from origin to destination in that order, so null tells callers there is
		// nothing to search.
		if (linesResult.getCount() == 0) {
			linesResult.close();
		    return null;
		}
		
		linesResult.moveToFirst();
		while (!linesResult.isAfterLast()) {
			int lineId = linesResult.getInt(0);
			String direction = linesResult.getString(1);
			int stopNumber = linesResult.getInt(2);
			String tableName = getTableName(lineId, (lineId != 17 ? dayCode : dateCode), direction);	
					
			timeQuery += select + direction + asDirection + lineId + asLineID + stopNumber + asStopNumber + from + tableName + where;
			if (!linesResult.isLast()) {
				timeQuery += union;
			} else {
				timeQuery += orderBy;
			}
			linesResult.moveToNext();
		}
		linesResult.close();
		Cursor timesResult = db.rawQuery(timeQuery, null);
		timesResult.moveToFirst();
	

		// Sized from the row count, but a service whose final station is not in the cached list is
		// skipped without advancing counter, leaving null slots at the end.
		TrainTime[] trains = new TrainTime[timesResult.getCount()];
		int counter = 0;
		
		
		while (!timesResult.isAfterLast()) {
			int serviceID = timesResult.getInt(0);
			int destinationID = timesResult.getInt(1);
			int originTime = timesResult.getInt(2);
			int destinationTime = timesResult.getInt(3);
			String direction = timesResult.getString(4);
			int lineID = timesResult.getInt(5);
			int stopNumber = timesResult.getInt(6);
			
		
			String lineName = getLineName(lineID);
			Station serviceDestinationStation = getStation(destinationID);
            // A destination ID outside the cached list, such as 0 written by addService when a row
            // has no stop time, would give a null station here.
            if (serviceDestinationStation != null) {
                String destination = serviceDestinationStation.getName();
                trains[counter] = new TrainTime(originStationID, serviceID, lineID, stopNumber, direction, originTime + (tomorrow ? 2400 : 0), lineName, destination, originStation.getName(), (lineID != 17 ? dayCode : dateCode));
                 trains[counter].setDestinationTime(destinationTime  + (tomorrow ? 2400 : 0));
                trains[counter].setTarget(destinationStationID, destinationStation.getName());
                trains[counter].setPlatform(getPlatform(originStationID, lineID, direction));
                counter++;
            }
			timesResult.moveToNext();
		}
		timesResult.close();
		
		return trains;
    }
    
   
    
    // Searches for all trains that stop at a given station
    
    public ArrayList<TrainTime> getStationTimes(int stationID, int lineID, int limit, boolean getInbound, boolean getOutbound, int timeBuffer, boolean showFavouriteStops, String currentTime) {
    	
    	// Lists departures from one station on one line, inbound then outbound, from the requested
    	// time onward, topping up from the next day when fewer than limit are found. The codes
    	// always come from the clock with no override time.
    	String availableCode = getTodayAvailableCode("");
    	String dayCode = (lineID == 17 ? getTodayDateCode("") : getTodayDayCode(""));
    	
    	String tomorrowAvailableCode = getTomorrowAvailableCode("");
    	String tomorrowDayCode = (lineID == 17 ? getTomorrowDateCode("") : getTomorrowDayCode(""));
    	
  
    	// Only null falls back to now minus the buffer; any string passed in is used as given.
    	if (currentTime == null) {
    		currentTime = getCurrentTime(timeBuffer);
    	}

	
		// The station must be in the cached list, or getName is called on null and throws.
		String stationName = getStation(stationID).getName();
		String lineName = getLineName(lineID);
    
    	ArrayList<TrainTime> trainsArray = new ArrayList<TrainTime>();
    	
    	ArrayList<Station> favourites = new ArrayList<Station>();
    	
    	// When favourite stops are off, the empty list means addFavouriteStops adds nothing.
    	if (showFavouriteStops) {favourites = getFavouriteStations(); }
    	
    	
    	if (getInbound) {
    		ArrayList<TrainTime> inboundTrains = getStationTimes(lineID, lineName, dayCode, availableCode, "I", stationID, stationName, currentTime, limit, false, favourites);
     		// The next-day query also asks for limit rows, so one direction can return up to twice
     		// limit trains.
     		if (inboundTrains.size() < limit) {
     			inboundTrains.addAll(getStationTimes(lineID, lineName, tomorrowDayCode, tomorrowAvailableCode, "I", stationID, stationName, "0400", limit, true, favourites));
    		}
    		trainsArray.addAll(inboundTrains);
    	}
    	
    	if (getOutbound) {
    		ArrayList<TrainTime> outboundTrains = getStationTimes(lineID, lineName, dayCode, availableCode, "O", stationID, stationName, currentTime, limit, false, favourites);
    		if (outboundTrains.size() < limit) {
    			outboundTrains.addAll(getStationTimes(lineID, lineName, tomorrowDayCode, tomorrowAvailableCode, "O", stationID, stationName, "0400", limit, true, favourites));
    		}
    		trainsArray.addAll(outboundTrains);
    	}   	
    	
    	return trainsArray;
    }
    
    /**
     * Reads one service table for one direction, one day code and one station, and builds a
     * TrainTime per departure with express, loop, platform and favourite-stop details.
     */
    private ArrayList<TrainTime> getStationTimes(int lineID, String lineName, String dayCode, String availableCode, String direction, int stationID, String stationName, String currentTime, int limit, boolean tomorrow, ArrayList<Station> favourites) {
    	ArrayList<TrainTime> trainsArray = new ArrayList<TrainTime>();

    	// Setup line info
		String tableName = getTableName(lineID, dayCode, direction);
		
		// Retrieve info from line table
		Cursor timesResult = null;

		try {
			// The >= test includes a train leaving in the current minute, and destination <>
			// stationID leaves out services that end at this station.
			timesResult = db.rawQuery("SELECT service_id, destination, S" + stationID + 
				              " FROM " + tableName +
				              " WHERE S" + stationID + " >= " + currentTime +
				              " AND destination <> " + stationID +
				              " AND S" + stationID + " <> ''" +
					    	  " AND available IN ('A', '" + availableCode + "')" +
					    	  " ORDER BY S" + stationID +
					    	  " LIMIT " + limit, null);
			timesResult.moveToFirst();
			while (!timesResult.isAfterLast()) {
				int serviceID = timesResult.getInt(0);
				int destinationID = timesResult.getInt(1);
				int time = timesResult.getInt(2);

				if (tomorrow) {
					time += 2400;
				}
				String destination = getStation(destinationID).getName();
				// The stop number is fixed at 2 for every departure listed here.
				TrainTime newTrain = new TrainTime(stationID, serviceID, lineID, 2, direction, time, lineName, destination, stationName, dayCode);
				// Each train triggers separate queries for the express check, the loop check and
				// each favourite stop, so the cost grows with limit times the number of
				// favourites.
				newTrain.setExpress(isExpress(tableName, serviceID, lineID));
				newTrain.setLoop(isLoop(tableName, serviceID));
				newTrain.setPlatform(getPlatform(stationID, lineID, direction));
				newTrain = addFavouriteStops(newTrain, favourites, tableName, tomorrow);
				trainsArray.add(newTrain);
				timesResult.moveToNext();
			}
			timesResult.close();
		} catch (Throwable t) {
			if (timesResult != null && !timesResult.isClosed()) {
				timesResult.close();
			}
		}
		return trainsArray;
    }
    
    /**
     * Adds a child TrainTime for each favourite station that this service reaches after the
     * train's own departure time.
     */
    private TrainTime addFavouriteStops(TrainTime train, ArrayList<Station> favourites, String tableName, boolean tomorrow) {
		  // Add any favourite stops as child trains

		  String favouriteString = "";
		  for (int i = 0; i < favourites.size(); i++) {
			  if (favourites.get(i).getID() != train.getStationID()) {
				  favouriteString += favourites.get(i).getID();
				  favouriteString += ",";
			  }
		  }
		  if (!favouriteString.equals("")) {
			  // Drops the trailing comma: favourites 12, 72 and 30 for a train at 72 build
			  // "12,30," and then "12,30".
			  favouriteString = favouriteString.substring(0, (favouriteString.length()-1));
			  // Keeps only favourites that appear on this train's line, day code and direction, so
			  // the per-station time query below names only columns that table has.
			  String queryCheck = "SELECT station_id" +
				  		" FROM station_lines" +
				  		" WHERE station_id IN (" + favouriteString + ")" +
				  		" AND line_id=" + train.getLineID() +
				  		" AND day_code='" + train.getDayCode() + "'" +
				  		" AND direction='" + train.getDirection() + "'";
			  Cursor result = db.rawQuery(queryCheck, null);
			  result.moveToFirst();

			  while (!result.isAfterLast()) {
			  	int stationID = result.getInt(0);

			  	// Get favourite stations need to stop at
			  	String queryTime = "SELECT S" + stationID +
			  		" FROM " + tableName +
			  		" WHERE service_id=" + train.getServiceID() ;
			  	Cursor details = db.rawQuery(queryTime, null);
			  	details.moveToFirst();
			  	if (!details.isAfterLast()) {

			  		int arrivalTime = details.getInt(0);
					if (tomorrow) {
						arrivalTime += 2400;
					}

			  		// Only stops after this station's time count; a skipped stop has an empty
			  		// time, which reads as 0 and so never passes the check.
			  		if (arrivalTime > train.getTime()) {
				  		// Add favourite to main train
				  		String stationName = "";
				  		// Takes the name from the favourites list without stopping early, so if an
				  		// ID repeats, the last match wins.
				  		for (int i = 0; i < favourites.size(); i++) {
				  			if (favourites.get(i).getID() == stationID) {
				  				stationName = favourites.get(i).getName();
				  			}
				  		}
				  		train.addFavouriteStop(new TrainTime(stationID, train.getServiceID(), train.getLineID(), 2, train.getDirection(), arrivalTime, train.getLineName(), train.getDestination(), stationName, train.getDayCode()));
			  		}

			  	}
			  	details.close();
			  	result.moveToNext();
			  }
			  result.close();
		  }
		  return train;
    }
    
    private boolean isExpress(String tableName, int serviceID, int lineID) {
    	boolean express = false;
    	// Setup which stations need to be stopped at to determine if e.g. Belgrave train is stopping all stations after Chatham (e.g. not express)
    	String stationIDs = "";
        // Number of leading columns in stationIDs whose absence means stopping pattern rather than
        // express; a missing stop in any later column means express.
        int expressExclude = 0;
    	switch (lineID) {
    		case 1: return false; // Alamein
    		case 17: return false; // Flemington
    		
    		case 2: // Belgrave
    			stationIDs = "S162, S37"; // UP Richmond, Chatham
                expressExclude = 1;
    			break;
    		case 3: // Craigieburn
    			stationIDs = "S9, S80"; // UP Ascot Vale, Glenbervie
    			break;
    		case 4: // Cranbourne
    			// Table names end in day code and direction, e.g. "L4_WD_I", so this test matches
    			// weekday inbound tables for this line.
    			if (tableName.contains("WD_I")) return true; // All weekday inbound trains count as express
    			stationIDs = "S36, S34"; // UP Caulfield, Carnegie
                expressExclude = 1;
    			break;
    		case 5: // South Morang 
    			stationIDs = "S43, S109"; // UP Collingwood, Keon Park
    			break;
    		case 6: // Frankston
    			stationIDs = "S8, S20"; // UP Armadale, Bentleigh
    			break;
    		case 7: // Glen Waverley
    			stationIDs = "S76"; // UP Gardiner
    			break;
    		case 8: // Hurstbridge
    			stationIDs = "S43, S4"; // UP Collingwood, Alphington
    			break;
    		case 9: // Lilydale
    			stationIDs = "S162, S12"; // UP Richmond, Auburn
                expressExclude = 1;
    			break;
    		case 10: // Pakenham
    			if (tableName.contains("WD_I")) return true; // All weekday inbound trains count as express
    			stationIDs = "S8, S34"; // UP  Armadale, Carnegie 
    			break;
    		case 11: // Sandringham
    			stationIDs = "S75"; // UP Gardenvale
    			break;
    		case 12: return false; // Stony Point
    		case 13: // Sunbury
    			stationIDs = "S207"; // UP West Footscray
    			break;
    		case 14: // Upfield
    			return false;
    		case 15: // Werribee
    			stationIDs = "S177"; // UP Seddon
    			break;
    		case 16: // Williamstown
    			stationIDs = "S73, S177"; // UP Footscray, Seddon
                expressExclude = 1;
    			break;
    	}

    	// Query the stations - the first expressExclude columns missing means not express, any other missing means express
    	String query = "SELECT " + stationIDs +
                       " FROM " + tableName + 
                       " WHERE service_id = " + serviceID;
    	// For Belgrave ("S162, S37", exclude 1): an empty first column returns false right away,
    	// an empty second returns true, and a row with both times falls through to false.
    	Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		while (!result.isAfterLast()) {
			String time;
			for (int i = 0; i < result.getColumnCount(); i++) {
				time = result.getString(i);
				if (i < expressExclude) {
					if (time.equals("")) {
						result.close();
						return express;
					}
				} else {
					if (time.equals("")) {
						result.close();
						return true;
					}
				} 
			}
			result.moveToNext();
		}
		result.close();
    	return express;
    }
    
    /**
     * Marks a train as running through the loop when it stops at three or more of five fixed
     * station columns.
     */
    private boolean isLoop(String tableName, int serviceID) {
    	// Get number of stations stopped at from loop section
    	// (Fewer stations may be stopped at but still be in the loop)
    	String query = "SELECT * FROM " + tableName + 
                       " WHERE service_id = " + serviceID;
    	Cursor result = db.rawQuery(query, null);
		result.moveToFirst();
		int loopStopCounter = 0;
		
		while (!result.isAfterLast()) {
			String time;
			for (int i = 0; i < result.getColumnCount(); i++) {
				time = result.getString(i);
				// Column names follow the "S" plus station ID pattern from createServiceTable, so
				// the check goes by name rather than position.
				if (result.getColumnName(i).equals("S72") || result.getColumnName(i).equals("S182") ||
					result.getColumnName(i).equals("S69") || result.getColumnName(i).equals("S120") || 
					result.getColumnName(i).equals("S155") ) {
					// Stations in pure loop
					if (!time.equals("")) {
						loopStopCounter++;
					}
				} 
			}
			// Only the first row is read; service_id is the table's primary key, so there is at
			// most one.
			break;
		}
		result.close();

		// If 3 or more of these stations are stopped at, train is in loop
		if (loopStopCounter >= 3) {
			// Stopping at 4 of the 5 stations returns true, and stopping at 2 returns false.
			return true;
		}
		 		
    	return false;
    }

    /**
     * Lists the stops a service makes after the given station, numbering them from 1, with each
     * stop's zone. Returns null when the handle is closed and an empty list when the service is
     * not found.
     */
    public ArrayList<TrainTime> getStopInfo(int lineID, String dayCode, String direction, int serviceID, int stationID) {
		String tableName = getTableName(lineID, dayCode, direction);	
		if (db != null && db.isOpen()) {
			// Retrieve info from line table
			String query = "SELECT * FROM " + tableName + " " +
					"WHERE service_id = " + serviceID;
			Cursor result = db.rawQuery(query, null);
			result.moveToFirst();

			ArrayList<TrainTime> stops = new ArrayList<TrainTime>();

			boolean addStations = false;
			int stopNumber = 1;
			String time;
			String lineName = getLineName(lineID);

			String stationName;
			while (!result.isAfterLast()) {
				int destinationID = result.getInt(1);
				String destination = getStation(destinationID).getName();
				// Starts at column 3 to skip service_id, destination and available, the fixed
				// leading columns in createServiceTable's layout.
				for (int i = 3; i < result.getColumnCount(); i++) {
					time = result.getString(i);
					if (!time.equals("")) {
						int stopTime = Integer.parseInt(time);
						// Column "S162" gives station 162.
						int stopStationID = Integer.parseInt(result.getColumnName(i).substring(1));
						if (addStations) {
							// Add train to stops list
							Station thisStation = getStation(stopStationID);
							if (thisStation != null && thisStation.getName() != null) {
								stationName = thisStation.getName();
								int zone = thisStation.getZone();
								TrainTime stop = new TrainTime(stopStationID, serviceID, lineID, stopNumber, direction, stopTime, lineName, destination, stationName, dayCode);
								stop.setZone(zone);
								stops.add(stop);
								stopNumber++;
							}
						} else { // Have not reached stationID yet
							// If current station is stationID, start adding in next station
							if (stopStationID == stationID) {
								addStations = true;
							}
						}
					} else { // Skipped stations after stationID still count towards the stop number
						// Skipped stations still move the count: times at the given station,
						// empty, 0830 give the 0830 stop number 2.
						if (addStations) {
							stopNumber++;
						}
					}
				}
				result.moveToNext();  
			}
			result.close();
			return stops;
		} else {
			return null;
		}
    }
    
    // Get line name from line ID
    private String getLineName(int lineID) {
    	// Loads the lines itself if Open did not, so a name can be found even without Open's list
    	// load.
    	getAllLines();
    	for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).getID() == lineID) {
				return lines.get(i).getName();
			}
		}
    	// Returned for an unknown ID instead of null, so callers always get text.
    	return "Not Found";
    }
   
 
    // Check if it is currently after 4am
    // If so, use todays date, if not use yesterdays date
    
    private Calendar getDateCalendar(String time, boolean today) {

    	// With an explicit time, anything at or above 2400 counts as the previous day's service,
    	// matching the clock rule for hours before 4.
    	Calendar cal = Calendar.getInstance();
    	if (time.equals("")) {
    		if (cal.get(Calendar.HOUR_OF_DAY) < 4) {
    			cal.add(Calendar.DAY_OF_YEAR, -1);
    		}
    	} else {
    		// "2530" parses to 2530, so the calendar moves back one day; "0930" leaves it alone.
    		if (Integer.parseInt(time) >= 2400) {
    			cal.add(Calendar.DAY_OF_YEAR, -1);
    		} 
    	}
    	// Tomorrow is one day after whichever day was chosen above, not simply one day after now.
    	if (!today) {
    		cal.add(Calendar.DATE, 1);
    	}
    	return cal;
    }
    
    /**
     * These six wrappers share getDateCalendar's rule; an empty string means use the clock.
     */
    private String getTodayDateCode(String time) {
    	return getDateCode(getDateCalendar(time, true));
    }
    
    private String getTodayDayCode(String time) {
    	return getDayCode(getDateCalendar(time, true));
    }
    
    private String getTodayAvailableCode(String time) {
    	return getAvailableCode(getDateCalendar(time, true));
    }
    
    private String getTomorrowDateCode(String time) {
    	return getDateCode(getDateCalendar(time, false));
    }
    
    private String getTomorrowDayCode(String time) {
    	return getDayCode(getDateCalendar(time, false));
    }
    
    private String getTomorrowAvailableCode(String time) {
    	return getAvailableCode(getDateCalendar(time, false));
    }
    
    private String getDayCode(Calendar cal) {
    	int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
    	String dayCode;
    	// The listed day-of-year values are checked before the weekday, so they win even mid-week:
    	// day 160 on a Wednesday gives "SA", and days 93 and 359 give "SU".
    	if (dayOfYear == 28 		// 28th of Jan
    		|| dayOfYear == 68 		// 9th of Mar
    		|| dayOfYear == 97 		// 7th Apr
    		|| dayOfYear == 116 	// 26th Apr
    		|| dayOfYear == 160 	// 9th Jun
    		|| dayOfYear == 307		// 3rd Nov
    		|| dayOfYear == 362		// 28th Dec
    		|| dayOfYear == 1) {	// 1st Jan
    		// Runs to a Saturday timetable
    		dayCode = "SA";
    	} else if (dayOfYear == 93 || dayOfYear == 359){
    		// Runs to a Sunday timetable
    		dayCode = "SU";
    	} else {
    		// Any day not in the lists uses its weekday: Sunday gives SU, Saturday SA, all others
    		// WD.
    		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    		if (dayOfWeek == Calendar.SUNDAY) {
    			dayCode = "SU";
    		}
    		else if (dayOfWeek == Calendar.SATURDAY) { 
    			dayCode = "SA";
    		}
    		else {
    			dayCode = "WD";
    		}
    	}
    	return dayCode;
    }
    
    private String getAvailableCode(Calendar cal) {
    	// Service rows marked "A" always match, and other rows match only when their available
    	// code equals the one returned here.
    	if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
    		// The calendar is the service day, so a search at 0130 on a Saturday morning (stored
    		// as 2530) still gets "F".
    		return "F";
    	}
    	else {
    		return "M";
    	}
    }
    
    private String getDateCode(Calendar cal) {
    	return (cal.get(Calendar.YEAR) + "_" + (cal.get(Calendar.MONTH) + 1) + "_" + cal.get(Calendar.DAY_OF_MONTH));
    }

   
	/**
	 * Must be paired with endTransaction on the same thread; writes between them commit or roll
	 * back together.
	 */
	public void beginTransaction() {
		db.beginTransaction();	
	}
	

	/**
	 * Commits only when success is true, otherwise rolls back; a call with no open transaction
	 * does nothing.
	 */
	public void endTransaction(boolean success) {
		if (db.inTransaction()) {
			if (success) {
				db.setTransactionSuccessful();
			} 
			db.endTransaction();
		}	
	}
    
    /**
     * Returns the current time minus timeBuffer minutes as an HHMM string without a leading zero,
     * moved into the 2400 range before 4:00 so it lines up with the stored service times.
     */
    public String getCurrentTime(int timeBuffer) {
    	// Get current time to use
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, (timeBuffer * -1));
		// The hour is not padded: 9:05 gives "9" + "05" = "905", and 1:30 gives "130", which
		// becomes 2530 below.
		String timeOfDay = cal.get(Calendar.HOUR_OF_DAY) + padZeros(cal.get(Calendar.MINUTE));
		int time = Integer.parseInt(timeOfDay);
    	if (time < 400) {
			time += 2400;
			timeOfDay = String.valueOf(time);
		}
    	return timeOfDay;
    }

    
    /**
     * Pads to at least two digits: 5 gives "05", and 12 stays "12".
     */
    public String padZeros(int value) {
    	String valueString = String.valueOf(value);
    	for (int i = valueString.length(); i < 2; i++) {
    		valueString = "0" + valueString;
    	}
    	return valueString;
    }
    
 


    //Database Updater Functions
 	public void clearTimetable(int lineID) {
 		// Delete old tables
 		String queryTables = "SELECT direction, day_code FROM " + STATION_LINES_TABLE + " WHERE " + LINE_ID + " = " + lineID;
 		// Drops every service table the line has in station_lines, then removes its station_lines
 		// rows, leaving the line empty until createServiceTable rebuilds it.
 		Cursor result = db.rawQuery(queryTables, null);
 		result.moveToFirst();
 		while (!result.isAfterLast()) {
 			String direction = result.getString(0);
 			String dayCode = result.getString(1);
 			// One table has many station_lines rows, one per station, so it is named repeatedly;
 			// IF EXISTS makes the repeats harmless.
 			db.execSQL("DROP TABLE IF EXISTS " + getTableName(lineID, dayCode, direction));
 			result.moveToNext();
 		}
 		result.close();
 		
 		// Delete old stations
 		db.execSQL("DELETE FROM " + STATION_LINES_TABLE + " WHERE " + LINE_ID + "=" + lineID);
 	}
 	
 	
 	/**
 	 * Recreates a line's service table for one day code and direction, and registers each station
 	 * in station_lines in the order given. Returns the table name for the addService calls that
 	 * follow.
 	 */
 	public String createServiceTable(int lineID, String dayCode, String direction, int[] stations) {
 		
 		String tableName = getTableName(lineID, dayCode, direction);
 		// Drop old one
 		db.execSQL("DROP TABLE IF EXISTS " + tableName);
 		
 		// Create new
 		String sql = "CREATE TABLE " + tableName + " (service_id INT PRIMARY KEY, destination INT, available VARCHAR(1)";
  		// Stations [72, 162, 30] get stop numbers 1, 2, 3 and columns S72, S162, S30 after
  		// service_id, destination and available; searches rely on stop numbers rising along the
  		// route.
  		for (int i = 0; i < stations.length; i++) {
  			addStationLine(lineID, stations[i], dayCode, i+1, direction);
  			sql += ", S" + stations[i] + " INT"; 	  
  		}
  		sql += ");";
  		db.execSQL(sql);
  		return tableName;
 	}
 	
 	/**
 	 * Deleting any old row first keeps one station_lines row per line, station, day code and
 	 * direction even when a table is rebuilt.
 	 */
 	private void addStationLine(int lineID, int stationID, String dayCode, int stopNumber, String direction) {
 		
 		// Delete old record
 		db.execSQL("DELETE FROM " + STATION_LINES_TABLE + " WHERE " + LINE_ID + "=" + lineID + 
							 	                         " AND " + STATION_ID + "=" + stationID + 
							 	                         " AND " + DAY_CODE + "='" + dayCode + "'" +
							 	                         " AND " + DIRECTION + "='" + direction + "'");		
		// Insert new station/line
		ContentValues cv = new ContentValues();
		cv.put(LINE_ID, lineID);
		cv.put(STATION_ID, stationID);
		cv.put(DAY_CODE, dayCode);
		cv.put(STOP_NUMBER, stopNumber);
		cv.put(DIRECTION, direction);
		db.insert(STATION_LINES_TABLE, LINE_ID, cv);
 	}
 
 	
 	/**
 	 * Inserts one service row: data[0] is the service ID, data[1] the available code, and data[i +
 	 * 2] the time for stations[i], so data needs two more entries than stations.
 	 */
 	public void addService(String tableName, String[] data, int[] stations) {
 		ContentValues cv = new ContentValues();
 		cv.put("service_id", data[0]);
 		cv.put("available", data[1]);
 		
 		String time;
 		int destination = 0;
 		for (int i = 0; i < stations.length; i++) {
 			int stationID = stations[i];
 			// Strip colons from the time
 			time = data[i + 2].replace(":","");
 			// Colons are stripped: "7:45" is stored as "745", and an empty cell stays empty, which
 			// the searches read as no stop.
 			cv.put("S" + stationID, time);
 			// The destination is the last station whose stripped time has more than two
 			// characters: times "745", "", "812", "" make the third station the destination, and a
 			// row with none gets 0.
 			if (!time.equals("") && time.length() > 2) { 	// Last station with a time is the destination
 				destination = stationID;
 			}
 		}
 		cv.put("destination", destination);	
 		db.insert(tableName, "service_id", cv);		
 	}
 	
 	
 	
 	public String getTableName(int lineID, String dayCode, String direction) {
 		 return "L" + lineID + "_" + dayCode + "_" + direction;	
 	}
 
 	/**
 	 * Creates the fixed tables on first use and migrates older ones; it does not create service
 	 * tables or station_lines rows.
 	 */
 	class DatabaseHelper extends SQLiteOpenHelper {
			private static final String DATABASE_NAME = "db";
		    /**
		     * Raising this number runs onUpgrade on existing installs, so each new version needs a
		     * matching block there.
		     */
		    private static final int DATABASE_VERSION = 31;
		    /**
		     * Kept so onCreate and onUpgrade can call AppData.setUpdateRequired.
		     */
		    Context context;
		    
		    public DatabaseHelper(Context context){
		        super(context, DATABASE_NAME, null, DATABASE_VERSION);
		        this.context = context;

		    }
		        
			@Override
			public void onCreate(SQLiteDatabase db) {
		        // A fresh install gets every column at once, matching the schema that onUpgrade
		        // builds step by step.
		        db.execSQL("CREATE TABLE lines (line_id INT PRIMARY KEY, line_name TEXT, favourite INT, line_version TEXT);");
		        db.execSQL("CREATE TABLE station_lines (station_id INT, line_id INT, day_code TEXT, direction TEXT, stop_number INT);");
		        db.execSQL("CREATE TABLE stations (station_id INT PRIMARY KEY, station_name TEXT, longitude DOUBLE, latitude DOUBLE, zone INT, favourite INT, inbound INT, outbound INT);");
		        db.execSQL("CREATE TABLE history (origin_id INT, destination_id INT, favourite INT);");
		        db.execSQL("CREATE TABLE reminders (reminder_id INT, station_name TEXT, destination TEXT, time_string TEXT, train_time TEXT, alarm_time LONG);");
		        db.execSQL("CREATE TABLE platforms (station_id INT, line_id INT, inbound TEXT, outbound TEXT);");

		        addLines(db);
		        addStations(db);
		        addPlatformNumbers(db);
		        
		        // station_lines starts empty here, so until timetables are loaded through the
		        // updater functions, getAllStations finds no stations.
		        AppData.setUpdateRequired(context, true);
		        
			}
			
			// Set up initial lines
			private void addLines(SQLiteDatabase db) {
				//line_id, line_name
				addLine(1, "Alamein Line", db);
				addLine(2, "Belgrave Line", db);
				addLine(3, "Craigieburn Line", db);
				addLine(4, "Cranbourne Line", db);
				addLine(5, "South Morang Line", db);
				addLine(6, "Frankston Line", db);
				addLine(7, "Glen Waverley Line", db);
				addLine(8, "Hurstbridge Line", db);
				addLine(9, "Lilydale Line", db);
				addLine(10, "Pakenham Line", db);
				addLine(11, "Sandringham Line", db);
				addLine(12, "Stony Point Line" , db);
				addLine(13, "Sunbury Line", db);
				addLine(14, "Upfield Line", db);
				addLine(15, "Werribee Line", db);
				addLine(16, "Williamstown Line", db);
				addLine(17, "Flemington Line", db);
			}

			/**
			 * New lines start with version "None" and favourite "0".
			 */
			private void addLine(int line_id, String line_name, SQLiteDatabase db) {
				ContentValues cv = new ContentValues();
				cv.put(LINE_ID, line_id);
				cv.put(LINE_NAME, line_name);
				cv.put(VERSION, "None");
				cv.put(FAVOURITE, "0");
				db.insert(LINE_TABLE, LINE_ID, cv);
			}
			
			/**
			 * Each station_id is a primary key, so inserting an ID that already exists fails;
			 * SQLiteDatabase.insert reports that by returning -1 rather than throwing, which the
			 * upgrade steps depend on.
			 */
			private void addStations(SQLiteDatabase db) {
				// station_id, station_name, latitude, longitude, zone
				addStation(1, "Aircraft", -37.866602, 144.760809, 2, db);
				addStation(2, "Alamein", -37.869162, 145.079506, 1, db);
				addStation(3, "Albion", -37.77768, 144.824729, 3, db);
				addStation(4, "Alphington", -37.778416, 145.031223, 1, db);
				addStation(5, "Altona", -37.867209, 144.830071, 3, db);
				addStation(6, "Anstey", -37.761229, 144.960684, 1, db);
				addStation(7, "Ardeer", -37.78292, 144.801018, 2, db);
				addStation(8, "Armadale", -37.856396, 145.019306, 1, db);
				addStation(9, "Ascot Vale", -37.775813, 144.922138, 1, db);
				addStation(10, "Ashburton", -37.861965, 145.081330, 1, db);
				addStation(11, "Aspendale", -38.027221, 145.102152, 2, db);
				addStation(12, "Auburn", -37.822562, 145.045817, 1, db);
				addStation(13, "Balaclava", -37.869496, 144.993509, 1, db);
				addStation(14, "Batman", -37.733524, 144.962837, 3, db);
				addStation(15, "Baxter", -38.194054, 145.160533, 2, db);
				addStation(16, "Bayswater", -37.841722, 145.268134, 2, db);
				addStation(17, "Beaconsfield", -38.050831, 145.366061, 2, db);
				addStation(18, "Belgrave", -37.909109, 145.355282, 2, db);
				addStation(19, "Bell", -37.745562, 145.000158, 1, db);
				addStation(20, "Bentleigh", -37.917430, 145.036991, 3, db);
				addStation(21, "Berwick", -38.040405, 145.345713, 2, db);
				addStation(22, "Bittern", -38.337376, 145.177993, 2, db);
				addStation(23, "Blackburn", -37.820069, 145.150014, 2, db);
				addStation(24, "Bonbeach", -38.062818, 145.119672, 2, db);
				addStation(25, "Boronia", -37.860477, 145.284393, 2, db);
				addStation(26, "Box Hill", -37.819219, 145.121433, 2, db);
				addStation(27, "Brighton Beach", -37.926740, 144.989233, 3, db);
				addStation(28, "Broadmeadows", -37.683055, 144.919611, 2, db);
				addStation(29, "Brunswick", -37.767718, 144.959580, 1, db);
				addStation(30, "Burnley", -37.827454, 145.006606, 1, db);
				addStation(31, "Burwood", -37.851565, 145.080506, 1, db);
				addStation(32, "Camberwell", -37.826555, 145.058661, 1, db);
				addStation(33, "Canterbury", -37.824483, 145.081233, 3, db);
				addStation(221, "Cardinia Road", -38.071291, 145.437452, 2, db);
				addStation(34, "Carnegie", -37.8909678, 145.0541747, 1, db);
				addStation(35, "Carrum", -38.075898, 145.122653, 2, db);
				addStation(36, "Caulfield", -37.877441, 145.042498, 1, db);
				addStation(37, "Chatham", -37.824144, 145.088609, 3, db);
				addStation(38, "Chelsea", -38.051957, 145.116038, 2, db);
				addStation(39, "Cheltenham", -37.967332, 145.055006, 2, db);
				addStation(40, "Clayton", -37.924676, 145.120532, 2, db);
				addStation(41, "Clifton Hill", -37.788660, 144.995426, 1, db);
				addStation(42, "Coburg", -37.742410, 144.963347, 1, db);
				addStation(43, "Collingwood", -37.804236, 144.993794, 1, db);
				addStation(44, "Coolaroo", -37.660970, 144.926000, 2, db);
				addStation(45, "Craigieburn", -37.602717, 144.943012, 2, db);
				addStation(46, "Cranbourne", -38.099997, 145.280662, 2, db);
				addStation(47, "Crib Point", -38.366119, 145.204068, 2, db);
				addStation(48, "Croxton", -37.764109, 144.997056, 1, db);
				addStation(49, "Croydon", -37.795446, 145.280578, 2, db);
				addStation(50, "Dandenong", -37.990461, 145.210687, 2, db);
				addStation(51, "Darebin", -37.774945, 145.038486, 1, db);
				addStation(52, "Darling", -37.868952, 145.062943, 3, db);
				addStation(53, "Deer Park", -37.777684, 144.771820, 2, db);
				addStation(54, "Dennis", -37.779191, 145.008250, 1, db);
				addStation(55, "Diamond Creek", -37.673302, 145.158479, 2, db);
				addStation(56, "Diggers Rest", -37.627752, 144.719981, 2, db);
				addStation(57, "Eaglemont", -37.763581, 145.053967, 3, db);
				addStation(58, "East Camberwell", -37.825705, 145.068352, 1, db);
				addStation(59, "East Malvern", -37.876932, 145.069381, 3, db);
				addStation(60, "East Richmond", -37.826421, 144.996431, 1, db);
				addStation(61, "Edithvale", -38.038057, 145.108520, 2, db);
				addStation(62, "Elsternwick", -37.884754, 145.000904, 1, db);
				addStation(63, "Eltham", -37.713746, 145.147711, 2, db);
				addStation(64, "Epping", -37.652729, 145.028672, 2, db);
				addStation(65, "Essendon", -37.756001, 144.916184, 1, db);
				addStation(66, "Fairfield", -37.779183, 145.016921, 1, db);
				addStation(67, "Fawkner", -37.714681, 144.960550, 3, db);
				addStation(68, "Ferntree Gully", -37.881573, 145.295189, 2, db);
				addStation(69, "Flagstaff", -37.812245, 144.955039, 1, db);
				addStation(70, "Flemington Bridge", -37.788160, 144.939284, 1, db);
				addStation(71, "Flemington Racecourse", -37.788131, 144.906835, 1, db);
				addStation(72, "Flinders Street", -37.8182146, 144.9672068, 1, db);
				addStation(73, "Footscray", -37.801097, 144.903174, 1, db);
				addStation(74, "Frankston", -38.142982, 145.126175, 2, db);
				addStation(75, "Gardenvale", -37.896695, 145.004170, 1, db);
				addStation(76, "Gardiner", -37.853283, 145.05167, 1, db);
				addStation(77, "Ginifer", -37.757210, 144.809352, 2, db);
				addStation(78, "Glen Iris", -37.859236, 145.058167, 1, db);
				addStation(79, "Glen Waverley", -37.879784, 145.163059, 2, db);
				addStation(80, "Glenbervie", -37.747231, 144.920907, 1, db);
				addStation(81, "Glenferrie", -37.821683, 145.036590, 1, db);
				addStation(82, "Glenhuntly", -37.889700, 145.042219, 1, db);
				addStation(83, "Glenroy", -37.704638, 144.917246, 3, db);
				addStation(84, "Gowrie", -37.700750, 144.958879, 2, db);
				addStation(85, "Greensborough", -37.704031, 145.108114, 2, db);
				addStation(86, "Hallam", -38.017739, 145.269767, 2, db);
				addStation(87, "Hampton", -37.938058, 145.001414, 2, db);
				addStation(88, "Hartwell", -37.843985, 145.075562, 1, db);
				addStation(89, "Hastings", -38.305590, 145.186002, 2, db);	
				addStation(90, "Hawksburn", -37.844549, 145.002047, 1, db);
				addStation(91, "Hawthorn", -37.821863, 145.023054, 1, db);
				addStation(92, "Heatherdale", -37.818910, 145.212793, 2, db);
				addStation(93, "Heathmont", -37.828316, 145.244557, 2, db);
				addStation(94, "Heidelberg", -37.757217, 145.060836, 3, db);
				addStation(95, "Heyington", -37.834712, 145.022679, 1, db);
				addStation(96, "Highett", -37.948321, 145.041799, 2, db);
				addStation(97, "Holmesglen", -37.874223, 145.091587, 3, db);
				addStation(98, "Hoppers Crossing", -37.883807, 144.699719, 2, db);
				addStation(99, "Hughesdale", -37.894624, 145.077088, 3, db);
				addStation(100, "Huntingdale", -37.910934, 145.102254, 3, db);
				addStation(101, "Hurstbridge", -37.639402, 145.192015, 2, db);
				addStation(102, "Ivanhoe", -37.768891, 145.045433, 3, db);
				addStation(103, "Jacana", -37.695133, 144.915855, 2, db);
				addStation(104, "Jewell", -37.774982, 144.958720, 1, db);
				addStation(218, "Jolimont", -37.816396, 144.982918, 1, db);
				addStation(105, "Jordanville", -37.873600, 145.112084, 2, db);
				addStation(106, "Kananook", -38.121706, 145.135397, 2, db);
				addStation(107, "Keilor Plains", -37.7296259, 144.7938175, 2, db);
				addStation(108, "Kensington", -37.793761, 144.930526, 1, db);
				addStation(109, "Keon Park", -37.694672, 145.011907, 2, db);
				addStation(110, "Kooyong", -37.839899, 145.033439, 1, db);	
				addStation(111, "Laburnum", -37.820777, 145.140704, 2, db);
				addStation(112, "Lalor", -37.665857, 145.017194, 2, db);
				addStation(113, "Laverton", -37.863796, 144.772209, 3, db);
				addStation(114, "Leawarra", -38.152028, 145.139524, 2, db);
				addStation(115, "Lilydale", -37.755519, 145.347707, 2, db);	
				addStation(220, "Lynbrook", -38.058031, 145.249704, 2, db);
				addStation(116, "Macaulay", -37.700967, 144.773923, 1, db);
				addStation(117, "Macleod", -37.726026, 145.069136, 2, db);
				addStation(118, "Malvern", -37.866020, 145.029014, 1, db);
				addStation(119, "McKinnon", -37.910305, 145.038313, 3, db);
				addStation(120, "Melbourne Central", -37.810013, 144.962683, 1, db);
				addStation(121, "Melton", -37.703291, 144.572550, 2, db);
				addStation(122, "Mentone", -37.981853, 145.065150, 2, db);
				addStation(123, "Merinda Park", -38.079031, 145.263532, 2, db);
				addStation(124, "Merlynston", -37.720932, 144.961310, 3, db);
				addStation(125, "Merri", -37.777865, 144.992975, 1, db);
				addStation(126, "Middle Brighton", -37.915096, 144.996343, 3, db);
				addStation(127, "Middle Footscray", -37.802527, 144.891666, 1 ,db);
				addStation(128, "Mitcham", -37.818019, 145.191981, 2, db);
				addStation(129, "Mont Albert", -37.819541, 145.105560, 3, db);
				addStation(130, "Montmorency", -37.715294, 145.121583, 2, db);
				addStation(131, "Moonee Ponds", -37.765707, 144.919163, 1, db);
				addStation(132, "Moorabbin", -37.934352, 145.036735, 2, db);
				addStation(133, "Mooroolbark", -37.784734, 145.312533, 2, db);
				addStation(134, "Mordialloc", -38.006571, 145.087645, 2, db);
				addStation(135, "Moreland", -37.754483, 144.961829, 1, db);
				addStation(136, "Morradoo", -38.353992, 145.189588, 2, db);
				addStation(137, "Mount Waverley", -37.875273, 145.128398, 2, db);
				addStation(138, "Murrumbeena", -36.558799700000002, 145.46899419999999, 1, db);
	    		addStation(139, "Narre Warren", -38.026620, 145.301910, 2, db);
				addStation(140, "Newmarket", -37.787327, 144.928984, 1, db);
				addStation(141, "Newport", -37.842720, 144.883604, 1, db);
				addStation(142, "Noble Park", -37.967441, 145.177196, 2, db);
				addStation(143, "North Brighton", -37.904879, 145.002603, 3, db);
				addStation(144, "North Melbourne", -37.806255, 144.941123, 1, db);
				addStation(145, "North Richmond", -37.809764899999999, 144.99285940000001, 1, db);
				addStation(146, "North Williamstown", -37.857333, 144.889062, 1, db);
				addStation(147, "Northcote", -37.769857, 144.995276, 1, db);
				addStation(148, "Nunawading", -37.820304, 145.177065, 2, db);
				addStation(149, "Oak Park", -37.718045, 144.921534, 3, db);
				addStation(150, "Oakleigh", -37.900378, 145.088301, 3, db);
				addStation(151, "Officer", -38.066134, 145.410989, 2, db);
				addStation(152, "Ormond", -37.903155, 145.039619, 3, db);
				addStation(153, "Pakenham", -38.080613, 145.486357, 2, db);
				addStation(154, "Parkdale", -37.993010, 145.076253, 2, db);
				addStation(155, "Parliament", -37.811982, 144.973464, 1, db);
				addStation(156, "Pascoe Vale", -37.730753, 144.928194, 3, db);
				addStation(157, "Patterson", -37.925048, 145.035486, 2, db);
				addStation(158, "Prahran", -37.849246, 144.989904, 1, db);
				addStation(159, "Preston", -37.738736, 145.000515, 3, db);
				addStation(160, "Regent", -37.728408, 145.002772, 3, db);
				addStation(161, "Reservoir", -37.716897, 145.006985, 3, db);
				addStation(162, "Richmond", -37.823712, 144.988627, 1, db);
				addStation(163, "Ringwood", -37.815956, 145.228844, 2, db);
				addStation(164, "Ringwood East", -37.811994, 145.249689, 2, db);
				addStation(165, "Ripponlea", -37.875914, 144.995221, 1, db);
				addStation(166, "Riversdale", -37.831484, 145.069656, 1, db);
				addStation(167, "Rockbank", -37.729119, 144.650778, 2, db);
				addStation(168, "Rosanna", -37.742929, 145.066149, 2, db);
				addStation(169, "Roxburgh Park", -37.6380529, 144.9355638, 2, db);
				addStation(170, "Royal Park", -37.781184, 144.952308, 1, db);
				addStation(171, "Rushall", -37.782884, 144.991920, 1, db);
				addStation(172, "Ruthven", -37.707890, 145.009418, 2, db);
				addStation(173, "Sandown Park", -37.956530, 145.162711, 2, db);
				addStation(174, "Sandringham", -37.950328, 145.004566, 2, db);
				addStation(175, "Seaford", -38.103913, 145.128227, 2, db);
				addStation(176, "Seaholme", -37.867794, 144.841167, 1, db);
				addStation(177, "Seddon", -37.808697, 144.895962, 1, db);
				addStation(178, "Showgrounds", -37.783543, 144.914923, 1, db);
				addStation(179, "Somerville", -38.225343, 145.176246, 2, db);
				addStation(180, "South Kensington", -37.799320, 144.923897, 1, db);
				addStation(219, "South Morang", -37.648996, 145.067663, 2, db);
				addStation(181, "South Yarra", -37.838770, 144.992252, 1, db);
				addStation(182, "Southern Cross", -37.816967, 144.950447, 1, db);
				addStation(183, "Spotswood", -37.830629, 144.885939, 1, db);
				addStation(184, "Springvale", -37.949795, 145.153829, 2, db);
				addStation(185, "St Albans", -37.744848, 144.800053, 2, db);
				addStation(186, "Stony Point", -38.374233, 145.221385, 2, db);
				addStation(187, "Strathmore", -37.743685, 144.927254, 1, db);
				addStation(188, "Sunbury", -37.579241, 144.727969, 2, db);
				addStation(189, "Sunshine", -37.787869, 144.832347, 3, db);
				addStation(190, "Surrey Hills", -37.823870, 145.099019, 3, db);
				addStation(191, "Watergardens", -37.7009673, 144.7739226, 2, db);
				addStation(192, "Syndal", -37.876231, 145.149446, 2, db);
				addStation(193, "Tecoma", -37.908115, 145.343000, 2, db);
				addStation(194, "Thomastown", -37.680338, 145.014287, 2, db);
				addStation(195, "Thornbury", -37.755040, 144.998589 , 1, db);			
				addStation(196, "Toorak", -37.850981, 145.014109, 1, db);
				addStation(197, "Tooronga", -37.849375, 145.041741, 1, db);
				addStation(198, "Tottenham", -37.7992677, 144.863217, 1, db);
				addStation(199, "Tyabb", -38.259808, 145.186464, 2, db);
				addStation(200, "Upfield", -37.666076, 144.946744, 2, db);
				addStation(201, "Upper Ferntree Gully", -37.892671, 145.307513, 2, db);
				addStation(202, "Upwey", -37.903672, 145.331310, 2, db);
				addStation(203, "Victoria Park", -37.799299, 144.994422, 1, db);
				addStation(204, "Watsonia", -37.710973, 145.083758, 2, db);
				addStation(205, "Wattle Glen", -37.663989, 145.181614, 2, db);
				addStation(206, "Werribee", -37.899381, 144.661117, 2, db);
				addStation(207, "West Footscray", -37.801796, 144.885331, 1, db);
				addStation(208, "West Richmond", -37.814951, 144.991415, 1, db);
				addStation(209, "Westall", -37.938542, 145.138891, 2, db);
				addStation(210, "Westgarth", -37.780617, 144.999231, 1, db);
				addStation(211, "Westona", -37.865136, 144.813161, 3, db);
				addStation(222, "Williams Landing", -37.869560, 144.748690, 2, db);
				addStation(212, "Williamstown", -37.868007, 144.906075, 1, db);
				addStation(213, "Williamstown Beach", -37.863995 ,144.894494, 1, db);
				addStation(214, "Willison", -37.835700, 145.070283, 1, db);
				addStation(215, "Windsor", -37.856045, 144.992031, 1, db);
				addStation(216, "Yarraman", -37.978397, 145.192182, 2, db);
				addStation(217, "Yarraville", -37.816178, 144.889774, 1, db);
			}
			
			/**
			 * Every station starts as not favourite, with inbound and outbound flags cleared.
			 */
			private void addStation(int station_id, String station_name, double latitude, double longitude, int zone, SQLiteDatabase db) {
				ContentValues cv = new ContentValues();
				cv.put(STATION_ID, station_id);
				cv.put(STATION_NAME, station_name);
				cv.put(LONGITUDE, longitude);
				cv.put(LATITUDE, latitude);
				cv.put(ZONE, zone);
				cv.put(FAVOURITE, 0);
				cv.put(INBOUND, 0);
				cv.put(OUTBOUND, 0);
				db.insert(STATION_TABLE, STATION_ID, cv);
			}
			
			/**
			 * Rows for a station and line pair; a label with "/" lists alternatives, and pairs
			 * with no row fall back to getPlatform's default.
			 */
			private void addPlatformNumbers(SQLiteDatabase db) {
				addPlatform(1, 15, "1/2", "1/2", db); // Aircraft
				addPlatform(2, 1, "1", "1", db); //Alamein
				addPlatform(5, 15, "1", "1", db); // Altona
				addPlatform(8, 6, "1", "2", db); // Armadale
				addPlatform(8, 12, "1", "2", db); // Armadale
				addPlatform(8, 4, "3", "4", db); // Armadale
				addPlatform(8, 10, "3", "4", db); // Armadale
				addPlatform(10, 1, "1", "1", db); // Ashburton
				addPlatform(12, 1, "1", "2/3", db); // Auburn
				addPlatform(12, 2, "1", "2/3", db); // Auburn
				addPlatform(12, 9, "1", "2/3", db); // Auburn
				addPlatform(15, 12, "1", "1", db); // Baxter
				addPlatform(18, 2, "1/2", "1/2", db); // Belgrave
				addPlatform(20, 6, "1/2", "2/3", db); // Bentleigh
				addPlatform(20, 12, "2", "3", db); // Bentleigh
				addPlatform(21, 12, "1", "1", db); // Berwick
				addPlatform(22, 12, "1", "1", db); // Bittern
				addPlatform(26, 2, "2/3", "3/4", db); // Box Hill
				addPlatform(26, 9, "2/3", "3/4", db); // Box Hill
				addPlatform(27, 11, "2", "3", db); // Brighton Beach
				addPlatform(30, 1, "1/2", "3/4", db); // Burnley
				addPlatform(30, 2, "1/2", "3/4", db); // Burnley
				addPlatform(30, 7, "1/2", "3/4", db); // Burnley
				addPlatform(30, 9, "1/2", "3/4", db); // Burnley
				addPlatform(31, 1, "1/2", "3/4", db); // Burwood
				addPlatform(31, 2, "1/2", "3/4", db); // Burwood
				addPlatform(31, 7, "1/2", "3/4", db); // Burwood
				addPlatform(31, 9, "1/2", "3/4", db); // Burwood
				addPlatform(32, 1, "1", "1/3", db); // Camberwell
				addPlatform(32, 2, "2", "2/3", db); // Camberwell
				addPlatform(32, 9, "2", "2/3", db); // Camberwell
				addPlatform(33, 2, "1", "2", db); // Canterbury
				addPlatform(33, 9, "2", "3", db); // Canterbury
				addPlatform(36, 6, "1", "2", db); // Caulfield
				addPlatform(37, 2, "1", "2", db); // Chatham
				addPlatform(37, 9, "2", "3", db); // Chatham
				addPlatform(39, 6, "1/2", "2/3", db);// Cheltenham
				addPlatform(45, 3, "1/2", "1/2", db); // Craigieburn
				addPlatform(46, 4, "1/2", "1/2", db); // Cranbourne
				addPlatform(47, 12, "1", "1", db); // Crib Point
				addPlatform(49, 9, "1", "2", db); // Croydon
				addPlatform(50, 10, "1", "3", db); // Dandenong
				addPlatform(55, 8, "1/2", "1", db);// Diamond Creek
				addPlatform(58, 2, "1", "2", db); // East Camberwell
				addPlatform(58, 9, "2", "3", db); // East Camberwell
				addPlatform(63, 8, "1/2", "1/2", db); // Eltham
				addPlatform(65, 3, "2", "3", db); // Essendon
				addPlatform(69, 1, "4", "4", db); // Flagstaff
				addPlatform(69, 2, "4", "4", db); // Flagstaff
				addPlatform(69, 3, "3", "3", db); // Flagstaff
				addPlatform(69, 4, "2", "2", db); // Flagstaff
				addPlatform(69, 5, "1", "1", db); // Flagstaff
				addPlatform(69, 6, "2", "2", db); // Flagstaff
				addPlatform(69, 7, "4", "4", db); // Flagstaff
				addPlatform(69, 8, "1", "1", db); // Flagstaff
				addPlatform(69, 9, "4", "4", db); // Flagstaff
				addPlatform(69, 10, "2", "2", db); // Flagstaff
				addPlatform(69, 11, "2", "2", db); // Flagstaff
				addPlatform(69, 13, "3", "3", db); // Flagstaff
				addPlatform(69, 14, "3", "3", db); // Flagstaff
				addPlatform(69, 15, "3", "3", db); // Flagstaff
				addPlatform(69, 16, "3", "3", db); // Flagstaff
				addPlatform(69, 17, "3", "3", db); // Flagstaff
				addPlatform(71, 17, "1/2", "1/2", db); // Flemington Racecourse
				addPlatform(72, 1, "2/3", "2/3", db); // Flinders Street
				addPlatform(72, 2, "2/3", "2/3", db); // Flinders Street
				addPlatform(72, 3, "4/5", "4/5", db); // Flinders Street
				addPlatform(72, 4, "6/7", "6/7", db); // Flinders Street
				addPlatform(72, 5, "1", "1", db); // Flinders Street
				addPlatform(72, 6, "8/9", "8/9", db); // Flinders Street
				addPlatform(72, 7, "2/3", "2/3", db); // Flinders Street
				addPlatform(72, 8, "1", "1", db); // Flinders Street
				addPlatform(72, 9, "2/3", "2/3", db); // Flinders Street
				addPlatform(72, 10, "6/7", "6/7", db); // Flinders Street
				addPlatform(72, 11, "13", "13", db); // Flinders Street
				addPlatform(72, 13, "4/5", "4/5", db); // Flinders Street
				addPlatform(72, 14, "4/5", "4/5", db); // Flinders Street
				addPlatform(72, 15, "5/10", "5/10", db); // Flinders Street
				addPlatform(72, 16, "5/10", "5/10", db); // Flinders Street
				addPlatform(72, 17, "10", "10", db); // Flinders Street
				addPlatform(73, 13, "1", "2", db); // Footscray
				addPlatform(73, 15, "5", "6", db); // Footscray
				addPlatform(73, 16, "5", "6", db); // Footscray
				addPlatform(82, 6, "1/2", "2/3", db); // Glenhuntly
				addPlatform(89, 12, "1", "1", db); // Hastings
				addPlatform(101, 8, "1", "1", db);// Hurstbridge
				addPlatform(113, 15, "1/2/3", "1/2/3", db); // Laverton
				addPlatform(114, 12, "1", "1", db); // Leawarra
				addPlatform(115, 9, "1/2", "1/2", db); // Lilydale
				addPlatform(117, 8, "1/3", "2", db); // Macleod
				addPlatform(118, 4, "3", "4", db); // Malvern
				addPlatform(118, 6, "1", "2", db); // Malvern
				addPlatform(118, 10, "3", "4", db); // Malvern
				addPlatform(119, 6, "1/2", "2/3", db); // McKinnon
				addPlatform(120, 1, "4", "4", db); // Melbourne Central
				addPlatform(120, 2, "4", "4", db); // Melbourne Central
				addPlatform(120, 3, "3", "3", db); // Melbourne Central
				addPlatform(120, 4, "2", "2", db); // Melbourne Central
				addPlatform(120, 5, "1", "1", db); // Melbourne Central
				addPlatform(120, 6, "2", "2", db); // Melbourne Central
				addPlatform(120, 7, "4", "4", db); // Melbourne Central
				addPlatform(120, 8, "1", "1", db); // Melbourne Central
				addPlatform(120, 9, "4", "4", db); // Melbourne Central
				addPlatform(120, 10, "2", "2", db); // Melbourne Central
				addPlatform(120, 11, "2", "2", db); // Melbourne Central
				addPlatform(120, 13, "3", "3", db); // Melbourne Central
				addPlatform(120, 14, "3", "3", db); // Melbourne Central
				addPlatform(120, 15, "3", "3", db); // Melbourne Central
				addPlatform(120, 16, "3", "3", db); // Melbourne Central
				addPlatform(120, 17, "3", "3", db); // Melbourne Central
				addPlatform(129, 2, "1/2", "2/3", db); // Mont Albert
				addPlatform(129, 9, "1/2", "2/3", db); // Mont Albert
				addPlatform(130, 8, "1", "1" , db); // Montmorency
				addPlatform(132, 6, "1/2", "2/3", db); // Moorabbin
				addPlatform(136, 12, "1", "1", db); // Morradoo
				addPlatform(144, 3, "1", "2/6", db); // North Melbourne 
				addPlatform(144, 13, "3", "4", db); // North Melbourne
				addPlatform(144, 14, "1", "2", db); // North Melbourne
				addPlatform(144, 15, "5", "4/6", db); // North Melbourne
				addPlatform(144, 16, "5", "6", db); // North Melbourne
				addPlatform(144, 17, "5", "6", db); // North Melbourne
				addPlatform(150, 4, "1/2", "2/3", db); // Oakleigh
				addPlatform(150, 10, "1/2", "2/3", db); // Oakleigh
				addPlatform(152, 6, "1/2", "2/3", db); // Ormond
				addPlatform(153, 10, "1/2", "1/2", db); // Pakenham
				addPlatform(155, 1, "4", "4" , db); // Parliament
				addPlatform(155, 2, "4", "4" , db); // Parliament
				addPlatform(155, 3, "3", "3" , db); // Parliament
				addPlatform(155, 4, "2", "2" , db); // Parliament
				addPlatform(155, 5, "1", "1" , db); // Parliament
				addPlatform(155, 6, "2", "2" , db); // Parliament
				addPlatform(155, 7, "4", "4" , db); // Parliament
				addPlatform(155, 8, "1", "1" , db); // Parliament
				addPlatform(155, 9, "4", "4" , db); // Parliament
				addPlatform(155, 10, "2", "2" , db); // Parliament
				addPlatform(155, 11, "2", "2" , db); // Parliament
				addPlatform(155, 13, "3", "3" , db); // Parliament
				addPlatform(155, 14, "3", "3" , db); // Parliament
				addPlatform(155, 15, "3", "3" , db); // Parliament
				addPlatform(155, 16, "3", "3" , db); // Parliament
				addPlatform(155, 17, "3", "3" , db); // Parliament
				addPlatform(157, 6, "1/2", "2/3", db); // Patterson
				addPlatform(162, 1, "7/8", "9/10", db); // Richmond
				addPlatform(162, 2, "7/8", "9/10", db); // Richmond
				addPlatform(162, 4, "5", "6", db); // Richmond
				addPlatform(162, 6, "3", "4", db); // Richmond
				addPlatform(162, 7, "7/8", "9/10", db); // Richmond
				addPlatform(162, 9, "7/8", "9/10", db); // Richmond
				addPlatform(162, 10, "5", "6", db); // Richmond
				addPlatform(162, 11, "1", "2", db); // Richmond
				addPlatform(163, 2, "1", "2", db); // Ringwood
				addPlatform(163, 9, "2", "3", db); // Ringwood
				addPlatform(176, 15, "1", "1", db); // Seaholme
				addPlatform(178, 17, "1", "1", db); // Showgrounds
				addPlatform(179, 12, "1", "1", db); // Somerville
				addPlatform(219, 5, "1/2", "1/2", db); // South Morang
				addPlatform(181, 4, "5", "6", db); // South Yarra
				addPlatform(181, 6, "3", "4", db); // South Yarra
				addPlatform(181, 10, "5", "6", db); // South Yarra
				addPlatform(181, 11, "1", "2", db); // South Yarra
				addPlatform(182, 1, "10", "10", db); // Southern Cross 
				addPlatform(182, 2, "10", "10", db); // Southern Cross
				addPlatform(182, 3, "11", "11", db); // Southern Cross
				addPlatform(182, 4, "12", "12", db); // Southern Cross
				addPlatform(182, 5, "9", "9", db); // Southern Cross
				addPlatform(182, 6, "12", "12", db); // Southern Cross
				addPlatform(182, 7, "10", "10", db); // Southern Cross
				addPlatform(182, 8, "9", "9", db); // Southern Cross
				addPlatform(182, 9, "10", "10", db); // Southern Cross
				addPlatform(182, 10, "12", "12", db); // Southern Cross
				addPlatform(182, 11, "12", "12", db); // Southern Cross
				addPlatform(182, 13, "11", "11", db); // Southern Cross
				addPlatform(182, 14, "11", "11", db); // Southern Cross
				addPlatform(182, 15, "13", "14", db); // Southern Cross
				addPlatform(182, 16, "13", "14", db); // Southern Cross
				addPlatform(182, 17, "13", "14", db); // Southern Cross
				addPlatform(186, 12, "1", "1", db);// Stony Point
				addPlatform(188, 13, "1/2", "1/2", db);// Sunbury
				addPlatform(199, 12, "1", "1", db);// Tyabb
				addPlatform(200, 14, "1", "1", db);// Upfield
				addPlatform(191, 13, "1/2" ,"3" ,db);// Watergardens
				addPlatform(206, 15, "1/2", "1/2", db);// Werribee
				addPlatform(209, 4, "1/2", "2/3", db);// Westall
				addPlatform(209, 10, "1/2", "2/3", db);// Westall
			}
			
			/**
			 * The platforms table has no key, so adding the same pair again leaves two rows and
			 * getPlatform uses the first.
			 */
			private void addPlatform(int station_id, int line_id, String inbound, String outbound, SQLiteDatabase db) {
				ContentValues cv = new ContentValues();
				cv.put(STATION_ID, station_id);
				cv.put(LINE_ID, line_id);
				cv.put(INBOUND, inbound);
				cv.put(OUTBOUND, outbound);
				db.insert(PLATFORM_TABLE, STATION_ID, cv);
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				
				// Every block runs when oldVersion is below its threshold, in order, so an old
				// install passes through all later steps in one call.
				Log.w("Train Trapper", "Upgrading database");
				// Also moves stations 72, 120, 69, 182 and 155 into zone 1.
				if (oldVersion < 2) {
					// Update changed line names
					db.execSQL("UPDATE " + LINE_TABLE + " SET " + LINE_NAME + "='Craigieburn' WHERE " + LINE_ID + "=3");
					db.execSQL("UPDATE " + STATION_TABLE + " SET " + ZONE + "=1 WHERE " + STATION_ID + " IN(72, 120, 69, 182, 155)");
				}
				if (oldVersion < 3) {
					// addLine writes the favourite column, so the lines table gets it here rather
					// than in the version 27 step.
					db.execSQL("ALTER TABLE " + LINE_TABLE + " ADD COLUMN " + FAVOURITE + " INT;");
					addLine(17, "Flemington Line", db);
				}
				// Copies the pairs out, rebuilds the table with a favourite column and copies them
				// back; the favourite stays null until the version 6 step sets it to 0.
				if (oldVersion < 5) {
					ArrayList<int[]> history = new ArrayList<int[]>();
			    	
					// Save history items
					String query = "SELECT " + ORIGIN_ID + ", " + DESTINATION_ID + " FROM " + HISTORY_TABLE;
	    			Cursor result = db.rawQuery(query, null);
		    		result.moveToFirst();
		    		
		    		while (!result.isAfterLast()) {
		    			int[] historyItem = new int[]{result.getInt(0), result.getInt(1)};
		    			history.add(historyItem);
		    			result.moveToNext();
		    		}
			    	result.close();
		    		
			    	// Delete old table
			    	db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);

			    	// Create new history table with favourite column
			        db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (" + ORIGIN_ID + " INT, " + DESTINATION_ID + " INT, " + FAVOURITE + " INT);");
			  
			        // Re-add history
			        for (int i = 0; i < history.size(); i++) {
			        	int[] historyItem = history.get(i);
			        	ContentValues cv = new ContentValues();
						cv.put(ORIGIN_ID, historyItem[0]);
						cv.put(DESTINATION_ID, historyItem[1]);
						db.insert(HISTORY_TABLE, ORIGIN_ID, cv); 
			        }
				}
				// Recreating the stations table loses station favourites, so history favourites
				// are reset to 0 to match.
				if (oldVersion < 6) {
					// Delete old stations tables
					db.execSQL("DROP TABLE IF EXISTS " + STATION_TABLE);
					// Create new stations table for favourites, with the inbound and outbound columns
					// that addStation writes, so the version 22 step is skipped for it
			        db.execSQL("CREATE TABLE " + STATION_TABLE + " (" + STATION_ID + " INT PRIMARY KEY, " + STATION_NAME + " TEXT, " + LONGITUDE + " DOUBLE, " + LATITUDE + " DOUBLE, " + ZONE + " INT, " + FAVOURITE + " INT, " + INBOUND + " INT, " + OUTBOUND + " INT);");
			        addStations(db);
			        db.execSQL("UPDATE " + HISTORY_TABLE + " SET " + FAVOURITE + "=0");
				}
				if (oldVersion < 7) {
		        	// The exception is ignored so an existing reminders table does not stop the
		        	// upgrade.
		        	try {
				        db.execSQL("CREATE TABLE " + REMINDER_TABLE + " (" + REMINDER_ID + " INT, " + STATION_NAME + " TEXT, " + DESTINATION + " TEXT, " + TIME_STRING + " TEXT, " + TRAIN_TIME + " TEXT, " +  ALARM_TIME + " LONG);");
		        	} catch (Exception ex) { }
				}
				// When the version 6 step just ran, these IDs already exist and the inserts fail
				// quietly, so no duplicates appear.
				if (oldVersion < 16) {
					addStation(219, "South Morang", -37.648996, 145.067663, 2, db);
					addStation(220, "Lynbrook", -38.058031, 145.249704, 2, db);
					addStation(221, "Cardinia Road", -38.071291, 145.437452, 2, db);
				}
				if (oldVersion < 17) {
					db.execSQL("UPDATE " + LINE_TABLE + " SET " + LINE_NAME + " = 'South Morang Line' WHERE " + LINE_ID + " = 5");
				}
				if (oldVersion < 20) {
					db.execSQL("UPDATE " + LINE_TABLE + " SET " + LINE_NAME + " = 'Sunbury Line' WHERE " + LINE_ID + " = 13");
				}
				if (oldVersion >= 6 && oldVersion < 22) {
					db.execSQL("ALTER TABLE " + STATION_TABLE + " ADD COLUMN " + INBOUND + " INT;");
					db.execSQL("ALTER TABLE " + STATION_TABLE + " ADD COLUMN " + OUTBOUND + " INT;");			
				}
				if (oldVersion < 24) {
					// SQLite treats identifiers without regard to case, so upper-case table and
					// column names reach the stations table.
					db.execSQL("UPDATE STATIONS SET LONGITUDE = 144.773923, LATITUDE = -37.700967 WHERE STATION_ID = 116");
					db.execSQL("UPDATE STATIONS SET LONGITUDE = 144.92600, LATITUDE = -37.66097 WHERE STATION_ID = 44");
				}
				if (oldVersion < 25) {
					addStation(222, "Williams Landing", -37.869560, 144.748690, 2, db);
			        // A new station needs fresh timetable data, so the app is told an update is
			        // needed.
			        AppData.setUpdateRequired(context, true);
				}
				if (oldVersion < 26) {
					db.execSQL("UPDATE STATIONS SET LONGITUDE = 144.7739226, LATITUDE = -37.7009673 WHERE STATION_ID = 191");
				}
				if (oldVersion >= 3 && oldVersion < 27) {
					db.execSQL("ALTER TABLE " + LINE_TABLE + " ADD COLUMN " + FAVOURITE + " INT;");
				}
				if (oldVersion < 28) {
					// Builds and seeds the platforms table for installs that predate it.
					db.execSQL("CREATE TABLE " + PLATFORM_TABLE + " (" + STATION_ID + " INT, " + LINE_ID + " INT, " + INBOUND + " TEXT, " + OUTBOUND + " TEXT);");

					addPlatformNumbers(db);
				}
				if (oldVersion < 29) {
					// Deleting before re-adding keeps these pairs single even when the version 28
					// step has just seeded them.
					db.execSQL("DELETE FROM " + PLATFORM_TABLE + " WHERE " + STATION_ID + " IN (12, 26)");
					addPlatform(12, 1, "1", "2/3", db);
					addPlatform(12, 2, "1", "2/3", db);
					addPlatform(12, 9, "1", "2/3", db);
					addPlatform(26, 2, "2/3", "3/4", db);
					addPlatform(26, 9, "2/3", "3/4", db);
					db.execSQL("DELETE FROM " + PLATFORM_TABLE + " WHERE " + STATION_ID + " = 72 AND " + LINE_ID + " = 3");
					addPlatform(72, 3, "4/5", "4/5", db);
				}
				if (oldVersion < 30) {
					db.execSQL("UPDATE STATIONS SET LONGITUDE = 144.891666, LATITUDE = -37.802527 WHERE STATION_ID = 127");
					db.execSQL("UPDATE STATIONS SET LONGITUDE = 144.885331, LATITUDE = -37.801796 WHERE STATION_ID = 207");
				}
				if (oldVersion < 31) {
					addPlatform(50, 10, "1", "3", db);
				}
			}
		}
 	
}
