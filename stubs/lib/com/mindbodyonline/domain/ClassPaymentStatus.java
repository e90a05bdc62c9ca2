// Stand-in for the maker's domain model, as the Connect API answers it.
package com.mindbodyonline.domain;

public class ClassPaymentStatus {

    // Whether the member holds a pricing option that pays for the class
    private boolean prepaid;

    public boolean isPrepaid() {
        return prepaid;
    }
}
