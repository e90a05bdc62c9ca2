package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.PKVVoucher;

import java.util.Comparator;

/**
 * Orders in which a list of Perkville vouchers is shown.
 */
public enum PKVVoucherSortOrder {
    /** Soonest expiry first; vouchers that never expire last. */
    EXP_DATE_ASC(new Comparator<PKVVoucher>() {
        @Override
        public int compare(PKVVoucher a, PKVVoucher b) {
            if (a.getExpirationDate() == null || b.getExpirationDate() == null) {
                return Boolean.compare(a.getExpirationDate() == null, b.getExpirationDate() == null);
            }
            return a.getExpirationDate().compareTo(b.getExpirationDate());
        }
    });

    private final Comparator<PKVVoucher> comparator;

    PKVVoucherSortOrder(Comparator<PKVVoucher> comparator) {
        this.comparator = comparator;
    }

    public Comparator<PKVVoucher> getComparator() {
        return comparator;
    }
}
