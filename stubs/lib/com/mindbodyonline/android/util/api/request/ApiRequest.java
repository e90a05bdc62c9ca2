// Stand-in for the maker's API request: a cancellable request that hands its result to a listener.
package com.mindbodyonline.android.util.api.request;

import com.android.volley.Response;

public abstract class ApiRequest<T> extends Cancellable<T> {

    private final Response.Listener<T> listener;

    public ApiRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
