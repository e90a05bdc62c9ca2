/*
 * Acts as the single process-wide dispatcher that turns service calls into Gson-backed Volley
 * requests, adds a bearer token and refreshes that token when it is stale. Services from the lazy
 * getters hold this manager and call createRequest or createAndSend, which build a request with
 * buildRequest and hand it to sendRequest. While a refresh is in flight, later requests wait in
 * pendingRequests. When the refresh returns, on success or failure, onTokenRefreshed clears the
 * flag, and flushPendingRequests either sends the waiting requests with the stored token or fails
 * them with 401.
 */
package app.api.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.api.ApiUrls;
import app.api.ConnectivityUtils;
import app.api.NetworkHelper;
import app.session.SessionManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.Application;
import com.weldaza.fma.util.AnalyticsTracker;
import com.google.gson.Gson;
import com.mindbodyonline.android.util.TaskCallback;
import com.mindbodyonline.android.util.api.auth.token.AccessToken;
import com.mindbodyonline.android.util.api.auth.token.AuthStateListener;
import com.mindbodyonline.android.util.api.request.Cancellable;
import com.mindbodyonline.android.util.api.request.GsonRequest;
import com.mindbodyonline.domain.RefreshTokenModel;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import core.logging.Logger;

@Instrumented
public class RequestManager implements AuthStateListener {
    /**
     * Static, so it is read once when the class loads; the constructor and getPlainQueue build
     * their queues from it, and createAndSend passes it to sendRequest for the connectivity check.
     */
    private static final Context appContext = Application.getInstance();
    /**
     * Static and shared by every service: TokenService and UserService tag their requests with it,
     * and getProvinces passes it as a context. It stays null until setCurrentActivity is called.
     */
    private static FragmentActivity currentActivity;
    private static RequestManager instance;
    private ClassApi classService;
    private RatingService ratingService;
    private RequestQueue plainQueue;
    /**
     * Holds requests that arrived while a refresh was already running. They are added in
     * sendRequest and drained in flushPendingRequests, and both are synchronized on this manager,
     * so the list is only touched under that lock.
     */
    private ArrayList<Cancellable<?>> pendingRequests = new ArrayList<>();
    /**
     * True from the moment refreshToken posts a refresh call until onTokenRefreshed runs after its
     * reply. sendRequest reads it to decide whether to hold a request back.
     */
    private AtomicBoolean refreshing = new AtomicBoolean(false);
    private RequestQueue queue;
    private SiteApi siteService;
    private VisitCancelApi visitCancelService;
    private UserService userService;
    private EnrollmentApi enrollmentService;
    private TokenService tokenService;
    /**
     * Listeners that are given the stored token at the end of each flush that finds a token. They
     * stay registered, so they fire again on every later successful refresh.
     */
    private List<TaskCallback<AccessToken>> tokenCallbacks = new ArrayList<>();


    private Gson gson = new Gson();
    /**
     * Private, so getInstance is the only way to build one. The main queue exists as soon as the
     * instance does, which getQueue and the services rely on.
     */
    private RequestManager() {
        createQueue(appContext);
    }

    public static synchronized void setAuthPending(boolean authPending) {
    }

    public static FragmentActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Creates the single instance on first call. Synchronized on the class so that two threads
     * calling at once cannot build two instances and two queues.
     */
    public static synchronized RequestManager getInstance() {
        if (instance == null)
            instance = new RequestManager();
        return instance;
    }

    public static User getCurrentUser() {
        User u = SessionManager.getUser();
        if (u == null)
            u = new User();
        return u;
    }

    public  Gson getGson() {
        return gson;
    }

    /**
     * Built on first use and, unlike the main queue, uses NetworkHelper's default socket factory.
     * This getter is not synchronized.
     */
    public RequestQueue getPlainQueue() {
        if (plainQueue == null) {
            createPlainQueue(appContext);
        }
        return plainQueue;
    }

    /**
     * Not lazy: the constructor has already created it.
     */
    public RequestQueue getQueue() {
        return queue;
    }

    /**
     * Checks for or creates the visit cancel service.
     *
     * @return the visit cancel service
     */
    public synchronized VisitCancelApi getVisitCancelService() {
        // Each service getter builds its service once, on first call, under this manager's lock,
        // and returns that same instance afterwards. The service keeps a reference back to this
        // manager.
        if (visitCancelService == null) {
            visitCancelService = new VisitCancelApi(this);
        }

        return visitCancelService;
    }

    /**
     * Checks for or creates the class services service.
     *
     * @return the class services service
     */
    public synchronized ClassApi getClassService() {
        if (classService == null) {
            classService = new ClassApi(this);
        }

        return classService;
    }

    public synchronized EnrollmentApi getEnrollmentService() {
        if (enrollmentService == null) {
            enrollmentService = new EnrollmentApi(this);
        }

        return enrollmentService;
    }

    /**
     * Checks for or creates the Site service
     *
     * @return the Site Service
     */
    public synchronized SiteApi getSiteService() {
        if (siteService == null) {
            siteService = new SiteApi(this);
        }

        return siteService;
    }

    /**
     * Checks for or creates the Rating service
     *
     * @return the Rating Service
     */
    public synchronized RatingService getRatingService() {
        if (ratingService == null) {
            ratingService = new RatingService(this);
        }
        return ratingService;
    }

    /**
     * Checks for or creates the Token service
     *
     * @return the Token Service
     */
    public synchronized TokenService getTokenService() {
        if (tokenService == null) {
            tokenService = new TokenService(this);
        }
        return tokenService;
    }

    /**
     * Checks for or creates the User service
     *
     * @return the User Service
     */
    public synchronized UserService getUserService() {
        if (userService == null) {
            userService = new UserService(this);
        }
        return userService;
    }

    /**
     * Called from both callbacks of the refresh request in refreshToken. The flag is cleared
     * before flushing, so sendRequest calls made after this point go through a fresh token check
     * instead of being parked.
     */
    public void onTokenRefreshed() {
            refreshing.set(false);
            flushPendingRequests();

    }

    public static synchronized void setCurrentActivity(FragmentActivity currentActivity) {
        RequestManager.currentActivity = currentActivity;
    }

    public void createQueue(Context context) {
        queue = Volley.newRequestQueue(context, new HurlStack(new StandInUrlRewriter()));
    }

    /**
     * Create a generic request and passes it off to be sent.
     *
     * @param httpMethod the Volley request method
     * @param url        is the URL we want to query
     * @param type       is the object type to deserialize the object into before passing back to
     *                   the caller in the callback.
     * @param headers    to be passed along with the request
     * @param data       is an object that will be serialized and included as
     *                   the body of the request.
     * @param okCallback gets called when the call is ok
     * @param errCallback is called on a NetErrorResponse
     * @param <T>         the Object type to be returned
     * @return reference to the request in case one wants to track/cancel/etc.
     *
     */
    public <T> GsonRequest<T> createAndSend(int httpMethod, final String url, final Class<T> type,
                                               final Map<String, String> headers,
                                               final Object data,
                                               Response.Listener<T>
                                                       okCallback,
                                               Response.ErrorListener
                                                       errCallback) {

        // Built first so that the caller gets the request object back even when sendRequest fails
        // it at once or parks it.
        GsonRequest<T> request = buildRequest(httpMethod, url, type, headers, data, okCallback, errCallback);
        // The app context, not an activity, is used for the connectivity check if the refresh
        // fails.
        sendRequest(request, appContext);
        return request;
    }


    public void cancelRequests(final String url) {
        // A null URL cancels nothing.
        if (url == null) return;

        // Only requests on the main queue whose URL string is exactly equal are cancelled; the
        // plain queue is not searched.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request.getUrl().equals(url);
            }
        });
    }

    public synchronized void flushPendingRequests() {
        // The token is read again here rather than passed in, because on success refreshToken has
        // just stored the new one, and on failure the error path may already have logged out.
        if (SessionManager.getToken() == null) {
            // the refresh failed and the session logged out: the queued requests fail as the first did
            for (Cancellable<?> request : pendingRequests) {
                request.deliverError(new VolleyError(new NetworkResponse(HttpURLConnection
                        .HTTP_UNAUTHORIZED, null, false, 0, null)));
            }
            pendingRequests.clear();
            return;
        }
        for (Cancellable<?> request : pendingRequests) {
            // Every waiting request gets the header from the token now stored and goes onto the
            // main queue. The list is cleared afterwards so that a later flush does not send them
            // twice.
            request
                    .addHeader("Authorization", "Bearer " + SessionManager.getToken().getAccessToken());
            queue.add(request);
        }
        pendingRequests.clear();
        // Token callbacks fire only on this path, that is, when a token is present at flush time.
        for (TaskCallback<AccessToken> tokenCallback : tokenCallbacks) {
            tokenCallback.onTaskComplete(SessionManager.getToken());
        }
    }

    public void createPlainQueue(Context context) {
        plainQueue = Volley.newRequestQueue(context, new HurlStack(new StandInUrlRewriter(), NetworkHelper
                .defaultSocketFactory()));
    }

    @Override
    public synchronized void refreshToken(@NonNull final Response.Listener<AccessToken>
                                                                     listener,
                                          @NonNull final Response.ErrorListener errorListener) {

        // With no stored token there is nothing to refresh, so the caller gets a 401 error at once
        // and the refreshing flag is left unchanged.
        Token token = SessionManager.getToken();
        if (token == null) {
            errorListener.onErrorResponse(new VolleyError(new NetworkResponse
                    (HttpURLConnection.HTTP_UNAUTHORIZED, null, false, 0, null)));
            return;
        }

        // A token that needs no refresh is handed back synchronously in the else branch, so
        // sendRequest's listener adds the header and queues the request before refreshToken
        // returns.
        if (token.needsRefresh()) {
            refreshing.set(true);
            Logger.log("Refreshing user token...");
            // Captured before the call and copied onto the new token, so the refreshed token keeps
            // the same state as the one it replaces.
            final Token.TokenState state = token.getState();
            // Uses createAndQueue, not createAndSend, so the refresh call goes straight to the
            // queue with basic-auth headers. Through sendRequest it would itself wait for a token
            // refresh.
            createAndQueue(Request.Method.POST,
                    ApiUrls.oauthTokenUrl(), Token.class, ApiUrls.basicAuthHeaders(),
                    new RefreshTokenModel(token.getRefreshToken()),
                    new Response.Listener<Token>() {
                        @Override
                        public void onResponse(Token token) {
                            // A reply with no token or no access token becomes a 500 error, so
                            // callers handle it on the same error path as a network failure.
                            if (token == null || token.getAccessToken() == null) {
                                Logger.log("ERROR Refreshing user token: invalid response");
                            errorListener.onErrorResponse(new VolleyError(new NetworkResponse
                                        (HttpURLConnection.HTTP_INTERNAL_ERROR, null, false, 0, null)));
                            } else {
                                // The token is stamped and stored before the listener and the
                                // flush run, so both read the new token from SessionManager.
                                token.timeStamp();
                                token.setState(state);
                                Logger.log("Refresh Token received");
                                SessionManager.storeToken(token, state);
                                listener.onResponse(token);
                            }
                            // Runs after the caller's callback on both branches. On failure the
                            // caller may already have logged out, which makes the flush fail the
                            // waiting requests with 401.
                            RequestManager.this.onTokenRefreshed();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.log("ERROR Refreshing user token");
                            errorListener.onErrorResponse(error);
                            // Same order as the success path: the caller's error handling runs
                            // first, then the flush.
                            RequestManager.this.onTokenRefreshed();
                        }
                    });
        } else {
            listener.onResponse(token);
        }
    }

    public <T> GsonRequest<T> createAndQueue(int httpMethod,
                                                final String url,
                                                final Class<T> type,
                                                final Map<String, String> headers,
                                                final Object data,
                                                Response.Listener<T> okCallback,
                                                Response.ErrorListener errCallback) {

        // Unlike createAndSend, there is no token check and no Authorization header; only the
        // headers passed in are sent.
        GsonRequest<T> request = buildRequest(httpMethod, url, type, headers, data, okCallback, errCallback);
        queue.add(request);
        return request;
    }


    /**
     * Sends, parks or fails a request depending on the token. Example: request A finds the token
     * stale and no refresh running, so it calls refreshToken, which sets the flag and posts the
     * refresh. Request B arrives before the reply, sees a stale token with the flag set and is
     * added to pendingRequests. On success, A's listener adds the header and queues A, then
     * onTokenRefreshed flushes B with the stored token.
     */
    public synchronized <T> void sendRequest(final Cancellable<T> request,
                                             final Context context) {
        AccessToken currentToken = SessionManager.getToken();
        // With no token at all the request is failed with 401 at once and never queued.
        if (currentToken == null) {
            request.deliverError(new VolleyError(new NetworkResponse(HttpURLConnection
                    .HTTP_UNAUTHORIZED, null, false, 0, null)));
            return;
        }

        // Both conditions are needed. A stale token with no refresh running falls to the else
        // branch and starts one, and a token that is still valid also goes through refreshToken,
        // which returns it at once.
        if (currentToken.needsRefresh() && isRefreshing()) {
            Logger.log("Queueing request: %s", request.getUrl());
            pendingRequests.add(request);
        } else {
            refreshToken(new Response.Listener<AccessToken>() {
                @Override
                public void onResponse(AccessToken token) {
                    request
                            .addHeader("Authorization", "Bearer " + token.getAccessToken());

                    queue.add(request);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Token usedToken = SessionManager.getToken();
                    // Read again because, since this request began, the session may have been
                    // cleared or a newer token stored.
                    if (usedToken == null || usedToken.needsRefresh()) {
                        // A failed refresh is treated as an expired session only when the device
                        // is online: the event is tracked, the session logged out and the request
                        // given a 401. Offline, the original error is passed on and the session is
                        // kept.
                        if (ConnectivityUtils.isOnline(context)) {
                            Map<String, String> params = new HashMap<>();
                            params.put("Action", "TokenExpired");
                            AnalyticsTracker.getInstance().trackLegacyEvent("Auth", params);
                            Logger.log("Token received from refresh call is null, user must log out.");
                            // This logout happens before refreshToken's callback calls
                            // onTokenRefreshed, so the flush that follows finds no token and fails
                            // the parked requests with 401 too.
                            SessionManager.logout();
                            VolleyError newError = new VolleyError(new NetworkResponse(HttpURLConnection
                                    .HTTP_UNAUTHORIZED, null, false, 0, null));
                            request.deliverError(newError);
                       } else {
                           request.deliverError(error);
                       }

                    } else {
                        // A stored token that no longer needs a refresh is used as it is, and the
                        // request is queued despite the refresh error.
                        request
                                .addHeader("Authorization", "Bearer " + usedToken.getAccessToken());
                        queue.add(request);
                    }

                }
            });
        }
    }

    /**
     * Same as createAndSend with no body, for the GET and DELETE calls of the services.
     */
    public <T> GsonRequest<T> createRequest(int httpMethod,
                                               final String url,
                                               final Class<T> type,
                                               final Map<String, String> headers,
                                               Response.Listener<T> okCallback,
                                               Response.ErrorListener errCallback) {
        return createAndSend(httpMethod, url, type, headers, null, okCallback, errCallback);
    }

    public <T> GsonRequest<T> buildRequest(int httpMethod, String url, Class<T> type,
                                              Map<String, String> headers,
                                              Object data,
                                              Response.Listener<T> okCallback,
                                              Response.ErrorListener errCallback) {

        // A null body stays null instead of becoming the JSON text null; any other object is
        // serialized with the shared Gson instance.
        String jsonData = data == null ? null : getGson().toJson(data);

        return new GsonRequest<>(httpMethod, url, type,
                headers, jsonData, okCallback, errCallback);
    }

    @Override
    public boolean isRefreshing() {
        return refreshing.get();
    }

    @Override
    public void addTokenCallback(TaskCallback taskCallback) {
        // contains compares with equals, so a callback registered twice is kept only once.
        if (!tokenCallbacks.contains(taskCallback))
            tokenCallbacks.add(taskCallback);
    }
}
