/*
 * Tests the forgotten-password screen reached from sign-in. It uses the click, type and alertText
 * helpers of LoginFragmentTest, and reads the StandInServer's passwordResets list to see which
 * reset requests reached the server.
 */
package com.weldaza.fma.views;

import static com.weldaza.fma.views.LoginFragmentTest.alertText;
import static com.weldaza.fma.views.LoginFragmentTest.click;
import static com.weldaza.fma.views.LoginFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class ForgotPasswordFragmentTest extends AppTestCase {

    /**
     * The first click on the login id opens the log-in form from the options screen;
     * forgot_password is on that form.
     */
    private AuthenticationActivity openForgotPassword() throws Exception {
        AuthenticationActivity auth = openSignIn();
        click(auth, R.id.login);
        click(auth, R.id.forgot_password);
        assertTrue(shownFragment(auth) instanceof ForgotPasswordFragment);
        return auth;
    }

    @Test
    public void anEmptyAddressIsRefusedAndAKnownOneGetsTheResetEmail() throws Exception {
        AuthenticationActivity auth = openForgotPassword();
        // With the address left empty, the refusal is checked at once, without a waitFor, so it
        // comes before any request.
        click(auth, R.id.next);
        assertTrue(alertText().contains(auth.getString(R.string.forgot_password_invalid_email)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        type(auth, R.id.user_email, "jane@example.com");
        click(auth, R.id.next);
        // For a member known to the server, the reset is recorded with the email address.
        waitFor("the message", () -> alertText().contains(auth.getString(R.string.forgot_password_success)));
        assertEquals("jane@example.com", standIn.state().array("passwordResets").get(0).getAsJsonObject().get("email").getAsString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shownFragment(auth) instanceof LoginFragment);
    }

    @Test
    public void aStudioOnlyClientGetsTheStudiosEmailAndAnUnknownAddressIsRefused() throws Exception {
        AuthenticationActivity auth = openForgotPassword();
        type(auth, R.id.user_email, "sam@example.com");
        click(auth, R.id.next);
        waitFor("the message", () -> alertText().contains(auth.getString(R.string.forgot_password_success)));
        // For a client known only at a studio, the reset is recorded with that studio's site id.
        assertEquals("5001", standIn.state().array("passwordResets").get(0).getAsJsonObject().get("siteId").getAsString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Closing the success message returned to the log-in form, so the link is clicked directly
        // here.
        click(auth, R.id.forgot_password);
        type(auth, R.id.user_email, "nobody@example.com");
        click(auth, R.id.next);
        waitFor("the refusal", () -> alertText().contains(auth.getString(R.string.forgot_password_invalid_email)));
        // The unknown address adds no record; the one entry left is the earlier reset.
        assertEquals(1, standIn.state().array("passwordResets").size());
    }
}
