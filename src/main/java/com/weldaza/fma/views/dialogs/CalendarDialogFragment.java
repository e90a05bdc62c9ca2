/*
 * Shows a month calendar in an alert dialog, starting on the year, month and day given to
 * newInstance, and on OK passes the calendar's selected date to the listener. The selection
 * survives recreation because onSaveInstanceState writes it back under the same keys as the
 * arguments, so onCreateDialog reads either bundle the same way. The listener is held only in a
 * field, so after recreation it has to be set again with setListener.
 */
package com.weldaza.fma.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.weldaza.fma.views.widgets.calendarview.CalendarViewContract;

/**
 * Lets the member pick one day on a month calendar; OK hands the day to the listener.
 */
public class CalendarDialogFragment extends DialogFragment {

    private static final String ARG_YEAR = "CalendarDialogFragment.ARG_YEAR";
    private static final String ARG_MONTH = "CalendarDialogFragment.ARG_MONTH";
    private static final String ARG_DAY = "CalendarDialogFragment.ARG_DAY";

    private CalendarViewContract.OnDateSelectedListener listener;
    private CalendarView calendarView;

    public static CalendarDialogFragment newInstance(CalendarViewContract.OnDateSelectedListener listener,
                                                     int year, int month, int day) {
        CalendarDialogFragment fragment = new CalendarDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY, day);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public void setListener(CalendarViewContract.OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public CalendarView getCalendarView() {
        return calendarView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state wins over the arguments, so a recreated dialog shows the day last picked
        // rather than the starting day.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();

        calendarView = new CalendarView(requireActivity());
        calendarView.setSelectedDate(state.getInt(ARG_YEAR), state.getInt(ARG_MONTH), state.getInt(ARG_DAY));

        return new AlertDialog.Builder(requireActivity())
                .setView(calendarView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // With no listener, OK only closes the dialog.
                    if (listener != null) {
                        listener.onDateSelected(calendarView, calendarView.getSelectedYear(),
                                calendarView.getSelectedMonth(), calendarView.getSelectedDay());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // If the dialog was never built there is no calendar to read, so no keys are written.
        if (calendarView != null) {
            outState.putInt(ARG_YEAR, calendarView.getSelectedYear());
            outState.putInt(ARG_MONTH, calendarView.getSelectedMonth());
            outState.putInt(ARG_DAY, calendarView.getSelectedDay());
        }
    }
}
