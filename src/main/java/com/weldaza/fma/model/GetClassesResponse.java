package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The answer of GetClasses: the scheduled classes of a date range.
 */
public class GetClassesResponse extends BaseMindBodyResponse {

    private List<ClassData> classes = new ArrayList<>();

    public List<ClassData> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassData> classes) {
        this.classes = classes;
    }

    /** Earliest start first; classes without a start time last. */
    public static Comparator<ClassData> getClassDataComparatorByDate() {
        return (left, right) -> {
            if (left.getStartDateTime() == null || right.getStartDateTime() == null) {
                return left.getStartDateTime() == null ? (right.getStartDateTime() == null ? 0 : 1) : -1;
            }
            return left.getStartDateTime().compareTo(right.getStartDateTime());
        };
    }
}
