package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The member's Perkville account at the studio: the business it belongs to and the points it holds.
 */
public class PKVEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String businessName;
    private String email;
    private int points;

    public String getBusinessName() {
        return businessName;
    }

    public String getEmail() {
        return email;
    }

    /** The member's point balance. */
    public int getPoints() {
        return points;
    }
}
