// Stand-in for the maker's domain model: the OAuth token, either the app's own (Access) or a member's (User).
package com.mindbodyonline.domain;

import com.mindbodyonline.android.util.api.auth.token.AccessToken;
import com.mindbodyonline.android.util.api.model.auth.BaseToken;
import com.mindbodyonline.android.util.api.model.oauth.OAuthAccessToken;

public class Token extends BaseToken implements AccessToken, OAuthAccessToken {

    /** A minute's margin, so that a token is not sent in its last moments. */
    private static final long REFRESH_MARGIN_MS = 60_000;

    public enum TokenState { User, Access }

    private TokenState state;

    public TokenState getState() {
        return state;
    }

    public void setState(TokenState state) {
        this.state = state;
    }

    @Override
    public boolean needsRefresh() {
        return getExpiration() == null
                || System.currentTimeMillis() + REFRESH_MARGIN_MS >= getExpiration().getTime();
    }
}
