/*
 * Drives the real activities under Robolectric through booking a class in four situations: as a
 * signed-out guest, with a profile missing a required field, as a member without a client where
 * accounts cannot be created, and while the client look-up fails. bookTomorrowsMat moves the
 * schedule to the next day, opens Mat Pilates and taps its class button. Each test first edits the
 * seeded server state, then checks one outcome: the dialog text, the started sign-in activity, the
 * server's visits, or the Session's client.
 */
package com.weldaza.fma.domain.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.session.SessionManager;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.fragments.ScheduleClassDetailFragment;
import com.weldaza.fma.views.fragments.ScheduleListFragment;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

public class ClientAccessDomainTest extends AppTestCase {

    /** Opens tomorrow's Mat Pilates from the schedule and taps its Book button. */
    private static void bookTomorrowsMat(Activity main) {
        // Two passes: the first waits for today's schedule and taps next day, the second waits for
        // the next day's list to finish refreshing.
        for (int step = 0; step < 2; step++) {
            waitFor("the schedule", () -> shownFragment(main) instanceof ScheduleListFragment
                    && !((ScheduleListFragment<?>) shownFragment(main)).isRefreshing());
            if (step == 0) {
                main.findViewById(R.id.schedule_next_day).performClick();
            }
        }
        waitFor("the classes", () -> shownList(main).getChildCount() > 0);
        RecyclerView list = shownList(main);
        // Clicks every row whose texts include Mat Pilates, not only the first one found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Mat Pilates")) {
                list.getChildAt(i).performClick();
            }
        }
        // Waits for the detail screen with no dialog showing, so the tap lands on the class button
        // and not under a dialog.
        waitFor("the class", () -> shownFragment(main) instanceof ScheduleClassDetailFragment && dialog() == null);
        shownFragment(main).getView().findViewById(R.id.class_button).performClick();
    }

    @Test
    public void aGuestIsAskedToSignInAndTheBookingThenRunsWithTheirClient() throws Exception {
        skipFirstRun();
        // Removing the gym at index 1 leaves a single studio, as signedInMain does.
        standIn.state().array("gyms").remove(1);
        Activity main = settle(launch());
        bookTomorrowsMat(main);
        // As a guest, the tap starts the sign-in activity for a result instead of booking.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationActivity.class.getName(), login.getComponent().getClassName());

        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Main is paused by hand because the sign-in activity is built separately; its result and
        // resume are replayed below so main can carry on with the booking.
        system.callActivityOnPause(main);
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, login).setup().get();
        // The first tap on login brings up the log-in form, and the wait lets its fields exist
        // before they are filled.
        auth.findViewById(R.id.login).performClick();
        waitFor("the log-in screen", () -> auth.findViewById(R.id.username) != null);
        ((EditText) auth.findViewById(R.id.username)).setText("jane@example.com");
        ((EditText) auth.findViewById(R.id.password)).setText("pilates-1");
        auth.findViewById(R.id.login).performClick();
        waitFor("the sign-in", auth::isFinishing);
        // Hands the sign-in's result code back to main as the system would, then resumes it;
        // onPostResume is protected, so it is called by reflection.
        shadowOf(main).receiveResult(login, shadowOf(auth).getResultCode(), null);
        system.callActivityOnResume(main);
        ReflectionHelpers.callInstanceMethod(main, "onPostResume");

        // Class ids are the schedule id times 100000 plus the day's epoch day; with schedule 21
        // and epoch day 20000 that is 2120000, here tomorrow's Mat Pilates.
        long classId = 21 * 100_000L + LocalDate.now().plusDays(1).toEpochDay();
        // Passes once the server holds a visit for member 101 in that class.
        waitFor("the booking", () -> new standin.Schedule(standIn.state()).visit(101, classId) != null);
        assertTrue(SessionManager.isLoggedIn());
        // The session now holds the signed-in member's client, id 100015 in the seed.
        assertEquals("100015", Session.getInstance(app()).getClient().getId());
    }

    private String messageAfterBooking() throws Exception {
        Activity main = signedInMain();
        bookTomorrowsMat(main);
        // The outcome shows as an AlertDialog, whose texts are flattened into one string for the
        // contains checks.
        waitFor("the answer", () -> dialog() instanceof androidx.appcompat.app.AlertDialog);
        return texts(dialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void aMemberMissingARequiredFieldIsAskedToCompleteTheProfileFirst() throws Exception {
        // The phone number is removed from both the user and its client record, so neither can
        // supply the required field.
        standIn.state().find("users", "id", 101).remove("mobilePhone");
        standIn.state().find("users", "id", 101).getAsJsonObject("client").remove("MobilePhone");
        assertTrue(messageAfterBooking().contains(app().getString(R.string.required_fields_message)));
        // No visit may be created while the profile is incomplete.
        assertTrue(standIn.state().array("visits").size() == 0);
    }

    @Test
    public void aMemberWithoutAClientWhereAccountsCannotBeCreatedIsRefused() throws Exception {
        // With no client and account creation turned off in the studio's settings, the booking is
        // refused with that message.
        standIn.state().find("users", "id", 101).remove("client");
        standIn.state().find("gyms", "id", 201).getAsJsonObject("info").getAsJsonObject("settings")
                .addProperty("enableCreateAccount", false);
        assertTrue(messageAfterBooking().contains(app().getString(R.string.booking_create_account_disabled)));
    }

    /** The member leaves the class while their client is looked up, and the server's session runs out meanwhile. */
    @Test
    public void aClientLookUpThatFailsAfterTheMemberLeftTheClassIsDropped() throws Exception {
        Activity main = signedInMain();
        assertTrue(Session.getInstance(app()).getClient() != null);
        bookTomorrowsMat(main);
        // Expiring the server's tokens makes the client look-up fail; going back leaves the class
        // while it is still running, and the failure must end with the Session's client cleared.
        standIn.state().expireTokens();
        main.onBackPressed();
        waitFor("the failed look-up", () -> Session.getInstance(app()).getClient() == null);
    }
}
