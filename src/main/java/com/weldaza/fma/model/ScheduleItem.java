/*
 * Describes one appointment slot: the staff member, session type and location, plus its start, end
 * and last bookable start times. It travels between Android components as a Parcelable.
 * writeToParcel writes the whole object as a single Gson JSON string, and CREATOR rebuilds the
 * object from that string. As a result, every field, nested objects included, goes through Gson
 * rather than through separate parcel writes.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Date;

/**
 * A bookable stretch of a staff member's time for one session type (an appointment slot).
 */
public class ScheduleItem implements Parcelable {

    /**
     * One shared Gson instance serves both directions; Gson instances are thread-safe, so this
     * static field can be used from any thread.
     */
    private static final Gson GSON = new Gson();

    private SessionType sessionType;
    private Staff staff;
    private Location location;
    private Date startDateTime;
    private Date endDateTime;
    private Date bookableEndDateTime;

    public ScheduleItem() {
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    /** The latest time an appointment may start in this stretch. */
    public Date getBookableEndDateTime() {
        return bookableEndDateTime;
    }

    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel source) {
            // Reads back the single string that writeToParcel wrote. It is also the only path
            // shown here that fills bookableEndDateTime, which has no setter.
            return GSON.fromJson(source.readString(), ScheduleItem.class);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this));
    }
}
