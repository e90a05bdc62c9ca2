/*
 * Keeps one Calendar as the shown day, moves it a day at a time from the previous and next
 * buttons, or sets it from the CalendarView, which a tap on the day label opens and closes. Each
 * change goes through changed(), which redraws the label and calendar through show() and then
 * passes the same Calendar to the listener.
 */
package com.weldaza.fma.views.fragments;

import android.view.View;
import android.widget.CalendarView;
import android.widget.TextView;

import com.weldaza.mightypilates.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * The day picker above a schedule list: previous day, the day shown (a tap opens a month calendar),
 * next day.
 */
class ScheduleDayBar {

    interface OnDayChangedListener {
        void onDayChanged(Calendar day);
    }

    /**
     * The caller's Calendar is changed in place, so the listener gets this same object on every
     * change, not a copy.
     */
    private final Calendar day;
    private final TextView dayView;
    private final CalendarView calendarView;
    private final OnDayChangedListener listener;

    ScheduleDayBar(View root, Calendar day, OnDayChangedListener listener) {
        this.day = day;
        this.listener = listener;
        dayView = root.findViewById(R.id.schedule_day);
        calendarView = root.findViewById(R.id.schedule_calendar);
        root.findViewById(R.id.schedule_previous_day).setOnClickListener(v -> move(-1));
        root.findViewById(R.id.schedule_next_day).setOnClickListener(v -> move(1));
        dayView.setOnClickListener(v -> setExpanded(calendarView.getVisibility() != View.VISIBLE));
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            // Calendar months are zero-based, as CalendarView reports them, so the picked month is
            // passed through unchanged.
            this.day.set(year, month, dayOfMonth);
            setExpanded(false);
            changed();
        });
        show();
    }

    private void move(int days) {
        // add rolls over month and year ends, so one day after the last day of a month gives the
        // first day of the next.
        day.add(Calendar.DAY_OF_MONTH, days);
        changed();
    }

    private void changed() {
        show();
        listener.onDayChanged(day);
    }

    void show() {
        dayView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(day.getTime()));
        // The calendar is moved without animation or centering, so it opens on the shown day.
        calendarView.setDate(day.getTimeInMillis(), false, false);
    }

    void setExpanded(boolean expanded) {
        calendarView.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
