package com.weldaza.fma.model;

/**
 * The member's place on a class's waitlist.
 */
public class WaitlistEntry {

    private int id;
    private int position;

    public int getID() {
        return id;
    }

    public int getPosition() {
        return position;
    }
}
