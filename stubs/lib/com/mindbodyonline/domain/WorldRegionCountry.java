// Stand-in for the maker's domain model: a country the member can live in.
package com.mindbodyonline.domain;

public class WorldRegionCountry {

    private int id;
    private String code;
    private String name;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
