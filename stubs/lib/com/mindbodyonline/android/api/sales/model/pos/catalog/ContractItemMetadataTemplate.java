// Stand-in for the sales API's model: the terms of a contract package (autopay schedule and prorating).
package com.mindbodyonline.android.api.sales.model.pos.catalog;

public class ContractItemMetadataTemplate extends ItemMetadataTemplate {

    /** The date the first payment is prorated to (yyyy-MM-dd), or null when not prorated. */
    private String ProrateDate;
    private boolean ProratePayNow;
    /** How often the autopay runs: {@code FrequencyValue} times {@code FrequencyType} (Weekly, Monthly, Yearly). */
    private int FrequencyValue;
    private String FrequencyType;
    /** The number of autopay payments, 0 for open-ended contracts. */
    private int NumberOfAutopays;

    public String getProrateDate() {
        return ProrateDate;
    }

    public boolean isProratePayNow() {
        return ProratePayNow;
    }

    public int getFrequencyValue() {
        return FrequencyValue;
    }

    public String getFrequencyType() {
        return FrequencyType;
    }

    public int getNumberOfAutopays() {
        return NumberOfAutopays;
    }
}
