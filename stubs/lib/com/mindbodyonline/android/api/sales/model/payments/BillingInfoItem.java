// Stand-in for the sales API's model: a stored payment card.
package com.mindbodyonline.android.api.sales.model.payments;

public class BillingInfoItem {

    private long id;
    private String cardType;
    private String lastFour;
    private int expirationMonth;
    private int expirationYear;

    public long getId() {
        return id;
    }

    public String getCardType() {
        return cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }
}
