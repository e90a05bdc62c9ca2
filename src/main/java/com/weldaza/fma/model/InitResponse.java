/*
 * Carries the owner's studio list with a Status telling start-up how to go on: no studios, exactly
 * one, several, or the API user disabled. status stays null until setStatus is called. The gyms
 * list starts empty and is replaced by the reference passed to setGyms.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The owner's studios and what start-up does with them.
 */
public class InitResponse {

    public enum Status {
        NO_GYMS_AVAILABLE, HAS_EXACTLY_A_GYM, HAS_MANY_GYMS, API_USER_DISABLED
    }

    private Status status;
    private List<Gym> gyms = new ArrayList<>();

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<Gym> getGyms() {
        return gyms;
    }

    public void setGyms(ArrayList<Gym> gyms) {
        this.gyms = gyms;
    }
}
