/*
 * Holds one scheduled class (place, instructor, room, waitlist entry, state, times, web capacity
 * and visits), exposed through getters only, and passes it between Android components as a
 * Parcelable. The parcel carries the whole object as one JSON string made by Gson, so nested
 * objects such as Location and Staff travel without being Parcelable themselves.
 */
package com.weldaza.fma.model;

import java.util.Date;
import java.util.List;

/**
 * A scheduled class as the Connect API returns it.
 */
public class ClassData implements android.os.Parcelable {

    public enum ClassState {
        AVAILABLE, NOT_AVAILABLE, CANCELED, FULL, RESERVED, HAS_WAITLIST
    }

    private Integer id;
    private int classScheduleId;
    private Location location;
    private Staff staff;
    private Resource resource;
    private WaitlistEntry waitlistEntry;
    private ClassState classState;
    private ClassDescription classDescription;
    private Date startDateTime;
    private Date endDateTime;
    /**
     * Boxed like id, so each may be null and must be checked before unboxing or arithmetic;
     * classScheduleId, a primitive, reads 0 when no value was set.
     */
    private Integer webCapacity;
    private Integer webBooked;
    private List<Visit> visits;

    public Integer getId() {
        return id;
    }

    public int getClassScheduleId() {
        return classScheduleId;
    }

    public Location getLocation() {
        return location;
    }

    public Staff getStaff() {
        return staff;
    }

    public Resource getResource() {
        return resource;
    }

    public WaitlistEntry getWaitlistEntry() {
        return waitlistEntry;
    }

    public ClassState getClassState() {
        return classState;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public Integer getWebCapacity() {
        return webCapacity;
    }

    public Integer getWebBooked() {
        return webBooked;
    }

    public List<Visit> getVisits() {
        return visits;
    }

    /** The room a class is held in. */
    public static class Resource {

        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    // Why a class of a recurring booking was not booked, and handing classes between screens
    private List<String> messages;

    /** The server's messages for this class in a booking answer; empty when it was booked. */
    public List<String> getMergedMessages() {
        // The field starts as null and has no setter here, so unless a JSON read such as CREATOR's
        // fills it, callers get null.
        return messages;
    }

    public static final Creator<ClassData> CREATOR = new Creator<ClassData>() {
        @Override
        public ClassData createFromParcel(android.os.Parcel in) {
            // Reads the single string that writeToParcel wrote; both sides use a default Gson, so
            // a change to the JSON form on one side must be matched on the other, and a null
            // string yields null.
            return new com.google.gson.Gson().fromJson(in.readString(), ClassData.class);
        }

        @Override
        public ClassData[] newArray(int size) {
            // An array of nulls of the requested size, as Parcelable.Creator requires.
            return new ClassData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(new com.google.gson.Gson().toJson(this));
    }
}
