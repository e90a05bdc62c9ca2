/*
 * Fetches a site's locations and liability-release settings, and uploads a waiver file. The two
 * lookups name the site with siteIdHeaders built from an int id. The upload builds its own
 * multipart request with the session token and site id, then sends it through the shared
 * RequestManager.
 */
package app.api.request;

import android.content.Context;

import app.api.ApiUrls;
import app.session.SessionManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.weldaza.fma.util.FileUtils;
import com.mindbodyonline.android.util.api.request.ApiRequest;
import com.mindbodyonline.android.util.api.request.multipart.MultipartRequest;
import com.mindbodyonline.domain.LiabilityRelease;
import com.mindbodyonline.domain.Location;

import java.io.File;

public class SiteApi {

    private RequestManager api;
    /**
     * Application context captured when the object is created; uploadWaiver passes it to
     * sendRequest.
     */
    private Context context = Application.getInstance();

    public SiteApi(RequestManager api) {
        this.api = api;
    }

    public ApiRequest<Location[]> getLocations(int siteId, Response.Listener<Location[]> listener, Response.ErrorListener errorListener){
        return api.createRequest(Request.Method.GET,
                ApiUrls.locationUrl(), Location[].class, ApiUrls.siteIdHeaders(siteId), listener, errorListener);
    }

    public ApiRequest<LiabilityRelease> getLiabilityRelease(int siteId, Response.Listener<LiabilityRelease> listener, Response.ErrorListener errorListener){
        return api.createRequest(Request.Method.GET,
                ApiUrls.liabilityReleaseSettingsUrl(), LiabilityRelease.class, ApiUrls.siteIdHeaders(siteId), listener, errorListener);
    }

    public void uploadWaiver(File data, int siteID, Response.Listener<Void> listener, Response.ErrorListener errorListener){
        // Reads the whole file into memory and sends it as a single part named Data, labelled with
        // the file's own name.
        byte[] bytes = FileUtils.readBytes(data);
        MultipartRequest<Void> req = new MultipartRequest<>(Request.Method.POST,
                ApiUrls.liabilityReleaseDocumentUrl(), Void.class,
                ApiUrls.tokenSiteHeaders(SessionManager.getToken(), String.valueOf(siteID)), listener, errorListener,
                new String[]{"Data"},
                new String[]{data.getName()},
                new byte[][]{bytes});

        // Tags the request with the current activity, so Volley can cancel it by that tag. Nothing
        // is returned to the caller, so the tag is the only handle on the request.
        req.setTag(RequestManager.getCurrentActivity());
        api.sendRequest(req, context);
    }
    
}
