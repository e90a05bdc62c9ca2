package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The times an appointment of one session type can start at.
 */
public class GetActiveSessionTimesResponse extends BaseMindBodyResponse {

    private List<Time> times = new ArrayList<>();

    public List<Time> getTimes() {
        return times;
    }

    public void setTimes(List<Time> times) {
        this.times = times;
    }
}
