// Stand-in for the maker's domain model: whether a booked visit can be cancelled; the Connect API's isCancellable is its ordinal.
package com.mindbodyonline.domain;

public enum VisitCancelStatus {
    NOT_CANCELLABLE,
    CANCELLABLE,
    CANCELLABLE_LATE
}
