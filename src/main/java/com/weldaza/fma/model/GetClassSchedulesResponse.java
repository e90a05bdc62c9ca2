package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GetClassSchedules: the recurring schedule a class belongs to.
 */
public class GetClassSchedulesResponse extends BaseMindBodyResponse {

    private List<ClassSchedule> classSchedules = new ArrayList<>();

    public void setClassSchedules(List<ClassSchedule> classSchedules) {
        this.classSchedules = classSchedules;
    }

    /** The first schedule, or null when none came back. */
    public ClassSchedule getClassSchedule() {
        return classSchedules == null || classSchedules.isEmpty() ? null : classSchedules.get(0);
    }
}
