package com.weldaza.fma.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import app.api.request.StandInUrlRewriter;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs a test against the app as it starts, with the stand-in back end on a free local port.
 * Each test gets a fresh stand-in (seeded from seed.json) and fresh app singletons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "com.google.android.gms.common")
public abstract class AppTestCase {

    protected StandInServer standIn;

    /**
     * Read at class load, before any test changes the default, and restored after each test.
     */
    private static final TimeZone MACHINE_ZONE = TimeZone.getDefault();
    /**
     * The jobs depend on the time of day (classes later today, cancel windows): tests run in the 10 am
     * hour, in one zone for the whole run, since the app's parsers keep the zone they were made in.
     */
    private static final TimeZone TEST_ZONE = TimeZone.getTimeZone(ZoneOffset.ofHours(
            Math.floorMod(10 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12));

    @Before
    public void startStandIn() throws Exception {
        // Set before the app starts, since its parsers keep the zone they were made in.
        TimeZone.setDefault(TEST_ZONE);
        // Port 0 lets the system pick a free port.
        standIn = StandInServer.start(0);
        System.setProperty(StandInUrlRewriter.PROPERTY, standIn.url());
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.stop();
        System.clearProperty(StandInUrlRewriter.PROPERTY);
        TimeZone.setDefault(MACHINE_ZONE);
        // the app's singletons outlive a test in Robolectric's class loader: forget them, and let no
        // request still in flight answer into the next test
        Field requestManager = app.api.request.RequestManager.class.getDeclaredField("instance");
        requestManager.setAccessible(true);
        // The request manager may never have been created in this test.
        if (requestManager.get(null) != null) {
            for (String name : new String[]{"queue", "plainQueue"}) {
                Field field = app.api.request.RequestManager.class.getDeclaredField(name);
                field.setAccessible(true);
                RequestQueue queue = (RequestQueue) field.get(requestManager.get(null));
                if (queue != null) {
                    // Cancel every request first, so none answers into the next test, then stop
                    // the queue's threads.
                    queue.cancelAll(request -> true);
                    queue.stop();
                }
            }
        }
        clear("com.weldaza.fma.data.Session", "instance");
        clear("app.api.request.RequestManager", "instance");
        // The API manager's state is cleared before its instance is forgotten.
        app.api.request.ApiManager.getInstance().clear();
        clear("app.api.request.ApiManager", "instance");
        clear("app.session.SessionManager", "token");
        clear("app.session.SessionManager", "currentUser");
        clear("app.session.SessionManager", "logoutCallback");
        clear("com.weldaza.fma.util.AnalyticsTracker", "instance");
    }

    /**
     * Only for static fields: nulls the field on the class itself.
     */
    private static void clear(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds, while the stand-in answers on its own threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Each wait fails after 15 seconds.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activities under the one on top, since the last launch. */
    private static final java.util.Deque<Activity> below = new java.util.ArrayDeque<>();

    /** Launches the manifest's launcher activity, as the launcher does. */
    public static Activity launch() throws Exception {
        // Each launch starts a new back stack.
        below.clear();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Runs the app on from the activity, starting each activity it asks for (and going back from each
     * that finishes), until a dialog shows or it rests on a screen past the splash screen. Returns the
     * activity on top.
     */
    public static Activity settle(Activity current) throws Exception {
        long quietSince = System.currentTimeMillis();
        // Start-up has 30 seconds in all. Each newly started activity restarts the one-second
        // quiet period.
        long deadline = quietSince + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                // A finishing activity is not kept to go back to.
                if (!current.isFinishing()) {
                    below.push(current);
                }
                current = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                quietSince = System.currentTimeMillis();
            } else if (current.isFinishing() && !below.isEmpty()) {
                current = below.pop();
            } else if (dialog() != null) {
                return current;
            } else if (!(current instanceof com.weldaza.fma.views.SplashActivity)
                    && System.currentTimeMillis() - quietSince > 1000) {
                return current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("start-up did not settle, on " + current);
    }

    /** Lets the stored token expire on the device (it keeps its refresh token), in the given state. */
    public static void expireStoredToken(com.mindbodyonline.domain.Token.TokenState state) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(app.session.SessionManager.getToken())
                .replaceFirst("\"expiration\":\"[^\"]*\"", "\"expiration\":\"2020-01-01T00:00:00Z\"");
        app.session.SessionManager.storeToken(gson.fromJson(json, com.mindbodyonline.domain.Token.class), state);
    }

    /** Marks the first run's questions (notifications, tutorial, privacy notice) as answered, as on every later run. */
    public static void skipFirstRun() {
        app().getSharedPreferences("FMAPref", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("SplashActivity.FIRST_TIME_NOTIFICATION_PERMISSION", true)
                .putBoolean("com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY", false)
                .putLong("privacy_policy_dismissal_time", 1)
                .apply();
    }

    /** Taps the drawer row with that title. */
    public static void openDrawerItem(Activity main, String title) {
        android.widget.ExpandableListView drawer = main.findViewById(com.weldaza.mightypilates.R.id.left_drawer);
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            // With no view to recycle, the adapter builds a fresh row for the text match and the
            // click.
            View row = drawer.getExpandableListAdapter().getGroupView(i, false, null, drawer);
            if (texts(row).contains(title)) {
                drawer.performItemClick(row, i, drawer.getExpandableListAdapter().getGroupId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** The screen (fragment) the main screen shows. */
    public static androidx.fragment.app.Fragment shownFragment(Activity main) {
        return ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(com.weldaza.mightypilates.R.id.fragment_container);
    }

    /** The shown screen's list, laid out tall enough for all its rows. */
    public static RecyclerView shownList(Activity main) {
        RecyclerView list = shownFragment(main).getView().findViewById(android.R.id.list);
        // Without a real layout the RecyclerView has no children. A height of 4000 fits all of a
        // list's rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The rows of the shown screen's list, each as its texts joined by " | ". */
    public static List<String> listRows(Activity main) {
        RecyclerView list = shownList(main);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on top. */
    public static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the given one asked for, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails if nothing was started, or if something other than the expected activity was.
        assertTrue("no activity was started from " + from, next != null);
        assertTrue(next.getComponent().getClassName() + " was started", next.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The dialog on top, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, and then it counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Every text the view shows, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Starts the app on one studio (Leeds) and taps the drawer's "Sign in": the sign-in screen. */
    public com.weldaza.fma.views.AuthenticationActivity openSignIn() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        Activity main = settle(launch());
        openDrawerItem(main, app().getString(com.weldaza.mightypilates.R.string.drawer_sign_in));
        return follow(main, com.weldaza.fma.views.AuthenticationActivity.class);
    }

    /** Signs the seed member in and starts the app on one studio (Leeds): the main screen. */
    public Activity signedInMain() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        // The callbacks are ignored. The wait is on the session's logged-in state instead.
        app.session.SessionManager.login("jane@example.com", "pilates-1", token -> { }, error -> { });
        waitFor("sign-in", app.session.SessionManager::isLoggedIn);
        return settle(launch());
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
