// Stand-in for the maker's domain model: a studio site the member belongs to.
package com.mindbodyonline.domain;

public class UserSite {

    private int siteId;
    private int siteLocationId;

    public UserSite(int siteId, int siteLocationId) {
        this.siteId = siteId;
        this.siteLocationId = siteLocationId;
    }

    public int getSiteId() {
        return siteId;
    }

    public int getSiteLocationId() {
        return siteLocationId;
    }
}
