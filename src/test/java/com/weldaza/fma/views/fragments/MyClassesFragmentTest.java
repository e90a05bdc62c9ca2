/*
 * Covers the My classes attendance list and its review dialog, and the review reminder that a
 * booking schedules along with the notification it posts. It also covers the My schedule list of
 * booked classes and appointments and the detail screens they open. Tests add visits and
 * appointments to standIn.state() before sign-in, then read reviews, visits and appointment status
 * back from it after tapping. A visit's classId is the schedule id times 100000 plus the day's
 * epoch number, the same form as the reminder's eventId. List and dialog helpers come from
 * MyAccountFragmentTest and ScheduleClassDetailFragmentTest, which wait for loaded lists and for
 * the app to rest.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.session.SessionManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.util.AlarmScheduler;
import com.weldaza.fma.util.AlarmSchedulerTest;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.widgets.StarBar;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

public class MyClassesFragmentTest extends AppTestCase {

    /** The attendance row of the seed's visit of two days ago (the list's second row, under its day). */
    private static View latestVisitRow(Activity main) {
        MyAccountFragmentTest.rows(main);
        // getChildAt counts only the views laid out on screen, so index 1 is the second row while
        // the list is at its top.
        return ((RecyclerView) shownFragment(main).getView().findViewById(android.R.id.list)).getChildAt(1);
    }

    /**
     * Builds a visit of user 101 to one class instance. The signedIn and lateCancelled flags are
     * what the attendance filter test varies.
     */
    private static JsonObject visit(int id, long classId, boolean signedIn, boolean lateCancelled) {
        JsonObject visit = new JsonObject();
        visit.addProperty("id", id);
        visit.addProperty("classId", classId);
        visit.addProperty("userId", 101);
        visit.addProperty("signedIn", signedIn);
        visit.addProperty("lateCancelled", lateCancelled);
        return visit;
    }

    @Test
    public void attendanceListsPastVisitsAndRatingOneStoresTheReview() throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_my_classes));
        // The two Mat Pilates visits seeded in the past are both listed.
        assertEquals(2, MyAccountFragmentTest.rows(main).stream().filter(row -> row.contains("Mat Pilates")).count());
        assertTrue(MyAccountFragmentTest.rows(main).get(1).contains("Amy Clark"));

        latestVisitRow(main).findViewById(R.id.rate_review_button).performClick();
        waitFor("the review dialog", () -> dialog() != null);
        // The dialog's fields are read from its decor view. Clicking child 3 of the StarBar, the
        // fourth star, gives the rating 4 that the stored review must hold.
        View content = dialog().getWindow().getDecorView();
        ((StarBar) content.findViewById(R.id.rate_review_stars)).getChildAt(3).performClick();
        ((EditText) content.findViewById(R.id.rate_review_text)).setText("Great stretch");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for both the stored review and the closed dialog, since either one alone may come
        // first.
        waitFor("the review to be stored and the dialog to close",
                () -> standIn.state().array("reviews").size() == 1 && dialog() == null);
        JsonObject review = standIn.state().array("reviews").get(0).getAsJsonObject();
        // Visit 401 is the visit of two days ago that latestVisitRow returns, so the review
        // belongs to the row that was tapped.
        assertEquals("401 4 Great stretch", review.get("visitId") + " " + review.get("rating") + " " + review.get("reviewText").getAsString());

        // The row is looked up again instead of reused, because the list may have redrawn it after
        // the review.
        View row = latestVisitRow(main);
        assertTrue(texts(row).contains(app().getString(R.string.edit_review_button)));
        StarBar stars = row.findViewById(R.id.rate_review_starbar);
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertEquals(4f, stars.getStarRating(), 0);
    }

    @Test
    public void aReviewNeedsStars() throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_my_classes));
        latestVisitRow(main).findViewById(R.id.rate_review_button).performClick();
        waitFor("the review dialog", () -> dialog() != null);
        // Lets the dialog finish showing before Submit is pressed with no star chosen.
        shadowOf(Looper.getMainLooper()).idle();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With no stars, the app only shows a toast: the dialog stays open and no review is
        // stored.
        assertEquals(app().getString(R.string.rate_review_choose_stars), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog() != null && standIn.state().array("reviews").isEmpty());
    }

    @Test
    public void attendanceLeavesOutCancelledAndComingVisitsAndOnlySignedInOnesWhenTheStudioSaysSo() throws Exception {
        // Turns on owner 1001's setting that limits attendance to visits the member signed in to.
        standIn.state().find("owners", "id", "1001").getAsJsonObject("globalSettings").addProperty("show_signedin_visits_only", true);
        long day = LocalDate.now().toEpochDay();
        // Visit 901 is three days back and signed in but late-cancelled, 902 is four days back and
        // not signed in, and 903 is tomorrow. All three are left out, so the count stays at the
        // two seeded Mat Pilates rows.
        standIn.state().array("visits").add(visit(901, 21 * 100_000L + day - 3, true, true));
        standIn.state().array("visits").add(visit(902, 21 * 100_000L + day - 4, false, false));
        standIn.state().array("visits").add(visit(903, 21 * 100_000L + day + 1, false, false));
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_my_classes));
        assertEquals(2, MyAccountFragmentTest.rows(main).stream().filter(row -> row.contains("Mat Pilates")).count());
    }

    @Test
    public void bookingAClassAtOneOfSeveralStudiosSchedulesItsReviewReminder() throws Exception {
        skipFirstRun();
        // Signs in directly through SessionManager and then launches, which shows the studio list
        // (site_list). The first studio is then picked.
        SessionManager.login("jane@example.com", "pilates-1", token -> { }, error -> { });
        waitFor("sign-in", SessionManager::isLoggedIn);
        Activity choice = settle(launch());
        ListView studios = choice.findViewById(R.id.site_list);
        studios.performItemClick(studios.getChildAt(0), 0, 0);
        Activity main = settle(choice);
        ScheduleClassDetailFragmentTest.open(main, 1, "Mat Pilates").getView().findViewById(R.id.class_button).performClick();
        waitFor("the review alarm", () -> !AlarmSchedulerTest.alarms().getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = AlarmSchedulerTest.alarms().peekNextScheduledAlarm();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // The reminder fires at 10:30 on the class day, five minutes after tomorrow's 9:30 to
        // 10:25 class ends.
        assertEquals(AlarmSchedulerTest.date(tomorrow.atTime(10, 30)).getTime(), alarm.getTriggerAtMs());
        // The alarm's PendingIntent carries the event as JSON in the ReviewEvent extra.
        JsonObject event = JsonParser.parseString(shadowOf(alarm.operation).getSavedIntent().getStringExtra("ReviewEvent")).getAsJsonObject();
        // For an epoch day of 20500, tomorrow's eventId would be 21 * 100000 + 20500 = 2120500.
        assertEquals(21 * 100_000L + tomorrow.toEpochDay(), event.get("eventId").getAsLong());
        assertEquals(Session.getInstance(app()).getMasterLocationId(), event.get("masterLocationId").getAsInt());
    }

    @Test
    public void theReviewReminderOpensTheReviewDialogForThatVisit() throws Exception {
        signedInMain();
        // the call a booking makes, for the seed's visit of two days ago (class 21, 9:30 to 10:25)
        LocalDate day = LocalDate.now().minusDays(2);
        // The cast to int holds while 2100000 plus the epoch day stays below Integer.MAX_VALUE. An
        // end time of 10:25 should give the same 10:30 trigger that the booking case sees.
        AlarmScheduler.scheduleClassReview(app(), Session.getInstance(app()).getMasterLocationId(),
                (int) (21 * 100_000L + day.toEpochDay()), "Mighty Pilates Leeds", AlarmSchedulerTest.date(day.atTime(10, 25)));
        waitFor("the review alarm", () -> !AlarmSchedulerTest.alarms().getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = AlarmSchedulerTest.alarms().peekNextScheduledAlarm();
        assertEquals(AlarmSchedulerTest.date(day.atTime(10, 30)).getTime(), alarm.getTriggerAtMs());

        // Firing the alarm posts the notification whose text is checked next.
        AlarmSchedulerTest.fire(alarm);
        assertEquals(app().getString(R.string.review_notification_text, app().getString(R.string.class_text), "Mighty Pilates Leeds"),
                AlarmSchedulerTest.notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open MyClassesFragment with the review dialog for that
        // visit already showing.
        Activity main = AlarmSchedulerTest.tap(AlarmSchedulerTest.notifications().get(0));
        assertTrue(shownFragment(main) instanceof MyClassesFragment);
        assertEquals("[Rate & review, Mat Pilates, Cancel, Submit]", texts(dialog().getWindow().getDecorView()).toString());
    }

    /** Taps the row of My schedule that shows the text. */
    private static void tapRow(Activity main, String text) {
        MyAccountFragmentTest.rows(main);
        RecyclerView list = shownList(main);
        // Clicks every child whose texts contain the text, not just the first. Idling the main
        // looper afterwards lets the navigation that the click starts run.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myScheduleListsBookedClassesAndAppointmentsAndOpensEach() throws Exception {
        // Visit 903 books tomorrow's Mat Pilates, and appointment 904 is two days ahead, from 8:00
        // to 8:45.
        standIn.state().array("visits").add(visit(903, 21 * 100_000L + LocalDate.now().plusDays(1).toEpochDay(), false, false));
        LocalDate day = LocalDate.now().plusDays(2);
        // The JSON uses single quotes, which Gson's parseString accepts because it reads
        // leniently.
        standIn.state().array("appointments").add(JsonParser.parseString(String.format("{'id': 904, 'clientId': '100015',"
                + " 'siteId': '5001', 'locationId': 1, 'staffId': 12, 'sessionTypeId': 33, 'start': '%sT08:00:00',"
                + " 'end': '%sT08:45:00', 'status': 'Booked'}", day, day)));
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_my_schedule));
        // Joins all rows with " | ", so one contains check can span a row's texts. The en dash is
        // part of the app's time-range text.
        String rows = String.join(" | ", MyAccountFragmentTest.rows(main));
        assertTrue(rows, rows.contains("9:30 AM – 10:25 AM | Mat Pilates | Amy Clark | Leeds Studio")
                && rows.contains("8:00 AM – 8:45 AM | Physio Assessment | Ben Hughes | Leeds Studio"));

        tapRow(main, "Physio Assessment");
        assertTrue(shownFragment(main) instanceof AppointmentDetailFragment);
        // Waits for the cancel button and for no open dialog, so the BUTTON_POSITIVE click after
        // it lands on the cancel confirmation.
        waitFor("the cancel", () -> shownFragment(main).getView().findViewById(R.id.appointment_cancel_button).isShown() && dialog() == null);
        shownFragment(main).getView().findViewById(R.id.appointment_cancel_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Cancelling through the detail screen sets appointment 904's status to Cancelled.
        waitFor("the cancel", () -> standIn.state().find("appointments", "id", 904).get("status").getAsString().equals("Cancelled"));

        // Goes back to My schedule for the class row.
        main.onBackPressed();
        tapRow(main, "Mat Pilates");
        waitFor("the class", () -> shownFragment(main) instanceof ScheduleClassDetailFragment);
        assertTrue(texts(shownFragment(main).getView()).containsAll(Arrays.asList("Mat Pilates", "Amy Clark")));

        main.onBackPressed();
        // The Mat Pilates row is tapped after this, and its detail then fails with
        // network_operation_error instead of showing the class.
        standIn.state().find("classSchedules", "id", 21).add("days", new JsonArray()); // taken off meanwhile
        tapRow(main, "Mat Pilates");
        waitFor("the error", () -> ScheduleClassDetailFragmentTest.message() != null);
        assertTrue(texts(ScheduleClassDetailFragmentTest.message().getWindow().getDecorView())
                .contains(app().getString(R.string.network_operation_error)));
    }
}
