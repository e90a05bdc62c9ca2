/*
 * Holds one appointment's fields and passes them between components as a Parcelable, writing the
 * whole object as a single Gson JSON string and reading it back the same way.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Date;

/**
 * A member's appointment with a staff member: its session type, time, place and notes.
 */
public class Appointment implements Parcelable {

    /**
     * Boxed, so a missing id stays null rather than becoming 0.
     */
    private Integer id;
    private String status;
    private SessionType sessionType;
    private Staff staff;
    private Location location;
    private Date startDateTime;
    private Date endDateTime;
    private String notes;

    /**
     * The setters and Gson fill the fields; the constructor sets nothing.
     */
    public Appointment() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    /**
     * Notes have a setter but no getter here; they still travel in the parcel because Gson writes
     * every non-null field.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            // Reads back the one string writeToParcel wrote, so both sides must agree that the
            // parcel holds exactly that string at this position; the nested session type, staff
            // and location are rebuilt by Gson from the JSON.
            return new Gson().fromJson(in.readString(), Appointment.class);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializes the whole object graph, nested members included; the Date fields go through
        // Gson's default date text, so reading must use a Gson set up the same way.
        dest.writeString(new Gson().toJson(this));
    }
}
