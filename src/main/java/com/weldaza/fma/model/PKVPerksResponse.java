package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The studio's Perkville perks and, once the member is connected, their account there (with their points).
 */
public class PKVPerksResponse extends PKVResponse {

    private ArrayList<Perk> perks = new ArrayList<>();
    private PKVEntity connection;

    public ArrayList<Perk> getPerks() {
        return perks;
    }

    /** The member's account at the studio, or null while they are not connected. */
    public PKVEntity getConnection() {
        return connection;
    }
}
