// Stand-in for the sales API's model: a discount applied to the cart, such as a promotion code.
package com.mindbodyonline.android.api.sales.model.pos.cart;

import java.util.HashMap;
import java.util.Map;

public class CartDiscountItem {

    private Long Id;
    private CatalogDiscountItem CatalogDiscountItem;

    public Long getId() {
        return Id;
    }

    public CatalogDiscountItem getCatalogDiscountItem() {
        return CatalogDiscountItem;
    }

    /** The catalog's discount: its type (e.g. "PromotionCode") and properties (e.g. "PromoCode"). */
    public static class CatalogDiscountItem {

        private String DiscountType;
        private Map<String, Object> Properties;

        public String getDiscountType() {
            return DiscountType == null ? "" : DiscountType;
        }

        public Map<String, Object> getProperties() {
            if (Properties == null) {
                Properties = new HashMap<>();
            }
            return Properties;
        }
    }
}
