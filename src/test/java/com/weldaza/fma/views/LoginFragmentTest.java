/*
 * Tests the sign-in screens of AuthenticationActivity against the StandInServer: the options
 * screen, password sign-in and its failures, legacy account upgrades, and Facebook log-in. Where a
 * test needs it, it first changes the server's state. It drives the screens through click and type
 * and waits on dialogs or on the activity finishing. It then checks SessionManager and the stored
 * Session on the app side, and the server's records. click, type and alertText are package-visible
 * and shared with ForgotPasswordFragmentTest.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import android.content.Intent;
import android.os.Parcelable;

import app.session.SessionManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.fragments.CreateAccountFragment;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Collections;

public class LoginFragmentTest extends AppTestCase {

    /**
     * Idling the main looper runs the work the click posted, so fragment changes and dialogs it
     * started are in place on return; results that arrive later still need waitFor.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text is set without idling the looper, since nothing is submitted until a click.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The same login id is clicked twice: first on the options screen to open the form, then on
     * the form to submit it.
     */
    private AuthenticationActivity logIn(String username, String password) throws Exception {
        AuthenticationActivity auth = openSignIn();
        click(auth, R.id.login);
        type(auth, R.id.username, username);
        type(auth, R.id.password, password);
        click(auth, R.id.login);
        return auth;
    }

    /** The message dialog on top (not the progress dialog), or null. */
    static androidx.appcompat.app.AlertDialog alert() {
        // Any other kind of dialog on top, such as a progress dialog, gives null.
        return dialog() instanceof androidx.appcompat.app.AlertDialog ? (androidx.appcompat.app.AlertDialog) dialog() : null;
    }

    static String alertText() {
        // An empty string when no alert is showing lets callers use contains inside waitFor
        // without a null check.
        return alert() == null ? "" : texts(alert().getWindow().getDecorView()).toString();
    }

    @Test
    public void theOptionsOpenLogInOrCreateAccountOrCancel() throws Exception {
        AuthenticationActivity auth = openSignIn();
        click(auth, R.id.login);
        assertTrue(shownFragment(auth) instanceof LoginFragment);
        // Popping the back stack returns to the options screen before the next button is tried.
        auth.getSupportFragmentManager().popBackStackImmediate();
        click(auth, R.id.create_account);
        assertTrue(shownFragment(auth) instanceof CreateAccountFragment);
        auth.getSupportFragmentManager().popBackStackImmediate();
        click(auth, R.id.cancel);
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
    }

    @Test
    public void aGoodPasswordSignsInStoresUserAndClientAndClosesWithOk() throws Exception {
        AuthenticationActivity auth = logIn("jane@example.com", "pilates-1");
        waitFor("the sign-in", auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(SessionManager.isLoggedIn());
        assertEquals(101, SessionManager.getUser().getId());
        // Both the server's user id and the client id stored in Session must have been filled by
        // the sign-in.
        assertEquals("100015", Session.getInstance(app()).getClient().getId());
    }

    @Test
    public void aMemberNewToTheStudioIsLinkedToItOnSignIn() throws Exception {
        // The first studio is removed from the member's list on the server; after sign-in the list
        // ends with 5001, so the app linked that studio again at the end.
        standIn.state().find("users", "id", 101).getAsJsonArray("sites").remove(0);
        AuthenticationActivity auth = logIn("jane@example.com", "pilates-1");
        waitFor("the sign-in", auth::isFinishing);
        assertEquals("[5002,5001]", standIn.state().find("users", "id", 101).get("sites").toString());
    }

    @Test
    public void aWrongPasswordIsShownOnTheFieldAndRepeatedFailuresOfferAReset() throws Exception {
        // A wrong password is reported on the password field's layout, not in a dialog, and the
        // member stays on the form.
        AuthenticationActivity auth = logIn("jane@example.com", "wrong");
        TextInputLayout passwordLayout = auth.findViewById(R.id.passwordInputLayout);
        waitFor("the refusal", () -> passwordLayout.getError() != null);
        assertTrue(!SessionManager.isLoggedIn() && !auth.isFinishing());
        // Two more failed submissions follow. Once no dialog is left, the fourth submission in a
        // row brings up the offer to reset the password for that address. Accepting it records one
        // reset on the server, followed by the success message.
        click(auth, R.id.login);
        click(auth, R.id.login);
        waitFor("the refusals", () -> dialog() == null);
        click(auth, R.id.login);
        assertTrue(alertText().contains(auth.getString(R.string.dialog_account_create_new_password_message, "jane@example.com")));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the reset e-mail", () -> standIn.state().array("passwordResets").size() == 1);
        waitFor("the message", () -> alertText().contains(auth.getString(R.string.forgot_password_success)));
    }

    @Test
    public void aLegacyAccountIsUpgradedWhenTheMemberAcceptsThePrompt() throws Exception {
        // These credentials match a record in legacyAccounts. Accepting the prompt signs in under
        // the address as username, stores the client and empties legacyAccounts.
        AuthenticationActivity auth = logIn("sam@example.com", "reformer-2");
        waitFor("the upgrade prompt", () -> alert() != null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the sign-in", auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("sam@example.com", SessionManager.getUser().getUsername());
        assertEquals("100027", Session.getInstance(app()).getClient().getId());
        assertEquals(0, standIn.state().array("legacyAccounts").size());
    }

    @Test
    public void anUpgradeIsRefusedWhereTheEmailHasAnAccountAndAsksForALongerPassword() throws Exception {
        // A copy of the first legacy record gets a new username and the address of an existing
        // member, so its upgrade must be refused. The original record's password is shortened for
        // the second half of the test.
        JsonObject sam = standIn.state().array("legacyAccounts").get(0).getAsJsonObject();
        JsonObject jdoe = sam.deepCopy();
        jdoe.addProperty("username", "jdoe");
        jdoe.getAsJsonObject("client").addProperty("Email", "jane@example.com");
        standIn.state().array("legacyAccounts").add(jdoe);
        sam.addProperty("password", "sam-1");
        AuthenticationActivity auth = logIn("jdoe", "reformer-2");
        waitFor("the upgrade prompt", () -> alert() != null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the refusal", () -> alertText().contains(auth.getString(R.string.dialog_account_already_exists_username_message)));
        // A refused upgrade leaves the activity open and creates no user under that username.
        assertTrue(!auth.isFinishing() && standIn.state().find("users", "username", "jdoe") == null);
        alert().dismiss();

        type(auth, R.id.username, "sam@example.com");
        type(auth, R.id.password, "sam-1");
        click(auth, R.id.login);
        waitFor("the upgrade prompt", () -> alert() != null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The short password leads to a request for a new one, typed into the alert's own password
        // field; the server then holds the new password.
        waitFor("the new password", () -> alertText().contains(auth.getString(R.string.dialog_update_password_message)));
        ((EditText) alert().findViewById(R.id.password)).setText("reformer-22");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the sign-in", auth::isFinishing);
        assertEquals("reformer-22", standIn.state().find("users", "username", "sam@example.com").get("password").getAsString());
    }

    /** Answers the Facebook log-in the app started, as Facebook's own screen does, with an access token. */
    private void answerFacebook(AuthenticationActivity auth, String token) throws Exception {
        click(auth, R.id.fb_login);
        // The log-in request travels in the started intent's bundle, and the reply is built from
        // that same request object.
        ShadowActivity.IntentForResult started = shadowOf(auth).getNextStartedActivityForResult();
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user",
                Collections.singleton("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public, so it is found by reflection and opened with
        // setAccessible. Its parameter type is taken from the request's runtime class, which must
        // match the declared type exactly for getDeclaredMethod to find it.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken));
        // The reply is delivered as an OK activity result for the intent the app started, as if
        // the log-in screen had returned.
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void aLinkedFacebookAccountSignsIn() throws Exception {
        // The account is linked by storing the token on the member's server record; the same token
        // then signs that member in.
        standIn.state().find("users", "id", 101).addProperty("facebookToken", "fb-token-jane");
        AuthenticationActivity auth = openSignIn();
        click(auth, R.id.login);
        answerFacebook(auth, "fb-token-jane");
        waitFor("the sign-in", auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(101, SessionManager.getUser().getId());
    }

    @Test
    public void anUnlinkedFacebookAccountSignsUpUnlessItsAccountExists() throws Exception {
        AuthenticationActivity auth = openSignIn();
        click(auth, R.id.login);
        // This token is linked to no user, so sign-up is offered; an account for its address
        // already exists, so sign-up is refused. A second, unknown token then signs up and signs
        // in under a new username.
        answerFacebook(auth, "fb-token-jane");
        waitFor("the sign-up offer", () -> alert() != null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the refusal", () -> alertText().contains(auth.getString(R.string.account_create_from_facebook_signup_already_linked)));
        alert().dismiss();

        answerFacebook(auth, "fb-token-alex");
        waitFor("the sign-up offer", () -> alert() != null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the sign-in", auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("alex@example.com", SessionManager.getUser().getUsername());
    }
}
