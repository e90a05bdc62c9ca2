// Stand-in for the sales API's model: one catalog item in the cart, with its price and discounts.
package com.mindbodyonline.android.api.sales.model.pos.cart;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;

import java.math.BigDecimal;
import java.util.Arrays;

public class CartItem {

    private long Id;
    private CatalogItem Item;
    private Pricing Pricing;

    public long getId() {
        return Id;
    }

    public CatalogItem getItem() {
        return Item;
    }

    public Pricing getPricing() {
        if (Pricing == null) {
            Pricing = new Pricing();
        }
        return Pricing;
    }

    public static class Pricing {

        private BigDecimal Price;
        private BigDecimal Total;
        private CartItemDiscount[] Discounts;

        public BigDecimal getPrice() {
            return Price == null ? BigDecimal.ZERO : Price;
        }

        public BigDecimal getTotal() {
            return Total == null ? BigDecimal.ZERO : Total;
        }

        public Iterable<CartItemDiscount> getDiscounts() {
            return Arrays.asList(Discounts == null ? new CartItemDiscount[0] : Discounts);
        }
    }
}
