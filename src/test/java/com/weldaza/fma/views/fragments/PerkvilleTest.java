package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weldaza.fma.api.request.rest.perkville.PkvInviteRequest;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.api.request.RequestManager;

public class PerkvilleTest extends AppTestCase {

    private JsonObject member() {
        // Member 101's Perkville record; tests change it in place and read points and vouchers
        // back from it.
        return standIn.state().find("perkvilleMembers", "userId", 101);
    }

    /** The list's rows as the screen shows them, once it shows any. */
    private static List<String> rows(Activity main) {
        waitFor("the list", () -> shownFragment(main).getView() != null
                && ((RecyclerView) shownFragment(main).getView().findViewById(android.R.id.list)).getChildCount() > 0);
        RecyclerView list = shownFragment(main).getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes its texts joined by " | ", e.g. "Smoothie | PKV-8B21 | ...", the
            // form the assertions match.
            rows.add(String.join(" | ", texts(list.getChildAt(i))));
        }
        return rows;
    }

    private static String dialogText() {
        return texts(dialog().getWindow().getDecorView()).toString();
    }

    /** Opens Redeem points and picks the perk with that title, and confirms (once the screen turned, if asked). */
    private void pickPerk(Activity main, String title, boolean turn) {
        openDrawerItem(main, app().getString(R.string.pkv_redeem_points));
        waitFor("the redeem screen", () -> shownFragment(main) instanceof PerkvilleRedeemFragment);
        RecyclerView list = shownFragment(main).getView().findViewById(android.R.id.list);
        // The trailing " |" in the match keeps a title from also picking a longer title that
        // starts with it.
        for (int i = 0; i < rows(main).size(); i++) {
            if (rows(main).get(i).startsWith(title + " |")) {
                list.getChildAt(i).performClick();
            }
        }
        shownFragment(main).getView().findViewById(R.id.pkv_redeem_points).performClick();
        waitFor("the confirmation", () -> dialog() != null);
        // Recreating while the confirmation shows means the positive button is pressed on the
        // dialog that survived the rotation.
        if (turn) {
            com.weldaza.fma.views.MainNavigationActivityTest.recreate(main);
        }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void theVouchersShowSoonestExpiryFirst() throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_rewards));
        assertTrue(shownFragment(main) instanceof PerkvilleVouchersFragment);
        List<String> rows = rows(main);
        // Ordered by expiry, soonest first, with the voucher that has no expiry last.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("Smoothie | PKV-9C44 | Expires"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Free class | PKV-7F3A | Expires"));
        assertEquals("Smoothie | PKV-8B21 | " + app().getString(R.string.pkv_voucher_no_expiry), rows.get(2));

        // once they are all used, a refresh shows that none are left
        member().add("vouchers", new JsonArray());
        ((PerkvilleVouchersFragment) shownFragment(main)).onRefresh();
        // Both conditions matter: the refresh must have finished and the empty text must show.
        waitFor("the empty list", () -> dialog() == null
                && texts(shownFragment(main).getView()).contains(app().getString(R.string.pkv_vouchers_empty)));
    }

    @Test
    public void redeemingSpendsPointsAndTheNewVoucherIsShown() throws Exception {
        Activity main = signedInMain();
        pickPerk(main, "Free class", false);
        waitFor("the voucher", () -> dialog() != null && dialogText().contains(app().getString(R.string.pkv_voucher_created)));
        // 650 points before, 150 after, so "Free class" costs 500.
        assertEquals(150, member().get("points").getAsInt());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shownFragment(main) instanceof PerkvilleVouchersFragment);
        // The new voucher is appended after the three seeded ones, but the list sorts by expiry,
        // so it shows as row 1.
        String code = member().getAsJsonArray("vouchers").get(3).getAsJsonObject().get("code").getAsString();
        assertTrue(rows(main).get(1), rows(main).get(1).startsWith("Free class | " + code + " | Expires"));
    }

    @Test
    public void aConfirmationThatOutlivesARotationStillRedeems() throws Exception {
        pickPerk(signedInMain(), "Free class", true);
        waitFor("the voucher", () -> dialog() != null && dialogText().contains(app().getString(R.string.pkv_voucher_created)));
        assertEquals(150, member().get("points").getAsInt());
    }

    @Test
    public void withoutEnoughPointsTheRedeemIsRefused() throws Exception {
        Activity main = signedInMain();
        pickPerk(main, "Private session", false);
        waitFor("the refusal", () -> dialog() != null && dialogText().contains(app().getString(R.string.pkv_voucher_message_not_enough)));
        // Still 650: a refused redeem spends nothing and adds no voucher.
        assertEquals(650, member().get("points").getAsInt());
        assertEquals(3, member().getAsJsonArray("vouchers").size());
    }

    private View invite(Activity main, String email) {
        View screen = shownFragment(main).getView();
        ((EditText) screen.findViewById(R.id.invite_email)).setText(email);
        screen.findViewById(R.id.send_email).performClick();
        // Waits past the progress dialog to the dialog holding the answer.
        waitFor("the answer", () -> dialog() != null && !(dialog() instanceof android.app.ProgressDialog));
        return screen;
    }

    @Test
    public void anInvitationIsSentAndAnEmptyAddressIsNot() throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.pkv_invite_title));
        waitFor("the invite screen", () -> shownFragment(main) instanceof PerkvilleInviteFragment);
        View screen = shownFragment(main).getView();
        assertTrue(texts(screen).contains(app().getString(R.string.pkv_invite_you_earn, "250", "Mighty Pilates Leeds")));
        assertFalse(screen.findViewById(R.id.send_email).isEnabled());
        invite(main, "sam@example.com");
        assertTrue(dialogText().contains(app().getString(R.string.pkv_invite_success)));
        assertEquals("sam@example.com", standIn.state().array("invitations").get(0).getAsJsonObject().get("email").getAsString());
        // "201" is the id of the gym the member uses, the same id other tests look up in gyms.
        assertEquals("201", standIn.state().array("invitations").get(0).getAsJsonObject().get("siteId").getAsString());
        ((EditText) screen.findViewById(R.id.invite_email)).setText("");
        assertFalse(screen.findViewById(R.id.send_email).isEnabled());
    }

    @Test
    public void aMalformedOrRepeatedAddressIsRefusedWithTheServersMessage() throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.pkv_invite_title));
        waitFor("the invite screen", () -> shownFragment(main) instanceof PerkvilleInviteFragment);
        invite(main, "sam@");
        // This text comes from the server's answer, not from the app's strings.
        assertTrue(dialogText().contains("That is not a valid e-mail address."));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A recorded invitation for this address makes the next one a repeat.
        JsonObject earlier = new JsonObject();
        earlier.addProperty("email", "sam@example.com");
        standIn.state().array("invitations").add(earlier);
        invite(main, "sam@example.com");
        assertTrue(dialogText().contains("sam@example.com has already been invited."));
        // Still one: neither the malformed nor the repeated address was stored.
        assertEquals(1, standIn.state().array("invitations").size());
    }

    @Test
    public void leavingTheScreenWhileTheInvitationIsSentIsSafe() throws Exception {
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.pkv_invite_title));
        waitFor("the invite screen", () -> shownFragment(main) instanceof PerkvilleInviteFragment);
        // Set when the invite request finishes, whatever its outcome.
        AtomicBoolean ended = new AtomicBoolean();
        RequestManager.getInstance().getQueue().addRequestEventListener((request, event) -> {
            if (request instanceof PkvInviteRequest && event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                ended.set(true);
            }
        });
        View screen = shownFragment(main).getView();
        ((EditText) screen.findViewById(R.id.invite_email)).setText("sam@example.com");
        // The click and the navigation both stay inside the block, so the answer reaches a
        // fragment that is no longer shown.
        synchronized (standIn.state()) { // the stand-in answers once the screen is left
            screen.findViewById(R.id.send_email).performClick();
            openDrawerItem(main, app().getString(R.string.drawer_rewards));
        }
        waitFor("the invitation's end", ended::get);
        // The late answer leaves the app on the screen it moved to.
        assertTrue(shownFragment(main) instanceof PerkvilleVouchersFragment);
    }

    @Test
    public void afterSubscribingTheVouchersShowTheMembersData() throws Exception {
        // With connected false, the vouchers request is answered with "Connect to Perkville
        // first."
        member().addProperty("connected", false);
        Activity main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_rewards));
        waitFor("the vouchers answer", () -> dialog() != null && dialogText().contains("Connect to Perkville first."));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the refusal the list stays empty.
        assertEquals(0, ((RecyclerView) shownFragment(main).getView().findViewById(android.R.id.list)).getChildCount());
        openDrawerItem(main, app().getString(R.string.pkv_subscribe_button));
        View screen = shownFragment(main).getView();
        // The subscribe screen shows the member's address before anything is typed.
        assertTrue(texts(screen).contains("jane@example.com"));
        screen.findViewById(R.id.send_email).performClick();
        waitFor("the answer", () -> dialog() != null && dialogText().contains(app().getString(R.string.pkv_subscription_success)));
        assertTrue(member().get("connected").getAsBoolean());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        openDrawerItem(main, app().getString(R.string.drawer_rewards));
        // Once subscribed, the three seeded vouchers load.
        assertEquals(3, rows(main).size());
    }
}
