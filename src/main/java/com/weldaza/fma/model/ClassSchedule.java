/*
 * Holds a class's recurring schedule. It travels between components as a single Gson JSON string
 * in a Parcel, and it turns its seven weekday flags into short day names for display.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The recurring schedule of a class: what, where, with whom, at what time, on which weekdays and
 * between which dates.
 */
public class ClassSchedule implements Parcelable {

    /**
     * One shared Gson instance serves both parcel directions; Gson keeps no per-call state.
     */
    private static final Gson GSON = new Gson();

    private Integer id;
    private ClassDescription classDescription;
    private Location location;
    private Staff staff;
    private Date startTime;
    private Date endTime;
    private Date startDate;
    private Date endDate;
    /**
     * Boxed, so a day flag may be null; getDaysOfWeekString treats null like false and leaves that
     * day out.
     */
    private Boolean daySunday;
    private Boolean dayMonday;
    private Boolean dayTuesday;
    private Boolean dayWednesday;
    private Boolean dayThursday;
    private Boolean dayFriday;
    private Boolean daySaturday;

    public Integer getId() {
        return id;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public Location getLocation() {
        return location;
    }

    public Staff getStaff() {
        return staff;
    }

    /** The time of day the classes start (its date part is not meaningful). */
    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** The weekdays the class runs on, Monday first, by their abbreviated names ("Mon"). */
    public Map<String, Boolean> getDaysOfWeekString() {
        // The two arrays are paired by index, Monday first, so the map keeps Monday-to-Sunday
        // order whatever the device's first day of the week.
        Boolean[] days = {dayMonday, dayTuesday, dayWednesday, dayThursday, dayFriday, daySaturday, daySunday};
        int[] weekdays = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        Map<String, Boolean> names = new LinkedHashMap<>();
        // Setting DAY_OF_WEEK moves this calendar to that weekday; only the weekday matters,
        // because just its name is printed.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < days.length; i++) {
            if (Boolean.TRUE.equals(days[i])) {
                calendar.set(Calendar.DAY_OF_WEEK, weekdays[i]);
                // %ta prints the abbreviated weekday name in the default locale, such as "Mon" in
                // English. Only running days are put, so a class on Monday and Friday yields
                // {Mon=true, Fri=true} and no value is ever false.
                names.put(String.format("%ta", calendar.getTime()), true);
            }
        }
        return names;
    }

    public static final Creator<ClassSchedule> CREATOR = new Creator<ClassSchedule>() {
        @Override
        public ClassSchedule createFromParcel(Parcel source) {
            // Reads the single JSON string that writeToParcel wrote, rebuilding the nested
            // description, location and staff through Gson.
            return GSON.fromJson(source.readString(), ClassSchedule.class);
        }

        @Override
        public ClassSchedule[] newArray(int size) {
            return new ClassSchedule[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Date fields travel as Gson's default date text, so both ends must use Gson configured
        // alike.
        dest.writeString(GSON.toJson(this));
    }
}
