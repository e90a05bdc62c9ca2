package com.weldaza.fma.api.request;

import com.android.volley.Response;
import com.weldaza.fma.api.service.request.url.UrlBuilder;
import com.weldaza.fma.model.CheckUser;
import com.mindbodyonline.android.util.JsonUtils;

import org.json.JSONException;

public class CheckUserRequest extends ApiRequest<CheckUser> {

    public CheckUserRequest(String gymId, String userId, long timeStamp, Response.Listener<CheckUser> listener,
            Response.ErrorListener errorListener) {
        super(Method.GET, buildUrl(gymId, userId, timeStamp), listener, errorListener);
    }

    private static String buildUrl(String gymId, String userId, long timeStamp) {
        return withBaseUrl(UrlBuilder.checkUserPath(gymId, userId, timeStamp));
    }

    @Override
    protected CheckUser parseResponse(String data) throws JSONException {
        CheckUser checkUser = JsonUtils.fromJson(data, CheckUser.class);
        if (checkUser == null) {
            checkUser = new CheckUser();
            checkUser.setEnabled(false);
        }
        return checkUser;
    }
}
