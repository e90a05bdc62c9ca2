// Stand-in for the sales API's model: a catalog package in the cart, with its pricing and contract payment method.
package com.mindbodyonline.android.api.sales.model.pos.packages;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;

import java.math.BigDecimal;

public class CartPackage {

    private long Id;
    private CatalogPackage CatalogPackage;
    private Pricing Pricing;
    private PaymentMethod ContractPaymentMethod;

    public long getId() {
        return Id;
    }

    public CatalogPackage getCatalogPackage() {
        return CatalogPackage;
    }

    public Pricing getPricing() {
        if (Pricing == null) {
            Pricing = new Pricing();
        }
        return Pricing;
    }

    /** The card the contract's autopays are charged to. */
    public PaymentMethod getContractPaymentMethod() {
        return ContractPaymentMethod;
    }

    public void setContractPaymentMethod(PaymentMethod contractPaymentMethod) {
        ContractPaymentMethod = contractPaymentMethod;
    }

    public static class Pricing {

        private BigDecimal Total;
        private BigDecimal AutopayPrice;

        public BigDecimal getTotal() {
            return Total == null ? BigDecimal.ZERO : Total;
        }

        /** The amount of each autopay payment. */
        public BigDecimal getAutopayPrice() {
            return AutopayPrice == null ? BigDecimal.ZERO : AutopayPrice;
        }
    }
}
