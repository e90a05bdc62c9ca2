// Stand-in for the maker's auth library: a bearer token that knows when it must be refreshed.
package com.mindbodyonline.android.util.api.auth.token;

public interface AccessToken {

    boolean needsRefresh();

    String getAccessToken();
}
