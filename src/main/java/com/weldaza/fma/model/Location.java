package com.weldaza.fma.model;

/**
 * A studio location.
 */
public class Location {

    private Integer id;
    private String name;
    private String address;
    private String city;
    private String stateProvCode;
    private String postalCode;
    private Double latitude;
    private Double longitude;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getStateProvCode() {
        return stateProvCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
