// Stand-in for the maker's auth library: holds the token its own requests are sent with.
package app.mobile.auth.lib.core;

import com.mindbodyonline.android.util.api.model.auth.BaseToken;

public final class TokenHolder {

    private static BaseToken token;

    private TokenHolder() {
    }

    public static void setToken(BaseToken newToken) {
        token = newToken;
    }
}
