/*
 * A Robolectric test of the appointment schedule. It opens Appointments from the drawer, moves
 * forward day by day to a Tuesday, and checks the rows: a one-text header for each program,
 * followed by that program's time slots with their instructor. slotRows waits for the schedule to
 * load and collects its rows, and browseToNextTuesday uses it to wait between clicks.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ScheduleFragmentTest extends AppTestCase {

    /** The rows the appointment schedule shows, once loaded. */
    static List<View> slotRows(Activity main) {
        // Waits until the appointment fragment is shown, has finished refreshing and its
        // RecyclerView has an adapter.
        waitFor("the appointment schedule", () -> shownFragment(main) instanceof ScheduleFragment
                && !((ScheduleFragment) shownFragment(main)).isRefreshing()
                && ((RecyclerView) shownFragment(main).getView().findViewById(android.R.id.list)).getAdapter() != null);
        RecyclerView list = shownList(main);
        List<View> rows = new ArrayList<>();
        // Collects only the children the RecyclerView has laid out, not every item in its adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Moves the schedule forward, a day at a time, to the first Tuesday two days ahead or more (Ben Hughes sees clients on Tuesdays). */
    static void browseToNextTuesday(Activity main) {
        Calendar day = Calendar.getInstance();
        // Keeps day in step with the shown day and returns only when at least two days have passed
        // and the day is a Tuesday. From a Sunday, it stops after two clicks; from a Monday, it
        // passes the next day's Tuesday (ahead 1) and stops at ahead 8.
        for (int ahead = 1; ; ahead++) {
            slotRows(main);
            shownFragment(main).getView().findViewById(R.id.schedule_next_day).performClick();
            day.add(Calendar.DAY_OF_MONTH, 1);
            if (ahead >= 2 && day.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                return;
            }
        }
    }

    @Test
    public void browseAppointmentsByDateGroupedByProgram() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        Activity main = settle(launch());
        openDrawerItem(main, "Appointments");
        String today = ((TextView) shownFragment(main).getView().findViewById(R.id.schedule_day)).getText().toString();

        browseToNextTuesday(main);

        List<String> rows = new ArrayList<>();
        for (View row : slotRows(main)) {
            rows.add(String.join(" | ", texts(row)));
        }
        // Header rows hold only the program name; slot rows join the time range, service and
        // instructor with " | ".
        assertEquals(Arrays.asList("Physio Assessment", "8:00 AM – 11:00 AM | Physio Assessment | Ben Hughes",
                "Private Pilates", "12:00 PM – 3:00 PM | Private Pilates | Amy Clark",
                "12:00 PM – 3:00 PM | Reformer 1:1 | Amy Clark"), rows);
        assertNotEquals(today, ((TextView) shownFragment(main).getView().findViewById(R.id.schedule_day)).getText().toString());
    }
}
