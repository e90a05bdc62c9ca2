package com.weldaza.fma.model;

import com.weldaza.fma.session.SessionState;

/**
 * The studio's contact details; its site id is what the SOAP requests are made for.
 */
public class Contact implements SessionState {

    private String siteid;
    private String locationid;
    private String title;
    private String phone;
    private String website;

    public String getSiteid() {
        return siteid;
    }

    public String getLocationid() {
        return locationid;
    }

    public String getTitle() {
        return title;
    }

    public String getPhone() {
        return phone;
    }

    public String getWebsite() {
        return website;
    }
}
