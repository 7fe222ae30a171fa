/*
 * Holds one scheduled train departure at a station, with an optional destination time, target
 * stop, platform, flags, a nested sub-train and a list of favourite stops, and lets Android pass
 * it between components as a Parcelable. Times are stored as integers in HHMM form, and values of
 * 2400 or more run past midnight. convertTimeToString turns such a value into 24-hour or 12-hour
 * text. getMinsDifference reads that text back and compares it with the device clock to get the
 * minutes until departure, which getDepartingText turns into a status line. writeToParcel and the
 * private Parcel constructor must handle the fields in exactly the same order, recursing into
 * favouriteStops and subTrain.
 */
package com.lanvodor.traintimes.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvodor.traintimes.R;

import java.util.ArrayList;
import java.util.Calendar;

public class TrainTime implements Parcelable {

    int lineID;
    int serviceID;
    /**
     * Departure time as an HHMM integer, for example 1914 for 19:14; values of 2400 or more are
     * reduced by 2400 when shown.
     */
    int time;
    int stationID;
    String direction;
    String lineName;
    String destination;
    String stationName;
    String dayCode;
    String platform;
    /**
     * Uses the same HHMM encoding as time, and stays 0 until setDestinationTime is called.
     */
    int destinationTime;
    int stopNumber;
    int targetStationID;
    String targetStationName;
    /**
     * A nested TrainTime carried through the parcel with writeParcelable and readParcelable.
     */
    TrainTime subTrain;
    /**
     * Starts empty and is replaced by a new list when unparcelling, so it is not null after either
     * constructor.
     */
    ArrayList<TrainTime> favouriteStops = new ArrayList<TrainTime>();
    /**
     * Defaults to 1 unless setZone is called.
     */
    int zone = 1;
    boolean express = false;
    boolean isLoop = false;

    /**
     * Platform, destination time, target station and sub-train are not set here and keep their
     * defaults until their setters run.
     */
    public TrainTime(int stationID, int serviceID, int lineID, int stopNumber, String direction, int time, String lineName, String destination, String stationName, String dayCode) {
        this.stationID = stationID;
        this.serviceID = serviceID;
        this.lineID = lineID;
        this.stopNumber = stopNumber;
        this.direction = direction;
        this.time = time;
        this.lineName = lineName;
        this.destination = destination;
        this.stationName = stationName;
        this.dayCode = dayCode;
    }

    public int getStationID() {
        return stationID;
    }

    public int getServiceID() {
        return serviceID;
    }

    public int getLineID() {
        return lineID;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public String getDirection() {
        return direction;
    }

    public int getTime() {
        return time;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Returns the departure time as a string in the given time format (for example, 7:14 PM).
     */
    public String getTimeString(int timeFormat) {
        return convertTimeToString(time, timeFormat);
    }

    public String getDestinationTimeString(int timeFormat) {
        return convertTimeToString(destinationTime, timeFormat);
    }

    public String getLineName() {
        return lineName;
    }

    public String getDestination() {
        return destination;
    }

    public String getStationName() {
        return stationName;
    }

    public String getDayCode() {
        return dayCode;
    }

    public void setDestinationTime(int destinationTime) {
        this.destinationTime = destinationTime;
    }

    public int getDestinationTime() {
        return destinationTime;
    }

    public void setSubTrain(TrainTime subTrain) {
        this.subTrain = subTrain;
    }

    public TrainTime getSubTrain() {
        return this.subTrain;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public int getZone() {
        return zone;
    }

    public void setExpress(boolean express) {
        this.express = express;
    }

    public boolean isExpress() {
        return express;
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    public boolean isLoop() {
        return isLoop;
    }

    public void setTarget(int targetStationID, String targetStationName) {
        this.targetStationID = targetStationID;
        this.targetStationName = targetStationName;
    }

    public int getTargetStationID() {
        return targetStationID;
    }

    public String getTargetStationName() {
        return targetStationName;
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addFavouriteStop(TrainTime stop) {
        favouriteStops.add(stop);
    }

    /**
     * Returns the list this object holds, so any change a caller makes to it also changes what
     * writeToParcel sends.
     */
    public ArrayList<TrainTime> getFavouriteStops() {
        return favouriteStops;
    }

    /**
     * This function is used to convert a number into the time string.
     * <p/>
     * Subtract 2400 from any value >= 2400.
     * <p/>
     * Format 2 gives a 24-hour time (HH:MM), any other format a 12-hour time with AM/PM.
     */
    public static String convertTimeToString(int time, int format) {
        String timeString;
        // Subtracts 2400 and recurses until the value is below 2400, so 2515 is formatted as 115
        // and 4830 as 30.
        if (time >= 2400) {
            timeString = convertTimeToString(time - 2400, format);
        } else {
            // The digit count picks the layout: one or two digits mean hour 0 with minutes only,
            // three mean a one-digit hour and four a two-digit hour.
            timeString = String.valueOf(time);
            if (format == 2) {
                if (timeString.length() == 1) {
                    // For example, 5 becomes "00:05" and 45 becomes "00:45".
                    timeString = "00:0" + timeString;
                } else if (timeString.length() == 2) {
                    timeString = "00:" + timeString;
                } else if (timeString.length() == 3) {
                    // For example, 714 becomes "07:14".
                    timeString = "0" + timeString.substring(0, 1) + ":" + timeString.substring(1, 3);
                } else {
                    timeString = timeString.substring(0, 2) + ":" + timeString.substring(2, 4);
                }
            } else {
                if (timeString.length() == 1) {
                    // Hour 0 is shown as 12 AM, so 5 becomes "12:05 AM".
                    timeString = "12:0" + timeString + " AM";
                } else if (timeString.length() == 2) {
                    timeString = "12:" + timeString + " AM";
                } else if (timeString.length() == 3) {
                    // For example, 714 becomes "07:14 AM".
                    timeString = "0" + timeString.substring(0, 1) + ":" + timeString.substring(1, 3) + " AM";
                } else {
                    // With four digits, the first two are the hour.
                    int hours = Integer.parseInt(timeString.substring(0, 2));
                    if (hours == 12) {
                        // For example, 1230 becomes "12:30 PM".
                        timeString = "12:" + timeString.substring(2, 4) + " PM";
                    } else if (hours > 12) {
                        hours -= 12;
                        // For example, 1914 gives hours 7 and becomes "7:14 PM", with no leading
                        // zero.
                        timeString = hours + ":" + timeString.substring(2, 4) + " PM";
                    } else {
                        // For example, 1045 becomes "10:45 AM".
                        timeString = timeString.substring(0, 2) + ":" + timeString.substring(2, 4) + " AM";
                    }
                }
            }

        }

        return timeString;

    }

    /**
     * Gets a user-friendly message describing the train's departure.
     * A live delay of -1 means the train is cancelled.
     */
    public String getDepartingText(Context context, int timeFormat, int liveDelay) {
        // The minutes are worked out before the cancel check, but the result is not used when
        // liveDelay is -1.
        int mins = getMinsDifference(liveDelay);

        if (liveDelay == -1) {
            return getTimeString(timeFormat) + " - " + context.getString(R.string.cancelled);
        } else if (mins == 0) {
            // Exactly zero minutes reads as departing now, more than zero as departing in N
            // minutes, and fewer than zero as departed, with the sign flipped to show how long
            // ago.
            return getTimeString(timeFormat) + " - " + context.getString(R.string.departing_platform) + " " + platform + " " + context.getString(R.string.now);
        } else if (mins > 0) {
            return getTimeString(timeFormat) + " - " + context.getString(R.string.departing_platform) + " " + platform + " " + context.getString(R.string.in) + " " + mins + " " + context.getString(R.string.mins);
        } else {
            return getTimeString(timeFormat) + " - " + context.getString(R.string.departed) + " " + platform + " left " + (mins * -1) + " " + context.getString(R.string.minsAgo);
        }
    }

    /**
     * Gives the minutes from the current device time to the scheduled departure, plus liveDelay;
     * the result is negative once the departure time has passed.
     */
    public int getMinsDifference(int liveDelay) {
        // Format 2 always yields "HH:MM", so characters 0 to 2 hold the hour and 3 to 5 the
        // minute.
        String trainTime = getTimeString(2);
        int hourOfDeparture = Integer.parseInt(trainTime.substring(0, 2));
        int minuteOfDeparture = Integer.parseInt(trainTime.substring(3, 5));
        int hoursDiff = 0;
        int minsDiff;

        // Values past 2800, that is after 04:00 on the next day, get 24 hours added back, so 2915
        // gives the string "05:15" and hour 29.
        if (getTime() > 2800) {
            hourOfDeparture += 24;
        }

        Calendar now = Calendar.getInstance();
        hoursDiff = hourOfDeparture - now.get(Calendar.HOUR_OF_DAY);

        // Handle departures and current times on either side of midnight
        if (hourOfDeparture <= 4 && now.get(Calendar.HOUR_OF_DAY) > 4) {
            hoursDiff = (hourOfDeparture + 24) - now.get(Calendar.HOUR_OF_DAY);
        } else if (hourOfDeparture > 20 && now.get(Calendar.HOUR_OF_DAY) <= 4) {
            hoursDiff = (hourOfDeparture) - (now.get(Calendar.HOUR_OF_DAY) + 24);
        }

        minsDiff = minuteOfDeparture - now.get(Calendar.MINUTE);

        // The hour and minute parts may have opposite signs: 1 hour and -15 minutes gives 45.
        return (hoursDiff * 60) + minsDiff + liveDelay;
    }

    /**
     * Must read fields in the same order writeToParcel writes them; the booleans arrive as the
     * ints 1 or 0.
     */
    private TrainTime(Parcel in) {
        stopNumber = in.readInt();
        stationID = in.readInt();
        serviceID = in.readInt();
        lineID = in.readInt();
        lineName = in.readString();
        direction = in.readString();
        time = in.readInt();
        destination = in.readString();
        stationName = in.readString();
        destinationTime = in.readInt();
        dayCode = in.readString();
        targetStationID = in.readInt();
        targetStationName = in.readString();
        zone = in.readInt();
        platform = in.readString();
        express = in.readInt() == 1;
        isLoop = in.readInt() == 1;

        favouriteStops = new ArrayList<TrainTime>();
        // Fills the list by calling CREATOR for each stop, so nested stops are rebuilt
        // recursively.
        in.readTypedList(favouriteStops, TrainTime.CREATOR);

        // Uses TrainTime's class loader to rebuild the nested sub-train.
        subTrain = in.readParcelable(TrainTime.class.getClassLoader());
    }

    /**
     * Android's Parcel and Bundle code rebuilds instances through this creator, and readTypedList
     * above uses it for favourite stops.
     */
    public static final Parcelable.Creator<TrainTime> CREATOR = new Parcelable.Creator<TrainTime>() {
        public TrainTime createFromParcel(Parcel in) {
            return new TrainTime(in);
        }

        public TrainTime[] newArray(int size) {
            return new TrainTime[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the object carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the fields in the exact order the Parcel constructor reads them; any change must
        // be made in both places.
        out.writeInt(stopNumber);
        out.writeInt(stationID);
        out.writeInt(serviceID);
        out.writeInt(lineID);
        out.writeString(lineName);
        out.writeString(direction);
        out.writeInt(time);
        out.writeString(destination);
        out.writeString(stationName);
        out.writeInt(destinationTime);
        out.writeString(dayCode);
        out.writeInt(targetStationID);
        out.writeString(targetStationName);
        out.writeInt(zone);
        out.writeString(platform);
        out.writeInt(express ? 1 : 0);
        out.writeInt(isLoop ? 1 : 0);

        out.writeTypedList(favouriteStops);

        out.writeParcelable(subTrain, flags);
    }
}
