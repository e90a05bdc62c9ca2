package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's Perkville vouchers, each expanded with its perk's title and points.
 */
public class PKVVouchersResponse extends PKVResponse {

    private List<PKVVoucher> expanded = new ArrayList<>();

    public List<PKVVoucher> getExpanded() {
        return expanded;
    }
}
