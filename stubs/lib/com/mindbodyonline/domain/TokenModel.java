// Stand-in for the maker's domain model: the body of a password grant on the OAuth token endpoint.
package com.mindbodyonline.domain;

import com.google.gson.annotations.SerializedName;

public class TokenModel {

    private final String username;
    private final String password;
    private final String scope;
    @SerializedName("grant_type")
    private final String grantType;

    public TokenModel(String username, String password, String scope, String grantType) {
        this.username = username;
        this.password = password;
        this.scope = scope;
        this.grantType = grantType;
    }
}
