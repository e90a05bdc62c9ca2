// Stand-in for the maker's domain model: a member's visit to a class.
package com.mindbodyonline.domain;

public class Visit {

    private int id;
    private long siteVisitId;
    private boolean signedIn;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getSiteVisitId() {
        return siteVisitId;
    }

    public void setSiteVisitId(long siteVisitId) {
        this.siteVisitId = siteVisitId;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    // The visit a recurring booking makes of its first class
    private String className;
    private String startTimeString;
    private String endTimeString;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setStartTimeString(String startTimeString) {
        this.startTimeString = startTimeString;
    }

    public void setEndTimeString(String endTimeString) {
        this.endTimeString = endTimeString;
    }
}
