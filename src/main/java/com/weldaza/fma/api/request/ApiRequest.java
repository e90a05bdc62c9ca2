/*
 * Base for the app's Volley requests: a subclass passes a full URL to the constructor and
 * implements parseResponse, while this class decodes and logs the body, sends default headers and
 * hands the parsed value to the success listener. Static helpers turn a relative path into an
 * absolute URL, optionally with an encoded query string, and addToQueue submits the request to the
 * shared queue.
 */
package com.weldaza.fma.api.request;

import app.api.ApiUrls;
import app.api.request.RequestManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import core.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;

public abstract class ApiRequest<T> extends Request<T> {

    private Response.Listener<T> listener;

    public ApiRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    protected abstract T parseResponse(String response) throws JSONException;

    protected static String buildQueryUrl(String relativeUrl, Map<String, String> params) {
        String baseUrl = withBaseUrl(relativeUrl);
        return appendParams(baseUrl, params);
    }

    /**
     * A null or empty map returns the URL unchanged; otherwise each entry is written as key, '=',
     * UTF-8 URL-encoded value and '&', in the map's iteration order, so a HashMap gives no fixed
     * parameter order.
     */
    private static String appendParams(final String baseUrl, final Map<String, String> params) {

        if (params == null || params.size() == 0) {
            return baseUrl;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append('?');
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value;
            try {
                value = URLEncoder.encode(param.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error("Caught UnsupportedEncodingException");
                // UTF-8 is always supported by the JVM, so this fallback to an empty value is not
                // expected to run.
                value = "";
            }
            sb.append(param.getKey()).append('=').append(value).append('&');
        }
        return sb.toString();
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ApiUrls.defaultHeaders();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        Logger.error(toString());
        Logger.error("error=%s", volleyError.getMessage());
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Logger.log(toString());
        try {
            // The charset comes from the response headers; a JSONException from the subclass
            // parser or an unknown charset becomes a ParseError for the error listener.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.log("Response = \n%s", jsonString);
            return Response.success(parseResponse(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.error("Failed to parse response");
            return Response.error(new ParseError(e));
        }
    }

    public void addToQueue() {
        RequestManager.getInstance().getQueue().add(this);
    }

    protected static String withBaseUrl(String relativeUrl) {
        // Plain concatenation with no separator added, using whichever environment ApiUrls reports
        // when the URL is built.
        return ApiUrls.getEnvironment().restBaseUrl + relativeUrl;
    }


}
