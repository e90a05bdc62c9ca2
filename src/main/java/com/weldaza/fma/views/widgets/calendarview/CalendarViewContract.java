package com.weldaza.fma.views.widgets.calendarview;

/**
 * What a month calendar offers its screen: a selected date, and word when the member picks another.
 * Months are counted from 0, as in {@link java.util.Calendar}.
 */
public interface CalendarViewContract {

    void setSelectedDate(int year, int month, int day);

    int getSelectedYear();

    int getSelectedMonth();

    int getSelectedDay();

    void setOnDateSelectedListener(OnDateSelectedListener listener);

    interface OnDateSelectedListener {
        void onDateSelected(CalendarView view, int year, int month, int day);
    }
}
