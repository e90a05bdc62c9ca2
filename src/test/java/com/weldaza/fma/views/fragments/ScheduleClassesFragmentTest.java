package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.Schedule;

public class ScheduleClassesFragmentTest extends AppTestCase {

    /** The schedule's rows once it has loaded, each as its texts joined by " | ". */
    public static List<String> rows(Activity main) {
        // The getView() != null check comes before findViewById. Since && stops at the first
        // false, the lookup never runs on a fragment that has no view yet.
        waitFor("the schedule", () -> shownFragment(main) instanceof ScheduleListFragment && shownFragment(main).getView() != null
                && !((ScheduleListFragment<?>) shownFragment(main)).isRefreshing()
                && ((RecyclerView) shownFragment(main).getView().findViewById(android.R.id.list)).getAdapter() != null);
        return listRows(main);
    }

    /** The stand-in's classes of the day, as the schedule should show them. */
    private List<String> expected(LocalDate day) {
        List<String> rows = new ArrayList<>();
        // Passing the same day as both start and end limits the result to that one day's classes.
        for (JsonObject cls : new Schedule(standIn.state()).classes("5001", day, day)) {
            // Spots left is capacity minus booked; for example, 10 and 7 give 3. That number both
            // picks the plural form and fills the string.
            int open = cls.get("capacity").getAsInt() - cls.get("booked").getAsInt();
            rows.add(time(cls.get("start").getAsString()) + " – " + time(cls.get("end").getAsString()) + " | "
                    + cls.getAsJsonObject("description").get("name").getAsString() + " | "
                    + cls.getAsJsonObject("staff").get("name").getAsString() + " | "
                    + app().getResources().getQuantityString(R.plurals.schedule_spots_left, open, open));
        }
        return rows;
    }

    private static String time(String dateTime) {
        // The stored ISO date-time is read as a local time and turned into a Timestamp, so that
        // the app's time format can format it in the default zone.
        return DateFormats.getTimeFormat().format(java.sql.Timestamp.valueOf(LocalDateTime.parse(dateTime)));
    }

    @Test
    public void theScheduleShowsADayOfClassesAndMovesToTheNext() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        Activity main = settle(launch());
        assertTrue(shownFragment(main) instanceof ScheduleClassesFragment);
        List<String> today = rows(main);
        // For today, only the last shown row is checked, and only by suffix against the last
        // expected class.
        assertTrue(today.toString(), today.get(today.size() - 1).endsWith(expected(LocalDate.now()).get(expected(LocalDate.now()).size() - 1)));

        main.findViewById(R.id.schedule_next_day).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The day header must show tomorrow in the locale's FULL date style.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(tomorrow.getTime()),
                ((TextView) main.findViewById(R.id.schedule_day)).getText().toString());
        List<String> next = rows(main);
        // The first row is left out; the remaining rows must equal the expected ones exactly and
        // in order.
        assertEquals(expected(LocalDate.now().plusDays(1)), next.subList(1, next.size()));
    }

    @Test
    public void theInstructorFilterKeepsTheirClassesOnly() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        // Giving class schedule 22 all seven weekdays makes it occur on any day, which the
        // next-day row count after filtering depends on.
        standIn.state().find("classSchedules", "id", 22).add("days", com.google.gson.JsonParser.parseString("[1,2,3,4,5,6,7]"));
        Activity main = settle(launch());
        rows(main);
        main.findViewById(R.id.schedule_filter).performClick();
        // Reads WindowManagerGlobal's private mViews list by reflection and treats the last added
        // window as the menu the filter button opened.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = listIn(windows.get(windows.size() - 1));
        menu.performItemClick(null, 0, menu.getItemIdAtPosition(0));
        // Idles the main looper so the dialog opened by the menu choice is shown before it is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ListView staff = message().findViewById(R.id.staffListView);
        staff.setItemChecked(0, false); // Amy Clark
        message().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<String> rows = rows(main);
        // Two rows remain: the list's first row and Ben Hughes's Reformer Pilates class.
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("Reformer Pilates | Ben Hughes"));
        main.findViewById(R.id.schedule_next_day).performClick(); // the filter stays
        assertEquals(2, rows(main).size());
    }

    private static ListView listIn(View view) {
        // A depth-first search that returns the first ListView found, starting with the view
        // itself. It returns null when there is none; a view that is not a ViewGroup ends the loop
        // at once.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static androidx.appcompat.app.AlertDialog message() {
        return ScheduleClassDetailFragmentTest.message();
    }
}
