// Stand-in for the maker's auth library: what refreshes the token that requests are sent with.
package com.mindbodyonline.android.util.api.auth.token;

import com.android.volley.Response;
import com.mindbodyonline.android.util.TaskCallback;

public interface AuthStateListener {

    void refreshToken(Response.Listener<AccessToken> listener, Response.ErrorListener errorListener);

    boolean isRefreshing();

    void addTokenCallback(TaskCallback taskCallback);
}
