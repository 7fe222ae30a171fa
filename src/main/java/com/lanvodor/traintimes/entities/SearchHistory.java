/*
 * Records one searched origin and destination pair together with a changeable favourite flag. It
 * is Parcelable so history entries can cross between Android components.
 */
package com.lanvodor.traintimes.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchHistory implements Parcelable {
    //region Members
    String origin;
    String destination;
    boolean favourite;
    //endregion

    public SearchHistory(String origin, String destination, boolean favourite) {
        this.origin = origin;
        this.destination = destination;
        this.favourite = favourite;
    }

    public String getOrigin() {
        return origin;
    }

    public String getDestination() {
        return destination;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    //region Parcelable Implementation
    private SearchHistory(Parcel in){
        origin = in.readString();
        destination = in.readString();
        // The favourite flag travels as an int, with 1 for true and 0 for false, read in the same
        // order as writeToParcel.
        favourite = in.readInt()==1;
    }

    public static final Parcelable.Creator<SearchHistory> CREATOR = new Parcelable.Creator<SearchHistory>() {
        public SearchHistory createFromParcel(Parcel in) {
            return new SearchHistory(in);
        }

        public SearchHistory[] newArray(int size) {
            return new SearchHistory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(origin);
        dest.writeString(destination);
        dest.writeInt(favourite?1:0);
    }
    //endregion
}
