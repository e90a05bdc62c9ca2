/*
 * Lists the member's vouchers with a GET to vouchers/, sending the inherited token headers.
 */
package com.weldaza.fma.api.request.rest.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVVouchersResponse;

/**
 * GET vouchers/: the member's vouchers, expanded with their perks.
 */
public class PKVVouchersRequest extends PKVRequest<PKVVouchersResponse> {

    public PKVVouchersRequest(String sessionToken, String accessToken,
                              Response.Listener<PKVVouchersResponse> listener,
                              Response.ErrorListener errorListener) {
        // A null body means no request body is sent.
        super(Method.GET, "vouchers/", sessionToken, accessToken, null, PKVVouchersResponse.class,
                listener, errorListener);
    }
}
