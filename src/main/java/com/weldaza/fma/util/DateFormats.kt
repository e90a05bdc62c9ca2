package com.weldaza.fma.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormats {

    private val localeOverrides = mapOf<Locale, Locale>(
        Locale.CANADA_FRENCH to Locale.FRENCH,
        Locale.CHINA to Locale.UK,
        Locale.CHINESE to Locale.UK,
        Locale.SIMPLIFIED_CHINESE to Locale.UK,
        Locale.KOREA to Locale.UK,
        Locale.KOREAN to Locale.UK
    )

    @JvmStatic
    fun getTimeFormat(): DateFormat {
        return if (localeOverrides.containsKey(Locale.getDefault())) {
            DateFormat.getTimeInstance(DateFormat.SHORT, localeOverrides[Locale.getDefault()])
        } else {
            DateFormat.getTimeInstance(DateFormat.SHORT)
        }
    }

    /**
     * Returns a string formatted date as YYYY-MM-DD
     */
    @JvmStatic
    fun formatDate(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
    }

    /**
     * Formats time as HH:mm:ss
     */
    @JvmStatic
    fun formatTime(date: Date): String {
        return SimpleDateFormat("HH:mm:ss", Locale.US).format(date)
    }

    /**
     * Returns the abbreviated weekday name based on the day offset given.
     */
    @JvmStatic
    fun getWeekdayName(dayOffset: Int): String {
        val constantDate = Calendar.getInstance()
        // setting the same arbitrary year/month/day to constantDate b/c if we use
        // Calendar.getInstance() for each calendar day, the day names for the event list
        // can get misaligned with the calendar days.
        constantDate.set(2011, Calendar.AUGUST, 6, 0, 0, 0)
        constantDate.add(Calendar.DAY_OF_MONTH, dayOffset)
        return String.format("%ta", constantDate)
    }

}
