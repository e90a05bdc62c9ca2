package com.weldaza.fma.model;

/**
 * A room or piece of equipment that an appointment needs.
 */
public class Resource {

    private Integer id;
    private String name;

    public Resource() {
    }

    public Resource(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
