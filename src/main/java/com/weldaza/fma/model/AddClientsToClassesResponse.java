package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of AddClientsToClasses: the classes the member was booked (or wait-listed) into.
 */
public class AddClientsToClassesResponse extends BaseMindBodyResponse {

    private List<ClassData> classes = new ArrayList<>();

    public List<ClassData> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassData> classes) {
        this.classes = classes;
    }

    /** The answer's error text, for reporting a failed booking. */
    public String getMergedErrorMessages() {
        return getMessage() == null ? "" : getMessage();
    }
}
