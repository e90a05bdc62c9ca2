// Stand-in for the maker's JSON request: sends an optional JSON body and parses the answer with Gson.
package com.mindbodyonline.android.util.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GsonRequest<T> extends ApiRequest<T> {

    private static final Gson GSON = new Gson();

    private final Class<T> type;
    private final Map<String, String> headers;
    private final String body;
    private boolean allowEmptyResponse;

    public GsonRequest(int method, String url, Class<T> type, Map<String, String> headers, String body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.type = type;
        this.headers = headers;
        this.body = body;
    }

    public GsonRequest(int method, String url, Class<T> type, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, type, headers, null, listener, errorListener);
    }

    public void setAllowEmptyResponse(boolean allowEmptyResponse) {
        this.allowEmptyResponse = allowEmptyResponse;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> all = new HashMap<>();
        if (headers != null) {
            all.putAll(headers);
        }
        all.putAll(super.getHeaders());
        return all;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        if (type == Void.class || (allowEmptyResponse && json.trim().isEmpty())) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        try {
            T result = GSON.fromJson(json, type);
            if (result == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }
}
