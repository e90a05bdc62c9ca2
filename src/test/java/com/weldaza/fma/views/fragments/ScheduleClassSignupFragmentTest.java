package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.dialogs.BookingSummaryDialogFragment;
import com.weldaza.fma.views.dialogs.CalendarDialogFragment;
import com.weldaza.mightypilates.R;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleClassSignupFragmentTest extends AppTestCase {

    /**
     * Starts at the current time and only becomes the shown Monday inside openRecurringBooking.
     * JUnit 4 creates a new test instance for each test method, so every test starts from the
     * current time again.
     */
    private final Calendar monday = Calendar.getInstance();

    /** From the class schedule, opens the recurring booking of next Monday's Reformer Pilates (Mon, Wed, Fri). */
    private Activity openRecurringBooking() throws Exception {
        Activity main = signedInMain();
        monday.setTimeZone(TimeZone.getDefault()); // the test's zone, set after this field was made
        // A do-while always moves at least one day. If today is Sunday, one click reaches Monday;
        // if today is Monday, seven clicks reach the next Monday. classList waits for each day to
        // load before the next click.
        do {
            classList(main);
            shownFragment(main).getView().findViewById(R.id.schedule_next_day).performClick();
            // Calendar.add rolls over month and year ends, so monday stays on the same day the
            // schedule shows.
            monday.add(Calendar.DAY_OF_MONTH, 1);
        } while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        RecyclerView list = classList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Reformer Pilates")) {
                list.getChildAt(i).performClick();
            }
        }
        // Waits for the class detail screen and for its book-multiple button to be visible before
        // clicking it.
        waitFor("the class", () -> shownFragment(main) instanceof ScheduleClassDetailFragment
                && shownFragment(main).getView().findViewById(R.id.book_multiple).getVisibility() == View.VISIBLE);
        shownFragment(main).getView().findViewById(R.id.book_multiple).performClick();
        // The signup screen counts as ready only once no dialog is showing over it.
        waitFor("its schedule", () -> shownFragment(main) instanceof ScheduleClassSignupFragment && dialog() == null);
        return main;
    }

    private static RecyclerView classList(Activity main) {
        // Checks three things before returning: the list fragment is shown, it is no longer
        // refreshing, and its RecyclerView has an adapter.
        waitFor("the classes", () -> shownFragment(main) instanceof ScheduleListFragment
                && !((ScheduleListFragment<?>) shownFragment(main)).isRefreshing()
                && ((RecyclerView) shownFragment(main).getView().findViewById(android.R.id.list)).getAdapter() != null);
        return shownList(main);
    }

    private static ListView rows(Activity main) {
        return shownFragment(main).getView().findViewById(R.id.class_reservation_list);
    }

    private static void tap(ListView list, int position) {
        // Builds the row's view from the adapter and passes the position as both the position and
        // the item id of the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitFor("the tap", () -> true);
    }

    /** Ticks and unticks weekdays (Mon, Wed, Fri) in the days dialog and confirms. */
    private static void toggleDays(Activity main, int... days) {
        // Row 1 opens the days dialog. Each given position toggles that weekday in its list, and
        // the positive button confirms the choice.
        tap(rows(main), 1);
        for (int day : days) {
            tap(((AlertDialog) dialog()).getListView(), day);
        }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void chooseEndDate(Activity main, Calendar end) {
        tap(rows(main), 3);
        // The end date is set on every CalendarDialogFragment the activity holds, then confirmed
        // with the positive button.
        for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CalendarDialogFragment) {
                ((CalendarDialogFragment) fragment).getCalendarView().setSelectedDate(
                        end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
            }
        }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static String rowText(Activity main, int position) {
        // Index 1 is the row's second text, the value the assertions compare against.
        return texts(rows(main).getAdapter().getView(position, null, rows(main))).get(1);
    }

    @Test
    public void bookMondaysAndWednesdaysForTwoWeeks() throws Exception {
        Activity main = openRecurringBooking();
        // Position 1 is Wednesday. The "Mon - Wed" assertion below expects Monday to be ticked
        // already.
        toggleDays(main, 1);
        Calendar end = (Calendar) monday.clone();
        // With an end nine days after the Monday, the matching dates are Mon+0, Wed+2, Mon+7 and
        // Wed+9, which is the count of 4 in row 4.
        end.add(Calendar.DAY_OF_MONTH, 9);
        chooseEndDate(main, end);
        assertEquals("Mon - Wed", rowText(main, 1));
        assertEquals("4", rowText(main, 4));

        shownFragment(main).getView().findViewById(R.id.class_reservation_recurring).performClick();
        waitFor("the summary", () -> dialog() != null && ((FragmentActivity) main).getSupportFragmentManager().getFragments()
                .stream().anyMatch(f -> f instanceof BookingSummaryDialogFragment));

        assertEquals(4, standIn.state().array("visits").size());
        String summary = texts(dialog().getWindow().getDecorView()).toString();
        // A split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences. For example, "x Reformer Pilates y Reformer Pilates" splits into
        // 3 parts, giving 2. The whole summary text serves as the failure message.
        assertEquals(summary, 4, summary.split("Reformer Pilates", -1).length - 1);

        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // "Done": back on the class, then the summary's share
        assertTrue(shownFragment(main) instanceof ScheduleClassDetailFragment);
        assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void theSummaryStillAddsTheClassesToTheCalendarOnceTheScreenTurned() throws Exception {
        // The calendar permissions are granted up front, so the later add-to-calendar step finds
        // them granted.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.READ_CALENDAR);
        Activity main = openRecurringBooking();
        shownFragment(main).getView().findViewById(R.id.class_reservation_recurring).performClick();
        waitFor("the summary", () -> com.weldaza.fma.util.DialogHelper.findShownDialog((FragmentActivity) main) instanceof BookingSummaryDialogFragment);
        // Recreates the activity while the summary dialog is shown. The positive button pressed
        // afterwards must still lead to the add-to-calendar dialog.
        com.weldaza.fma.views.MainNavigationActivityTest.recreate(main);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app().getString(R.string.calendar_add_title)));
    }

    @Test
    public void everyTwoWeeksUntilAnEndNotBeforeTheClass() throws Exception {
        Activity main = openRecurringBooking();
        // Row 0 opens the interval dialog. Its picker value of 1 gives "Every 2 week(s)", as the
        // assertion below shows.
        tap(rows(main), 0);
        ((NumberPicker) dialog().findViewById(R.id.recurring_amount)).setValue(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Calendar end = (Calendar) monday.clone();
        // Every two weeks up to 28 days on matches the Mondays at +0, +14 and +28, which is the
        // count of 3.
        end.add(Calendar.DAY_OF_MONTH, 28);
        chooseEndDate(main, end);
        assertEquals("Every 2 week(s)", rowText(main, 0));
        assertEquals("3", rowText(main, 4));

        // Going back 29 days from +28 puts the end one day before the Monday. The error dialog
        // must appear and the count must stay at 3.
        end.add(Calendar.DAY_OF_MONTH, -29);
        chooseEndDate(main, end);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("The end date can't be before the start date."));
        assertEquals("3", rowText(main, 4));
    }

    @Test
    public void aChoiceWithoutMatchingDatesIsRefused() throws Exception {
        Activity main = openRecurringBooking();
        // Toggles Monday and Friday, after which no date in the range matches, so the count reads
        // 0.
        toggleDays(main, 0, 2);
        assertEquals("0", rowText(main, 4));

        shownFragment(main).getView().findViewById(R.id.class_reservation_recurring).performClick();
        waitFor("the refusal", () -> dialog() instanceof AlertDialog);

        assertTrue(texts(dialog().getWindow().getDecorView()).contains("No classes were found for these dates."));
        assertEquals(0, standIn.state().array("visits").size());
    }
}
