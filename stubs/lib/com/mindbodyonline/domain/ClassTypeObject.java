// Stand-in for the maker's domain model: a scheduled class as the screens show it.
package com.mindbodyonline.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.Gson;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassTypeObject implements Parcelable {

    private int id;
    private Location location;
    private Staff staff;
    private Room room;
    private Status status;
    private int waitlistID;
    private int waitlistPosition;
    private String name;
    private String description;
    private int classDescriptionId;
    private String date;
    private String startTime;
    private String endTime;
    private int capacity;
    private int numberRegistered;
    private Visit[] visits;
    private int classTypeId;

    public int getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getWaitlistID() {
        return waitlistID;
    }

    public void setWaitlistID(int waitlistID) {
        this.waitlistID = waitlistID;
    }

    public int getWaitlistPosition() {
        return waitlistPosition;
    }

    public void setWaitlistPosition(int waitlistPosition) {
        this.waitlistPosition = waitlistPosition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getClassDescriptionId() {
        return classDescriptionId;
    }

    public void setClassDescriptionId(int classDescriptionId) {
        this.classDescriptionId = classDescriptionId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /** The class's date ("yyyy-MM-dd") at its start time ("HH:mm:ss"). */
    public Date getStartDate() {
        return parse(startTime);
    }

    public Date getEndDate() {
        return parse(endTime);
    }

    private Date parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date + " " + time);
        } catch (ParseException e) {
            return null;
        }
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getNumberRegistered() {
        return numberRegistered;
    }

    public void setNumberRegistered(int numberRegistered) {
        this.numberRegistered = numberRegistered;
    }

    public Visit[] getVisits() {
        return visits;
    }

    public void setVisits(Visit[] visits) {
        this.visits = visits;
    }

    public Integer getClassTypeId() {
        return classTypeId;
    }

    public void setClassTypeId(int classTypeId) {
        this.classTypeId = classTypeId;
    }

    private String prerequisiteNotes;
    private boolean cancelled;
    private boolean substitute;

    public void setId(int id) {
        this.id = id;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPrerequisiteNotes() {
        return prerequisiteNotes;
    }

    /** The instructor stands in for the class's usual one. */
    public boolean isSubstitute() {
        return substitute;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The status text, as the analytics events report it. */
    public String getStatusEnum() {
        return status == null ? null : status.getStatus();
    }

    /** A class without a time of its own (start and end the same, or not given). */
    public boolean isClassTimeTBD() {
        return startTime == null || endTime == null || startTime.equals(endTime);
    }

    public boolean onTheWaitlist() {
        return waitlistID > 0;
    }

    /** Full with no waitlist to join: the "Class Full" states. */
    public boolean isFull() {
        return status != null && (status.getId() == 5 || status.getId() == 19);
    }

    /** The waitlist can be joined: the "Can add to waitlist" states. */
    public boolean isWaitlistable() {
        return status != null && (status.getId() == 6 || status.getId() == 17 || status.getId() == 20);
    }

    public CharSequence getFormattedDescription() {
        return description == null ? "" : Html.fromHtml(description);
    }

    /** Takes over every value of the newer copy of this class. */
    public void updateClassObject(ClassTypeObject newer) {
        if (newer == null) {
            return;
        }
        id = newer.id;
        location = newer.location;
        staff = newer.staff;
        room = newer.room;
        status = newer.status;
        waitlistID = newer.waitlistID;
        waitlistPosition = newer.waitlistPosition;
        name = newer.name;
        description = newer.description;
        classDescriptionId = newer.classDescriptionId;
        date = newer.date;
        startTime = newer.startTime;
        endTime = newer.endTime;
        capacity = newer.capacity;
        numberRegistered = newer.numberRegistered;
        visits = newer.visits;
        classTypeId = newer.classTypeId;
        prerequisiteNotes = newer.prerequisiteNotes;
        cancelled = newer.cancelled;
        substitute = newer.substitute;
    }

    /**
     * Without a pricing option that pays for it, a bookable class needs one bought first (8) and a
     * waitlistable one too (17).
     */
    public void updateClassStatusWithPaymentStatus(ClassPaymentStatus paymentStatus) {
        if (paymentStatus == null || status == null || paymentStatus.isPrepaid()) {
            return;
        }
        if (status.getId() == 1) {
            status.setId(8);
        } else if (status.getId() == 6) {
            status.setId(17);
        }
    }

    // Parcelable: the class travels as its JSON form
    private static final Gson GSON = new Gson();

    public static final Parcelable.Creator<ClassTypeObject> CREATOR = creator(ClassTypeObject.class);

    protected static <T extends ClassTypeObject> Parcelable.Creator<T> creator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return GSON.fromJson(source.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this));
    }
}
