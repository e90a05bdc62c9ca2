package com.weldaza.fma.model;

import java.util.Date;

/**
 * A voucher the member got by redeeming a perk, to be shown at the studio's front desk.
 */
public class PKVVoucher {

    private long id;
    private String title;
    private int points;
    private String code;
    private Date expirationDate;

    public long getId() {
        return id;
    }

    /** The title of the perk the voucher was redeemed for. */
    public String getTitle() {
        return title;
    }

    public int getPoints() {
        return points;
    }

    public String getCode() {
        return code;
    }

    /** The day the voucher expires, or null when it does not. */
    public Date getExpirationDate() {
        return expirationDate;
    }
}
