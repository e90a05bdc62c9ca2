package com.weldaza.fma.util;

import java.util.Calendar;

/**
 * Calendar helpers.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** Sets the calendar to the start of its day (midnight). */
    public static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
