/*
 * Groups a studio's id, contact details, settings and live-edit booking page. Only the id has a
 * setter here; the other three are read through getters and stay null unless filled some other
 * way.
 */
package com.weldaza.fma.model;

/**
 * A studio's branded-app configuration: its contact details and settings.
 */
public class GymInfo {

    private String gymId;
    private Contact contact;
    private GymSettings settings;
    private GymLiveEdit liveEdit;

    public void setGymId(String gymId) {
        this.gymId = gymId;
    }

    public Contact getContact() {
        return contact;
    }

    public GymSettings getSettings() {
        return settings;
    }

    public GymLiveEdit getLiveEdit() {
        return liveEdit;
    }
}
