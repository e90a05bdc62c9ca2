package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of UpdateClientVisits: the visits as changed (for a check-in, now signed in).
 */
public class UpdateClientVisitsResponse extends BaseMindBodyResponse {

    private List<Visit> visits = new ArrayList<>();

    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits;
    }
}
