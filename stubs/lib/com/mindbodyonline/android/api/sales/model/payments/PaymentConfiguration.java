// Stand-in for the sales API's model: how a location takes payments, and the member's methods there.
package com.mindbodyonline.android.api.sales.model.payments;

import java.util.ArrayList;
import java.util.List;

public class PaymentConfiguration {

    /** The card brands the location accepts (Visa, MasterCard, AmericanExpress, Discover). */
    private List<String> AcceptedCardTypes;
    private boolean AcceptsExchangeCards;
    private String CurrencyCode;
    private ArrayList<PaymentMethod> PaymentMethods;

    public List<String> getAcceptedCardTypes() {
        if (AcceptedCardTypes == null) {
            AcceptedCardTypes = new ArrayList<>();
        }
        return AcceptedCardTypes;
    }

    public String getCurrencyCode() {
        return CurrencyCode;
    }

    /** The member's payment methods; always an ArrayList. */
    public List<PaymentMethod> getPaymentMethods() {
        if (PaymentMethods == null) {
            PaymentMethods = new ArrayList<>();
        }
        return PaymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        PaymentMethods = paymentMethods == null ? new ArrayList<>() : new ArrayList<>(paymentMethods);
    }

    public void addPaymentMethods(List<PaymentMethod> paymentMethods) {
        for (PaymentMethod method : paymentMethods) {
            if (!getPaymentMethods().contains(method)) {
                PaymentMethods.add(method);
            }
        }
    }

    /** Whether a card can pay here: its brand is accepted, or it is an exchange card and the member may use it. */
    public boolean isCardAccepted(boolean exchangeApproved, PaymentMethod method) {
        if (method == null) {
            return false;
        }
        if (method.isExchangeCard()) {
            return exchangeApproved && AcceptsExchangeCards;
        }
        for (String cardType : getAcceptedCardTypes()) {
            if (cardType.equalsIgnoreCase(method.getCardType(false))) {
                return true;
            }
        }
        return false;
    }
}
