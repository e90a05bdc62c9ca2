/*
 * Base for calls to Perkville's REST API. Each subclass passes the HTTP method, a path under
 * BASE_URL, the tokens, an optional body map and the response class. Headers add a bearer token
 * and a session token when they are present. The body is the map serialized as UTF-8 JSON. Answers
 * are read into the response class with one shared Gson, and Gson failures are reported as
 * JSONException.
 */
package com.weldaza.fma.api.request.rest.perkville;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.weldaza.fma.api.request.ApiRequest;
import com.weldaza.fma.model.PKVResponse;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A call to Perkville's API on behalf of the signed-in member. It sends the member's OAuth access
 * token (and the app's session token, when there is one) and reads a JSON answer of type R.
 */
public abstract class PKVRequest<R extends PKVResponse> extends ApiRequest<R> {

    /** Perkville's API root. */
    public static final String BASE_URL = "https://perkville.service.example/v2/";

    /**
     * Snake-case naming maps JSON keys such as perk_id to Java fields such as perkId both ways;
     * dates use the ISO pattern without a zone.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create();

    private final Class<R> responseType;
    private final String sessionToken;
    private final String accessToken;
    private final Map<String, Object> body;

    protected PKVRequest(int method, String path, String sessionToken, String accessToken,
                         Map<String, Object> body, Class<R> responseType,
                         Response.Listener<R> listener, Response.ErrorListener errorListener) {
        // path is appended to BASE_URL, so it must not start with a slash; for example "perks/"
        // gives ".../v2/perks/".
        super(method, BASE_URL + path, listener, errorListener);
        this.sessionToken = sessionToken;
        this.accessToken = accessToken;
        this.body = body;
        this.responseType = responseType;
        // Volley's response cache is turned off so every call reflects the member's current points
        // and vouchers.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        // A null or empty token leaves that header out entirely instead of sending an empty value.
        if (accessToken != null && !accessToken.isEmpty()) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        if (sessionToken != null && !sessionToken.isEmpty()) {
            headers.put("X-Session-Token", sessionToken);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // A null map sends no body, as for GET; an empty map sends "{}".
        return body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected R parseResponse(String data) throws JSONException {
        try {
            // JsonParseException is rethrown as JSONException so that a malformed answer surfaces
            // through the declared parse error.
            return GSON.fromJson(data, responseType);
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
