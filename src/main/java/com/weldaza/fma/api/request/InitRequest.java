/*
 * Requests the gym list for an owner with a GET on the init path and turns the JSON array body
 * into an InitResponse. The array is first checked for server errors, then parsed by
 * GymListParser, and the number of gyms found picks the response status, which is logged.
 */
package com.weldaza.fma.api.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.request.parser.GymListParser;
import com.weldaza.fma.api.service.request.url.UrlBuilder;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.util.JsonUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import core.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@Instrumented
public class InitRequest extends ApiRequest<InitResponse> {

    public InitRequest(final String ownerId, final Response.Listener<InitResponse> listener,
                       final Response.ErrorListener errorListener) {
        super(Method.GET, buildUrl(ownerId), listener, errorListener);
    }

    private static String buildUrl(final String ownerId) {
        return withBaseUrl(UrlBuilder.initPath(ownerId));
    }

    @Override
    protected InitResponse parseResponse(String data) throws JSONException {
        JSONArray json = JSONArrayInstrumentation.init(data);

        // A server error reported inside the array is logged and rethrown as a JSONException, the
        // one checked exception parseResponse declares.
        try {
            JsonUtils.checkForErrors(json);
        } catch (ApiException e) {
            Logger.error("Got unexpected server response");
            throw new JSONException("Invalid JSON");
        }

        InitResponse.Status status;
        InitResponse response = new InitResponse();
        List<Gym> gyms = GymListParser.getInstance().parse(json);

        // Status by count: null or empty gives NO_GYMS_AVAILABLE and leaves the gyms unset,
        // exactly 1 gives HAS_EXACTLY_A_GYM, and 2 or more give HAS_MANY_GYMS.
        if (gyms == null || gyms.isEmpty()) {
            status = InitResponse.Status.NO_GYMS_AVAILABLE;
        } else {
            // setGyms takes an ArrayList, so this cast holds only when the parser returns an
            // ArrayList.
            response.setGyms((ArrayList<Gym>) gyms);
            if (gyms.size() == 1) {
                status = InitResponse.Status.HAS_EXACTLY_A_GYM;
            } else {
                status = InitResponse.Status.HAS_MANY_GYMS;
            }
        }
        response.setStatus(status);
        Logger.log("init status = %s", status);
        return response;
    }
}
