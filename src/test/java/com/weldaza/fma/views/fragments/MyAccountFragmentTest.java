/*
 * Opens My Account from the drawer and checks the member's profile row, balance and unpaid
 * classes, and pricing-option rows. It also checks a row with no payment date, linking Facebook,
 * and that a booking uses up one session of a pricing option. rows and openMyAccount are package
 * helpers that the other fragment tests reuse. rows waits until the shown fragment's RecyclerView
 * has an adapter with items, then hands back listRows. linkFacebook sets the current Facebook
 * access token before clicking, so the app finds the member signed in to Facebook.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.google.gson.JsonObject;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MyAccountFragmentTest extends AppTestCase {

    /** Every row of the shown list, each as its texts joined, once the list has rows. */
    static List<String> rows(Activity main) {
        // The shown fragment and its list are looked up again on each poll, so any fragment whose
        // view holds an android.R.id.list RecyclerView with items ends the wait.
        waitFor("the list", () -> shownFragment(main).getView() != null
                && ((RecyclerView) shownFragment(main).getView().findViewById(android.R.id.list)).getAdapter() != null
                && ((RecyclerView) shownFragment(main).getView().findViewById(android.R.id.list)).getAdapter().getItemCount() > 0);
        return listRows(main);
    }

    static Activity openMyAccount(AppTestCase test) throws Exception {
        Activity main = test.signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_my_account));
        // Blocks until the list has rows, so callers start from a loaded screen.
        rows(main);
        return main;
    }

    /** Taps "Link Facebook" while Facebook has signed the member in with that token, and confirms. */
    private static void linkFacebook(Activity main, String token) {
        // The token lasts one hour (3_600_000 ms) from now, so it still counts as current, and it
        // grants only the email permission.
        AccessToken.setCurrentAccessToken(new AccessToken(token, app().getString(R.string.facebook_app_id), "10001",
                Collections.singletonList("email"), null, null, null, new Date(System.currentTimeMillis() + 3_600_000), null, null));
        shownFragment(main).getView().findViewById(R.id.fb_button).performClick();
        // Confirms the link prompt, then waits until the AlertDialog shown no longer holds the
        // prompt's title, which means the app's answer has replaced it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the answer", () -> dialog() instanceof androidx.appcompat.app.AlertDialog && !texts(dialog().getWindow().getDecorView()).contains(
                app().getString(R.string.profile_link_facebook_title)));
    }

    @Test
    public void myAccountShowsTheMemberTheirBalanceUnpaidClassesAndPricingOptions() throws Exception {
        JsonObject used = standIn.state().find("clientServices", "id", 302);
        // Sets the dates of clientService 302 relative to today, active 40 days ago and expired 10
        // days ago. The expected unpaid-class row is then also worked out from today's date.
        used.addProperty("activeDate", LocalDate.now().minusDays(40) + "T00:00:00");
        used.addProperty("expirationDate", LocalDate.now().minusDays(10) + "T00:00:00");
        Activity main = openMyAccount(this);
        List<String> rows = rows(main);
        assertTrue(rows.get(0), rows.get(0).startsWith("Jane Doe | jane@example.com | 3 Wharf St | Leeds | LS2 7EQ, West Yorkshire | GB | 07700900123"));
        ImageView photo = shownFragment(main).getView().findViewById(R.id.profile_pic);
        // The profile picture counts as loaded when it is visible and holds a LayerDrawable.
        assertTrue(photo.getVisibility() == View.VISIBLE && photo.getDrawable() instanceof LayerDrawable);
        // The date is formatted with the short DateFormat of the test's locale, so the expected
        // text matches the app's formatting in any locale.
        assertEquals("ACCOUNT BALANCE | £20.00 | UNPAID CLASSES | Mat Pilates " + java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)
                .format(java.sql.Date.valueOf(LocalDate.now().minusDays(9))), rows.get(1));
        // Rows 3 and 5 are checked only by their start, so text after the remaining count is not
        // compared.
        assertTrue(rows.get(3), rows.get(3).startsWith("10 Class Pass | Active | since 10/1/26 | 7 of 10 remaining"));
        assertTrue(rows.get(5), rows.get(5).startsWith("Intro Offer | Inactive | 0 of 3 remaining"));
    }

    @Test
    public void aPricingOptionWithoutAPaymentDateIsShownWithoutOne() throws Exception {
        // Clears clientService 301's paymentDate. The row keeps its other parts and goes straight
        // from the remaining count to Expires.
        standIn.state().find("clientServices", "id", 301).addProperty("paymentDate", "");
        String rows = rows(openMyAccount(this)).toString();
        assertTrue(rows, rows.contains("10 Class Pass | Active | since 10/1/26 | 7 of 10 remaining | Expires"));
    }

    @Test
    public void linkingFacebookStoresTheLink() throws Exception {
        Activity main = openMyAccount(this);
        linkFacebook(main, "fb-token-jane");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app().getString(R.string.profile_link_facebook_success)));
        // The link is stored on user 101's record as facebookToken.
        assertEquals("fb-token-jane", standIn.state().find("users", "id", 101).get("facebookToken").getAsString());
    }

    @Test
    public void aBookingUsesASessionOfThePricingOption() throws Exception {
        Activity main = signedInMain();
        // Books tomorrow's Mat Pilates, one day ahead, and waits until the visits array holds
        // exactly that one visit.
        ScheduleClassDetailFragmentTest.open(main, 1, "Mat Pilates").getView().findViewById(R.id.class_button).performClick();
        waitFor("the booking", () -> standIn.state().array("visits").size() == 1);
        // Dismisses the booking's message dialog before moving to My Account through the drawer.
        ScheduleClassDetailFragmentTest.message().dismiss();
        openDrawerItem(main, app().getString(R.string.drawer_my_account));
        // The class pass goes from 7 remaining to 6 after the single booking.
        assertTrue(rows(main).get(3), rows(main).get(3).startsWith("10 Class Pass | Active | since 10/1/26 | 6 of 10 remaining"));
    }
}
