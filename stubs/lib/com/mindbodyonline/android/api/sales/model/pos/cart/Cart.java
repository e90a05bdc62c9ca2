// Stand-in for the sales API's model: the member's shopping cart at a location, with its items, discounts, payments and totals.
package com.mindbodyonline.android.api.sales.model.pos.cart;

import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;

import java.math.BigDecimal;

public class Cart {

    private String Id;
    private CartItem[] Items;
    private CartPackage[] Packages;
    private CartDiscountItem[] Discounts;
    private CartPaymentItem[] Payments;
    private Totals Totals;
    private CartLocation Location;

    public String getId() {
        return Id;
    }

    public CartItem[] getItems() {
        return Items == null ? new CartItem[0] : Items;
    }

    public CartPackage[] getPackages() {
        return Packages == null ? new CartPackage[0] : Packages;
    }

    public CartDiscountItem[] getDiscounts() {
        return Discounts == null ? new CartDiscountItem[0] : Discounts;
    }

    public CartPaymentItem[] getPayments() {
        return Payments == null ? new CartPaymentItem[0] : Payments;
    }

    public Totals getTotals() {
        if (Totals == null) {
            Totals = new Totals();
        }
        return Totals;
    }

    public BigDecimal getCartTotal() {
        return getTotals().getTotal();
    }

    public CartLocation getLocation() {
        if (Location == null) {
            Location = new CartLocation();
        }
        return Location;
    }

    /** The sum that the cart's gift card payments pay. */
    public BigDecimal getTotalAppliedGiftCardBalance() {
        BigDecimal total = BigDecimal.ZERO;
        for (CartPaymentItem payment : getPayments()) {
            if (payment.getPaymentMethod() != null && payment.getPaymentMethod().isGiftCard()) {
                total = total.add(payment.getConsumption().getAmount());
            }
        }
        return total;
    }

    public static class Totals {

        private BigDecimal Sub;
        private BigDecimal Discount;
        private BigDecimal Tax;
        private BigDecimal Total;

        public BigDecimal getSub() {
            return Sub == null ? BigDecimal.ZERO : Sub;
        }

        public BigDecimal getDiscount() {
            return Discount == null ? BigDecimal.ZERO : Discount;
        }

        public BigDecimal getTax() {
            return Tax == null ? BigDecimal.ZERO : Tax;
        }

        public BigDecimal getTotal() {
            return Total == null ? BigDecimal.ZERO : Total;
        }
    }

    /** The location the cart is for. */
    public static class CartLocation {

        private int Id;
        private String SubscriberId;

        public int getId() {
            return Id;
        }

        public String getSubscriberId() {
            return SubscriberId;
        }
    }
}
