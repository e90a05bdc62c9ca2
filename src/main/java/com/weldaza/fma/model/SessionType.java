package com.weldaza.fma.model;

/**
 * A kind of appointment the studio offers: its name, program and default length.
 */
public class SessionType {

    private Integer id;
    private String name;
    private Integer programID;
    private Integer defaultTimeLength;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getProgramID() {
        return programID;
    }

    /** Minutes. */
    public Integer getDefaultTimeLength() {
        return defaultTimeLength;
    }
}
