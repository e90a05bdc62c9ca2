/*
 * Tests the class detail screen opened from the schedule. It covers the action button through its
 * signup, waitlist, full and cancel states, and booking, waitlisting and cancelling with their
 * messages. It also covers check-in, sharing, calendar entries, the instructor profile, refused
 * bookings, studios without online booking or a buy tab, and unverified members. open, message,
 * messageText and press are shared helpers that wait for the app to rest, meaning no
 * ProgressDialog is showing. open also waits for no Volley request in flight. Tests change
 * standIn.state(), such as capacity, booking rules and pricing options, then read visits, the
 * waitlist and remaining sessions back from it.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.api.request.RequestManager;

public class ScheduleClassDetailFragmentTest extends AppTestCase {

    /** Opens the class of that name on the schedule's day (today plus days). */
    static ScheduleClassDetailFragment open(Activity main, int days, String name) {
        // Waits for the schedule to load, clicks next day that many times, and waits again for
        // that day's rows.
        ScheduleClassesFragmentTest.rows(main);
        for (int i = 0; i < days; i++) {
            main.findViewById(R.id.schedule_next_day).performClick();
        }
        ScheduleClassesFragmentTest.rows(main);
        // the detail reloads its class on opening: a reload answered after a booking would show the old state
        AtomicInteger requests = new AtomicInteger();
        // Keeps a count of queued minus finished requests. It is registered before the row is
        // clicked, so the detail's own reload is counted.
        RequestQueue.RequestEventListener counter = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                requests.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                requests.decrementAndGet();
            }
        };
        RequestQueue queue = RequestManager.getInstance().getQueue();
        queue.addRequestEventListener(counter);
        RecyclerView list = shownFragment(main).getView().findViewById(android.R.id.list);
        // Clicks the first row whose texts contain the name. If none matches, nothing is clicked
        // and the wait below never sees the detail.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        waitFor("the class detail", () -> shownFragment(main) instanceof ScheduleClassDetailFragment && !busy() && requests.get() == 0);
        // Removed once the detail has settled, so later requests on the shared queue are no longer
        // counted.
        queue.removeRequestEventListener(counter);
        return (ScheduleClassDetailFragment) shownFragment(main);
    }

    private static boolean busy() {
        // Any ProgressDialog still showing among the shown dialogs means the app is busy.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    /** The message dialog on top (progress dialogs aside), once the app rests; null when none shows. */
    public static AlertDialog message() {
        waitFor("the app to rest", () -> !busy());
        AlertDialog shown = null;
        // Each showing AlertDialog overwrites the one before, so the last one in ShadowDialog's
        // list is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                shown = (AlertDialog) dialog;
            }
        }
        return shown;
    }

    static String messageText() {
        // Waits for a message to appear first, since message() can return null just after a click.
        waitFor("a message", () -> message() != null);
        return texts(message().getWindow().getDecorView()).toString();
    }

    static void press(int which) {
        // message() waits for rest before the click, and the wait after it lets the next step see
        // the result of the press.
        message().getButton(which).performClick();
        waitFor("the app to rest", () -> !busy());
    }

    private static Button action(ScheduleClassDetailFragment detail) {
        return detail.getView().findViewById(R.id.class_button);
    }

    private static String actionText(Activity main) {
        waitFor("the app to rest", () -> !busy());
        return action((ScheduleClassDetailFragment) shownFragment(main)).getText().toString();
    }

    private ScheduleClassDetailFragment tomorrowsMat(Activity main) {
        return open(main, 1, "Mat Pilates");
    }

    private long tomorrowsMatId() {
        // Tomorrow's Mat Pilates id: 21 * 100000 plus tomorrow's epoch day, the same form the
        // visits use.
        return 21 * 100_000L + LocalDate.now().plusDays(1).toEpochDay();
    }

    private void makeMatFull() {
        // With capacity 0, a booking joins the waitlist, or is refused once waitlistSize is also
        // 0.
        standIn.state().find("classSchedules", "id", 21).addProperty("capacity", 0);
    }

    private JsonObject visit() {
        // Looks up user 101's visit to tomorrow's Mat Pilates, and the tests treat null as no
        // booking. After a late cancel it is null even though the visit record stays.
        return new standin.Schedule(standIn.state()).visit(101, tomorrowsMatId());
    }

    @Test
    public void theActionButtonFollowsTheClassState() throws Exception {
        Activity main = signedInMain();
        assertEquals(app().getString(R.string.class_signup_button), action(tomorrowsMat(main)).getText().toString());
        makeMatFull();
        main.onBackPressed();
        // After going back, the schedule is still on tomorrow, so each reopen passes 0 days.
        assertEquals(app().getString(R.string.class_waitlist_button), action(open(main, 0, "Mat Pilates")).getText().toString());
        standIn.state().object("bookingRules").addProperty("waitlistSize", 0);
        main.onBackPressed();
        Button full = action(open(main, 0, "Mat Pilates"));
        assertEquals(app().getString(R.string.class_signup_button_full), full.getText().toString());
        // Full with no room on the waitlist: the button reads full and is disabled.
        assertFalse(full.isEnabled());
        standIn.state().find("classSchedules", "id", 21).addProperty("capacity", 10);
        // With capacity restored to 10, a booking made behind the app turns the reopened button
        // into Cancel.
        new standin.Schedule(standIn.state()).book(101, tomorrowsMatId());
        main.onBackPressed();
        open(main, 0, "Mat Pilates");
        assertEquals(app().getString(R.string.class_cancel_button), actionText(main));
    }

    @Test
    public void bookingAClassStoresItAndShowsItBooked() throws Exception {
        Activity main = signedInMain();
        ScheduleClassDetailFragment detail = tomorrowsMat(main);
        action(detail).performClick();
        // The registered message appears, and the visit already exists before the dialog is
        // answered.
        assertTrue(messageText().contains("You are registered for Mat Pilates."));
        assertNotNull(visit());
        // In the calendar case the positive button adds the class to the calendar, so the negative
        // button here skips that.
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor("the booked class", () -> app().getString(R.string.class_cancel_button).equals(actionText(main)));
        // The capacity of 10 minus this booking leaves 9 spots.
        assertTrue(texts(detail.getView()).contains("9 spots left"));
        main.onBackPressed();
        assertTrue(ScheduleClassesFragmentTest.rows(main).toString()
                .contains("Mat Pilates | Amy Clark | 9 spots left | " + app().getString(R.string.schedule_state_booked)));
    }

    @Test
    public void bookingWithoutAPricingOptionLeadsToBuyingOne() throws Exception {
        Activity main = signedInMain();
        // Removing clientServices[0] leaves no pricing option. The button then starts
        // POSServicesActivity with the class passed as ARG_CLASS, and no visit is made.
        standIn.state().array("clientServices").remove(0);
        action(tomorrowsMat(main)).performClick();
        waitFor("the buy screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(POSServicesActivity.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getExtras().toString().contains("POSServicesFragment.ARG_CLASS"));
        assertEquals(null, visit());
    }

    @Test
    public void joiningAndLeavingTheWaitlist() throws Exception {
        Activity main = signedInMain();
        makeMatFull();
        action(tomorrowsMat(main)).performClick();
        assertTrue(messageText().contains(app().getString(R.string.dialog_client_added_to_wait_list_message, "Mat Pilates")));
        // A full class puts the member on the waitlist, which holds one entry.
        assertEquals(1, standIn.state().array("waitlist").size());
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the waitlisted class", () -> app().getString(R.string.class_cancel_waitlist_button).equals(actionText(main)));
        action((ScheduleClassDetailFragment) shownFragment(main)).performClick();
        assertTrue(messageText().contains(app().getString(R.string.class_remove_waitlist_warning_msg, "Mat Pilates")));
        // Confirming the removal warning takes the entry off, which leaves the waitlist empty.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(messageText().contains(app().getString(R.string.dialog_has_been_removed_waitlist_message, "Mat Pilates")));
        assertEquals(0, standIn.state().array("waitlist").size());
    }

    @Test
    public void cancellingABookingWarnsOfALateCancel() throws Exception {
        Activity main = signedInMain();
        new standin.Schedule(standIn.state()).book(101, tomorrowsMatId());
        // A lateCancelHours of 24 * 7 = 168 hours puts tomorrow's class inside the late-cancel
        // window.
        standIn.state().object("bookingRules").addProperty("lateCancelHours", 24 * 7);
        action(tomorrowsMat(main)).performClick();
        assertTrue(messageText().contains(app().getString(R.string.class_late_cancel_warning_msg, "Mat Pilates")));
        // Backing out of the warning keeps the booking.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(visit());

        // a late cancel keeps the visit, late-cancelled, and the session it used
        action((ScheduleClassDetailFragment) shownFragment(main)).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the late cancel", () -> standIn.state().find("visits", "classId", tomorrowsMatId()).get("lateCancelled").getAsBoolean());
        assertEquals(null, visit());
        // The used session is not returned. The pass starts at 7 remaining, the booking takes it
        // to 6, and the late cancel leaves 6.
        assertEquals(6, sessionsLeft());
        message().dismiss();

        // in time, the booking goes and its session comes back
        new standin.Schedule(standIn.state()).book(101, tomorrowsMatId());
        // With lateCancelHours set to 0, any cancel before the start counts as in time.
        standIn.state().object("bookingRules").addProperty("lateCancelHours", 0);
        main.onBackPressed();
        action(open(main, 0, "Mat Pilates")).performClick();
        assertTrue(messageText().contains(app().getString(R.string.class_cancel_warning_msg, "Mat Pilates")));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(messageText().contains(app().getString(R.string.dialog_class_has_been_canceled_message, "Mat Pilates")));
        assertEquals(null, visit());
        // Booking again takes the pass from 6 to 5, and the in-time cancel brings it back to 6.
        assertEquals(6, sessionsLeft());
    }

    private int sessionsLeft() {
        return standIn.state().find("clientServices", "id", 301).get("remaining").getAsInt();
    }

    @Test
    public void checkingInToABookedClass() throws Exception {
        LocalDateTime soon = LocalDateTime.now().plusMinutes(10);
        // Copies the seed's first class schedule as schedule 29, Barre with description 9,
        // starting ten minutes from now and lasting one minute. The booked visit then offers
        // check-in.
        JsonObject template = standin.State.seed().array("classSchedules").get(0).getAsJsonObject();
        template.addProperty("id", 29);
        template.addProperty("startTime", soon.toLocalTime().withSecond(0).withNano(0).toString());
        template.addProperty("endTime", soon.toLocalTime().plusMinutes(1).withSecond(0).withNano(0).toString());
        template.addProperty("descriptionId", 9);
        standIn.state().array("classDescriptions").add(com.google.gson.JsonParser.parseString(
                "{\"id\": 9, \"name\": \"Barre\", \"description\": \"\", \"prerequisiteNotes\": \"\"}"));
        standIn.state().array("classSchedules").add(template);
        // The visit id follows the same form: 29 * 100000 plus the start's epoch day.
        new standin.Schedule(standIn.state()).book(101, 29 * 100_000L + soon.toLocalDate().toEpochDay());
        Activity main = signedInMain();
        // Near midnight, ten minutes from now falls on the next day, and the schedule then steps
        // forward one day.
        ScheduleClassDetailFragment detail = open(main, soon.toLocalDate().isAfter(LocalDate.now()) ? 1 : 0, "Barre");
        Button checkIn = detail.getView().findViewById(R.id.book_multiple);
        assertEquals(app().getString(R.string.class_check_me_in_button), checkIn.getText().toString());
        checkIn.performClick();
        // Check-in is complete when its button is hidden and the visit has signedIn set.
        waitFor("the check-in", () -> !checkIn.isShown() && standIn.state().find("visits", "classId", 29 * 100_000L + soon.toLocalDate().toEpochDay())
                .get("signedIn").getAsBoolean());
    }

    @Test
    public void sharingAClassSendsItsNameAndTime() throws Exception {
        skipFirstRun();
        // With the second gym removed, the launch goes to the main screen without a studio choice.
        standIn.state().array("gyms").remove(1);
        Activity main = settle(launch());
        tomorrowsMat(main);
        ((MainNavigationActivity) main).getActionBarCustomView().findViewById(R.id.schedule_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Mat Pilates") && text.contains("55") && text.contains("9:30 AM"));
    }

    /** The device calendar: one calendar, and the events the app writes. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Each inserted row in order; the test reads the list's size and the rows' titles.
         */
        final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query, whatever its uri or selection, answers a single calendar with _ID 1.
            MatrixCursor calendars = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            calendars.addRow(new Object[]{1L});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            events.add(values);
            // The returned uri ends in the new count, so the first insert gives uri/1.
            return Uri.withAppendedPath(uri, String.valueOf(events.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = events.size();
            // Removes the events whose title equals args[0] and whose start time in milliseconds
            // equals args[1], and returns how many were removed.
            events.removeIf(event -> event.getAsString(CalendarContract.Events.TITLE).equals(args[0])
                    && event.getAsLong(CalendarContract.Events.DTSTART).toString().equals(args[1]));
            return before - events.size();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void aBookedClassGoesIntoTheCalendarAndOutWithTheCancel() throws Exception {
        // Registers the provider under the CalendarContract authority and grants both calendar
        // permissions, so the app's calendar reads and writes reach it.
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Activity main = signedInMain();
        action(tomorrowsMat(main)).performClick();
        // Waits for the booking message before its button is pressed.
        messageText();
        press(DialogInterface.BUTTON_POSITIVE); // add to calendar
        assertTrue(messageText().contains(app().getString(R.string.calendar_add_title)));
        // Confirms the calendar_add_title dialog, which writes exactly one event titled with the
        // class name.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, calendar.events.size());
        assertEquals("Mat Pilates", calendar.events.get(0).getAsString(CalendarContract.Events.TITLE));

        action((ScheduleClassDetailFragment) shownFragment(main)).performClick();
        press(DialogInterface.BUTTON_POSITIVE); // cancel the booking
        assertTrue(messageText().contains(app().getString(R.string.calendar_remove_title)));
        // Confirming calendar_remove_title deletes the event that matches the class title and
        // start.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, calendar.events.size());
    }

    @Test
    public void theInstructorsProfileShowsTheBioAndAPlaceholder() throws Exception {
        Activity main = signedInMain();
        tomorrowsMat(main).getView().findViewById(R.id.class_detail_staff).performClick();
        waitFor("the profile", () -> shownFragment(main) instanceof StaffInfoFragment);
        List<String> texts = texts(shownFragment(main).getView());
        assertTrue(texts.toString(), texts.contains("Amy Clark") && texts.contains("Amy has taught Pilates for ten years."));
        // Any drawable in instructor_pic counts as the placeholder.
        waitFor("the placeholder", () -> ((ImageView) shownFragment(main).getView().findViewById(R.id.instructor_pic)).getDrawable() != null);
    }

    @Test
    public void aRefusedBookingShowsTheAppsMessage() throws Exception {
        Activity main = signedInMain();
        ScheduleClassDetailFragment detail = tomorrowsMat(main);
        makeMatFull(); // filled up meanwhile
        // With no room on the waitlist either, the booking can only be refused. The app shows
        // network_operation_error and stores no visit.
        standIn.state().object("bookingRules").addProperty("waitlistSize", 0);
        action(detail).performClick();
        assertTrue(messageText().contains(app().getString(R.string.network_operation_error)));
        assertEquals(null, visit());
    }
    @Test
    public void withoutOnlineBookingOrABuyTabTheAppSaysSo() throws Exception {
        JsonObject settings = standIn.state().find("gyms", "id", "201").getAsJsonObject("info").getAsJsonObject("settings");
        // Without the buy tab and with no pricing option, booking gives the no-payment-options
        // message instead of starting the buy screen.
        settings.addProperty("enableBuyServicesTab", false);
        standIn.state().array("clientServices").remove(0);
        Activity main = signedInMain();
        action(tomorrowsMat(main)).performClick();
        assertTrue(messageText().contains(app().getString(R.string.class_error_no_payment_options)));
        message().dismiss();

        // With allowMobileSignup false, the next launch hides the action button and shows the
        // no-online-booking text instead.
        settings.addProperty("allowMobileSignup", false);
        Activity again = settle(launch());
        ScheduleClassDetailFragment detail = tomorrowsMat(again);
        assertFalse(action(detail).isShown());
        assertTrue(texts(detail.getView()).contains(app().getString(R.string.class_no_booking_online)));
    }

    @Test
    public void anUnverifiedMemberIsOfferedTheActivationMailAgain() throws Exception {
        // An unverified member's booking attempt asks to resend the activation mail. The positive
        // button sends one, stored in activationMails, and no visit is made.
        standIn.state().find("users", "id", 101).addProperty("verified", false);
        Activity main = signedInMain();
        action(tomorrowsMat(main)).performClick();
        assertTrue(messageText().contains(app().getString(R.string.activate_account_message)));
        press(DialogInterface.BUTTON_POSITIVE); // resend the e-mail
        assertTrue(messageText().contains(app().getString(R.string.activation_sent_message, "jane@example.com")));
        assertEquals(1, standIn.state().array("activationMails").size());
        assertEquals(null, visit());
    }
}
