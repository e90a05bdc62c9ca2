// Stand-in for the maker's Engage SDK start-up: keeps the queue and the client configuration it was started with.
package sdk.core.engage.client.api;

import android.content.Context;

import app.mobile.auth.lib.core.config.BaseEngageConfig;

import com.android.volley.RequestQueue;

public final class Engage {

    private static RequestQueue queue;
    private static BaseEngageConfig config;

    private Engage() {
    }

    public static void init(Context context, RequestQueue requestQueue, BaseEngageConfig engageConfig) {
        queue = requestQueue;
        config = engageConfig;
    }
}
