// Stand-in for the maker's domain model: a legacy (Engage) account being converted, with the token it signed in with.
package com.mindbodyonline.domain;

public class EngageUser extends User {

    private final String accessToken;

    public EngageUser(Token token, String password) {
        this.accessToken = token == null ? null : token.getAccessToken();
        setPassword(password);
    }
}
