// Stand-in for the sales API's model: a payment method applied to the cart, with the amount it pays.
package com.mindbodyonline.android.api.sales.model.payments;

import java.math.BigDecimal;

public class CartPaymentItem {

    private long Id;
    private PaymentMethod PaymentMethod;
    private Consumption Consumption;

    public long getId() {
        return Id;
    }

    public PaymentMethod getPaymentMethod() {
        return PaymentMethod;
    }

    public Consumption getConsumption() {
        if (Consumption == null) {
            Consumption = new Consumption();
        }
        return Consumption;
    }

    /** How much of the cart this payment pays. */
    public static class Consumption {

        private BigDecimal Amount;

        public BigDecimal getAmount() {
            return Amount == null ? BigDecimal.ZERO : Amount;
        }

        public void setAmount(BigDecimal amount) {
            Amount = amount;
        }
    }
}
