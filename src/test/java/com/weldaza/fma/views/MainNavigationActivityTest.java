/*
 * Robolectric tests of the main navigation screen. They check the guest drawer's rows and where
 * each row leads, and that a member's lost session always ends with the app running as a guest:
 * after signing out, after a refused token refresh, and after a logout while the screen is paused
 * or stopped. drawer reads row titles from the drawer's adapter, and goesOnAsAGuest is the closing
 * check most tests share: a guest token, the schedule's rows and the guest drawer. recreate drives
 * the lifecycle by hand and builds a new instance from the saved bundle. The last test also checks
 * how a SOAP answer without a schedule is parsed.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.session.SessionManager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.weldaza.fma.server.api.client.ClientScheduleRequest;
import com.weldaza.fma.soap.MindBodySoapRequest;

import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.fragments.EnrollmentsFragment;
import com.weldaza.fma.views.fragments.NotificationFragment;
import com.weldaza.fma.views.fragments.PosCategoriesFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetailFragmentTest;
import com.weldaza.fma.views.fragments.ScheduleClassesFragment;
import com.weldaza.fma.views.fragments.ScheduleClassesFragmentTest;
import com.weldaza.fma.views.fragments.ScheduleFragment;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MainNavigationActivityTest extends AppTestCase {

    /** The titles of the drawer's rows, each row drawn as it would be on opening the drawer. */
    private static List<String> drawer(Activity main) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        // Each group view is requested with no view to recycle, so the adapter inflates every row
        // afresh instead of reading what the list has laid out; rows outside the visible area are
        // counted too.
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            TextView title = drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer).findViewById(R.id.menuName);
            if (title != null) { // the member's own row has none
                rows.add(title.getText().toString());
            }
        }
        return rows;
    }

    /** Waits until the app goes on as a guest, with its own token, and the schedule has loaded its classes. */
    private static void goesOnAsAGuest(Activity main) {
        // Both conditions are needed: a token alone could still be the member's, so isLoggedIn
        // must also be false.
        waitFor("the app's token", () -> SessionManager.getToken() != null && !SessionManager.isLoggedIn());
        // The guest token must have fetched classes, so the schedule has to show the expected
        // class row.
        assertTrue(ScheduleClassesFragmentTest.rows(main).toString().contains("Mat Pilates | Amy Clark"));
        List<String> drawer = drawer(main);
        // The drawer's rows are the failure message, so a wrong menu shows what was actually
        // there.
        assertTrue(drawer.toString(), drawer.contains("Sign in") && !drawer.contains("My account"));
    }

    /** The screen as the system makes it anew from its saved state, as after a rotation, with its dialogs. */
    public static Activity recreate(Activity activity) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        Bundle saved = new Bundle();
        // The calls follow the order the system uses when it tears a screen down for a
        // configuration change: pause, save state, stop, destroy.
        system.callActivityOnPause(activity);
        system.callActivityOnSaveInstanceState(activity, saved);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
        // setup(saved) creates, starts, restores, resumes and shows the new instance with the
        // saved bundle; the old intent is passed so the new instance reads the same extras.
        Activity again = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(saved).get();
        // Idling the main looper runs posted work, such as restored dialogs, before the caller
        // inspects the new screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return again;
    }

    @Test
    public void aGuestsDrawerOffersTheGuestItemsAndEachOpensItsScreen() throws Exception {
        skipFirstRun();
        Activity choice = settle(launch());
        ListView studios = choice.findViewById(R.id.site_list);
        // Tapping the first studio row picks a site, which leads on to the main screen.
        studios.performItemClick(studios.getChildAt(0), 0, 0);
        Activity main = settle(choice);
        // The guest drawer holds exactly these eight titled rows, in this order, and has no My
        // account row.
        assertEquals(Arrays.asList("Schedule", "Appointments", "Enrolments", "Buy", "Messages", "Settings",
                "Change studio", "Sign in"), drawer(main));

        // The six classes match the first six drawer rows by position; the last two rows start
        // activities, not fragments, so they are checked after the loop.
        List<Class<?>> screens = Arrays.asList(ScheduleClassesFragment.class, ScheduleFragment.class, EnrollmentsFragment.class,
                PosCategoriesFragment.class, NotificationFragment.class, SettingsFragment.class);
        for (int i = 0; i < screens.size(); i++) {
            openDrawerItem(main, drawer(main).get(i));
            assertEquals(screens.get(i), shownFragment(main).getClass());
            // Each switch must also leave ScheduleClassDetailFragmentTest.message() null.
            assertEquals(null, ScheduleClassDetailFragmentTest.message());
        }
        openDrawerItem(main, "Change studio");
        // getNextStartedActivity removes the intent it returns, so the Sign in check below sees
        // only the intent that row started.
        assertEquals(SiteSelectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        openDrawerItem(main, "Sign in");
        assertEquals(AuthenticationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingOutGoesOnAsAGuest() throws Exception {
        Activity main = signedInMain();
        // The member's drawer must show My account first, so the guest check afterwards proves a
        // change.
        assertTrue(drawer(main).contains("My account"));
        openDrawerItem(main, "Sign out");
        goesOnAsAGuest(main);
    }

    @Test
    public void aRefusedRefreshOnTheMainScreenGoesOnAsAGuest() throws Exception {
        Activity main = signedInMain();
        // The rows are read first, so the member's schedule has loaded before the token is
        // touched.
        ScheduleClassesFragmentTest.rows(main);
        // The stored user token is expired and its refresh token is already redeemed in standIn's
        // state, so the refresh that the next request triggers is refused.
        expireStoredToken(com.mindbodyonline.domain.Token.TokenState.User);
        standIn.state().redeem(SessionManager.getToken().getRefreshToken());
        // Moving to the next day makes a new schedule request, which meets the expired token.
        main.findViewById(R.id.schedule_next_day).performClick();
        goesOnAsAGuest(main);
    }

    @Test
    public void aSessionLostBehindAnotherScreenGoesOnAsAGuestOnReturn() throws Exception {
        Activity main = signedInMain();
        ScheduleClassesFragmentTest.rows(main);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pausing first makes the session loss happen while the screen is in the background.
        system.callActivityOnPause(main);
        expireStoredToken(com.mindbodyonline.domain.Token.TokenState.User);
        standIn.state().redeem(SessionManager.getToken().getRefreshToken());
        main.findViewById(R.id.schedule_next_day).performClick();
        // The screen is resumed only once the token is gone, so the change to a guest has to
        // happen on return.
        waitFor("the logout", () -> SessionManager.getToken() == null);
        system.callActivityOnResume(main);
        // Instrumentation's resume call doesn't run onPostResume, so it is called by reflection to
        // complete the resume.
        ReflectionHelpers.callInstanceMethod(main, "onPostResume");
        goesOnAsAGuest(main);
    }

    @Test
    public void aGuestTokenThatComesAfterTheMemberLeftIsAskedForAgainOnReturn() throws Exception {
        Activity main = signedInMain();
        ScheduleClassesFragmentTest.rows(main);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // answered turns true at the first finished request whose URL ends in oauth2/token;
        // compareAndSet(false, …) then keeps it true.
        java.util.concurrent.atomic.AtomicBoolean answered = new java.util.concurrent.atomic.AtomicBoolean();
        app.api.request.RequestManager.getInstance().getQueue().addRequestEventListener((request, event) ->
                answered.compareAndSet(false, event == com.android.volley.RequestQueue.RequestEvent.REQUEST_FINISHED
                        && request.getUrl().endsWith("oauth2/token")));
        SessionManager.logout(); // the session is lost: the screen asks for the app's token
        // The screen is stopped with its state saved before the token answer arrives, so the
        // answer lands while the screen is not in front.
        system.callActivityOnPause(main);
        system.callActivityOnSaveInstanceState(main, new Bundle());
        system.callActivityOnStop(main);
        waitFor("the app's token", answered::get);
        // Start and resume bring the screen back, where the guest token has to be requested again.
        system.callActivityOnStart(main);
        system.callActivityOnResume(main);
        ReflectionHelpers.callInstanceMethod(main, "onPostResume");
        goesOnAsAGuest(main);
    }

    @Test
    public void aSoapErrorAnswerShowsTheAppsMessage() throws Exception {
        Activity main = signedInMain();
        // Changing user 101's client ID to 999 in standIn's state makes the member's schedule
        // request fail.
        standIn.state().find("users", "id", 101).getAsJsonObject("client").addProperty("ID", "999"); // gone meanwhile
        openDrawerItem(main, "My schedule");
        waitFor("the message", () -> ScheduleClassDetailFragmentTest.message() != null);
        // The dialog must show the app's own network error text, and the error must not close the
        // main screen.
        assertTrue(texts(ScheduleClassDetailFragmentTest.message().getWindow().getDecorView())
                .contains(app().getString(R.string.network_operation_error)));
        assertFalse(main.isFinishing());
        // an answer without the schedule has no error code: it is a parse error, not an exception
        Response<?> answer = ReflectionHelpers.callInstanceMethod(MindBodySoapRequest.class,
                new ClientScheduleRequest(new Date(), null, null), "parseNetworkResponse",
                ReflectionHelpers.ClassParameter.from(NetworkResponse.class, new NetworkResponse("<Envelope/>".getBytes())));
        // parseNetworkResponse is looked up on MindBodySoapRequest, the class that declares it,
        // and is called on a schedule request with a bare Envelope as the body; the result carries
        // the error instead of throwing it.
        assertTrue(answer.error instanceof ParseError);
    }
}
