/*
 * Connects the member to the studio's rewards programme with a POST to connections/, authenticated
 * by the inherited token headers.
 */
package com.weldaza.fma.api.request.rest.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVResponse;

import java.util.Collections;

/**
 * POST connections/ {}: connects the member to the studio's Perkville rewards programme.
 */
public class PKVSubscribeRequest extends PKVRequest<PKVResponse> {

    public PKVSubscribeRequest(String sessionToken, String accessToken,
                               Response.Listener<PKVResponse> listener,
                               Response.ErrorListener errorListener) {
        // An empty map makes the body "{}" rather than no body at all.
        super(Method.POST, "connections/", sessionToken, accessToken,
                Collections.<String, Object>emptyMap(), PKVResponse.class, listener, errorListener);
    }
}
