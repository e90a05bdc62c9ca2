/*
 * Wraps the platform CalendarView and keeps its own copy of the selected year, month and day,
 * starting at today. A member's tap goes through select, which stores the date, moves the calendar
 * and then calls the listener. setSelectedDate stores and moves the calendar without notifying
 * anyone.
 */
package com.weldaza.fma.views.widgets.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Calendar;

/**
 * A month calendar to pick one day from. It keeps the selected day and reports each pick to its listener.
 */
public class CalendarView extends FrameLayout implements CalendarViewContract {

    private final android.widget.CalendarView calendar;
    private OnDateSelectedListener listener;

    private int year;
    private int month;
    private int day;
    private boolean showing;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        calendar = new android.widget.CalendarView(context);
        addView(calendar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        day = today.get(Calendar.DAY_OF_MONTH);

        // The showing flag ignores date changes the calendar reports while setSelectedDate is
        // moving it, so only a member's pick is treated as a selection.
        calendar.setOnDateChangeListener((view, pickedYear, pickedMonth, pickedDay) -> {
            if (!showing) {
                select(pickedYear, pickedMonth, pickedDay);
            }
        });
    }

    @Override
    public void setSelectedDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        Calendar date = Calendar.getInstance();
        // Clearing removes the current time of day, so the millis point to the start of the chosen
        // day. The month is 0-based, so 0 is January.
        date.clear();
        date.set(year, month, day);
        showing = true;
        // The finally block resets the flag even if setDate throws. Otherwise every later tap
        // would be ignored.
        try {
            calendar.setDate(date.getTimeInMillis(), false, true);
        } finally {
            showing = false;
        }
    }

    /** Selects a day as the member's tap does, and tells the listener. */
    public void select(int year, int month, int day) {
        // The date is stored before notifying, so the listener's calls to the getters see the new
        // date.
        setSelectedDate(year, month, day);
        if (listener != null) {
            listener.onDateSelected(this, year, month, day);
        }
    }

    @Override
    public int getSelectedYear() {
        return year;
    }

    @Override
    public int getSelectedMonth() {
        return month;
    }

    @Override
    public int getSelectedDay() {
        return day;
    }

    @Override
    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }
}
