package app.api.request;

import androidx.annotation.NonNull;

import app.api.ApiUrls;
import app.session.SessionManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mindbodyonline.domain.Rating;
import com.mindbodyonline.domain.UserRelationToReview;
import com.mindbodyonline.domain.apiModels.VisitReview;

/**
 * Thin wrapper over RequestManager for review endpoints. Every call carries the auth headers and
 * goes through the token-refresh gate in sendRequest. With no session token, each request fails
 * with a 401 instead of being sent.
 */
public class RatingService {
    private RequestManager requestManager;
    public RatingService(RequestManager requestManager) {
        com.weldaza.fma.Application.getInstance();
        this.requestManager = requestManager;
    }

    /**
     * Gets the specified page of ratings in order back to the callback
     *
     * @param pageNumber the zero based page number
     * @param pageSize   the number of ratings per page
     * @param source     the type of source to search for
     * @param okCallback called when request is ok/
     *                   listener.
     */
    public void getRatings(int pageNumber, int pageSize, int source,
                           Response.Listener<Rating[]>
                                   okCallback,
                           Response.ErrorListener errCallback) {
        requestManager.createRequest(Request.Method.GET,
                ApiUrls.reviewsSearchUrl(source, pageNumber, pageSize),
                Rating[].class, ApiUrls.authHeaders(), okCallback,
                errCallback);
    }

    /**
     * Fetches details of a rating.
     *
     * @param rating the rating containing the id to fetch
     * @param okCallback called when request is ok/
     *                   listener.
     */
    public void getRating(Rating rating, Response.Listener<Rating> okCallback,
                          Response.ErrorListener errCallback) {
        // Only the id of the given rating is used, so the rating must be non-null but needs no
        // other fields.
        fetchRatingById(rating.getId(), okCallback, errCallback);
    }

    /**
     * Fetches user review status for specified rating.
     *
     * @param rating rating to get user relation for
     * @param okCallback called when request is ok
     */
    public void getUserRelation(@NonNull final Rating rating,
                                Response.Listener<UserRelationToReview> okCallback,
                                Response.ErrorListener errCallback) {
        requestManager.createRequest(Request.Method.GET, ApiUrls.reviewStatusUrl(rating.getId()),
                UserRelationToReview.class, ApiUrls.authHeaders(), okCallback, errCallback);
    }

    public void upvoteRating(@NonNull final Rating rating, Response.Listener<Void> okCallback,
                             Response.ErrorListener errCallback) {
        // The empty string is non-null, so buildRequest serializes it with Gson. The POST then
        // carries the JSON string literal "" rather than no body.
        requestManager.createAndSend(Request.Method.POST, ApiUrls.reviewUpvoteUrl(rating.getId()),
                Void.class, ApiUrls.authHeaders(), "", okCallback, errCallback);
    }

    public void postVisitReview(@NonNull VisitReview visitReview,
                                Response.Listener<Void> okCallback, Response.ErrorListener errCallback) {
        requestManager.createAndSend(Request.Method.POST, ApiUrls.reviewsUrl(),
                Void.class, ApiUrls.authHeaders(), visitReview, okCallback, errCallback);
    }

    public void fetchRatingById(long id, Response.Listener<Rating> okCallback,
                                Response.ErrorListener errorListener) {
        requestManager.createRequest(Request.Method.GET, ApiUrls.reviewUrl(id),
                Rating.class, ApiUrls.authHeaders(), okCallback, errorListener);
    }

    /**
     * Downvote a rating.
     *
     * @param rating rating to downvote
     * @param okCallback called when request is ok
     */
    public void downvoteRating(@NonNull final Rating rating,
                             Response.Listener<Void> okCallback, Response.ErrorListener errCallback) {
        requestManager.createAndSend(Request.Method.POST, ApiUrls.reviewDownvoteUrl(rating.getId()),
                Void.class, ApiUrls.authHeaders(), "", okCallback, errCallback);
    }

    public void removeRating(long id, Response.Listener<Void> okCallback, Response.ErrorListener errCallback) {
        // DELETE goes through createRequest, which passes null data, so no body is sent.
        requestManager.createRequest(Request.Method.DELETE, ApiUrls.reviewByIdUrl(id),
                Void.class, ApiUrls.authHeaders(), okCallback, errCallback);
    }

    public void getCurrentUserRatings(Response.Listener<Rating[]> okCallback,
                                      Response.ErrorListener errCallback) {
        // With no session user the id falls back to 0 and the request is still built. Without a
        // token, sendRequest then fails it with a 401.
        int userId = SessionManager.getUser() != null ? SessionManager.getUser().getId() : 0;
        requestManager.createRequest(Request.Method.GET, ApiUrls.userReviewsUrl(userId),
                Rating[].class, ApiUrls.authHeaders(), okCallback, errCallback);
    }

}
