/*
 * Runs the request classes against the local back end that AppTestCase starts for each test. The
 * tests cover counting an owner's studios, checking whether an app version may run, signing in
 * with credentials, and the token refresh RequestManager performs before sending a request. Every
 * request reports to the shared result reference through both its success and its error listener.
 * Each test waits on the main looper until a value arrives, then clears the reference before the
 * next request. The server's seeded state is edited in place to steer each answer: a gym is
 * removed, a version is marked deprecated, a refresh token is redeemed.
 */
package app.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.session.SessionManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.mindbodyonline.android.util.api.request.GsonRequest;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;
import com.weldaza.fma.api.request.CheckUserRequest;
import com.weldaza.fma.api.request.InitRequest;
import com.weldaza.fma.model.CheckUser;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.testing.AppTestCase;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class NetworkLayerTest extends AppTestCase {

    /**
     * Holds either the parsed response or the VolleyError, since both listeners write here; it
     * must be reset to null between requests, or the next wait returns at once with the old value.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    private InitResponse.Status initStatus(String ownerId) {
        // The owner id selects whose studios the server counts; the response's status summarises
        // how many there are.
        new InitRequest(ownerId, result::set, result::set).addToQueue();
        waitFor("the studios", () -> result.get() != null);
        return ((InitResponse) result.get()).getStatus();
    }

    @Test
    public void initCountsTheOwnersStudios() {
        assertEquals(InitResponse.Status.HAS_MANY_GYMS, initStatus("1001"));
        result.set(null);
        // Removing the gym at index 1 leaves owner 1001 a single studio, so the status drops from
        // many to exactly one.
        standIn.state().array("gyms").remove(1);
        assertEquals(InitResponse.Status.HAS_EXACTLY_A_GYM, initStatus("1001"));
        result.set(null);
        // An owner id absent from the seed has no studios.
        assertEquals(InitResponse.Status.NO_GYMS_AVAILABLE, initStatus("999"));
    }

    @Test
    public void checkUserTellsWhetherThisVersionMayRun() {
        // Marks this version deprecated for owner 1001 only; the answer must still say enabled and
        // not obsolete.
        standIn.state().find("owners", "id", "1001").getAsJsonArray("deprecatedVersions").add("v4.2.9");
        new CheckUserRequest("1001", "v4.2.9", 1, result::set, result::set).addToQueue();
        waitFor("the check", () -> result.get() != null);
        CheckUser checkUser = (CheckUser) result.get();
        assertTrue(checkUser.isEnabled());
        assertTrue(checkUser.isVersionDeprecated());
        assertFalse(checkUser.isVersionObsolete());
        result.set(null);
        // The same version for an unknown owner is answered as not enabled.
        new CheckUserRequest("999", "v4.2.9", 1, result::set, result::set).addToQueue();
        waitFor("the check", () -> result.get() != null);
        assertFalse(((CheckUser) result.get()).isEnabled());
    }

    @Test
    public void tokenServiceSignsInWithGoodCredentialsOnly() {
        // The token service is reached through the RequestManager singleton, which AppTestCase
        // clears after each test.
        TokenService tokens = RequestManager.getInstance().getTokenService();
        tokens.loginWithCredentials("jane@example.com", "pilates-1", result::set, result::set);
        waitFor("a token", () -> result.get() != null);
        assertTrue(((Token) result.get()).getAccessToken().length() > 0);
        result.set(null);
        tokens.loginWithCredentials("jane@example.com", "wrong", result::set, result::set);
        waitFor("a refusal", () -> result.get() != null);
        // Wrong credentials arrive through the error listener as a VolleyError carrying the
        // server's HTTP 401 response.
        assertEquals(401, ((VolleyError) result.get()).networkResponse.statusCode);
    }

    /** Signs the member in through SessionManager, then lets the stored token expire on the device. */
    private Token signInWithExpiredToken(Token.TokenState state) {
        SessionManager.login("jane@example.com", "pilates-1", result::set, result::set);
        waitFor("sign-in", () -> result.get() != null);
        result.set(null);
        // expireStoredToken sets the expiration to a past instant and stores the token in the
        // given state, keeping its refresh token, so needsRefresh must now be true.
        expireStoredToken(state);
        assertTrue(SessionManager.getToken().needsRefresh());
        return SessionManager.getToken();
    }

    /**
     * Builds a GET of the user root URL with the default headers, reporting into result.
     */
    private GsonRequest<User> getUser() {
        return new GsonRequest<>(Request.Method.GET, app.api.ApiUrls.userRootUrl(), User.class,
                app.api.ApiUrls.defaultHeaders(), result::set, result::set);
    }

    @Test
    public void sendRequestRefreshesAnExpiredTokenAndSendsItAsBearer() {
        Token expired = signInWithExpiredToken(Token.TokenState.User);
        // sendRequest has to see the expired token, refresh it and only then send the request;
        // getting the user back proves it went out with a valid token.
        RequestManager.getInstance().sendRequest(getUser(), app());
        waitFor("the user", () -> result.get() != null);
        assertEquals("jane@example.com", ((User) result.get()).getUsername());
        // The refresh replaced the access token and kept the User state.
        assertNotEquals(expired.getAccessToken(), SessionManager.getToken().getAccessToken());
        assertEquals(Token.TokenState.User, SessionManager.getToken().getState());
    }

    @Test
    public void refreshingAGuestTokenKeepsItAGuestToken() {
        // A token stored in the Access state is a guest's: after the refresh it keeps that state,
        // and the session stays logged out.
        signInWithExpiredToken(Token.TokenState.Access);
        RequestManager.getInstance().sendRequest(getUser(), app());
        waitFor("the answer", () -> result.get() != null);
        assertEquals(Token.TokenState.Access, SessionManager.getToken().getState());
        assertFalse(SessionManager.isLoggedIn());
    }

    @Test
    public void aRefreshTheServerRefusesLogsTheMemberOut() {
        signInWithExpiredToken(Token.TokenState.User);
        // Redeeming the refresh token on the server makes the refresh that sendRequest starts
        // fail.
        standIn.state().redeem(SessionManager.getToken().getRefreshToken());
        AtomicReference<Object> queued = new AtomicReference<>();
        RequestManager.getInstance().sendRequest(getUser(), app());
        // sent while the refresh is under way: it waits for the refresh, then fails with the first
        RequestManager.getInstance().sendRequest(new GsonRequest<>(Request.Method.GET, app.api.ApiUrls.userRootUrl(),
                User.class, app.api.ApiUrls.defaultHeaders(), queued::set, queued::set), app());
        // Both the request that started the refresh and the one queued behind it must fail with
        // 401, and the failed refresh drops the session's token.
        waitFor("the refusals", () -> result.get() != null && queued.get() != null);
        assertEquals(401, ((VolleyError) result.get()).networkResponse.statusCode);
        assertEquals(401, ((VolleyError) queued.get()).networkResponse.statusCode);
        assertNull(SessionManager.getToken());
        assertFalse(SessionManager.isLoggedIn());
    }
}
