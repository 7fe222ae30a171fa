/*
 * Pairs a station ID and a line ID with inbound and outbound strings, and is immutable once built.
 * Parcelable support lets it pass between Android components.
 */
package com.lanvodor.traintimes.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Platform implements Parcelable  {
    //region Members
    int stationId;
    int lineId;
    String inbound;
    String outbound;
    //endregion

    public Platform(int stationId, int lineId, String inbound, String outbound) {
        this.stationId = stationId;
        this.lineId = lineId;
        this.inbound = inbound;
        this.outbound = outbound;
    }

    public int getStationId() {
        return stationId;
    }

    public int getLineId() {
        return lineId;
    }

    public String getInbound() {
        return inbound;
    }

    public String getOutbound() {
        return outbound;
    }

    //region Parcelable
    private Platform(Parcel in){
        // Reads must match the write order in writeToParcel: stationId, lineId, inbound, outbound.
        stationId = in.readInt();
        lineId = in.readInt();
        inbound = in.readString();
        outbound = in.readString();
    }

    public static final Parcelable.Creator<Platform> CREATOR = new Parcelable.Creator<Platform>() {
        public Platform createFromParcel(Parcel in) {
            return new Platform(in);
        }

        public Platform[] newArray(int size) {
            return new Platform[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stationId);
        dest.writeInt(lineId);
        dest.writeString(inbound);
        dest.writeString(outbound);
    }
    //endregion
}
