/*
 * Robolectric tests of buying a pricing option. A signed-in member goes from the Buy drawer item
 * through a category and the services list to the checkout, and pays with promo codes, gift cards,
 * account credit, a stored card or a newly added card. The tests then check the sales, giftCards,
 * users and visits records in standIn's state. buy and checkoutOf walk that path, clickRow finds a
 * RecyclerView row by its text, redeem types a code into the dialog behind an add row, and
 * returnTo brings the main screen back with the intent the finished checkout started. The main
 * field keeps the signed-in main screen so that later steps of the same test can reuse it.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weldaza.fma.testing.AppTestCase;
import com.weldaza.mightypilates.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class POSCheckoutActivityTest extends AppTestCase {

    private static void clickRow(RecyclerView list, String text) {
        // Waits until a row with the text is bound, clicks it, then idles the main looper so the
        // work the click posts runs.
        waitFor(text, () -> row(list, text) != null);
        row(list, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, String text) {
        // Only children that are currently laid out are searched, so a row outside the visible
        // area yields null; the first child whose texts contain the text wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the category's pricing option from the screen that offers it: the checkout, with its cart loaded. */
    private static POSCheckoutActivity checkoutOf(Activity from, RecyclerView categories, String category, String option) {
        // categories is null when the current screen already leads to the services list, as when a
        // class booking asks for pricing options; then no category is tapped.
        if (categories != null) {
            clickRow(categories, category);
        }
        POSServicesActivity services = follow(from, POSServicesActivity.class);
        clickRow(services.findViewById(R.id.services_list), option);
        POSCheckoutActivity checkout = follow(services, POSCheckoutActivity.class);
        // The cart counts as loaded once the screen shows the total line.
        waitFor("the cart", () -> screen(checkout).contains("Today's total, £"));
        return checkout;
    }

    /**
     * The signed-in main screen, set by buy or by the booking test and needed later by returnTo
     * and by the checks of My account and stored cards.
     */
    private Activity main;

    private POSCheckoutActivity buy(String option) throws Exception {
        main = signedInMain();
        openDrawerItem(main, app().getString(R.string.drawer_buy));
        // The categories fragment's view must exist before its list can be looked up.
        waitFor("categories", () -> shownFragment(main).getView() != null);
        // Every test that uses buy buys from the Class passes category.
        return checkoutOf(main, shownFragment(main).getView().findViewById(android.R.id.list), "Class passes", option);
    }

    private static String screen(Activity activity) {
        // All of the window's texts as one string, so checks can use contains on the whole screen.
        return texts(activity.getWindow().getDecorView()).toString();
    }

    private static void redeem(Activity checkout, int addRow, String code) {
        // The add row opens an input dialog, which exists only after the looper has run.
        checkout.findViewById(addRow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog().findViewById(R.id.dialog_input)).setText(code);
        // button1 is the dialog's positive button; idling afterwards runs the work the
        // confirmation posts before the caller checks the screen.
        dialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen brought back to the front with the intent the finished screen started it with. */
    private static void returnTo(Activity main, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The finished checkout's last started intent must target the main screen; it is then
        // delivered to main as a new intent.
        assertEquals(MainNavigationActivity.class.getName(), intent.getComponent().getClassName());
        // performPause and performResume are called by reflection so that onNewIntent arrives
        // between a pause and a resume, as it does when an existing screen is brought back to the
        // front.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        // The false flag and the reason text fill performResume's two parameters.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown screen's list, laid out tall enough for all its rows. */
    private static String tallList(Activity main) {
        return texts(shownList(main)).toString();
    }

    private JsonObject lastSale() {
        // Returns the first recorded sale; each test buys at most once, so that sale is the one it
        // just made.
        waitFor("the sale", () -> standIn.state().array("sales").size() > 0);
        return standIn.state().array("sales").get(0).getAsJsonObject();
    }

    @Test
    public void aPromoCodeAndTheStoredCardBuyThePricingOptionShownInMyAccount() throws Exception {
        POSCheckoutActivity checkout = buy("5 Class Pass");
        // The stored card ending 4242 is already chosen for payment.
        assertTrue(screen(checkout), screen(checkout).contains("•••• 4242"));
        redeem(checkout, R.id.text_add_promo_code, "SPRING10");
        waitFor("the promo code", () -> screen(checkout).contains("SPRING10\nApplied"));
        // With SPRING10 applied, the total is £45.00, and the card pays it in one payment.
        assertTrue(screen(checkout), screen(checkout).contains("Today's total, £45.00"));

        checkout.findViewById(R.id.button_checkout).performClick();
        assertEquals("[{\"type\":\"CreditCard\",\"amount\":45.00}]", lastSale().get("payments").toString());
        // The checkout closes after the sale; the success dialog appears only once the main screen
        // has received the checkout's intent.
        waitFor("the checkout to close", checkout::isFinishing);
        returnTo(main, checkout);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app().getString(R.string.success_dialog_message)));
        dialog().dismiss();
        // My account must list the bought pass; tallList reads the list even where rows sit below
        // the visible area.
        openDrawerItem(main, app().getString(R.string.drawer_my_account));
        waitFor("my account", () -> shownFragment(main).getView() != null && tallList(main).contains("5 Class Pass"));
    }

    @Test
    public void aGiftCardAndAccountCreditPayFirstAndTheCardPaysTheRest() throws Exception {
        POSCheckoutActivity checkout = buy("5 Class Pass");
        redeem(checkout, R.id.text_add_gc, "6006491234");
        waitFor("the gift card", () -> screen(checkout).contains("Gift card\nApplied"));
        // Account credit is applied through a confirmation dialog's positive button.
        checkout.findViewById(R.id.layout_applied_account_balance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog().findViewById(android.R.id.button1).performClick();
        waitFor("the account credit", () -> screen(checkout).contains("Account credit\nApplied"));
        // Payments apply in this order: £15.00 from the gift card, then £20.00 of credit, leaving
        // £15.00 for the card, £50.00 in all.
        assertTrue(screen(checkout), screen(checkout).contains("Gift card\nApplied, -£15.00, Account credit\nApplied, -£20.00"));
        assertTrue(screen(checkout), screen(checkout).contains("•••• 4242") && screen(checkout).contains("Today's total, £15.00"));

        checkout.findViewById(R.id.button_checkout).performClick();
        String payments = lastSale().get("payments").toString();
        // Only each payment's type and amount are checked, not their order in the sale.
        for (String paid : new String[]{"\"GiftCard\",\"amount\":15.00", "\"Account\",\"amount\":20.00", "\"CreditCard\",\"amount\":15.00"}) {
            assertTrue(payments, payments.contains(paid));
        }
        // The gift card balance and the member's AccountBalance both fall to exactly zero, so each
        // was spent in full.
        assertEquals(0, standIn.state().find("giftCards", "number", "6006491234").get("balance").getAsDouble(), 0);
        assertEquals(0, standIn.state().find("users", "id", 101).getAsJsonObject("client").get("AccountBalance").getAsDouble(), 0);
    }

    @Test
    public void aWrongPromoCodeAndAnUnderfundedPaymentShowTheirMessages() throws Exception {
        // Removing the first stored card leaves the checkout with no card to cover what the gift
        // card doesn't.
        standIn.state().array("storedCards").remove(0);
        POSCheckoutActivity checkout = buy("5 Class Pass");
        // NOPE is an unknown code and PRIVATE20 doesn't apply to this purchase; each case has its
        // own message.
        redeem(checkout, R.id.text_add_promo_code, "NOPE");
        waitFor("the refusal", () -> screen(checkout).contains(app().getString(R.string.shoppingcart_promo_code_not_found)));
        redeem(checkout, R.id.text_add_promo_code, "PRIVATE20");
        waitFor("the refusal", () -> screen(checkout).contains(app().getString(R.string.shoppingcart_promo_code_no_matched)));

        redeem(checkout, R.id.text_add_gc, "6006491234");
        waitFor("the gift card", () -> screen(checkout).contains("Gift card\nApplied"));
        // The gift card covers only part of the total, so checkout shows the plural message for
        // one method, gift card, and records no sale.
        checkout.findViewById(R.id.button_checkout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app().getResources()
                .getQuantityString(R.plurals.pay_multiple_error_message, 1, "gift card")));
        assertEquals(0, standIn.state().array("sales").size());
    }

    @Test
    public void unknownUsedUpAndOverdrawnGiftCardsAreRefused() throws Exception {
        // A second gift card with a zero balance is added for the used-up case.
        standIn.state().array("giftCards").add(JsonParser.parseString(
                "{\"number\": \"6006490000\", \"siteId\": \"5001\", \"balance\": 0, \"consumerMode\": true}"));
        POSCheckoutActivity checkout = buy("5 Class Pass");
        // 123 is not a known gift card number.
        redeem(checkout, R.id.text_add_gc, "123");
        waitFor("the refusal", () -> screen(checkout).contains(app().getString(R.string.error_invalid_gift_card_number)));
        redeem(checkout, R.id.text_add_gc, "6006490000");
        waitFor("the refusal", () -> screen(checkout).contains(app().getString(R.string.gift_card_no_money_left_error_message)));

        redeem(checkout, R.id.text_add_gc, "6006491234");
        waitFor("the gift card", () -> screen(checkout).contains("Gift card\nApplied"));
        // The balance is cut to 5 after the card was applied, so the amount on screen is out of
        // date when checkout runs, and the sale fails.
        standIn.state().find("giftCards", "number", "6006491234").addProperty("balance", 5);
        checkout.findViewById(R.id.button_checkout).performClick();
        waitFor("the failure", () -> dialog() != null
                && texts(dialog().getWindow().getDecorView()).contains(app().getString(R.string.error_checkout_failed_message)));
        assertEquals(0, standIn.state().array("sales").size());
    }

    @Test
    public void withoutAStoredCardBuyAsksForOneWhichPaysAndIsKept() throws Exception {
        standIn.state().array("storedCards").remove(0);
        POSCheckoutActivity checkout = buy("Drop-in Class");
        // With no stored card, checkout asks through a dialog whose positive button opens the card
        // screen.
        checkout.findViewById(R.id.button_checkout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog().findViewById(android.R.id.button1).performClick();
        AddPaymentCardActivity addCard = follow(checkout, AddPaymentCardActivity.class);
        ((EditText) addCard.findViewById(R.id.card_number)).setText("5555444433331111");
        ((EditText) addCard.findViewById(R.id.card_expiration_month)).setText("6");
        ((EditText) addCard.findViewById(R.id.card_expiration_year)).setText("31");
        ((EditText) addCard.findViewById(R.id.card_holder)).setText("Jane Doe");
        // card_save is ticked before the add button, so the new card is kept for later.
        addCard.findViewById(R.id.card_save).performClick();
        addCard.findViewById(R.id.button_add_card).performClick();
        waitFor("the card", addCard::isFinishing);
        // Robolectric doesn't pass results between activities, so the result addCard set is handed
        // to the checkout by hand.
        shadowOf(checkout).receiveResult(addCard.getIntent(), Activity.RESULT_OK, shadowOf(addCard).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        dialog().dismiss();
        waitFor("the card to pay", () -> screen(checkout).contains("•••• 1111"));
        checkout.findViewById(R.id.button_checkout).performClick();
        // The new card pays the £12.00 drop-in price in full.
        assertEquals("[{\"type\":\"CreditCard\",\"amount\":12.00}]", lastSale().get("payments").toString());

        ((MainNavigationActivity) main).navigateTo(com.weldaza.fma.util.NavigationTargets.billingInfoFragment());
        // The billing screen lists the card ending 1111, which shows that it was stored.
        waitFor("the stored cards", () -> shownFragment(main).getView() != null && screen(main).contains("•••• 1111"));
    }

    @Test
    public void aClassThatNeedsAPricingOptionIsBookedOnceItIsBought() throws Exception {
        // The first client service is removed, so signing up for the class needs a purchase.
        standIn.state().array("clientServices").remove(0);
        main = signedInMain();
        waitFor("the schedule", () -> shownFragment(main).getView() != null);
        // The class is on the next day's schedule.
        shownFragment(main).getView().findViewById(R.id.schedule_next_day).performClick();
        clickRow(shownFragment(main).getView().findViewById(android.R.id.list), "Mat Pilates");
        waitFor("the class", () -> screen(main).contains("Sign up"));
        shownFragment(main).getView().findViewById(R.id.class_button).performClick();
        // Sign up starts another screen; once its intent is pending, checkoutOf is called without
        // categories, since the services screen follows directly.
        waitFor("the pricing options", () -> shadowOf(main).peekNextStartedActivity() != null);

        POSCheckoutActivity checkout = checkoutOf(main, null, null, "Drop-in Class");
        // The checkout names the class being paid for.
        assertTrue(screen(checkout), screen(checkout).contains("Mat Pilates"));
        checkout.findViewById(R.id.button_checkout).performClick();
        waitFor("the checkout to close", checkout::isFinishing);
        returnTo(main, checkout);
        dialog().dismiss();
        // After the return the class detail is still shown, and exactly one visit is booked for
        // user 101.
        assertTrue(shownFragment(main) instanceof com.weldaza.fma.views.fragments.ScheduleClassDetailFragment);
        waitFor("the booking", () -> standIn.state().array("visits").size() == 1);
        assertEquals(101, standIn.state().array("visits").get(0).getAsJsonObject().get("userId").getAsInt());
    }
}
