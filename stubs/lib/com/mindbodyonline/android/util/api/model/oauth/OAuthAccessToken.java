// Stand-in for the maker's auth library: an OAuth access token.
package com.mindbodyonline.android.util.api.model.oauth;

public interface OAuthAccessToken {

    String getAccessToken();
}
