package com.weldaza.fma.model.views;

import java.util.Date;

/**
 * A class or appointment the member may review once it has ended. It travels as JSON in the review
 * alarm and notification, and its value (not its identity) names the alarm, so that rebuilding the same
 * event finds the alarm again to cancel it.
 */
public class ReviewEvent {

    public enum ReviewEventType {
        CLASS,
        APPOINTMENT
    }

    private int masterLocationId;
    private int userId;
    private int eventId;
    private String locationName;
    /**
     * Kept as milliseconds rather than a Date, so that equals and hashCode compare the value and
     * callers cannot change it.
     */
    private long endDate;
    private ReviewEventType type;

    /**
     * @param masterLocationId the studio's location, compared with the session's master location id
     * @param userId           the member the review is for
     * @param eventId          the class or appointment id
     * @param locationName     the studio (location) name shown in the notification
     */
    public ReviewEvent(int masterLocationId, int userId, int eventId, String locationName, Date endDate,
                       ReviewEventType type) {
        this.masterLocationId = masterLocationId;
        this.userId = userId;
        this.eventId = eventId;
        this.locationName = locationName;
        // A null end date is stored as 0. getEndDate then returns the epoch, not null, and two
        // events without an end date compare equal.
        this.endDate = endDate == null ? 0 : endDate.getTime();
        this.type = type;
    }

    public int getMasterLocationId() {
        return masterLocationId;
    }

    public int getUserId() {
        return userId;
    }

    public int getEventId() {
        return eventId;
    }

    public String getLocationName() {
        return locationName;
    }

    public Date getEndDate() {
        // A new Date on each call, so changing the returned Date never changes the event.
        return new Date(endDate);
    }

    public ReviewEventType getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReviewEvent)) {
            return false;
        }
        ReviewEvent event = (ReviewEvent) other;
        // All six fields must match. Keep this in step with hashCode, or the same event will no
        // longer find its alarm.
        return masterLocationId == event.masterLocationId
                && userId == event.userId
                && eventId == event.eventId
                && endDate == event.endDate
                && type == event.type
                && (locationName == null ? event.locationName == null : locationName.equals(event.locationName));
    }

    @Override
    public int hashCode() {
        int result = masterLocationId;
        result = 31 * result + userId;
        result = 31 * result + eventId;
        result = 31 * result + (locationName == null ? 0 : locationName.hashCode());
        // Folds the high and low 32 bits of the long into an int, the same way Long.hashCode does.
        result = 31 * result + (int) (endDate ^ (endDate >>> 32));
        // the enum by name: its identity hash would differ from one run of the app to the next
        result = 31 * result + (type == null ? 0 : type.name().hashCode());
        return result;
    }
}
