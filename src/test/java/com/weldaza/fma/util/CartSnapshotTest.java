/*
 * Tests how CartSnapshot spreads a cart total over the chosen payment methods, and how it spreads
 * it again when methods are removed or swapped. Payment methods and carts are parsed from
 * single-quoted JSON, which Gson's lenient reading accepts. amounts renders the snapshot in its
 * own iteration order, so each expected string pins both the sums and the order in which methods
 * are charged.
 */
package com.weldaza.fma.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;

public class CartSnapshotTest {

    private static final Gson GSON = new Gson();
    private static final PaymentMethod CARD = method("{'Type':'CreditCard','Token':'tok_1'}");
    private static final PaymentMethod OTHER_CARD = method("{'Type':'CreditCard','Token':'tok_2'}");
    private static final PaymentMethod GIFT_15 = method("{'Type':'GiftCard','ExternalId':'15','Balance':15}");
    private static final PaymentMethod GIFT_10 = method("{'Type':'GiftCard','ExternalId':'10','Balance':10}");
    private static final PaymentMethod CREDIT_20 = method("{'Type':'Account','Id':7,'Balance':20}");

    private static PaymentMethod method(String json) {
        return GSON.fromJson(json, PaymentMethod.class);
    }

    private static String amounts(CartSnapshot snapshot) {
        StringBuilder text = new StringBuilder();
        // Each entry prints as the method's unique identifier (Type:id), an equals sign and its
        // amount; the trailing space is trimmed.
        snapshot.getPaymentAmounts().forEach((method, amount) -> text.append(method.getUniqueIdentifier()).append('=').append(amount).append(' '));
        return text.toString().trim();
    }

    @Test
    public void giftCardsLowestFirstThenAccountCreditPayUpToTheirBalancesAndTheCardPaysTheRest() {
        CartSnapshot snapshot = new CartSnapshot(new BigDecimal("50.00"));
        // Traced for 50.00: the 10 gift card pays 10, the 15 gift card pays 15 and account credit
        // pays 20, leaving 5.00 on the card, even though the list gives the card first.
        snapshot.applyPaymentMethods(Arrays.asList(CARD, CREDIT_20, GIFT_15, GIFT_10));
        assertEquals("GiftCard:10=10.00 GiftCard:15=15.00 Account:7=20.00 CreditCard:tok_1=5.00", amounts(snapshot));

        // Without the gift cards, the credit still pays 20 and the card takes the remaining 30.
        snapshot.removePaymentMethodsOfType("GiftCard");
        assertEquals("Account:7=20.00 CreditCard:tok_1=30.00", amounts(snapshot));
    }

    @Test
    public void aMethodLeftPayingNothingDropsOutAndAnotherCardReplacesTheCard() {
        CartSnapshot snapshot = new CartSnapshot(new BigDecimal("12.00"));
        // The 15 gift card covers all 12.00, so account credit and the card pay nothing and are
        // left out.
        snapshot.applyPaymentMethods(Arrays.asList(CARD, GIFT_15, CREDIT_20));
        assertEquals("GiftCard:15=12.00", amounts(snapshot));

        snapshot.removePaymentMethod(GIFT_15);
        // With the gift card gone, the whole 12.00 falls to the newly selected card, not back to
        // the account credit that dropped out; selecting the first card again swaps it back.
        snapshot.selectMethod(OTHER_CARD);
        assertEquals("CreditCard:tok_2=12.00", amounts(snapshot));
        snapshot.selectMethod(CARD);
        assertEquals("CreditCard:tok_1=12.00", amounts(snapshot));
    }

    @Test
    public void aCartIsBalancedWhenItsPaymentsAreSpreadAsTheSelectionWouldSpreadThem() {
        String payments = "'Payments':[{'Id':1,'PaymentMethod':{'Type':'GiftCard','ExternalId':'15','Balance':15},'Consumption':{'Amount':15}},"
                + "{'Id':2,'PaymentMethod':{'Type':'CreditCard','Token':'tok_1'},'Consumption':{'Amount':%s}}]";
        // A cart with no payments counts as balanced. With 15 on the gift card and 35 on the card,
        // the cart balances at a total of 50; at 45 the spread would put only 30 on the card, so
        // it does not.
        assertTrue(new CartSnapshot(GSON.fromJson("{'Totals':{'Total':50}}", Cart.class)).isBalanced());
        assertTrue(new CartSnapshot(GSON.fromJson("{'Totals':{'Total':50}," + String.format(payments, "35") + "}", Cart.class)).isBalanced());
        assertFalse(new CartSnapshot(GSON.fromJson("{'Totals':{'Total':45}," + String.format(payments, "35") + "}", Cart.class)).isBalanced());
    }
}
