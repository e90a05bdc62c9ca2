package com.weldaza.fma.api.request.rest.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * POST invitations/ {"site_id": siteId, "email": email}: invites a friend to the studio; the member
 * earns the referral perk's points when the friend joins.
 */
public class PkvInviteRequest extends PKVRequest<PKVResponse> {

    public PkvInviteRequest(String siteId, String accessToken, String email,
                            Response.Listener<PKVResponse> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, "invitations/", null, accessToken, body(siteId, email), PKVResponse.class,
                listener, errorListener);
    }

    private static Map<String, Object> body(String siteId, String email) {
        Map<String, Object> body = new HashMap<>();
        body.put("site_id", siteId);
        body.put("email", email);
        return body;
    }
}
