/*
 * Checks the schedule's instructor filter, a multi-choice dialog with an "all" checkbox tied to
 * its list rows. The dialog is reached through a popup menu, which is not a dialog, so the helpers
 * find that menu among the window manager's views. The test then walks the toggles through a fixed
 * sequence and checks the checked counts. It also checks that the applied choice comes back when
 * the filter is reopened, and that the dialog still works after the screen is recreated with it
 * open.
 */
package com.weldaza.fma.views.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class MultiChoiceDialogFragmentTest extends AppTestCase {

    /** Taps the schedule's filter and its instructor choice: the multi-choice dialog. */
    private static AlertDialog openStaffFilter(Activity main) {
        waitFor("the filter", () -> main.findViewById(R.id.schedule_filter).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.schedule_filter).performClick();
        // Reads the window manager's private view list. The last entry is the newest window, which
        // is the popup menu just opened.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView menu = (ListView) windows.get(windows.size() - 1).findViewById(android.R.id.list);
        // If the menu has no list with the standard id, the first `ListView` found depth-first
        // inside that window is used.
        menu = menu != null ? menu : firstList(windows.get(windows.size() - 1));
        menu.performItemClick(null, 0, menu.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog();
    }

    /**
     * Returns the view itself if it is a `ListView`, null for any other leaf, and otherwise the
     * first match in child order, searching depth-first.
     */
    private static ListView firstList(View view) {
        if (view instanceof ListView || !(view instanceof ViewGroup)) {
            return view instanceof ListView ? (ListView) view : null;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view and lets the screen redraw, as between two taps. */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allTogglesEveryInstructorAndTappedRowsAreWhatIsReturned() throws Exception {
        skipFirstRun();
        standIn.state().array("gyms").remove(1);
        Activity main = settle(launch());
        AlertDialog dialog = openStaffFilter(main);
        ListView staff = dialog.findViewById(R.id.staffListView);
        CheckBox all = dialog.findViewById(R.id.allStaffCheckbox);
        assertEquals("[Amy Clark, Ben Hughes]", texts(staff).toString());
        assertTrue(all.isChecked());
        assertEquals(2, staff.getCheckedItemCount());

        // Both rows start checked, so tapping the "all" label clears the box and both rows, taking
        // the count from 2 to 0.
        tap(dialog.findViewById(R.id.allStaffLabel));
        assertFalse(all.isChecked());
        assertEquals(0, staff.getCheckedItemCount());
        // Trace: tapping row 1 gives a count of 1. Tapping row 0 makes both rows checked, which
        // ticks "all". Tapping row 0 again leaves only row 1 checked and clears "all".
        tap(staff.getChildAt(1));
        assertEquals(1, staff.getCheckedItemCount());
        tap(staff.getChildAt(0));
        assertTrue(all.isChecked());
        tap(staff.getChildAt(0));
        assertFalse(all.isChecked());

        // The positive button closes the dialog and applies the choice. Reopening must show only
        // row 1 checked.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        ListView again = openStaffFilter(main).findViewById(R.id.staffListView);
        assertEquals(1, again.getCheckedItemCount());
        assertTrue(again.isItemChecked(1));

        // The dialog is still open when the activity is recreated, so the rebuilt dialog is
        // reached through `dialog()`.
        Activity turned = com.weldaza.fma.views.MainNavigationActivityTest.recreate(main); // the filter open as the screen turns
        // Tapping row 0 on the rebuilt dialog adds it to row 1, so after applying, the reopened
        // filter shows 2 checked.
        tap(((ListView) dialog().findViewById(R.id.staffListView)).getChildAt(0));
        tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, ((ListView) openStaffFilter(turned).findViewById(R.id.staffListView)).getCheckedItemCount());
    }
}
