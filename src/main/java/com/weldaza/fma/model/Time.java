package com.weldaza.fma.model;

import java.util.Date;

/**
 * A bookable appointment time: when it starts and when it ends.
 */
public class Time {

    private Date startDateTime;
    private Date endDateTime;

    public Time() {
    }

    public Time(Date startDateTime, Date endDateTime) {
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }
}
