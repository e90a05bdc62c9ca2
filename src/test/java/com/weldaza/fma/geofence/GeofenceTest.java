/*
 * Runs the geofence flow with ShadowGeofencingClient, which records the geofences the app
 * registers and the PendingIntent their transitions go to. enterTheStudio signs in and fires an
 * enter transition through that intent. It runs the started EngageGeoFenceService by hand, fires
 * the alarm the service schedules and returns the notification that follows. bookClassStartingSoon
 * first adds a class starting shortly with the member booked, so the notification offers a quick
 * check-in. Fine location permission is granted before each test.
 */
package com.weldaza.fma.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import standin.Schedule;

@Config(shadows = ShadowGeofencingClient.class, instrumentedPackages = "com.google.android.gms.location")
public class GeofenceTest extends AppTestCase {

    /**
     * Used to count and read the notifications the app posts.
     */
    private final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void allowLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A daily Mat Pilates class at Leeds that starts half an hour from now, with the member booked in: the visit. */
    private JsonObject bookClassStartingSoon() {
        // Starts thirty minutes from now, cut to whole seconds; if that wraps past midnight (23:45
        // plus 30 gives 00:15, before now) it takes 23:59:59 so the class stays today.
        LocalTime start = LocalTime.now().plusMinutes(30).isBefore(LocalTime.now()) ? LocalTime.of(23, 59, 59)
                : LocalTime.now().plusMinutes(30).truncatedTo(ChronoUnit.SECONDS);
        // deepCopy leaves seeded schedule 21 untouched while the copy becomes schedule 29 with its
        // own start and an end of 23:59:59.
        JsonObject template = standIn.state().find("classSchedules", "id", 21).deepCopy();
        template.addProperty("id", 29);
        template.addProperty("startTime", start.toString());
        template.addProperty("endTime", LocalTime.of(23, 59, 59).toString());
        standIn.state().array("classSchedules").add(template);
        // Books member 101 into today's occurrence, 29 times 100000 plus today's epoch day, and
        // returns the server's visit so the test can watch its signedIn flag.
        return new Schedule(standIn.state()).book(101, 29 * 100_000L + LocalDate.now().toEpochDay());
    }

    /** Signs in, starts the app, and enters the studio's geofence; the check-in notification it posts. */
    private Notification enterTheStudio() throws Exception {
        signedInMain();
        // The shadow's transitions intent is set only once the app has called addGeofences.
        waitFor("the geofences", () -> ShadowGeofencingClient.transitions != null);
        ShadowGeofencingClient.transitions.send(app(), 0,
                new Intent().putExtra("com.google.android.location.intent.extra.transition", 1));
        Intent entered = shadowOf(app()).getNextStartedService();
        // The started service intent is handed straight to EngageGeoFenceService and handled on
        // this thread.
        Robolectric.buildIntentService(EngageGeoFenceService.class, entered).create().handleIntent();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        waitFor("the check-in alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Firing the scheduled alarm's PendingIntent is what leads to the check-in notification.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void startUpRegistersTheStudiosGeofences() throws Exception {
        signedInMain();
        waitFor("the geofences", () -> !ShadowGeofencingClient.geofences.isEmpty());
        // The single remaining studio gives exactly one geofence, with request id 1-5001.
        assertEquals(1, ShadowGeofencingClient.geofences.size());
        assertEquals("1-5001", ShadowGeofencingClient.geofences.get(0).getRequestId());
    }

    @Test
    public void enteringWithAClassStartingSoonOffersTheQuickCheckInThatChecksTheMemberIn() throws Exception {
        JsonObject visit = bookClassStartingSoon();
        Notification notification = enterTheStudio();
        assertTrue(shadowOf(notification).getContentText().toString().startsWith("Mat Pilates starts at"));
        // The first action is the quick check-in, posted on the channel GeofenceNotifications
        // names.
        assertEquals(app().getString(R.string.geofence_notification_quick_checkin), notification.actions[0].title.toString());
        assertEquals(GeofenceNotifications.channelId(app()), notification.getChannelId());
        // Sending the action must mark the visit signed in on the server and then remove the
        // notification.
        notification.actions[0].actionIntent.send();
        waitFor("the check-in", () -> visit.get("signedIn").getAsBoolean());
        waitFor("the notification to go", () -> shadowOf(notifications).size() == 0);
    }
}
