/*
 * Posts login bodies of several kinds to the OAuth token URL and hands the parsed Token to the
 * caller's listener. Each method serializes its body with the manager's Gson and builds a POST
 * with basic-auth headers. It then tags the request with the current activity and adds it straight
 * to the main queue, so no bearer token is needed and the call is never parked behind a refresh.
 * Nothing here stores the returned token.
 */
package app.api.request;

import app.api.ApiUrls;

import com.android.volley.Request;
import com.android.volley.Response;
import com.mindbodyonline.android.util.api.request.GsonRequest;
import com.mindbodyonline.domain.Token;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class TokenService {
    /**
     * The shared manager, used here only for its Gson instance and its main queue.
     */
    private RequestManager requestManager;

    public TokenService(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public void loginAsApiUser( final Response.Listener<Token>
                                       listener,
                               final Response.ErrorListener errorListener) {

        // ApiUrls.apiUserToken is a static body, so this login needs no input from the caller.
        String tokenJson = requestManager.getGson().toJson(ApiUrls.apiUserToken);
        GsonRequest<Token> req = new GsonRequest<>(
                Request.Method.POST,
                ApiUrls.oauthTokenUrl(),
                Token.class,
                ApiUrls.basicAuthHeaders(),
                tokenJson,
                listener,
                errorListener);

        // The tag may be null when no activity has been set. Volley's cancelAll(tag) can drop this
        // request together with the activity's other requests.
        req.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(req);
    }

    public void loginAsEngageUser( final Response.Listener<Token>
                                                listener,
                        final Response.ErrorListener errorListener) {

        // Same flow as loginAsApiUser, but with the engage-user body.
        String tokenJson = requestManager.getGson().toJson(ApiUrls.engageUserToken);
        GsonRequest<Token> req = new GsonRequest<>(
                Request.Method.POST,
                ApiUrls.oauthTokenUrl(),
                Token.class,
                ApiUrls.basicAuthHeaders(),
                tokenJson,
                listener,
                errorListener);

        req.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(req);
    }

    public void loginWithCredentials(String username, String password,
                                     final Response.Listener<Token>
                                       listener,
                               final Response.ErrorListener errorListener) {

        // ApiUrls.createToken wraps the username and password, and the result is sent as JSON in
        // the POST body.
        String tokenJson = requestManager.getGson().toJson(ApiUrls.createToken(username, password));
        GsonRequest<Token> req = new GsonRequest<>(
                Request.Method.POST,
                ApiUrls.oauthTokenUrl(),
                Token.class,
                ApiUrls.basicAuthHeaders(),
                tokenJson,
                listener,
                errorListener);

        req.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(req);
        // Called once the request is queued, not when it completes.
        RequestManager.setAuthPending(false);
    }

    public void loginWithSubscriberId(String username, String password, String subscriberId,
                                     final Response.Listener<Token>
                                       listener,
                               final Response.ErrorListener errorListener) {

        // The subscriber id is sent in the body together with the credentials.
        String tokenJson = requestManager.getGson().toJson(ApiUrls.createSubscriberToken
                (username, password, subscriberId));
        GsonRequest<Token> req = new GsonRequest<>(
                Request.Method.POST,
                ApiUrls.oauthTokenUrl(),
                Token.class,
                ApiUrls.basicAuthHeaders(),
                tokenJson,
                listener,
                errorListener);

        req.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(req);
        RequestManager.setAuthPending(false);
    }

    public void loginWithFacebook(String facebookToken, final Response.Listener<Token>
            listener,
                                     final Response.ErrorListener errorListener) {
        // Only the Facebook token is sent; the Token in the reply is what the listener receives.
        String facebookTokenJson = requestManager.getGson().toJson(ApiUrls
                .createFacebookToken(facebookToken));
          GsonRequest<Token> req = new GsonRequest<>(
                  Request.Method.POST,
                  ApiUrls.oauthTokenUrl(),
                  Token.class,
                  ApiUrls.basicAuthHeaders(),
                  facebookTokenJson,
                  listener,
                  errorListener);

        req.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(req);
        RequestManager.setAuthPending(false);
    }
}
