/*
 * Exercises account creation from the sign-in screen. An email is entered, the form is loaded, and
 * its fields are filled and submitted. The helper `fill` walks the form's field views in order,
 * gives each text field the next entry of `TEXTS` and ticks each checkbox. The tests check the
 * following: an incomplete form names the missing phone field, a complete one creates and signs in
 * the new member, and a province does not survive a change of country. They also check that a bad
 * email is flagged and that a known email is offered the log-in screen with the address filled in.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import app.session.SessionManager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFieldType;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.LoginFragment;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class CreateAccountFragmentTest extends AppTestCase {

    /**
     * Values for the text fields in the order they appear in the form. A fifth text field would
     * run past the end of this array.
     */
    private static final String[] TEXTS = {"Kim", "Lee", "Leeds", "07700900789"};

    private AuthenticationActivity openForm(String email) throws Exception {
        AuthenticationActivity auth = openSignIn();
        click(auth, R.id.create_account);
        ((EditText) auth.findViewById(R.id.registration_email)).setText(email);
        click(auth, R.id.next);
        return auth;
    }

    /**
     * Clicks, then waits on a condition that already holds, as between two taps.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        waitFor("the click", () -> true);
    }

    /**
     * Returns an empty string when no `AlertDialog` is showing, so a `contains` check fails
     * instead of throwing.
     */
    private static String alertText() {
        return dialog() instanceof androidx.appcompat.app.AlertDialog ? texts(dialog().getWindow().getDecorView()).toString() : "";
    }

    /** Fills the form's text fields in order, and ticks its boxes. */
    private static void fill(ViewGroup form) {
        // Counts only text fields, so field i of the form may take an earlier entry of `TEXTS`.
        int text = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            View widget = form.getChildAt(i) instanceof CreateAccountFieldView
                    ? ((CreateAccountFieldView<?>) form.getChildAt(i)).getWidget() : null;
            if (widget instanceof EditText) {
                ((EditText) widget).setText(TEXTS[text++]);
            } else if (widget instanceof CheckBox) {
                ((CheckBox) widget).setChecked(true);
            }
        }
    }

    @Test
    public void aFilledFormCreatesTheMemberAndSignsThemIn() throws Exception {
        AuthenticationActivity auth = openForm("kim@example.com");
        ViewGroup form = auth.findViewById(R.id.field_container);
        waitFor("the form", () -> form.getChildCount() > 0 && dialog() == null);
        // Submitting the empty form must name the mobile phone field in the alert.
        click(auth, R.id.create_account);
        assertTrue(alertText(), alertText().contains(auth.getString(R.string.create_account_label_mobile_phone)));
        dialog().dismiss();

        fill(form);
        ((EditText) auth.findViewById(R.id.registration_password)).setText("studio-22");
        click(auth, R.id.create_account);
        waitFor("the new account", auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        JsonObject member = standIn.state().find("users", "username", "kim@example.com");
        // The new account is also the signed-in user.
        assertEquals(member.get("id").getAsInt(), SessionManager.getUser().getId());
        assertEquals("07700900789", member.getAsJsonObject("client").get("MobilePhone").getAsString());
        assertEquals("true", member.getAsJsonObject("client").get("LiabilityRelease").getAsString());
        // The country field was never set, yet the stored country is "US".
        assertEquals("US", member.get("country").getAsString());
    }

    @Test
    public void aProvinceChosenBeforeTheCountryChangedIsNotKept() throws Exception {
        // Making "State" required adds the province spinner, which starts with 3 entries.
        standIn.state().find("clientSettings", "siteId", "5001").getAsJsonArray("requiredFields").add("State");
        AuthenticationActivity auth = openForm("kim@example.com");
        ViewGroup form = auth.findViewById(R.id.field_container);
        waitFor("the provinces", () -> form.findViewWithTag(CreateAccountFieldType.State) != null
                && ((CreateAccountFieldSpinner) form.findViewWithTag(CreateAccountFieldType.State)).getWidget().getCount() == 3);
        CreateAccountFieldSpinner province = form.findViewWithTag(CreateAccountFieldType.State);
        // Lays the spinner out at 480 by 100 and waits, so its selection is read after a layout
        // pass.
        Runnable redraw = () -> {
            province.getWidget().layout(0, 0, 480, 100);
            waitFor("the redraw", () -> true);
        };
        province.setWidgetValue("CA");
        redraw.run();
        ((CreateAccountFieldSpinner) form.findViewWithTag(CreateAccountFieldType.Country)).setWidgetValue("GB");
        waitFor("the country's provinces", () -> province.getWidget().getItemAtPosition(1).toString().equals("West Yorkshire"));
        redraw.run();
        // The selection is back on the item whose code equals the State field type's own info
        // value, not on CA.
        assertEquals(((CreateAccountFieldSpinner.Item) province.getWidget().getSelectedItem()).getCode(),
                CreateAccountFieldType.State.getInfo().getValue());
    }

    @Test
    public void anInvalidEmailIsRefusedAndAKnownOneIsSentToLogIn() throws Exception {
        // "kim@" must be flagged on the email layout and go no further.
        AuthenticationActivity auth = openForm("kim@");
        assertNotNull(((TextInputLayout) auth.findViewById(R.id.registrationEmailLayout)).getError());
        ((EditText) auth.findViewById(R.id.registration_email)).setText("jane@example.com");
        // A known address is not registered again. The alert offers to log in, and accepting it
        // fills in the username.
        click(auth, R.id.next);
        waitFor("the offer to log in", () -> alertText().contains("jane@example.com"));
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the log-in screen", () -> shownFragment(auth) instanceof LoginFragment);
        assertEquals("jane@example.com", ((EditText) auth.findViewById(R.id.username)).getText().toString());
    }
}
