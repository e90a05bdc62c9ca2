// Stand-in for the maker's sales client helpers: reading and rounding a cart's payments.
package app.shared.sales.api.client.util;

import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public final class CartPayments {

    private CartPayments() {
    }

    /** The cart's payments whose method is of the given type (CreditCard, GiftCard, Account...). */
    public static List<CartPaymentItem> getPaymentsOfType(Cart cart, String type) {
        List<CartPaymentItem> result = new ArrayList<>();
        if (cart != null) {
            for (CartPaymentItem payment : cart.getPayments()) {
                if (payment.getPaymentMethod() != null && payment.getPaymentMethod().getType() != null
                        && payment.getPaymentMethod().getType().equalsIgnoreCase(type)) {
                    result.add(payment);
                }
            }
        }
        return result;
    }

    /** A gift card balance as it is kept with the stored gift card: rounded to cents. */
    public static double toGiftCardBalance(BigDecimal balance) {
        return balance == null ? 0 : round(balance, 2).doubleValue();
    }

    /** The icon for a card brand: 1 Visa, 2 American Express, 3 MasterCard, 4 Discover, 0 other. */
    public static int iconTypeFor(String cardType) {
        if (cardType == null) {
            return 0;
        }
        String type = cardType.replace(" ", "").toLowerCase();
        switch (type) {
            case "visa":
                return 1;
            case "amex":
            case "americanexpress":
                return 2;
            case "mc":
            case "mastercard":
                return 3;
            case "discover":
                return 4;
            default:
                return 0;
        }
    }

    public static BigDecimal round(BigDecimal amount, int scale) {
        return amount.setScale(scale, RoundingMode.HALF_UP);
    }
}
