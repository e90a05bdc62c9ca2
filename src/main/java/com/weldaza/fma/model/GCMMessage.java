package com.weldaza.fma.model;

import java.util.Date;

/**
 * A push message the studio sent to its members.
 */
public class GCMMessage {

    private final long id;
    private final String text;
    private final String location;
    private final Date dateCreated;

    public GCMMessage(long id, String text, String location, Date dateCreated) {
        this.id = id;
        this.text = text;
        this.location = location;
        this.dateCreated = dateCreated;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /** The name of the studio location that sent the message. */
    public String getLocation() {
        return location;
    }

    public Date getDateCreated() {
        return dateCreated;
    }
}
