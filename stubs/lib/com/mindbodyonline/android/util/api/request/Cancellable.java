// Stand-in for the maker's request base: a Volley request that carries extra headers and can be failed from outside.
package com.mindbodyonline.android.util.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public abstract class Cancellable<T> extends Request<T> {

    private final Map<String, String> addedHeaders = new HashMap<>();

    public Cancellable(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    public void addHeader(String name, String value) {
        addedHeaders.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return addedHeaders;
    }
}
