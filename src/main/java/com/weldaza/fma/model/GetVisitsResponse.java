package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A SOAP answer that lists the client's visits (GetClientSchedule, GetClientVisits).
 */
public class GetVisitsResponse extends BaseMindBodyResponse {

    private List<Visit> visits = new ArrayList<>();

    /** Orders visits by their start, earliest first; visits without a start come last. */
    public static Comparator<Visit> getVisitComparatorByDate() {
        return (first, second) -> {
            Date a = first.getStartDateTime();
            Date b = second.getStartDateTime();
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : 1) : -1;
            }
            return a.compareTo(b);
        };
    }

    /** The visits; the list may be changed by the caller. */
    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits == null ? new ArrayList<>() : new ArrayList<>(visits);
    }
}
