package com.weldaza.fma.api.request.rest.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVPerksResponse;

/**
 * GET perks/: the studio's perks and the member's Perkville account (their points).
 */
public class PKVPerksRequest extends PKVRequest<PKVPerksResponse> {

    public PKVPerksRequest(String sessionToken, String accessToken,
                           Response.Listener<PKVPerksResponse> listener,
                           Response.ErrorListener errorListener) {
        super(Method.GET, "perks/", sessionToken, accessToken, null, PKVPerksResponse.class,
                listener, errorListener);
    }
}
