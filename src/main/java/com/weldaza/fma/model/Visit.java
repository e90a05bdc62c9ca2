/*
 * A booking of a class or appointment, kept as plain fields with getters and setters and filled
 * from the booking lists and the check-in answer. It crosses a Parcel as one JSON string that Gson
 * writes and reads back, so every field travels, nested staff and location included, with no field
 * order to keep in step. Equality and the hash look at the id alone.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Date;

/**
 * A member's booking of a class.
 */
public class Visit implements Parcelable {

    private long id;
    private String name;
    private Date startDateTime;
    /**
     * Null when the answer did not say; VisitValidator.isSignedIn counts only TRUE as signed in.
     */
    private Boolean signedIn;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Boolean getSignedIn() {
        return signedIn;
    }

    // What a visit read from the SOAP visit lists carries
    private Date endDateTime;
    private Integer classID;
    private Integer appointmentID;
    private Staff staff;
    private Location location;
    /**
     * Null when unknown; only TRUE marks the visit cancelled in VisitValidator.
     */
    private Boolean lateCancelled;
    private boolean visitTimeTBD;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setSignedIn(Boolean signedIn) {
        this.signedIn = signedIn;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public Integer getClassID() {
        return classID;
    }

    public void setClassID(Integer classID) {
        this.classID = classID;
    }

    public Integer getAppointmentID() {
        return appointmentID;
    }

    public void setAppointmentID(Integer appointmentID) {
        this.appointmentID = appointmentID;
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

    public Boolean getLateCancelled() {
        return lateCancelled;
    }

    public void setLateCancelled(Boolean lateCancelled) {
        this.lateCancelled = lateCancelled;
    }

    /** Whether the studio has not set the time yet (enrolments "time TBD"). */
    public boolean isVisitTimeTBD() {
        return visitTimeTBD;
    }

    public void setVisitTimeTBD(boolean visitTimeTBD) {
        this.visitTimeTBD = visitTimeTBD;
    }

    /** Visits are the same when their ids are: notification and alarm ids are made from the hash. */
    @Override
    public boolean equals(Object other) {
        // A null argument or any non-Visit gives false; two visits with the same id but different
        // names or times are equal.
        return other instanceof Visit && ((Visit) other).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id, so it agrees with equals; for example, id 5
        // hashes to 5.
        return Long.hashCode(id);
    }

    public static final Creator<Visit> CREATOR = new Creator<Visit>() {
        @Override
        public Visit createFromParcel(Parcel in) {
            // Expects exactly the one string that writeToParcel wrote; Gson fills the fields by
            // reflection, without running a constructor.
            return new Gson().fromJson(in.readString(), Visit.class);
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object, nested objects included, goes as a single string, which is the only
        // thing createFromParcel reads back.
        dest.writeString(new Gson().toJson(this));
    }
}
