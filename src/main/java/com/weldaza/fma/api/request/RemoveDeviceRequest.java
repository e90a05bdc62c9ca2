/*
 * Unregisters a device token for a gym by sending a GET with gym_id and device_id as encoded query
 * parameters, and delivers the reply's boolean success field to the listener; unlike
 * AddDeviceRequest, no user id is sent.
 */
package com.weldaza.fma.api.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.request.url.UrlBuilder;
import com.weldaza.fma.util.JsonUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class RemoveDeviceRequest extends ApiRequest<Boolean> {

	public RemoveDeviceRequest(String gymId, String deviceToken,
							   Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        super(Method.GET, buildRemoveDeviceUrl(gymId, deviceToken), listener, errorListener);
	}

    private static String buildRemoveDeviceUrl(String gymId, String deviceToken) {
        Map<String, String> params = new HashMap<>();
        params.put("gym_id", gymId);
        // Both values pass through URLEncoder in ApiRequest.appendParams, so a token with reserved
        // characters still arrives as one parameter.
        params.put("device_id", deviceToken);

        final String relativeUrl = UrlBuilder.removeDevicePath();

        return buildQueryUrl(relativeUrl, params);
    }

    @Override
    protected Boolean parseResponse(String data) throws JSONException {
        final JSONObject json = JSONObjectInstrumentation.init(data);
        return JsonUtils.getBoolean(json, "success");
    }
}
