package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GetEnrollments: the studio's enrolment series (courses and workshops booked as a whole).
 */
public class GetEnrollmentsResponse extends BaseMindBodyResponse {

    private List<ClassSchedule> enrollments = new ArrayList<>();

    public List<ClassSchedule> getEnrollments() {
        return enrollments;
    }

    public void setEnrollments(List<ClassSchedule> enrollments) {
        this.enrollments = enrollments;
    }
}
