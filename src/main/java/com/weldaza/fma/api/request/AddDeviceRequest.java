/*
 * Registers a device token with the backend for a gym and user by sending a GET whose query string
 * carries the three values, then reports the reply's boolean success flag to the listener.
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
public class AddDeviceRequest extends ApiRequest<Boolean> {

	public AddDeviceRequest(final String gymId, final String mbUserId,
							final String deviceToken, final Response.Listener<Boolean> listener,
							final Response.ErrorListener errorListener) {
        // The URL is built in a static helper because it has to exist before the superclass
        // constructor runs, when no instance method can be called yet.
        super(Method.GET, buildAddDeviceUrl(gymId, mbUserId, deviceToken), listener, errorListener);
	}

    private static String buildAddDeviceUrl(String gymId, String mbUserId, String deviceToken) {

        Map<String, String> params = new HashMap<>();
        params.put("gym_id", gymId);
        params.put("clientidmbo", mbUserId);
        params.put("device_id", deviceToken);

        final String relativeUrl = UrlBuilder.addDevicePath();

        return buildQueryUrl(relativeUrl, params);
    }

    @Override
    protected Boolean parseResponse(String data) throws JSONException {
        final JSONObject json = JSONObjectInstrumentation.init(data);
        // Malformed JSON throws JSONException, which ApiRequest turns into a ParseError for the
        // error listener instead of a success.
        return JsonUtils.getBoolean(json, "success");
    }

}
