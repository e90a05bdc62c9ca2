/*
 * Holds one studio location: id, name, address parts, coordinates and the site it belongs to. Each
 * field has a getter and a setter that store the value as given, except siteId, whose setter turns
 * null into 0.
 */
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
    /**
     * Boxed, so null when never set; check both before building a map position.
     */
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

    // The studio (site) a location belongs to
    private int siteId;

    public int getSiteId() {
        return siteId;
    }

    // The site id the SOAP GetLocations answer gives each location
    public void setSiteId(Integer siteId) {
        // Null becomes 0, so getSiteId never throws on unboxing, but 0 then can't be told apart
        // from a real site id of 0; setSiteId(12) gives 12, setSiteId(null) gives 0.
        this.siteId = siteId == null ? 0 : siteId;
    }

    // Filled from the SOAP GetLocations answer and the home-location field
    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStateProvCode(String stateProvCode) {
        this.stateProvCode = stateProvCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
