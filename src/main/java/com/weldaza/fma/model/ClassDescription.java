package com.weldaza.fma.model;

/**
 * What a class is: its name and description.
 */
public class ClassDescription {

    /**
     * Boxed, so null when the answer leaves the id out.
     */
    private Integer id;
    private String name;
    private String description;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
