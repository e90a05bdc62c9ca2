package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFieldType;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class UpdateAccountFragmentTest extends AppTestCase {

    /** Opens My account, then its edit button: the form, once it has its fields. */
    private Activity openForm() throws Exception {
        Activity main = MyAccountFragmentTest.openMyAccount(this);
        shownFragment(main).getView().findViewById(R.id.profile_edit).performClick();
        // The form counts as ready only once field_container has at least one child.
        waitFor("the form", () -> shownFragment(main) instanceof UpdateAccountFragment && dialog() == null
                && ((ViewGroup) shownFragment(main).getView().findViewById(R.id.field_container)).getChildCount() > 0);
        return main;
    }

    private static EditText field(Activity main, CreateAccountFieldType type) {
        ViewGroup fields = shownFragment(main).getView().findViewById(R.id.field_container);
        for (int i = 0; i < fields.getChildCount(); i++) {
            // Calling equals on the type means a child without a tag simply does not match. If no
            // child matches, the AssertionError names the missing type.
            if (type.equals(fields.getChildAt(i).getTag())) {
                return (EditText) ((CreateAccountFieldView<?>) fields.getChildAt(i)).getWidget();
            }
        }
        throw new AssertionError("no field " + type);
    }

    private static void submit(Activity main) {
        shownFragment(main).getView().findViewById(R.id.create_account).performClick();
        // Presses the form's button, then the positive button of the dialog that follows.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aChangedNameAndPhoneAreStoredAndMyAccountShowsThem() throws Exception {
        Activity main = openForm();
        field(main, CreateAccountFieldType.FirstName).setText("Janet");
        field(main, CreateAccountFieldType.MobilePhone).setText("07700900999");
        submit(main);
        waitFor("the success message", () -> dialog() != null
                && texts(dialog().getWindow().getDecorView()).contains(app().getString(R.string.success_dialog_title)));
        // Both the user's own fields and its nested client record must carry the new name and
        // phone.
        JsonObject user = standIn.state().find("users", "id", 101);
        assertEquals("Janet 07700900999", user.get("firstname").getAsString() + " " + user.get("mobilePhone").getAsString());
        assertEquals("Janet 07700900999", user.getAsJsonObject("client").get("FirstName").getAsString() + " "
                + user.getAsJsonObject("client").get("MobilePhone").getAsString());

        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4095, ((MainNavigationActivity) main).getFragmentResult());
        main.onBackPressed();
        // After going back, My account's first row must show the new first name followed by the
        // unchanged surname.
        waitFor("My account with the change", () -> shownFragment(main) instanceof MyAccountFragment
                && MyAccountFragmentTest.rows(main).get(0).startsWith("Janet Doe"));
        assertTrue(MyAccountFragmentTest.rows(main).get(0).contains("07700900999"));
    }

    @Test
    public void anEmptyRequiredFieldIsRefused() throws Exception {
        Activity main = openForm();
        field(main, CreateAccountFieldType.FirstName).setText("");
        submit(main);
        // The expected message lists the missing field's label followed by a newline, and it is
        // compared with the dialog's second text.
        assertEquals(app().getString(R.string.create_account_invalid_fields, app().getString(R.string.create_account_label_first_name) + "\n"),
                texts(dialog().getWindow().getDecorView()).get(1));
        // The refused submission leaves the stored first name unchanged.
        assertEquals("Jane", standIn.state().find("users", "id", 101).get("firstname").getAsString());
    }
}
