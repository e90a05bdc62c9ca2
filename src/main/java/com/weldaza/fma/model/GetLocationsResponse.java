/*
 * Holds the locations of an answer; the list starts empty, but setLocations stores whatever list
 * it is given, null included.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The studio's locations.
 */
public class GetLocationsResponse extends BaseMindBodyResponse {

    private List<Location> locations = new ArrayList<>();

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }
}
