/*
 * Models a station with its name, ID, zone, favourite flag, inbound and outbound flags,
 * coordinates and a mutable distance. It can produce a fresh Location for distance checks and a
 * Geofence keyed by its ID. The distance starts at 0 and is filled in by callers, such as the
 * nearest search in StationSelectorDialog, which StationComparator then sorts by. Parcelable
 * support writes every field in a fixed order.
 */
package com.lanvodor.traintimes.entities;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

public class Station implements Parcelable {
    //region Members
    String name;
    int id;
    int zone;
    int distance;
    double longitude;
    double latitude;
    boolean favourite;
    boolean inbound;
    boolean outbound;
    //endregion

    public Station(Location loc, String name, int id, int zone, boolean favourite, boolean inbound, boolean outbound) {
        // A null location leaves the coordinates at 0,0. The selector's section header rows are
        // built this way.
        if (loc!=null){
            this.longitude = loc.getLongitude();
            this.latitude = loc.getLatitude();
        }

        this.name = name;
        this.id = id;
        this.zone = zone;
        this.favourite = favourite;
        this.inbound = inbound;
        this.outbound = outbound;
    }

    public String getGeofenceID(){
        return "traintimes.location." + getID();
    }

    public Geofence toGeofence(){
        // Builds a circular fence with a 300 m radius at the station's coordinates that never
        // expires. It triggers on both enter and exit and is identified by getGeofenceID, so two
        // stations with the same ID would share a fence ID.
        return new Geofence.Builder()
                .setRequestId(getGeofenceID())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(latitude, longitude, 300)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    public Location getLocation() {
        // Each call returns a new Location, so changing it does not alter the station.
        Location loc = new Location("Train Trapper");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        return loc;
    }

    public String getName() {
        return name;
    }

    public int getID() {
        return id;
    }

    public int getZone() {
        return zone;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public boolean Inbound() {
        return inbound;
    }

    public boolean Outbound() {
        return outbound;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public void setIO(boolean inbound, boolean outbound){
        this.inbound = inbound;
        this.outbound = outbound;
    }

    //region Parcelable Implementation
    private Station(Parcel in){
        name = in.readString();
        id = in.readInt();
        zone = in.readInt();
        distance = in.readInt();
        favourite = in.readInt()==1;
        // Latitude is read before longitude, matching writeToParcel. The distance also travels, so
        // a parcelled copy keeps its last computed value.
        latitude = in.readDouble();
        longitude = in.readDouble();
        inbound = in.readInt()==1;
        outbound = in.readInt()==1;
    }

    public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeInt(zone);
        dest.writeInt(distance);
        dest.writeInt(favourite?1:0);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(inbound?1:0);
        dest.writeInt(outbound?1:0);
    }
    //endregion
}
