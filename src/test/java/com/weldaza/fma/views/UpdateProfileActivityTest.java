/*
 * Drives a signed-in member whose profile lacks a mobile phone and the liability release through
 * the profile update screen. The path runs from sign-in, to the update form, to signing the
 * release on a separate screen, and finally to saving. The signature screen is started by hand
 * from the intent that Robolectric recorded. Its result is then fed back to the update screen,
 * which stands in for the normal activity round trip. The `standIn` user record 101 is edited
 * first and read back at the end, so both copies of the phone and the release flag can be checked.
 */
package com.weldaza.fma.views;

import static com.weldaza.fma.views.LoginFragmentTest.alert;
import static com.weldaza.fma.views.LoginFragmentTest.alertText;
import static com.weldaza.fma.views.LoginFragmentTest.click;
import static com.weldaza.fma.views.LoginFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldPhoneNumber;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateProfileActivityTest extends AppTestCase {

    /**
     * Searches only the form's direct children and returns the first one of the given type, or
     * null if there is none. Nested views are not searched.
     */
    private static <T extends View> T field(ViewGroup form, Class<T> type) {
        for (int i = 0; i < form.getChildCount(); i++) {
            if (type.isInstance(form.getChildAt(i))) {
                return type.cast(form.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Sends one stroke as down, move and up events. They share a down time and are stamped 0, 50
     * and 90 ms after it, moving from (5,5) to (40,30) to (60,10).
     */
    private static void draw(View pad) {
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 90, MotionEvent.ACTION_UP, 60, 10, 0));
    }

    @Test
    public void aMemberWithoutTheReleaseCompletesTheRequiredFieldsAndSignsItAfterSigningIn() throws Exception {
        // Removing the phone from both the top-level record and its "client" object, and clearing
        // the release, makes the sign-in send the member to the update form.
        JsonObject jane = standIn.state().find("users", "id", 101);
        jane.remove("mobilePhone");
        jane.getAsJsonObject("client").remove("MobilePhone");
        jane.getAsJsonObject("client").addProperty("LiabilityRelease", false);
        AuthenticationActivity auth = openSignIn();
        click(auth, R.id.login);
        type(auth, R.id.username, "jane@example.com");
        type(auth, R.id.password, "pilates-1");
        click(auth, R.id.login);
        waitFor("the sign-in", auth::isFinishing);
        UpdateProfileActivity update = follow(auth, UpdateProfileActivity.class);
        ViewGroup form = update.findViewById(R.id.field_container);
        // The form is ready once the release field has been added and no loading dialog is
        // showing.
        waitFor("the form", () -> field(form, CreateAccountFieldAgreeText.class) != null && dialog() == null);

        CreateAccountFieldAgreeText release = field(form, CreateAccountFieldAgreeText.class);
        field(release, Button.class).performClick();
        // Robolectric records the started signing screen instead of running it, so the test builds
        // that screen from the same intent.
        Intent signing = shadowOf(update).getNextStartedActivityForResult().intent;
        LiabilitySignatureActivity signature = Robolectric.buildActivity(LiabilitySignatureActivity.class, signing).setup().get();
        // Submitting before anything is drawn must be refused with the missing-signature alert.
        click(signature, R.id.submit_signature);
        assertTrue(alertText().contains(update.getString(R.string.liability_release_signature_missing)));
        alert().dismiss();
        draw(signature.findViewById(R.id.signature_pad));
        click(signature, R.id.submit_signature);
        waitFor("the signed release", signature::isFinishing);
        // Passes the signing screen's result code back to the update screen, which Robolectric
        // does not deliver on its own.
        shadowOf(update).receiveResult(signing, shadowOf(signature).getResultCode(), null);
        // The drawn signature is stored as exactly one entry in "liabilitySignatures".
        assertEquals(1, standIn.state().array("liabilitySignatures").size());

        ((CheckBox) release.getWidget()).setChecked(true);
        ((EditText) field(form, CreateAccountFieldPhoneNumber.class).getWidget()).setText("07700900999");
        click(update, R.id.create_account);
        // Saving asks for confirmation first, and the positive button accepts it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the saved profile", () -> dialog() != null && texts(dialog().getWindow().getDecorView())
                .contains(update.getString(R.string.success_dialog_message)));
        dialog().dismiss();
        waitFor("the screen to close", update::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        // The new number must reach both places it was removed from, and the release must be
        // stored as true.
        assertEquals("07700900999", jane.get("mobilePhone").getAsString());
        assertEquals("07700900999", jane.getAsJsonObject("client").get("MobilePhone").getAsString());
        assertEquals("true", jane.getAsJsonObject("client").get("LiabilityRelease").getAsString());
    }
}
