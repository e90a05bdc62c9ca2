/*
 * Checks that a push message leads to the studio's messages. Launching SplashActivity with the
 * EXTRA_MESSAGE extra must open NotificationFragment with the messages listed newest first. A c2dm
 * RECEIVE broadcast must post a notification whose tap opens the same fragment. Both tests remove
 * the second gym from standIn.state() before launch, so the app starts with a single studio.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.util.AlarmSchedulerTest;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationFragmentTest extends AppTestCase {

    @Test
    public void tappingAPushMessageOpensTheStudiosMessagesNewestFirst() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        // deepCopy keeps the first message's other fields and changes only text and dateCreated,
        // which gives a newer message from the same studio.
        JsonObject later = standIn.state().array("messages").get(0).getAsJsonObject().deepCopy();
        later.addProperty("text", "New reformer classes from January.");
        later.addProperty("dateCreated", "2026-12-08T10:00:00");
        standIn.state().array("messages").add(later);
        Intent tap = new Intent(app(), SplashActivity.class).putExtra("com.weldaza.fma.messaging.EXTRA_MESSAGE", later.get("text").getAsString());
        // settle follows the splash screen to the activity it ends on, which must be
        // MainNavigationActivity.
        Activity main = settle(Robolectric.buildActivity(SplashActivity.class, tap).setup().get());
        assertTrue(main instanceof MainNavigationActivity);
        assertTrue(shownFragment(main) instanceof NotificationFragment);
        ListView list = shownFragment(main).getView().findViewById(android.R.id.list);
        // Two rows are expected, the seeded message and the newer one, and the newer one must come
        // first.
        waitFor("the messages", () -> list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).toString(), texts(list.getChildAt(0)).contains("New reformer classes from January."));
        assertTrue(texts(list.getChildAt(1)).contains("The studio is closed on Monday."));
        assertTrue(texts(list.getChildAt(1)).contains("Leeds Studio"));
    }

    @Test
    public void aPushMessagePostsANotificationThatOpensTheMessages() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        settle(launch());
        // The broadcast is aimed at the app's own package with a message extra, the form in which
        // a push arrives. Idling the main looper lets the app's receiver post the notification.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("message", "The studio is closed on Monday."));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = AlarmSchedulerTest.notifications().get(0);
        assertEquals("The studio is closed on Monday.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Activity main = AlarmSchedulerTest.tap(notification);
        assertTrue(shownFragment(main) instanceof NotificationFragment);
    }
}
