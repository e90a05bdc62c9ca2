package com.weldaza.fma.api.request.rest.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVResponse;

import java.util.Collections;

/**
 * POST vouchers/ {"perk_id": id}: spends the member's points on a perk, which creates a voucher.
 */
public class PKVRedeemRequest extends PKVRequest<PKVResponse> {

    public PKVRedeemRequest(String sessionToken, String accessToken, String perkId,
                            Response.Listener<PKVResponse> listener,
                            Response.ErrorListener errorListener) {
        super(Method.POST, "vouchers/", sessionToken, accessToken,
                Collections.<String, Object>singletonMap("perk_id", perkId), PKVResponse.class,
                listener, errorListener);
    }
}
