/*
 * Holds a service ID paired with a delay value as an immutable Parcelable pair, so it can travel
 * between Android components.
 */
package com.lanvodor.traintimes.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * simple class to store the delays against a train
 */
public class Delay implements Parcelable {
    //region Members & Constants
    int serviceID;
    int delay;
    //endregion

    public Delay(int serviceID, int delay) {
        this.serviceID = serviceID;
        this.delay = delay;
    }

    public int getServiceID() {
        return serviceID;
    }

    public int getDelay() {
        return delay;
    }

    //region Parcelable
    private Delay(Parcel in){
        // Reads follow the same order as writeToParcel: serviceID first, then delay.
        serviceID = in.readInt();
        delay = in.readInt();
    }

    public static final Parcelable.Creator<Delay> CREATOR = new Parcelable.Creator<Delay>() {
        public Delay createFromParcel(Parcel in) {
            return new Delay(in);
        }

        public Delay[] newArray(int size) {
            return new Delay[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(serviceID);
        dest.writeInt(delay);
    }
    //endregion
}
