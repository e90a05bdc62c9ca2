/*
 * Checks the privacy notice, a bottom-sheet dialog on the main screen that keeps appearing until
 * it is acted on. Clearing the stored dismissal time brings it back. Its view button opens the
 * policy page and records a dismissal time under "FMAPref". A second launch must then show no
 * dialog.
 */
package com.weldaza.fma.views.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class PrivacyPolicyDialogTest extends AppTestCase {

    @Test
    public void theNoticeShowsOnTheMainScreenUntilItIsAccepted() throws Exception {
        skipFirstRun();
        // Without a stored dismissal time, the notice shows on the main screen.
        app().getSharedPreferences("FMAPref", 0).edit().remove("privacy_policy_dismissal_time").apply();
        standIn.state().array("gyms").remove(1);
        Activity main = settle(launch());
        assertTrue(main instanceof MainNavigationActivity);
        assertTrue(dialog() instanceof BottomSheetDialog);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app().getString(R.string.privacy_policy_title)));
        // The view button must both open the policy address and record the time. The looper is
        // idled so both happen before the checks.
        dialog().findViewById(R.id.view_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://company.example/legal/privacy-policy", shadowOf(app()).getNextStartedActivity().getDataString());
        // Reading with a default of 0 means a missing key fails this check.
        assertTrue(app().getSharedPreferences("FMAPref", 0).getLong("privacy_policy_dismissal_time", 0) > 0);
        assertTrue(settle(launch()) instanceof MainNavigationActivity);
        assertNull(dialog());
    }
}
