// Stand-in for the maker's domain model: a scheduled class as the screens show it.
package com.mindbodyonline.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ClassTypeObject {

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

    public Room getRoom() {
        return room;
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
}
