// Stand-in for the maker's domain model: a province or state of a country.
package com.mindbodyonline.domain;

public class WorldRegionProvince {

    private String code;
    private String countryCode;

    public String getCode() {
        return code;
    }

    public String getCountryCode() {
        return countryCode;
    }

    // The name the province spinner shows
    private String name;

    public String getName() {
        return name;
    }
}
