/*
 * Shows a schedule list that starts on today's date, groups entries by program when the gym
 * settings ask for it, collapses the calendar on each resume and logs taps on session-type
 * segments.
 */
package com.weldaza.fma.views.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.adapters.schedule.ScheduleAdapter;
import com.weldaza.fma.views.adapters.schedule.ScheduleLoader;

import java.util.Date;

/** Schedule fragment */
public class ScheduleFragment extends ScheduleListFragment<ScheduleAdapter> {

    @Override
    protected void createAdapter() {
        // The shared calendar is reset to now before the adapter is built, so the schedule opens
        // on today.
        getCalendar().setTime(new Date());
        setAdapter(new ScheduleAdapter(getActivity(), getSession(), adapterListener));
    }

    @Override
    public void onAdapterReady(ScheduleLoader<?> loader, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super.onAdapterReady(loader, adapter);

        final GymSettings gymSettings = getSession() != null && getSession().getGymInfo() != null ? getSession().getGymInfo().getSettings() : null;
        // A null grouping flag, or missing settings, leaves the source ungrouped.
        if (gymSettings != null && gymSettings.getGroupAppointmentsPrograms() != null && gymSettings.getGroupAppointmentsPrograms()) {
            getSource().groupByProgram();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after the superclass resume, so the calendar is collapsed every time the screen
        // returns.
        setCalendarExpanded(false);
    }

    @Override
    public void onSegmentTapped(Object segment) {
        super.onSegmentTapped(segment);

        // Track Service category and Appointment type IDs
        if (segment != null && segment instanceof SessionType) {
            SessionType type = (SessionType) segment;
            AnalyticsTracker.getInstance().trackEventArgs("(Schedule) | Tapped Segment",
                    new Object[]{"Program type", "Appointment",
                    "Service category ID", type.getProgramID(),
                    "Appointment type ID", type.getId()}
            );
        }
    }
}
