/*
 * Builds the GET request that lists enrollments for one site, filtered by the optional enrollment
 * id, dates, locations, session type, service categories and status passed in.
 */
package app.api.request;

import app.api.ApiUrls;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mindbodyonline.android.util.api.request.ApiRequest;
import com.mindbodyonline.domain.Enrollment;

import java.util.Calendar;

public class EnrollmentApi {
  
    private RequestManager api;

    public EnrollmentApi(RequestManager api) {
        this.api = api;
    }

    public ApiRequest<Enrollment[]> getEnrollments(String siteId, Integer enrollmentId,
                                                   Calendar startDate, Calendar endDate, int[] locationIds,
                                                   Integer sessionTypeId, Integer[] serviceCategoryIds,
                                                   Integer enrollmentStatus, Response.Listener<Enrollment[]> listener,
                                                   Response.ErrorListener errorListener){
        // Uses user id 0 when no user is signed in, so the URL can be built without a session.
        // Null filters are passed to ApiUrls as they are.
        int currentUserId = RequestManager.getCurrentUser() != null ? RequestManager.getCurrentUser().getId() : 0;
        return api.createRequest(Request.Method.GET,
                ApiUrls.enrollmentsUrl(enrollmentId, sessionTypeId, locationIds,
                        serviceCategoryIds, enrollmentStatus, startDate, endDate, currentUserId),
                Enrollment[].class, ApiUrls.engageSiteHeaders(siteId), listener, errorListener);
    }
  
}
