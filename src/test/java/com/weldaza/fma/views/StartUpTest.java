/*
 * Starts the app from cold against the JSON state held by `standIn` and checks where start-up
 * lands. Each test first calls `skipFirstRun`, then edits that state, then calls
 * `settle(launch())` to see which screen or dialog results. The state's owner 1001, its "gyms"
 * list, its version lists and its token store decide each outcome. `SessionManager` keeps the
 * sign-in between steps, so later launches see it. Preferences under "FMAPref" carry the one-time
 * flags that the notification and tutorial tests clear.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import app.session.SessionManager;

import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.fragments.MyClassesFragment;
import com.weldaza.fma.views.fragments.ScheduleClassesFragment;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class StartUpTest extends AppTestCase {

    /**
     * Joins every text in the current dialog's window, so the tests can check for a message with
     * `contains`.
     */
    private String dialogText() {
        return texts(dialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void withOneStudioStartUpReachesTheMainScreen() throws Exception {
        skipFirstRun();
        // Removing the second gym leaves one studio, so start-up has nothing to ask and opens that
        // studio's main screen.
        standIn.state().array("gyms").remove(1);
        Activity main = settle(launch());
        assertTrue(main instanceof MainNavigationActivity);
        assertEquals("Mighty Pilates Leeds", main.getTitle().toString());
        assertTrue(shownFragment(main) instanceof ScheduleClassesFragment);
    }

    @Test
    public void withSeveralStudiosTheChosenOneOpens() throws Exception {
        skipFirstRun();
        Activity choice = settle(launch());
        assertTrue(choice instanceof SiteSelectionActivity);
        ListView studios = choice.findViewById(R.id.site_list);
        assertEquals("[Mighty Pilates Leeds, Mighty Pilates York]", texts(studios).toString());
        // Taps the second row, position 1, with id 1, which should open the second studio listed
        // above.
        studios.performItemClick(studios.getChildAt(1), 1, 1);
        Activity main = settle(choice);
        assertEquals("Mighty Pilates York", main.getTitle().toString());
    }

    @Test
    public void aDisabledOwnerOrNoStudiosIsServiceUnavailable() throws Exception {
        skipFirstRun();
        // Turning owner 1001's "enabled" off is the first way to reach the service-unavailable
        // message.
        standIn.state().find("owners", "id", "1001").addProperty("enabled", false);
        settle(launch());
        assertTrue(dialogText().contains(app().getString(R.string.service_unavailable_message)));
        dialog().dismiss();
        // After the owner is enabled again, the second way is an empty gym list. Index 1 is
        // removed before index 0 because each removal shifts the later entries down.
        standIn.state().find("owners", "id", "1001").addProperty("enabled", true);
        standIn.state().array("gyms").remove(1);
        standIn.state().array("gyms").remove(0);
        settle(launch());
        assertTrue(dialogText().contains(app().getString(R.string.service_unavailable_message)));
    }

    @Test
    public void aDeprecatedVersionMaySkipTheUpdateAnObsoleteOneMayNot() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        standIn.state().find("owners", "id", "1001").getAsJsonArray("deprecatedVersions").add("v4.2.9");
        Activity splash = settle(launch());
        assertTrue(dialogText().contains(app().getString(R.string.update_recommended_message)));
        // The negative button skips the recommended update, and start-up then goes on to the main
        // screen.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settle(splash) instanceof MainNavigationActivity);

        // Moving the version from the deprecated list to the obsolete list turns the
        // recommendation into a requirement.
        standIn.state().find("owners", "id", "1001").getAsJsonArray("obsoleteVersions").add("v4.2.9");
        standIn.state().find("owners", "id", "1001").getAsJsonArray("deprecatedVersions").remove(0);
        settle(launch());
        assertTrue(dialogText().contains(app().getString(R.string.update_required_message)));
        // The negative button is hidden (GONE), so the required update cannot be skipped.
        assertEquals(android.view.View.GONE,
                ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void theFirstRunAsksForNotificationsOnceAndAllowingRegistersTheDevice() throws Exception {
        skipFirstRun();
        // Clearing this flag brings back the one-time notification prompt that `skipFirstRun` had
        // suppressed.
        app().getSharedPreferences("FMAPref", 0).edit().remove("SplashActivity.FIRST_TIME_NOTIFICATION_PERMISSION").apply();
        standIn.state().array("gyms").remove(1);
        Activity splash = settle(launch());
        assertTrue(dialogText().contains(app().getString(R.string.notification_permission_message)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        settle(splash);
        // The device is registered in the background after the tap, so the test waits until the
        // "devices" list holds exactly one entry.
        waitFor("the device registration", () -> standIn.state().array("devices").size() == 1);
        // The device is tied to gym "201", the studio left after the second one was removed.
        assertEquals("201", standIn.state().array("devices").get(0).getAsJsonObject().get("gym_id").getAsString());
        Activity again = settle(launch());
        assertTrue(again instanceof MainNavigationActivity);
        // On a later launch, either no dialog shows or the dialog is not the notification prompt,
        // because it is asked only once.
        assertTrue(dialog() == null || !dialogText().contains(app().getString(R.string.notification_permission_message)));
    }

    @Test
    public void theDrawerOpensItsScreens() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        // The callbacks do nothing. The wait below is what makes the test block until the session
        // is signed in.
        SessionManager.login("jane@example.com", "pilates-1", token -> { }, error -> { });
        waitFor("sign-in", SessionManager::isLoggedIn);
        Activity main = settle(launch());
        openDrawerItem(main, app().getString(R.string.drawer_my_classes));
        assertTrue(shownFragment(main) instanceof MyClassesFragment);
        openDrawerItem(main, app().getString(R.string.drawer_schedule));
        assertTrue(shownFragment(main) instanceof ScheduleClassesFragment);
    }

    @Test
    public void theTutorialIsShownUntilDismissed() throws Exception {
        skipFirstRun();
        // Clearing the tutorial key makes the launch open the tutorial before the main screen.
        app().getSharedPreferences("FMAPref", 0).edit().remove("com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY").apply();
        standIn.state().array("gyms").remove(1);
        Activity tutorial = settle(launch());
        assertTrue(tutorial instanceof TutorialActivity);
        tutorial.findViewById(R.id.tutorial_view).performClick();
        // One tap on the tutorial view finishes it. The next launch then goes straight to the main
        // screen.
        assertTrue(tutorial.isFinishing());
        assertTrue(settle(launch()) instanceof MainNavigationActivity);
    }

    @Test
    public void aMemberWhoseTokenCannotBeRefreshedIsLoggedOut() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        SessionManager.login("jane@example.com", "pilates-1", token -> { }, error -> { });
        waitFor("sign-in", SessionManager::isLoggedIn);
        // Marks the stored user token as expired, so the launch has to refresh it.
        expireStoredToken(com.mindbodyonline.domain.Token.TokenState.User);
        // Redeems the refresh token in the `standIn` state first, so the refresh the launch
        // attempts fails and the session is dropped.
        standIn.state().redeem(SessionManager.getToken().getRefreshToken());
        settle(launch());
        waitFor("the logout", () -> !SessionManager.isLoggedIn());
        assertFalse(SessionManager.isLoggedIn());
    }
}
