/*
 * Checks that a member whose `standIn` record is marked unverified sees the activation screen
 * instead of their classes. It also checks that the resend button records one activation mail for
 * site "5001" and shows the sent message with the member's address.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class ActivateAccountFragmentTest extends AppTestCase {

    @Test
    public void anUnverifiedMemberIsGatedAndCanResendTheActivationEmail() throws Exception {
        // Marking user 101 unverified before sign-in is what gates the member's screens.
        standIn.state().find("users", "id", 101).addProperty("verified", false);
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_my_classes));
        assertTrue(shownFragment(main) instanceof ActivateAccountFragment);
        main.findViewById(R.id.resend_activation).performClick();
        // The mail is sent in the background, so the test waits for exactly one entry in
        // "activationMails".
        waitFor("the activation e-mail", () -> standIn.state().array("activationMails").size() == 1);
        waitFor("the message", () -> dialog() != null && texts(dialog().getWindow().getDecorView())
                .contains(main.getString(R.string.activation_sent_message, "jane@example.com")));
        assertEquals("5001", standIn.state().array("activationMails").get(0).getAsJsonObject().get("siteId").getAsString());
    }
}
