/*
 * Holds the programs of a GetPrograms answer; setPrograms swaps a null list for a new empty one,
 * so getPrograms never returns null.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The SOAP answer to GetPrograms: the studio's programs.
 */
public class GetProgramsResponse extends BaseMindBodyResponse {

    private List<Program> programs = new ArrayList<>();

    public List<Program> getPrograms() {
        return programs;
    }

    public void setPrograms(List<Program> programs) {
        this.programs = programs == null ? new ArrayList<>() : programs;
    }
}
