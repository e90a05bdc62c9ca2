// Stand-in for the maker's domain model, as the Connect API answers it.
package com.mindbodyonline.domain;

import java.io.Serializable;

public class ServiceCategory implements Serializable {

    private int id;
    private String name;

    public ServiceCategory() {
    }

    public ServiceCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
