/*
 * Builds the class booking and class lookup requests for the signed-in user through a shared
 * RequestManager. Each method pairs a URL from ApiUrls with engage headers for a site and passes
 * the caller's Volley listener and error listener straight through, so results and failures go to
 * them. The user id in each URL comes from RequestManager.getCurrentUser(). Only
 * getFavoriteClasses allows that user to be missing; the other methods call getId on it directly.
 * The two POSTs that carry a body go through createAndSend, and the rest through createRequest.
 */
package app.api.request;

import app.api.ApiUrls;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.mindbodyonline.android.util.api.request.ApiRequest;
import com.mindbodyonline.android.util.api.request.Cancellable;
import com.mindbodyonline.domain.ClassPaymentStatus;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.FavoriteClass;
import com.mindbodyonline.domain.ServiceCategory;
import com.mindbodyonline.domain.apiModels.AddClientToClassModel;

import java.util.Calendar;

public class ClassApi {
  
    private RequestManager api;

    public ClassApi(RequestManager api) {
        Application.getInstance();
        this.api = api;
    }
    
    /**
     * Sends a DELETE to the visit URL for the current user and class id, with no body and a Void
     * result.
     */
    public ApiRequest<Void> removeClientFromClass(String siteId, long classId, Response.Listener<Void> listener, Response.ErrorListener errorListener){
        return api.createRequest(Request.Method.DELETE,
                ApiUrls.userVisitUrl(RequestManager.getCurrentUser().getId(), classId),
                Void.class, ApiUrls.engageSiteHeaders(siteId), listener, errorListener);
    }

    /**
     * Wraps the class id in an AddClientToClassModel, which becomes the body posted to the current
     * user's verified-visits URL.
     */
    public ApiRequest<Void> enrollInClass(String siteId, long classId, Response.Listener<Void> listener, Response.ErrorListener errorListener){
        AddClientToClassModel addClientToClassModel = new AddClientToClassModel(classId);
        return api.createAndSend(Request.Method.POST,
                ApiUrls.userVisitsVerifiedUrl(RequestManager.getCurrentUser().getId()),
                Void.class, ApiUrls.engageSiteHeaders(siteId), addClientToClassModel, listener, errorListener);
    }

    /**
     * Sends the same body as enrollInClass, but posts it to the current user's waitlist URL.
     */
    public ApiRequest<Void> bookClass(String siteId, long classId, Response.Listener<Void> listener, Response.ErrorListener errorListener){
        AddClientToClassModel addClientToClassModel = new AddClientToClassModel(classId);
        return api.createAndSend(Request.Method.POST,
                ApiUrls.waitlistUrl(RequestManager.getCurrentUser().getId()),
                Void.class, ApiUrls.engageSiteHeaders(siteId), addClientToClassModel, listener, errorListener);
    }

    /**
     * Unlike the other methods, this one takes classId as an int and before siteId. It sends a
     * DELETE to the current user's waitlist entry for that id.
     */
    public ApiRequest<Void> removeEnrollment(int classId, String siteId, Response.Listener<Void> listener, Response.ErrorListener errorListener){
        return api.createRequest(Request.Method.DELETE,
                ApiUrls.waitlistEntryUrl(RequestManager.getCurrentUser().getId(), classId),
                Void.class, ApiUrls.engageSiteHeaders(siteId), listener, errorListener);
    }

    /**
     * The site id is not a parameter. It is read from the class type's location and turned into a
     * string for the headers, so type and its location must be non-null.
     */
    public ApiRequest<ClassPaymentStatus> getClassPaymentStatus(ClassTypeObject type, Response.Listener<ClassPaymentStatus> listener, Response.ErrorListener errorListener){
        String siteId = String.valueOf(type.getLocation().getSiteId());
        return api.createRequest(Request.Method.GET,
                        ApiUrls.paymentStatusUrl(type.getId(), RequestManager.getCurrentUser().getId()), ClassPaymentStatus.class,
                ApiUrls.engageSiteHeaders(siteId), listener, errorListener);
    }

    public ApiRequest<FavoriteClass[]> getFavoriteClasses(String siteId, String searchTerm, Calendar startDateTime, Calendar endDateTime,
                                                                int[] locationIds, Integer classScheduleId, Integer classId,
                                                                Response.Listener<FavoriteClass[]> listener, Response.ErrorListener errorListener) {

        // Uses user id 0 when no user is signed in, so the URL can still be built without a
        // current user.
        int currentUserId = RequestManager.getCurrentUser() != null ? RequestManager.getCurrentUser().getId() : 0;
        return api.createRequest(Request.Method.GET,
                ApiUrls.classesUrl(searchTerm, classScheduleId, classId, locationIds,
                        null, startDateTime, endDateTime, currentUserId, false),
                FavoriteClass[].class, ApiUrls.engageSiteHeaders(siteId), listener, errorListener);
    }


    /**
     * Returns the Cancellable interface rather than ApiRequest. Otherwise it builds the same kind
     * of GET with site headers.
     */
    public Cancellable<ServiceCategory[]> getServiceCategories(String siteId, Response.Listener<ServiceCategory[]> listener, Response.ErrorListener errorListener){
        return api.createRequest(Request.Method.GET,
                ApiUrls.serviceCategoriesUrl(), ServiceCategory[].class,
                ApiUrls.engageSiteHeaders(siteId), listener, errorListener);
    }

    public ApiRequest<FavoriteClass[]> getFavoriteClassesByType(String siteId, int classTypeID,
                                                                Response.Listener<FavoriteClass[]> listener, Response.ErrorListener errorListener) {
        // Filters only by class type id, passed in the slot that getFavoriteClasses leaves null.
        // All other filters are null, including the last flag, which getFavoriteClasses sets to
        // false.
        return api.createRequest(Request.Method.GET,
                ApiUrls.classesUrl(null, null, null,
                        null, classTypeID, null, null, RequestManager.getCurrentUser().getId(), null),
                FavoriteClass[].class, ApiUrls.engageSiteHeaders(siteId), listener, errorListener);
    }

}
