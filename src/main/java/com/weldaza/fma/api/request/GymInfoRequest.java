/*
 * Requests one gym's info with a GET on the gym info path and parses the JSON body with the shared
 * GymInfoParser. The parsed GymInfo is given the requested gym id and stored on the Session passed
 * to the constructor, so parsing also updates that session before the result is returned.
 */
package com.weldaza.fma.api.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.request.parser.GymInfoParser;
import com.weldaza.fma.api.service.request.url.UrlBuilder;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.data.Session;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class GymInfoRequest extends ApiRequest<GymInfo> {

    private String gymId;
    private Session session;

    public GymInfoRequest(final String gymId, final Session session, final Response.Listener<GymInfo> listener,
            final Response.ErrorListener errorListener) {
        super(Method.GET, buildGymInfoUrl(gymId), listener, errorListener);
        this.session = session;
        this.gymId = gymId;
    }

    private static String buildGymInfoUrl(final String gymId) {
        return withBaseUrl(UrlBuilder.gymInfoPath(gymId));
    }

    @Override
    protected GymInfo parseResponse(String data) throws JSONException {
        JSONObject json = JSONObjectInstrumentation.init(data);
        GymInfo gymInfo = GymInfoParser.getInstance().parse(json);
        // The id comes from the constructor argument rather than the response body, so it always
        // matches the id used to build the URL.
        gymInfo.setGymId(gymId);
        session.setGymInfo(gymInfo);
        return gymInfo;
    }

}
