/*
 * Fetches messages for a gym, user and timestamp with a plain GET, where UrlBuilder places all
 * three values into the path rather than a query string, and turns the JSON reply into a
 * GetAndroidMessagesResponse through the shared MessagesParser instance.
 */
package com.weldaza.fma.api.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.request.parser.MessagesParser;
import com.weldaza.fma.api.service.request.url.UrlBuilder;
import com.weldaza.fma.model.GetAndroidMessagesResponse;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class AndroidMessagesRequest extends ApiRequest<GetAndroidMessagesResponse> {

    public AndroidMessagesRequest(String gymId, String userId, int timestamp,
                                  Response.Listener<GetAndroidMessagesResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(Method.GET, buildMessagesUrl(gymId, userId, timestamp), listener, errorListener);
    }

    private static String buildMessagesUrl(String gymId, String userId, int timestamp) {
        // Unlike the device requests, nothing is URL-encoded here, so the path from UrlBuilder is
        // used exactly as built.
        return withBaseUrl(UrlBuilder.androidMessagesPath(gymId, userId, timestamp));
    }

    @Override
    protected GetAndroidMessagesResponse parseResponse(String data) throws JSONException {
        final JSONObject json = JSONObjectInstrumentation.init(data);
        return MessagesParser.getInstance().parse(json);
    }
}
