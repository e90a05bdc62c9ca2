package com.weldaza.fma.model;

/**
 * One of the owner's studios, as the studio choice lists it.
 */
public class Gym {

    private String id;
    private String studio;
    private String locationID;

    public String getId() {
        return id;
    }

    public String getStudio() {
        return studio;
    }

    public String getLocationID() {
        return locationID;
    }
}
