/*
 * Buys a class pass through the shop screens and enters promo codes in the text-input dialog on
 * checkout. The helpers tap rows by their text, then open the dialog, type a code and press its
 * positive button. The test checks that an empty code applies nothing. It also checks that a typed
 * code is shown as applied and lowers the cart total.
 */
package com.weldaza.fma.views.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class TextInputDialogFragmentTest extends AppTestCase {

    /**
     * Retries until a laid-out row contains the text, clicks the first such row, and returns true
     * so that `waitFor` stops. Rows not yet laid out are not searched.
     */
    private static void tapRow(RecyclerView list, String text) {
        waitFor(text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    list.getChildAt(i).performClick();
                    return true;
                }
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns every text on the activity's window as one string, for substring checks.
     */
    private static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView()).toString();
    }

    /** Opens the promo code dialog, types the text and taps Redeem: the dialog's input field. */
    private static EditText redeem(Activity checkout, String code) {
        checkout.findViewById(R.id.text_add_promo_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = dialog().getWindow().getDecorView();
        EditText input = dialog.findViewById(R.id.dialog_input);
        // The field must be empty each time the dialog opens, even after an earlier code was
        // entered.
        assertEquals("", input.getText().toString());
        input.setText(code);
        // `android.R.id.button1` is the id of the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return input;
    }

    @Test
    public void anEmptyCodeIsNotSentAndATypedOneIs() throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_buy));
        waitFor("the categories", () -> shownFragment(main).getView() != null);
        tapRow(shownFragment(main).getView().findViewById(android.R.id.list), "Class passes");
        POSServicesActivity services = follow(main, POSServicesActivity.class);
        tapRow(services.findViewById(R.id.services_list), "5 Class Pass");
        POSCheckoutActivity checkout = follow(services, POSCheckoutActivity.class);
        waitFor("the cart", () -> screen(checkout).contains("Today's total, £50.00"));

        // An empty code closes the dialog without sending anything, so no "Applied" label appears.
        redeem(checkout, "");
        assertNull(dialog());
        assertFalse(screen(checkout).contains("Applied"));
        redeem(checkout, "SPRING10");
        // The code and "Applied" are separated by a newline within one text. The total then drops
        // from £50.00 to £45.00.
        waitFor("the promo code", () -> screen(checkout).contains("SPRING10\nApplied"));
        assertTrue(screen(checkout).contains("Today's total, £45.00"));
    }
}
