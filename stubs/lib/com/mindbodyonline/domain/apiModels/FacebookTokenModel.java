// Stand-in for the maker's domain model: a grant that exchanges a Facebook access token.
package com.mindbodyonline.domain.apiModels;

import com.google.gson.annotations.SerializedName;

public class FacebookTokenModel {

    private final String token;
    private final String scope;
    @SerializedName("grant_type")
    private final String grantType;

    public FacebookTokenModel(String token, String scope, String grantType) {
        this.token = token;
        this.scope = scope;
        this.grantType = grantType;
    }
}
