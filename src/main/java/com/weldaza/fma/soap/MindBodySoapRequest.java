/*
 * Base for SOAP calls sent as POST to the environment's SOAP base URL plus a relative path.
 * Subclasses supply the SOAPAction, a body built from the session and params, and a response
 * parser. The response XML is parsed from the parser's root tag and then checked, and any failure
 * becomes a ParseError. Delivery to either listener is dropped once the request is canceled, and
 * enqueue hands the request to the RequestManager.
 */
package com.weldaza.fma.soap;

import app.api.ApiUrls;
import app.api.request.RequestManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldaza.fma.Application;
import com.weldaza.fma.api.service.soap.parser.ResponseParser;
import com.weldaza.fma.api.service.soap.parser.XmlParser;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.session.SessionState;
import com.mindbodyonline.android.util.api.request.Cancellable;
import core.logging.Logger;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class MindBodySoapRequest<P, R extends BaseMindBodyResponse> extends Cancellable<R> {

    private Response.Listener<R> listener;
    protected SessionState session;
    private P params;
    /**
     * When true, a response whose isSuccess is false fails the check; it starts false and
     * subclasses set it through setRequireSuccess.
     */
    private boolean requireSuccess;

    public MindBodySoapRequest(String relativeUrl, P params, Response.ErrorListener serverErrorListener,
            Response.Listener<R> responseListener) {

        super(Method.POST, ApiUrls.getEnvironment().soapBaseUrl + relativeUrl, serverErrorListener);

        this.listener = responseListener;
        this.requireSuccess = false;
        // The session is read once here, so getBody always builds from the session current when
        // the request was created.
        this.session = Application.getInstance().getContact();
        this.params = params;
        // Volley's policy arguments: 30000 ms timeout, 0 retries, backoff multiplier 1.
        setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        setShouldCache(false);
    }

    protected abstract String getSoapAction();

    protected abstract ResponseParser<R> createParser();

    protected abstract String buildBody(SessionState session, P params);

    @Override
    public String getBodyContentType() {
        return "text/xml; charset=utf-8";
    }

    private void checkResponse(BaseMindBodyResponse response) throws ApiException {
        boolean hasError = false;
        String errorCode = null;
        String errorMessage = null;

        // A null parse result is reported with a non-numeric code, so parseNetworkResponse wraps
        // the exception itself in a ParseError.
        if (response == null) {
            hasError = true;
            errorCode = "MindBody.UnexpectedServerResponse";
            errorMessage = "Unexpected server response";
        } else if ((requireSuccess && !response.isSuccess()) || "9999".equals(response
                .getErrorCode())) {
            // error code "9999" is treated as a failure even when success is not required
            hasError = true;
            errorCode = response.getErrorCode();
            errorMessage = response.getMessage();
        }

        if (hasError) {
            throw new ApiException(String.format("Error in response for action = %1$s", getSoapAction()), errorCode,
                    errorMessage);
        }
    }

    @Override
    protected void deliverResponse(R response) {
        // Nothing is delivered when no listener was given or the request was canceled.
        if (listener != null && !isCanceled()) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (!isCanceled()) {
            super.deliverError(error);
        }
    }

    @Override
    public final byte[] getBody() throws AuthFailureError {
        // Falls back to Volley's default body when buildBody returns null or UTF-8 encoding fails.
        String body = buildBody(session, params);
        if (body != null) {
            try {
                return body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.logError(e, "Error while parsing the request body");
            }
        }
        return super.getBody();
    }

    @Override
    public String getCacheKey() {
        // The key joins the SOAP action with the hash of the UTF-8 body, so the same action with
        // different bodies gets different keys; if reading the body throws, the hash of the
        // initial empty body is used.
        String body = "";
        try {
            body = new String(getBody(), "UTF-8");
            Logger.log("SOAP Request = \n%1$s", body);
        } catch (AuthFailureError | UnsupportedEncodingException e) {
            Logger.logError(e, "Error while parsing the request body");
        }
        return getSoapAction() + "/" + body.hashCode();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The map from authHeaders must be mutable, since the SOAPAction entry and the connect
        // string are added to it.
        Map<String, String> headers = ApiUrls.authHeaders();
        headers.put("SOAPAction", getSoapAction());
        ApiUrls.addConnectString(headers);
        Logger.log("Request Headers = \n%1$s", headers);
        return headers;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        Logger.log(toString());
        R soapResponse;
        try {
            // HttpHeaderParser takes the charset from the response headers and falls back to
            // ISO-8859-1 when none is given.
            String responseXml = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.log("Response = \n%1$s", responseXml);
            StringReader reader = new StringReader(responseXml);
            ResponseParser<R> parser = createParser();
            soapResponse = XmlParser.parse(reader, parser.getRootTag(), parser);

            checkResponse(soapResponse);
        } catch (ApiException e) {
            // the error code of the response is passed on as the status code, when it is a number
            if (e.getErrorCode() == null || !e.getErrorCode().matches("\\d+")) {
                return Response.error(new ParseError(e));
            }
            // For example, code 9999 becomes a NetworkResponse with status 9999 that keeps the
            // original data and headers, wrapped in a ParseError.
            int statusCode = Integer.valueOf(e.getErrorCode());
            NetworkResponse nr = new NetworkResponse(statusCode, response.data, response.notModified,
                    response.networkTimeMs, response.allHeaders);
            return Response.error(new ParseError(nr));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
        return Response.success(soapResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    protected void setRequireSuccess(boolean requireSuccess) {
        this.requireSuccess = requireSuccess;
    }

    public void enqueue() {
        RequestManager.getInstance().sendRequest(this, Application.getInstance());
    }
}
