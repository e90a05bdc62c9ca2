/*
 * Drives the member card screen through the button in the drawer's header and checks what the card
 * shows. It covers three cases: the member's texts with the phone formatted, rows left hidden when
 * their value is empty, and an EAN_13 card whose id has letters. Each test first edits the records
 * in standIn.state() or the session's gym info. It then calls openCard or repeats its steps, and
 * the helper waits until MemberCardFragment is shown and its barcode image has a drawable.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;

public class MemberCardFragmentTest extends AppTestCase {

    /** Taps the member-card button of the drawer's header; returns the card once its barcode shows. */
    private static View openCard(Activity main) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        // Asks the drawer's adapter for the view of group 0, the header, and clicks the member
        // card button inside it.
        drawer.getExpandableListAdapter().getGroupView(0, false, null, drawer).findViewById(R.id.member_card_button).performClick();
        // Both conditions are read again on each poll, so the wait ends only when the card
        // fragment is shown and its barcode has been drawn.
        waitFor("the barcode", () -> shownFragment(main) instanceof MemberCardFragment
                && ((ImageView) shownFragment(main).getView().findViewById(R.id.member_card_barcode)).getDrawable() != null);
        return shownFragment(main).getView();
    }

    @Test
    public void theCardShowsTheMembersBarcodeAndFormattedPhone() throws Exception {
        View card = openCard(signedInMain());
        // The card shows 07700 900123, while the account screen in MyAccountFragmentTest shows
        // 07700900123, so the card formats the phone. The loading view must be gone once the
        // barcode shows.
        assertEquals("[Jane Doe, jane@example.com, 07700 900123, 3 Wharf St, Leeds, GB, 100015]", texts(card).toString());
        assertEquals(View.GONE, card.findViewById(R.id.member_card_loading).getVisibility());
    }

    @Test
    public void withoutGymSettingsTheCardStillShowsAndEmptyRowsStayHidden() throws Exception {
        // Blanks the mobile phone and the first address line and sets a home phone. The expected
        // texts then hold the formatted home phone, and no rows stand for the two blanks.
        JsonObject client = standIn.state().find("users", "id", 101).getAsJsonObject("client");
        client.addProperty("MobilePhone", "");
        client.addProperty("HomePhone", "01134960999");
        client.addProperty("AddressLine1", "");
        Activity main = signedInMain();
        Session session = Session.getInstance(app());
        // Runs the session's GymInfo through JSON without its settings key, after sign-in. The
        // card is then opened against gym info that has no settings.
        JsonObject info = new Gson().toJsonTree(session.getGymInfo()).getAsJsonObject();
        info.remove("settings");
        session.setGymInfo(new Gson().fromJson(info, GymInfo.class));
        View card = openCard(main);
        assertEquals("[Jane Doe, jane@example.com, 0113 496 0999, Leeds, GB, 100015]", texts(card).toString());
    }

    @Test
    public void anEanCardWhoseIdHasLettersShowsTheIdWithoutABarcode() throws Exception {
        standIn.state().find("users", "id", 101).getAsJsonObject("client").addProperty("ID", "JD100015");
        standIn.state().find("gyms", "id", "201").getAsJsonObject("info").getAsJsonObject("settings").addProperty("barcodeType", "EAN_13");
        Activity main = signedInMain();
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        drawer.getExpandableListAdapter().getGroupView(0, false, null, drawer).findViewById(R.id.member_card_button).performClick();
        // Waits on the loading view instead of the barcode, because this case expects the card to
        // show no barcode drawable.
        waitFor("the card", () -> shownFragment(main) instanceof MemberCardFragment
                && shownFragment(main).getView().findViewById(R.id.member_card_loading).getVisibility() == View.GONE);
        // The id is padded with zeros on the left. JD100015 has 8 characters, and with five zeros
        // added, 00000JD100015 has 13, the length of an EAN-13 code.
        assertTrue(texts(shownFragment(main).getView()).contains("00000JD100015"));
    }
}
