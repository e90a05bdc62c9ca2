package com.weldaza.fma.server.api.client.helpers;

import com.weldaza.fma.model.Visit;

import java.util.Date;

/**
 * Tests on a client's visits, used to decide which visits a list or an alarm takes.
 */
public final class VisitValidator {

    private VisitValidator() {
    }

    /** Whether the visit was cancelled late (a cancelled visit the studio still lists). */
    public static boolean isCancelled(Visit visit) {
        return Boolean.TRUE.equals(visit.getLateCancelled());
    }

    /** Whether the visit is no booking to act on: it has no start time or it was cancelled. */
    public static boolean isExcluded(Visit visit) {
        return visit == null || visit.getStartDateTime() == null || isCancelled(visit);
    }

    /** Whether the visit has ended (a visit without an end has ended once it has started). */
    public static boolean isPast(Visit visit) {
        Date end = visit.getEndDateTime() != null ? visit.getEndDateTime() : visit.getStartDateTime();
        return end != null && end.getTime() < System.currentTimeMillis();
    }

    /** Whether the visit has not started yet. */
    public static boolean isUpcoming(Visit visit) {
        return visit.getStartDateTime() != null && visit.getStartDateTime().getTime() > System.currentTimeMillis();
    }

    public static boolean isSignedIn(Visit visit) {
        return Boolean.TRUE.equals(visit.getSignedIn());
    }
}
