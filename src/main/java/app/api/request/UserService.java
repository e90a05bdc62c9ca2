/*
 * Sends user-account requests: sign-up, provider linking, profile, billing info, region lists and
 * password reset. Two dispatch paths are mixed here. getUser, sendActivationEmail, getCountries,
 * saveUser, getProvinces and the createRequest-based calls go through RequestManager.sendRequest,
 * so they get a bearer header and take part in token refresh. The rest build their headers from a
 * caller-supplied token, a site id or ApiUrls.authHeaders and go straight onto the main queue.
 * Calls that need the user id take it from getCurrentUser.
 */
package app.api.request;

import android.content.Context;

import app.api.ApiUrls;
import app.session.SessionManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.mindbodyonline.android.api.sales.model.payments.BillingInfoItem;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.android.util.api.request.GsonRequest;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.ThirdPartyProviderSignUpModel;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.UserSite;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class UserService {
    private RequestManager requestManager;
    /**
     * The application context, passed to sendRequest for its connectivity check.
     */
    private Context appContext = Application.getInstance();

    public UserService(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public void createUser(String siteId, User user, Token token, Response
            .Listener<Integer> okCallback,
                                      final Response.ErrorListener errorListener) {

        // The whole User is serialized as the POST body, and the reply is read as an Integer.
        String usersJson = requestManager.getGson().toJson(user);
        GsonRequest<Integer> userRequest = new GsonRequest<>(Request.Method.POST,
                ApiUrls.userUrl(), Integer.class,
                ApiUrls.tokenSiteHeaders(token, siteId), usersJson, okCallback,
                errorListener);

        // Added directly to the queue with headers from the given token and site id. sendRequest
        // is not used, so no stored session token is checked.
        userRequest.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(userRequest);
    }

    public void signUpWithProvider(String siteId, Token token, ThirdPartyProviderSignUpModel.TypeEnum enumeration, String providerToken, Response.Listener<ThirdPartyProviderSignUpModel> listener, Response.ErrorListener errorListener) {
        // The provider type and the provider's token are wrapped in one model and serialized as
        // the body, and the reply is parsed into the same model type.
        ThirdPartyProviderSignUpModel model = new ThirdPartyProviderSignUpModel(enumeration, providerToken);
        String usersJson = requestManager.getGson().toJson(model);
        GsonRequest<ThirdPartyProviderSignUpModel> userRequest = new GsonRequest<>(Request.Method.POST,
                ApiUrls.thirdPartySignUpUrl(), ThirdPartyProviderSignUpModel.class,
                ApiUrls.tokenSiteHeaders(token, siteId), usersJson, listener, errorListener);

        userRequest.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(userRequest);
    }

    public void getUser(Response.Listener<User> okCallback,
                        final Response.ErrorListener errorListener) {

        // Goes through sendRequest, so it fails with 401 when no session token is stored;
        // otherwise it gets a bearer header after any needed refresh.
        GsonRequest<User> userRequest = new GsonRequest<>(Request.Method.GET,
                ApiUrls.userRootUrl(), User.class, ApiUrls.authHeaders(), okCallback,
                errorListener);
        userRequest.setTag(RequestManager.getCurrentActivity());
        requestManager.sendRequest(userRequest, appContext);
    }

    public GsonRequest<UserSite[]> getUserSites(
                        Response.Listener<UserSite[]> okCallback,
                        Response.ErrorListener errCallback) {

        // Returns the built request so that the caller can keep or cancel it.
        return requestManager.createRequest(Request.Method.GET,
                ApiUrls.sitesUrl(), UserSite[].class,
                ApiUrls.authHeaders(), okCallback, errCallback);
    }

    public void syncUser(Response.Listener<Void> okCallback,
                           final Response.ErrorListener errorListener) {

        // Queued directly, so only the headers from ApiUrls.authHeaders are sent and no refresh is
        // attempted.
        GsonRequest<Void> userRequest = new GsonRequest<>(Request.Method.POST,
                ApiUrls.userSyncUrl(getCurrentUser().getId()), Void.class, ApiUrls
                .authHeaders(), "", okCallback, errorListener);
        userRequest.setAllowEmptyResponse(true);
        userRequest.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(userRequest);
    }

    public void linkProvider(String siteId, Token token, ThirdPartyProviderSignUpModel.TypeEnum enumeration, String providerToken, Response.Listener<ThirdPartyProviderSignUpModel> listener, Response.ErrorListener errorListener) {
        // Same body as signUpWithProvider, posted to the link URL instead.
        ThirdPartyProviderSignUpModel model = new ThirdPartyProviderSignUpModel(enumeration, providerToken);
        String usersJson = requestManager.getGson().toJson(model);
        GsonRequest<ThirdPartyProviderSignUpModel> userRequest = new GsonRequest<>(Request.Method.POST,
                ApiUrls.thirdPartyProviderLinkUrl(), ThirdPartyProviderSignUpModel.class,
                ApiUrls.tokenSiteHeaders(token, siteId), usersJson, listener, errorListener);

        userRequest.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(userRequest);
    }

    public void syncProfile(String siteId, Token token, Response.Listener<Void> okCallback,
                            final Response.ErrorListener errorListener) {

        // The body is the access token itself, JSON-encoded by JsonUtils. The headers come from
        // the site id alone.
        String userJson = JsonUtils.toJson(token.getAccessToken());
        GsonRequest<Void> userRequest = new GsonRequest<>(Request.Method.POST,
                ApiUrls.syncProfileUrl(), Void.class,
                ApiUrls.engageSiteHeaders(siteId), userJson, okCallback,
                errorListener);

        userRequest.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(userRequest);
    }

    public void sendActivationEmail(String siteId,
                      Response.Listener<Void> okCallback,
                      final Response.ErrorListener errorListener) {

        // Carries the site headers from engageSiteHeaders and, through sendRequest, the current
        // session's bearer token.
        GsonRequest<Void> userRequest = new GsonRequest<>(Request.Method.POST,
                ApiUrls.userVerifyUrl(getCurrentUser().getId()), Void.class, ApiUrls.engageSiteHeaders(siteId), "",
                okCallback, errorListener);
        userRequest.setTag(RequestManager.getCurrentActivity());
        requestManager.sendRequest(userRequest, appContext);
    }

    public  com.android.volley.Request<WorldRegionCountry[]> getCountries
            (Response.Listener<WorldRegionCountry[]> okCallback,
             final Response.ErrorListener errorListener) {

        GsonRequest<WorldRegionCountry[]> userRequest = new GsonRequest<>(Request.Method.GET,
                ApiUrls.countriesUrl(), WorldRegionCountry[].class,
                ApiUrls.tokenHeaders(SessionManager.getToken()), okCallback, errorListener);

        // Returns the request so that the caller can keep or cancel it.
        userRequest.setTag(RequestManager.getCurrentActivity());
        requestManager.sendRequest(userRequest, appContext);
        userRequest.setShouldCache(true);
        return userRequest;
    }

    public  com.android.volley.Request<Void>
                               saveUser(final User user,
                                                 Response.Listener<Void> okCallback,
                                                 final Response.ErrorListener errorListener) {
        // A PUT of the whole serialized user to the URL built from the current user's id.
        GsonRequest<Void> userRequest = new GsonRequest<>(Request.Method.PUT,
                ApiUrls.userUrlById(getCurrentUser().getId()), Void.class, ApiUrls.authHeaders(),
                requestManager.getGson().toJson(user), okCallback, errorListener);
        userRequest.setTag(RequestManager.getCurrentActivity());
        userRequest.setShouldCache(false);
        requestManager.sendRequest(userRequest, appContext);
        return userRequest;
    }

    public void getBillingInfo(Response.Listener<BillingInfoItem[]> okCallback,
                                  Response.ErrorListener errCallback) {

        // Through createRequest, so no body is sent and the session token handling applies.
        requestManager.createRequest(Request.Method.GET,
                ApiUrls.userBillingInfoUrl(getCurrentUser().getId()),
                BillingInfoItem[].class, ApiUrls.authHeaders(), okCallback, errCallback);
    }

    public void deleteBillingInfo(long billingInfoId,
                            Response.Listener<Void> okCallback,
                            Response.ErrorListener errCallback) {
        // Both the current user's id and the billing item id go into the URL; no body is sent.
        requestManager.createRequest(Request.Method.DELETE,
                ApiUrls.billingInfoUrl(getCurrentUser().getId(), billingInfoId),
                Void.class, ApiUrls.authHeaders(), okCallback, errCallback);
    }

    public void requestPasswordReset(String siteId, String username, Token token,
                            Response.Listener<Void> okCallback,
                            Response.ErrorListener errCallback) {

        // The username itself is the body, as a plain string not run through Gson. No tag is set
        // on this request.
        requestManager.getQueue().add(new GsonRequest<>(Request.Method.POST,
                ApiUrls.changePasswordUrl(), Void.class, ApiUrls.engageHeaders(siteId),
                username, okCallback, errCallback));
    }

    public void findUserByEmail(String email, Token token,
                            Response.Listener<Void> okCallback,
                            Response.ErrorListener errCallback) {

        // The email is carried in the URL, and the headers come from the given token.
        GsonRequest<Void> request = new GsonRequest<>(Request.Method.GET,
                ApiUrls.usersByEmailUrl(email), Void.class, ApiUrls.tokenHeaders(token),
                okCallback, errCallback);
        request.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(request);
    }

    public com.android.volley.Request<WorldRegionProvince[]> getProvinces
            (WorldRegionCountry selectedCountry,
             Response.Listener<WorldRegionProvince[]> okCallback,
             final Response.ErrorListener errorListener) {

        GsonRequest<WorldRegionProvince[]> userRequest = new GsonRequest<>(Request.Method.GET,
                ApiUrls.provincesUrl(selectedCountry.getId()), WorldRegionProvince[].class,
                ApiUrls.tokenHeaders(SessionManager.getToken()), okCallback, errorListener);

        // Caching is switched on before sendRequest, which may add the request to the queue at
        // once. The current activity, not the app context, is given to sendRequest for its
        // connectivity check.
        userRequest.setTag(RequestManager.getCurrentActivity());
        userRequest.setShouldCache(true);
        requestManager.sendRequest(userRequest, RequestManager.getCurrentActivity());
        return userRequest;
    }

    /**
     * Never returns null: with no stored user a new blank User is returned, so the id lookups in
     * this class need no null check.
     */
    public User getCurrentUser() {
        User u = SessionManager.getUser();
        if (u == null)
            u = new User();
        return u;
    }

    public void registerEngageUser(String clientId, Token token, EngageUser user,
                                   Response.Listener<User> okCallback,
                                   Response.ErrorListener errCallback) {
        // The EngageUser is posted straight to the queue with headers from the given token and
        // client id, and the reply is read as a User.
        String engageJson = requestManager.getGson().toJson(user);
        GsonRequest<User> engageUserRequest = new GsonRequest<>(Request.Method.POST,
                ApiUrls.engageCreateUrl(), User.class, ApiUrls.tokenSiteHeaders(token, clientId), engageJson, okCallback, errCallback);
        engageUserRequest.setTag(RequestManager.getCurrentActivity());
        requestManager.getQueue().add(engageUserRequest);
    }
}
