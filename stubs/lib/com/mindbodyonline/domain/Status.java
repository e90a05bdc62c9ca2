// Stand-in for the maker's domain model: a class's booking status (id and text).
package com.mindbodyonline.domain;

public class Status {

    private int id;
    private String status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
