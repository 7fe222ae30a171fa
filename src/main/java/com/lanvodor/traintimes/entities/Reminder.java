/*
 * Stores the data for a reminder: an ID, station name, destination, display time text, an int time
 * and a long alarm time. The fields are fixed at construction and are read through getters.
 * Parcelable support writes and reads them in one fixed order so a reminder can cross between
 * Android components.
 */
package com.lanvodor.traintimes.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object to store information about a reminder
 */
public class Reminder implements Parcelable {
    int id;
    String stationName;
    String destination;
    String timeString;
    int time;
    long alarmTime;

    public Reminder(int id, String stationName, String destination, String timeString, int time, long alarmTime) {
        this.id = id;
        this.stationName = stationName;
        this.destination = destination;
        this.timeString = timeString;
        this.time = time;
        this.alarmTime = alarmTime;
    }

    public int getID() {
        return id;
    }

    public String getStationName() {
        return stationName;
    }

    public String getDestination() {
        return destination;
    }

    public String getTimeString() {
        return timeString;
    }

    public int getTime() {
        return time;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    //region Parcelable
    private Reminder(Parcel in){
        // The order mirrors writeToParcel exactly. The first four values are read as an int and
        // three strings, and the last two as an int and a long; any mismatch would shift every
        // later field.
        id = in.readInt();
        stationName = in.readString();
        destination = in.readString();
        timeString = in.readString();

        time = in.readInt();
        alarmTime = in.readLong();
    }

    public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(stationName);
        dest.writeString(destination);
        dest.writeString(timeString);
        dest.writeInt(time);
        dest.writeLong(alarmTime);
    }
    //endregion
}
