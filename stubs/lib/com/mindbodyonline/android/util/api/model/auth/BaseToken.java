// Stand-in for the maker's auth library: an OAuth token answer, stamped with the time it expires.
package com.mindbodyonline.android.util.api.model.auth;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class BaseToken {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private long expiresIn;
    private Date expiration;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** Sets the expiry from now and the lifetime the server gave, in seconds. */
    public void timeStamp() {
        expiration = new Date(System.currentTimeMillis() + expiresIn * 1000);
    }

    public Date getExpiration() {
        return expiration;
    }
}
