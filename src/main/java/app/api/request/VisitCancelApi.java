/*
 * Builds a GET request for a visit's cancel details, parsed as a VisitCancelModel. The user id
 * comes from SessionManager.getUser() rather than RequestManager, so a stored session user must
 * exist; the site goes in the engage headers.
 */
package app.api.request;

import app.api.ApiUrls;
import app.session.SessionManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.mindbodyonline.android.util.api.request.Cancellable;
import com.mindbodyonline.domain.apiModels.VisitCancelModel;

public class VisitCancelApi {

    private RequestManager api;

    public VisitCancelApi(RequestManager api) {
        Application.getInstance();
        this.api = api;
    }

    public Cancellable<VisitCancelModel> cancelVisit(String siteID, long visitId, Response.Listener<VisitCancelModel> listener, Response.ErrorListener errorListener) {
        return api.createRequest(Request.Method.GET,
                ApiUrls.visitCancellableUrl(SessionManager.getUser().getId(),visitId), VisitCancelModel.class,
                ApiUrls.engageSiteHeaders(siteID), listener, errorListener);
    }
  
}
