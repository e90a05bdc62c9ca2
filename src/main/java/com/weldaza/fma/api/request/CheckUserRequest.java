/*
 * Requests a CheckUser for an owner, app version and version code with a GET on the UrlBuilder
 * check-user path joined to the base URL, and parses the JSON body with JsonUtils.
 */
package com.weldaza.fma.api.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.request.url.UrlBuilder;
import com.weldaza.fma.model.CheckUser;
import com.mindbodyonline.android.util.JsonUtils;

import org.json.JSONException;

public class CheckUserRequest extends ApiRequest<CheckUser> {

    public CheckUserRequest(String ownerId, String appVersion, long versionCode, Response.Listener<CheckUser> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, buildUrl(ownerId, appVersion, versionCode), listener, errorListener);
    }

    private static String buildUrl(String ownerId, String appVersion, long versionCode) {
        return withBaseUrl(UrlBuilder.checkUserPath(ownerId, appVersion, versionCode));
    }

    @Override
    protected CheckUser parseResponse(String data) throws JSONException {
        CheckUser checkUser = JsonUtils.fromJson(data, CheckUser.class);
        // When JsonUtils yields null, a new CheckUser with enabled set to false is returned
        // instead, so parseResponse never returns null.
        if (checkUser == null) {
            checkUser = new CheckUser();
            checkUser.setEnabled(false);
        }
        return checkUser;
    }
}
