/*
 * Enrols the signed-in member in a class series twice from the enrolments screen. The first
 * attempt must record one enrolment in the `standIn` state, with the series and client ids. The
 * second must report that the member is already enrolled and add nothing.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class EnrollmentsFragmentTest extends AppTestCase {

    private static ListView series(Activity main) {
        return shownFragment(main).getView().findViewById(R.id.enrollments_list);
    }

    /** Taps the series, confirms, and waits for the answer's dialog; returns the screen's texts. */
    private static String enrol(Activity main, int position) {
        ListView list = series(main);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the answer", () -> dialog() != null && !texts(dialog().getWindow().getDecorView()).isEmpty()
                && dialog() instanceof androidx.appcompat.app.AlertDialog);
        return texts(dialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void enrolInASeriesOnceOnly() throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, "Enrolments");
        // The list must finish loading with two series before any row is tapped.
        waitFor("the series", () -> shownFragment(main) instanceof EnrollmentsFragment && series(main).getCount() == 2);
        assertTrue(texts(series(main)).contains("Pilates Foundations"));

        String answer = enrol(main, 0);
        assertTrue(answer, answer.contains("You are enrolled in Pilates Foundations"));
        JsonObject stored = standIn.state().array("enrollments").get(0).getAsJsonObject();
        assertEquals(91, stored.get("seriesId").getAsInt());
        assertEquals("100015", stored.get("clientId").getAsString());
        // Closes the success alert so the next enrolment can open its own dialogs.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The same row a second time must be refused, and the enrolments list stays at 1.
        answer = enrol(main, 0);
        assertTrue(answer, answer.contains("already enrolled in Pilates Foundations"));
        assertEquals(1, standIn.state().array("enrollments").size());
    }
}
