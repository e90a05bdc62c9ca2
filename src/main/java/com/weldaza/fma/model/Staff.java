/*
 * Read-only instructor record holding id, name, image address, biography and a male flag. It has
 * no setters, and male is a Boolean, so it can be null.
 */
package com.weldaza.fma.model;

/**
 * An instructor.
 */
public class Staff {

    private long id;
    private String name;
    private String imageUrl;
    private String bio;
    private Boolean male;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBio() {
        return bio;
    }

    public Boolean getMale() {
        return male;
    }
}
