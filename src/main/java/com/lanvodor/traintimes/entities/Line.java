/*
 * Models a train line with its name, ID, version, favourite flag and a service status with detail
 * lines. The status string is matched case-insensitively against fixed constants to produce
 * display text and a drawable resource. getMetroLineID maps the line ID to a fixed external code.
 * Parceling writes the details as a count followed by the array, so unparcelling can size the
 * array first.
 */
package com.lanvodor.traintimes.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvodor.traintimes.R;

import java.util.Locale;

public class Line implements Parcelable  {
    //region Status Constants
    public static final String GOOD_SERVICE = "good";
    public static final String MINOR_DELAYS = "minor";
    public static final String MAJOR_DELAYS = "major";
    public static final String WORKS_ALERT = "works";
    public static final String SUSPENDED = "suspended";
    public static final String TRAVEL_ALERT = "travel";
    /**
     * The status before any update arrives; neither status lookup recognises it.
     */
    public static final String NOT_SET = "";
    //endregion

    //region Members
    String name;
    int id;
    String version = NOT_SET;
    /**
     * Never set by the constructor, so a new line has status NOT_SET until setStatus is called.
     */
    String status = NOT_SET;
    boolean favourite;
    String[] statusDetails;
    //endregion

    public Line(String name, int id, String version, boolean favourite) {
        this.name = name;
        this.id = id;
        this.version = version;
        this.favourite = favourite;
    }

    public String getName() {
        return name;
    }

    public String getShortNameLower(){
        // Lowercases the name, drops " line", then removes every space. For example, "Upper Valley
        // Line" becomes "upper valley" and then "uppervalley".
        return name.toLowerCase(Locale.ENGLISH).replace(" line" , "").replace(" ", "");
    }
    
    public int getID() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusDescription(){
        String statusDescription = null;

        // A status that is null, NOT_SET or unrecognised gives null.
        if (status == null){
            return null;
        }else{
            if (status.equalsIgnoreCase(Line.GOOD_SERVICE)) {
                statusDescription = "Good Service";
            } else if (status.equalsIgnoreCase(Line.MINOR_DELAYS)) {
                statusDescription = "Minor Delays";
            } else if (status.equalsIgnoreCase(Line.MAJOR_DELAYS)) {
                statusDescription = "Major Delays";
            } else if (status.equalsIgnoreCase(Line.WORKS_ALERT)) {
                statusDescription = "Works Alert";
            } else if (status.equalsIgnoreCase(Line.SUSPENDED)) {
                statusDescription = "Suspended";
            } else if (status.equalsIgnoreCase(Line.TRAVEL_ALERT)) {
                statusDescription = "Travel Alert";
            }
        }

        return statusDescription;
    }

    public int getStatusImageResource() {
        int statusImageResourceID = 0;

        // A status that is null, NOT_SET or unrecognised gives 0, which is not a drawable ID.
        if (status == null){
            return 0;
        }else{
            if (status.equalsIgnoreCase(Line.GOOD_SERVICE)) {
                statusImageResourceID = R.drawable.service_good;
            } else if (status.equalsIgnoreCase(Line.MINOR_DELAYS)) {
                statusImageResourceID = R.drawable.service_minor_delays;
            } else if (status.equalsIgnoreCase(Line.MAJOR_DELAYS)) {
                statusImageResourceID = R.drawable.service_major_delays;
            } else if (status.equalsIgnoreCase(Line.WORKS_ALERT)) {
                statusImageResourceID = R.drawable.service_works_alert;
            } else if (status.equalsIgnoreCase(Line.SUSPENDED)) {
                statusImageResourceID = R.drawable.service_suspended;
            } else if (status.equalsIgnoreCase(Line.TRAVEL_ALERT)) {
                statusImageResourceID = R.drawable.service_travel_alert;
            }
        }

        return statusImageResourceID;
    }

    public void setStatus(String statusMessage){
        status = statusMessage;
    }

    public String[] getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(String[] statusDetails) {
        this.statusDetails = statusDetails;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * IDs 1 to 17 map to fixed strings, and any other ID returns null.
     */
    public String getMetroLineID(){
        String lineID = null;
        switch (id){
            case 1:
                lineID = "82";
                break;
            case 2:
                lineID = "84";
                break;
            case 3:
                lineID = "85";
                break;
            case 4:
                lineID = "86";
                break;
            case 5:
                lineID = "87";
                break;
            case 6:
                lineID = "88";
                break;
            case 7:
                lineID = "89";
                break;
            case 8:
                lineID = "90";
                break;
            case 9:
                lineID = "91";
                break;
            case 10:
                lineID = "92";
                break;
            case 11:
                lineID = "93";
                break;
            case 12:
                lineID = "94";
                break;
            case 13:
                lineID = "95";
                break;
            case 14:
                lineID = "96";
                break;
            case 15:
                lineID = "97";
                break;
            case 16:
                lineID = "98";
                break;
            case 17:
                lineID = "18294";
                break;
        }
        return lineID;
    }

    //region Parcelable Implementation
    private Line(Parcel in){
        id = in.readInt();
        name = in.readString();
        version = in.readString();
        status = in.readString();
        favourite = in.readInt() == 1;

        // The count comes first so the array can be sized before readStringArray fills it. A count
        // of 0 means no array was written, so none is read, and an unparcelled line then has an
        // empty array rather than null.
        int statusDetailsSize = in.readInt();
        statusDetails = new String[statusDetailsSize];

        if (statusDetails.length>0){
            in.readStringArray(statusDetails);
        }
    }

    public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
        public Line createFromParcel(Parcel in) {
            return new Line(in);
        }

        public Line[] newArray(int size) {
            return new Line[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor: id, name, version, status, favourite,
        // then the details count and array.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(version);
        dest.writeString(status);
        dest.writeInt(favourite ? 1 : 0);

        // A null or empty details array is written as a single 0 count with no array after it.
        if (statusDetails!=null && statusDetails.length>0){
            dest.writeInt(statusDetails.length);
            dest.writeStringArray(statusDetails);
        }else{
            dest.writeInt(0);
        }
    }
    //endregion
}
