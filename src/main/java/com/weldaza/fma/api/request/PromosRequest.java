/*
 * Requests the promos for a gym and user with a GET whose path UrlBuilder builds from both values,
 * then parses the JSON object into a list of Promo through the shared PromoParser.
 */
package com.weldaza.fma.api.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.request.parser.PromoParser;
import com.weldaza.fma.api.service.request.url.UrlBuilder;
import com.weldaza.fma.model.Promo;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class PromosRequest extends ApiRequest<List<Promo>> {

    /**
     * The user id is a long here, whereas AddDeviceRequest takes its user id as a String.
     */
    public PromosRequest(final String gymId, final long mbUserId, final Response.Listener<List<Promo>> listener,
            final Response.ErrorListener errorListener) {
        super(Method.GET, buildPromosUrl(gymId, mbUserId), listener, errorListener);
    }

    private static String buildPromosUrl(final String gymId, final long mbUserId) {
        return withBaseUrl(UrlBuilder.promosPath(gymId, mbUserId));
    }

    @Override
    protected List<Promo> parseResponse(String data) throws JSONException {
        JSONObject json = JSONObjectInstrumentation.init(data);
        return PromoParser.getInstance().parseList(json);
    }

}
