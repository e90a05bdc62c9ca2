// Stand-in for the sales API's model: a way to pay (stored credit card, gift card, account credit, rewards).
package com.mindbodyonline.android.api.sales.model.payments;

import com.mindbodyonline.android.api.sales.model.pos.catalog.ItemMetadataTemplate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PaymentMethod {

    private long Id;
    /** CreditCard, GiftCard, Account or Rewards. */
    private String Type;
    private BigDecimal Balance;
    private String CardType;
    private String CardLastFour;
    private int ExpirationMonth;
    private int ExpirationYear;
    private boolean ExchangeCard;
    /** The gift card number, for gift cards. */
    private String ExternalId;
    /** The processor's token for a card. */
    private String Token;
    private long BillingInfoItemId;
    private BigDecimal MinimumConsumptionAmount;
    private List<ItemMetadataTemplate> Templates;

    public long getId() {
        return Id;
    }

    public String getType() {
        return Type;
    }

    public BigDecimal getBalance() {
        return Balance;
    }

    public boolean isCreditCard() {
        return "CreditCard".equalsIgnoreCase(Type);
    }

    public boolean isGiftCard() {
        return "GiftCard".equalsIgnoreCase(Type);
    }

    public boolean isAccount() {
        return "Account".equalsIgnoreCase(Type);
    }

    public boolean isRewards() {
        return "Rewards".equalsIgnoreCase(Type);
    }

    /** A MINDBODY (exchange) card: a credit card that can be used at any studio of the exchange. */
    public boolean isExchangeCard() {
        return isCreditCard() && ExchangeCard;
    }

    /** Whether the card's expiry month has passed. */
    public boolean isExpired() {
        if (!isCreditCard() || ExpirationYear == 0) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return ExpirationYear < year || (ExpirationYear == year && ExpirationMonth < now.get(Calendar.MONTH) + 1);
    }

    public String getCardLastFour() {
        return CardLastFour;
    }

    public int getExpirationMonth() {
        return ExpirationMonth;
    }

    public int getExpirationYear() {
        return ExpirationYear;
    }

    /** The card brand (Visa, MasterCard, AmericanExpress, Discover), upper-cased when asked. */
    public String getCardType(boolean upperCase) {
        return CardType == null || !upperCase ? CardType : CardType.toUpperCase(Locale.US);
    }

    public String getExternalId() {
        return ExternalId;
    }

    public String getToken() {
        return Token;
    }

    public long getBillingInfoItemId() {
        return BillingInfoItemId;
    }

    public BigDecimal getMinimumConsumptionAmount() {
        return MinimumConsumptionAmount == null ? BigDecimal.ZERO : MinimumConsumptionAmount;
    }

    public Iterable<ItemMetadataTemplate> getTemplates() {
        if (Templates == null) {
            Templates = new ArrayList<>();
        }
        return Templates;
    }

    /** A value of the method's "GiftCard" template, e.g. "PurchasedInConsumerMode". */
    public String getValueFromGiftCardTemplate(String key) {
        for (ItemMetadataTemplate template : getTemplates()) {
            if (template != null && "GiftCard".equalsIgnoreCase(template.getName())) {
                return template.getValue(key);
            }
        }
        return null;
    }

    /** Identifies the method across reloads: its type plus its token, gift card number or id. */
    public String getUniqueIdentifier() {
        String key = Token != null ? Token : ExternalId != null ? ExternalId : String.valueOf(Id);
        return Type + ":" + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaymentMethod && getUniqueIdentifier().equals(((PaymentMethod) o).getUniqueIdentifier());
    }

    @Override
    public int hashCode() {
        return getUniqueIdentifier().hashCode();
    }
}
