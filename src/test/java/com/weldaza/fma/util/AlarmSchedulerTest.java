/*
 * Tests how AlarmScheduler sets and clears alarms, checked through Robolectric's shadow
 * AlarmManager and NotificationManager instead of real time. The static helpers are public so
 * other tests can reuse them: fire delivers a scheduled alarm's saved intent straight to
 * AlarmReceiver, and tap opens the app on a notification's intent. The check-in test seeds the
 * StandInServer with a booked class before signing in. It then plays a geofence entry and exit
 * through EngageGeoFenceService, following one alarm from scheduling through its notification to
 * its cancellation.
 */
package com.weldaza.fma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.weldaza.fma.geofence.EngageGeoFenceService;
import com.weldaza.fma.services.AlarmReceiver;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.fragments.BaseListFragment;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

public class AlarmSchedulerTest extends AppTestCase {

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The conversion uses the JVM's default zone, the same zone LocalDateTime.now() uses in these
     * tests, so a time built here compares exactly with an alarm's trigger in epoch milliseconds.
     */
    public static Date date(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Delivers the alarm's broadcast as the system does, to the manifest's receiver. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The receiver is called directly with the PendingIntent's saved intent instead of
        // advancing the clock, so the test never waits for the trigger time.
        new AlarmReceiver().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
    }

    /** Taps the notification: the app starts on the intent it holds; returns the screen it settles on. */
    public static Activity tap(Notification notification) throws Exception {
        // A notification's content PendingIntent can hold a stack of intents, and the last is the
        // one the user lands on. That intent is given to SplashActivity whatever component it
        // names, so the app enters through its splash screen.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return settle(Robolectric.buildActivity(SplashActivity.class, intents[intents.length - 1]).setup().get());
    }

    /** Books the member, on the stand-in, into a Reformer class at Leeds that starts at that time. */
    private void bookClassAt(LocalDateTime start) {
        // The schedule runs every day of the week and lasts 30 minutes from the start's time of
        // day. LocalTime prints as HH:mm when seconds are zero, which is why callers zero them.
        standIn.state().array("classSchedules").add(JsonParser.parseString(String.format(
                "{'id': 29, 'siteId': '5001', 'locationId': 1, 'descriptionId': 2, 'staffId': 12, 'days': [1, 2, 3, 4, 5, 6, 7],"
                        + " 'startTime': '%s', 'endTime': '%s', 'capacity': 5}", start.toLocalTime(), start.toLocalTime().plusMinutes(30))));
        // The visit's classId is built as 29 × 100000 plus the start date's epoch day, for example
        // 2919800 for epoch day 19800, which combines schedule 29 with that one date.
        standIn.state().array("visits").add(JsonParser.parseString(String.format(
                "{'id': 9001, 'classId': %d, 'userId': 101, 'signedIn': false, 'lateCancelled': false}",
                29 * 100_000L + start.toLocalDate().toEpochDay())));
    }

    @Test
    public void aReviewAlarmIsCancelledByItsValues() throws Exception {
        signedInMain();
        LocalDateTime end = LocalDateTime.now().plusDays(1);
        // The two alarms differ only in event id, so the cancel below must match on values. The
        // alarm left afterwards has to be the one for 2100002, read back from the JSON in its
        // ReviewEvent extra.
        AlarmScheduler.scheduleClassReview(app(), 1, 2100001, "Leeds", date(end));
        AlarmScheduler.scheduleClassReview(app(), 1, 2100002, "Leeds", date(end));
        waitFor("two alarms", () -> alarms().getScheduledAlarms().size() == 2);
        AlarmScheduler.cancelClassReview(app(), 1, 2100001, "Leeds", date(end));
        waitFor("one alarm", () -> alarms().getScheduledAlarms().size() == 1);
        String event = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("ReviewEvent");
        assertEquals(2100002, JsonParser.parseString(event).getAsJsonObject().get("eventId").getAsInt());
    }

    @Test
    public void theCheckInAlarmIsSetAtTheStudioAndCancelledOnLeaving() throws Exception {
        // Starting forty minutes ahead puts the check-in alarm, thirty minutes before the start,
        // ten minutes in the future. Seconds and nanoseconds are zeroed so the expected trigger
        // matches to the millisecond.
        LocalDateTime start = LocalDateTime.now().plusMinutes(40).withSecond(0).withNano(0);
        bookClassAt(start);
        signedInMain();
        // Transition 1 is the Play services geofence enter value; the 2 used below is exit.
        Intent enter = new Intent().putExtra("com.google.android.location.intent.extra.transition", 1);
        Robolectric.buildIntentService(EngageGeoFenceService.class, enter).create().startCommand(0, 1);
        waitFor("the check-in alarm", () -> !alarms().getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(date(start.minusMinutes(30)).getTime(), alarm.getTriggerAtMs());

        fire(alarm);
        assertTrue(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Reformer Pilates"));
        Activity main = tap(notifications().get(0));
        assertTrue(shownFragment(main) instanceof BaseListFragment);
        assertTrue(texts(main.getWindow().getDecorView()).contains("Reformer Pilates"));
        // The second text in the open dialog must be the check-in question naming the class.
        assertEquals(app().getString(R.string.visit_check_in_confirm, "Reformer Pilates"),
                texts(dialog().getWindow().getDecorView()).get(1));

        Intent exit = new Intent().putExtra("com.google.android.location.intent.extra.transition", 2);
        Robolectric.buildIntentService(EngageGeoFenceService.class, exit).create().startCommand(0, 2);
        waitFor("the alarm to be cancelled", () -> alarms().getScheduledAlarms().isEmpty());
    }
}
