/*
 * Books and cancels appointments through the appointment detail screen, reached from next
 * Tuesday's slot of a chosen session type. Booking and cancelling are checked against the first
 * entry of the `standIn` "appointments" list. The tests cover a normal booking and cancel, and a
 * late cancel that must be confirmed twice. They also cover a time taken by another booking before
 * the tap, and a check that fails because the server tokens have expired.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;

import java.util.List;

public class AppointmentDetailFragmentTest extends AppTestCase {

    /** Signs Jane in, opens next Tuesday's appointment slot of that session type and waits for its times. */
    private Activity openSlot(String sessionType) throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, "Appointments");
        ScheduleFragmentTest.browseToNextTuesday(main);
        for (View row : ScheduleFragmentTest.slotRows(main)) {
            List<String> texts = texts(row);
            if (texts.size() > 1 && texts.contains(sessionType)) {
                row.performClick();
                break;
            }
        }
        waitFor("the free times", () -> shownFragment(main) instanceof AppointmentDetailFragment && times(main).getCount() > 0);
        return main;
    }

    private static ListView times(Activity main) {
        return shownFragment(main).getView().findViewById(R.id.appointment_times);
    }

    /**
     * Builds the row's view from the adapter rather than from laid-out children, uses the position
     * as the id, and then confirms the booking dialog.
     */
    private static void tapTime(Activity main, int position) {
        ListView times = times(main);
        times.performItemClick(times.getAdapter().getView(position, null, times), position, position);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Assumes the list held no appointments before the test, so entry 0 is the one this test
     * booked.
     */
    private JsonObject appointment() {
        return standIn.state().array("appointments").get(0).getAsJsonObject();
    }

    @Test
    public void bookAFreeTimeThenCancelIt() throws Exception {
        Activity main = openSlot("Physio Assessment");
        List<String> shown = texts(times(main));
        // There are four free times starting at 8:00. Position 1 books the 08:45 start checked
        // below.
        assertEquals("8:00 AM", shown.get(0));
        assertEquals(4, times(main).getCount());

        tapTime(main, 1);
        waitFor("the booking", () -> texts(shownFragment(main).getView()).toString().contains("Physio Assessment appointment is booked"));
        assertTrue(appointment().get("start").getAsString().endsWith("T08:45:00"));
        assertEquals("100015", appointment().get("clientId").getAsString());
        assertEquals(81, appointment().get("resourceId").getAsInt());
        // Closes the booked message, so the cancel button can be reached.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        View cancel = shownFragment(main).getView().findViewById(R.id.appointment_cancel_button);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the cancel", () -> appointment().get("status").getAsString().equals("Cancelled"));
    }

    @Test
    public void aLateCancelIsWarnedAboutThenSentAsOne() throws Exception {
        // 24 × 14 = 336 hours, which is two weeks. A slot next Tuesday therefore falls inside the
        // late-cancel window.
        standIn.state().object("bookingRules").addProperty("lateCancelHours", 24 * 14);
        Activity main = openSlot("Physio Assessment");
        tapTime(main, 0);
        waitFor("the booking", () -> texts(shownFragment(main).getView()).toString().contains("appointment is booked"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        shownFragment(main).getView().findViewById(R.id.appointment_cancel_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the warning", () -> dialog() != null && texts(dialog().getWindow().getDecorView()).toString().contains("late cancel"));
        // The warning alone changes nothing. The status becomes "LateCancelled" only after the
        // second confirmation.
        assertEquals("Booked", appointment().get("status").getAsString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the late cancel", () -> appointment().get("status").getAsString().equals("LateCancelled"));
    }

    @Test
    public void aTimeTakenMeanwhileIsRefused() throws Exception {
        Activity main = openSlot("Physio Assessment");
        JsonObject taken = new JsonObject();
        taken.addProperty("staffId", 12);
        taken.addProperty("status", "Booked");
        // Ben Hughes is taken from now on, by someone else's booking
        taken.addProperty("start", "2000-01-01T00:00:00");
        // Spanning 2000 to 2100 makes this booking for staff 12 overlap every offered time.
        taken.addProperty("end", "2100-01-01T00:00:00");
        standIn.state().array("appointments").add(taken);

        tapTime(main, 0);
        waitFor("the refusal", () -> dialog() != null
                && texts(dialog().getWindow().getDecorView()).contains("This time is no longer available. Please choose another time."));
        // The refused tap adds no entry, so only the blocking booking remains.
        assertEquals(1, standIn.state().array("appointments").size());
    }

    /** The server's session has run out, so an unverified member cannot be checked again: the error shows. */
    @Test
    public void aFailedCheckOfAnUnverifiedMemberIsShownAsTheError() throws Exception {
        standIn.state().find("users", "id", 101).addProperty("verified", false);
        Activity main = openSlot("Physio Assessment");
        // The tokens expire after the slot is open, so the check run at booking time fails. The
        // generic error must show, not the not-verified message.
        standIn.state().expireTokens();
        tapTime(main, 0);
        waitFor("the answer", () -> dialog() instanceof androidx.appcompat.app.AlertDialog);
        String shown = texts(dialog().getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains(main.getString(R.string.error_title))
                && !shown.contains(main.getString(R.string.booking_account_not_verified)));
    }
}
