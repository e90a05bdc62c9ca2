// Stand-in for the sales API's model: the part of a cart discount that applies to one cart item.
package com.mindbodyonline.android.api.sales.model.pos.cart;

import java.math.BigDecimal;

public class CartItemDiscount {

    private Long CartDiscountItemId;
    private BigDecimal Amount;

    /** The id of the {@link CartDiscountItem} this part belongs to. */
    public Long getCartDiscountItemId() {
        return CartDiscountItemId;
    }

    public BigDecimal getAmount() {
        return Amount == null ? BigDecimal.ZERO : Amount;
    }
}
