package com.weldaza.fma.model;

import java.util.Date;

/**
 * A member's booking of a class.
 */
public class Visit {

    private long id;
    private String name;
    private Date startDateTime;
    private Boolean signedIn;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Boolean getSignedIn() {
        return signedIn;
    }
}
