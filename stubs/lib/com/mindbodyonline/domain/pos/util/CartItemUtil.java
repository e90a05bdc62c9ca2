// Stand-in for the maker's point-of-sale helpers: questions about a cart's items and payment cards.
package com.mindbodyonline.domain.pos.util;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;

public final class CartItemUtil {

    private CartItemUtil() {
    }

    /** Whether the cart holds items paid once (not by the contract's autopay) beside the contract package. */
    public static boolean hasOneTimeItems(Cart cart, CartPackage contractPackage) {
        if (cart == null || contractPackage == null) {
            return false;
        }
        for (CartItem item : cart.getItems()) {
            if (item.getItem() != null && !item.getItem().isAutoPayItem()) {
                return true;
            }
        }
        return false;
    }

    /** A card stored by the studio (subscriber) rather than in the member's own billing info. */
    public static boolean isSubscriberCard(PaymentMethod method) {
        return method != null && method.isCreditCard() && method.getBillingInfoItemId() <= 0;
    }
}
