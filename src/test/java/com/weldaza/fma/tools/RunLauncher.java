/*
 * Runs the app's start-up end to end under Robolectric from a plain main method and reports where
 * the user ends up. main turns the command line into system properties and hands the nested Run
 * class to JUnitCore, so the Robolectric runner builds the sandbox. Run reads those properties
 * back, starts the StandInServer, steps through each start-up screen until the main navigation
 * screen appears, and can open a drawer item. It then prints the screen's texts and writes a PNG.
 * The properties are the only channel from main to Run, so they must be set before JUnitCore runs.
 */
package com.weldaza.fma.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import app.api.request.StandInUrlRewriter;
import app.session.SessionManager;

import com.weldaza.fma.geofence.ShadowGeofencingClient;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.testing.ShadowGoogleApiAvailability;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SiteSelectionActivity;
import com.weldaza.fma.views.TutorialActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start command: starts the stand-in back end, then the app's launcher activity under Robolectric
 * through the real Application, lets start-up run (answering its questions with yes, choosing the first
 * studio and closing the tutorial and the privacy notice), and prints the screen's texts and writes a PNG of it. An optional argument names a drawer item to open
 * after start-up; {@code --member} signs the stand-in's member in first.
 *
 * <pre>java -cp target/test-classes:target/classes:$(cat target/test-classpath.txt) \
 *     com.weldaza.fma.tools.RunLauncher [--member] [drawer item] [target/launcher.png]</pre>
 */
public final class RunLauncher {

    public static void main(String[] args) {
        String png = "target/launcher.png";
        for (String arg : args) {
            // Arguments are read in order and the last of each kind wins: any argument ending in
            // .png replaces the output path, and every other argument except --member overwrites
            // the drawer item, so passing two names opens only the second.
            if (arg.equals("--member")) {
                System.setProperty("launcher.member", "true");
            } else if (arg.endsWith(".png")) {
                png = arg;
            } else {
                System.setProperty("launcher.open", arg);
            }
        }
        System.setProperty("launcher.png", png);
        // A value already given with -D is kept; only when none is set are Robolectric's
        // pre-instrumented Android jars turned off.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // JUnitCore records failures instead of throwing them, so their traces are printed here
        // and turned into exit status 1; success exits with 0.
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Not a test (nested, no *Test suffix): run only through main(). */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGeofencingClient.class},
            instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.location"})
    public static class Run {

        @Test
        public void launch() throws Exception {
            // The server is stopped only at the end of this method, after the screenshot is
            // written.
            StandInServer standIn = StandInServer.start(0);
            // The server's URL is published before the member sign-in and the launch, so the app's
            // first request already sees it.
            System.setProperty(StandInUrlRewriter.PROPERTY, standIn.url());
            System.out.println("Stand-in back end at " + standIn.url());
            if (System.getProperty("launcher.member") != null) {
                // Both callbacks do nothing; success is observed by polling
                // SessionManager.isLoggedIn below rather than through the callback.
                SessionManager.login("jane@example.com", "pilates-1", token -> { }, error -> { });
                AppTestCase.waitFor("the member's sign-in", SessionManager::isLoggedIn);
                System.out.println("Signed in as jane@example.com");
            }
            Activity current = AppTestCase.settle(AppTestCase.launch());
            // Each pass answers whatever start-up shows. The tutorial is dismissed by a click on
            // its view, the studio list gets a click on its first row, and anything else is taken
            // to be a question in a dialog and answered with its positive button. settle then
            // returns the activity the app moved to, and the loop ends once that is the main
            // navigation screen.
            while (!(current instanceof MainNavigationActivity)) {
                if (current instanceof TutorialActivity) {
                    System.out.println("Tutorial: " + AppTestCase.texts(current.getWindow().getDecorView()) + " -> dismissed");
                    current.findViewById(com.weldaza.mightypilates.R.id.tutorial_view).performClick();
                } else if (current instanceof SiteSelectionActivity) {
                    ListView studios = current.findViewById(com.weldaza.mightypilates.R.id.site_list);
                    System.out.println("Studio choice: " + AppTestCase.texts(studios) + " -> the first");
                    // performItemClick with the first child and position 0 fires the list's item
                    // listener as a tap on the top row would; the id argument is passed as 0.
                    studios.performItemClick(studios.getChildAt(0), 0, 0);
                } else {
                    Dialog dialog = AppTestCase.dialog();
                    System.out.println("Dialog: " + AppTestCase.texts(dialog.getWindow().getDecorView()) + " -> yes");
                    AppTestCase.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
                }
                current = AppTestCase.settle(current);
            }
            // A dialog still on top of the main screen after start-up is closed without choosing
            // an answer.
            Dialog notice = AppTestCase.dialog();
            if (notice != null) {
                System.out.println("Notice: " + AppTestCase.texts(notice.getWindow().getDecorView()) + " -> closed");
                notice.dismiss();
                // The condition is already true, so this call serves only as the pause its label
                // calls a moment.
                AppTestCase.waitFor("a moment", () -> true);
            }
            String open = System.getProperty("launcher.open");
            if (open != null) {
                AppTestCase.openDrawerItem(current, open);
                current = AppTestCase.settle(current);
                // A ProgressDialog on top means the opened screen is still loading; any other
                // dialog, or none, ends the wait.
                AppTestCase.waitFor("the screen's data", () -> !(AppTestCase.dialog() instanceof ProgressDialog));
            }
            View root = current.getWindow().getDecorView();
            System.out.println("Screen: " + current.getClass().getSimpleName());
            for (String text : AppTestCase.texts(root)) {
                System.out.println("  " + text);
            }
            Dialog dialog = AppTestCase.dialog();
            if (dialog != null) {
                System.out.println("Dialog: " + AppTestCase.texts(dialog.getWindow().getDecorView()));
            }
            // The capture is exactly the size of the laid-out decor view, and the NATIVE graphics
            // mode on Run is what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // getAbsoluteFile gives a bare name such as launcher.png a parent directory, so
            // getParentFile is not null and mkdirs can create the folder.
            File png = new File(System.getProperty("launcher.png")).getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
            standIn.stop();
        }
    }
}
