// Stand-in for the maker's domain model: a password grant for a member of one studio (subscriber).
package com.mindbodyonline.domain;

public class SubscriberTokenModel extends TokenModel {

    private final String subscriberId;

    public SubscriberTokenModel(String username, String password, String scope, String grantType, String subscriberId) {
        super(username, password, scope, grantType);
        this.subscriberId = subscriberId;
    }
}
