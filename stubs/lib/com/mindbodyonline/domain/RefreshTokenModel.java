// Stand-in for the maker's domain model: a refresh-token grant.
package com.mindbodyonline.domain;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenModel {

    @SerializedName("refresh_token")
    private final String refreshToken;
    @SerializedName("grant_type")
    private final String grantType = "refresh_token";

    public RefreshTokenModel(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
