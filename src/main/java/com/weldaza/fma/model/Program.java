package com.weldaza.fma.model;

/**
 * A studio's program (a group of classes, enrolments or appointments that pricing options pay for).
 */
public class Program {

    private int id;
    private String name;
    private String scheduleType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }
}
