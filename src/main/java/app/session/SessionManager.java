/*
 * Holds the session in static fields: the signed-in user, the auth token and a logout callback.
 * The user and token are mirrored to the default SharedPreferences as JSON under user_key and
 * token_key. init must run first, because every preference read and write uses the stored
 * Application. Reads load lazily from preferences and cache the result, and storeToken and
 * getToken also hand the token to TokenHolder. setUser also updates analytics properties and a
 * verification flag in the FMAPref file, and logout clears all of this before calling the logout
 * callback.
 */
package app.session;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.api.request.ApiManager;
import app.api.request.RequestManager;

import com.android.volley.Response;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.android.util.api.model.auth.BaseToken;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;

import app.mobile.auth.lib.core.TokenHolder;

/**
 * See {@link RequestManager#getTokenService()} TokenService for Token requests
 */
public class SessionManager {
    private static User currentUser;
    private static Application application;
    private static BaseToken token;

    /**
     * Single slot, so a later setLogoutCallback replaces an earlier one.
     */
    private static TaskCallback<?> logoutCallback;
    private static void saveUser(User user){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("user_key",JsonUtils.toJson(user));
        // commit writes synchronously, unlike the apply used for the token, so the user JSON is on
        // disk when this returns.
        editor.commit();
    }


    public synchronized static User getUser(){
        if(currentUser != null)
            return currentUser;
        else{
            // Calls loadUser twice, parsing the stored JSON each time. When the load gives null,
            // the cache stays null and null is returned.
            if(loadUser() != null)
                currentUser = loadUser();
            return currentUser;
        }
    }

    public synchronized static Token getToken(){
        // Loads from preferences only while the field is null, and passes the loaded token to
        // TokenHolder.
        if(token == null) {
            token = loadToken();
            TokenHolder.setToken(token);
        }

        return (Token) token;
    }

    public static boolean isLoggedIn(){
        if(token == null){
            token = loadToken();
            TokenHolder.setToken(token);
        }

        Token t = (Token) token;

        // True only for a token whose state is User; an Access token or no token counts as logged
        // out.
        return t != null && t.getState() == Token.TokenState.User;
    }

    public static void logout(){
        token = null;
        currentUser = null;
        // Removes the verification flag. Because updateUserState reads a missing flag as true, the
        // next verified user will not send the verification event.
        com.weldaza.fma.Application.getInstance().getSharedPreferences("FMAPref", Context.MODE_PRIVATE).edit()
                .remove("MBAuth.UserVerified").apply();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor peditor = sharedPref.edit();
        peditor.remove("token_key");
        peditor.remove("user_key");
        peditor.apply();

        ApiManager.getInstance().clear();

        // The callback runs only after the cached fields, both preference files and ApiManager
        // have been cleared.
        if(logoutCallback != null){
            logoutCallback.onComplete();
        }
    }

    public static void setUser(User newUser){
        currentUser = newUser;
        // Updates analytics and the verification flag before the user is saved. A null user takes
        // the anonymous branch of updateUserState.
        updateUserState(currentUser);
        saveUser(newUser);
    }

    public static void init(Application app){
        application = app;
    }

    public static void setLogoutCallback(TaskCallback<?> callback){
        logoutCallback = callback;
    }

    private static void updateUserState(User user) {
        com.weldaza.fma.Application app = com.weldaza.fma.Application.getInstance();
        SharedPreferences prefs = app.getSharedPreferences("FMAPref", Context.MODE_PRIVATE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Reads the notification setting from default preferences, false if never set, and reports
        // it as a user property.
        boolean notificationEnabled = preferences.getBoolean(app.getString(R.string.preference_key_notification), false);

        if(user != null) {
            AnalyticsTracker.getInstance().setUserId(user.getId());
            AnalyticsTracker.getInstance().setUserPropertiesArgs("Push Notification State", notificationEnabled,
                    "Verified", user.isVerified(),
                    "Exchange user", user.isExchangeUser(),
                    "Opted in to marketing", user.isMarketingOptIn(),
                    "State", user.getState(),
                    "City", user.getCity(),
                    "Gender", user.getGender(),
                    "Country", user.getCountry(),
                    "Is anonymous", false);

            // Tracks verification only for users that have a username.
            if (user.getUsername() != null) {
                if(!user.isVerified()) {
                    prefs.edit().putBoolean("MBAuth.UserVerified", false).apply();
                } else {
                    // The event fires only when a stored false becomes verified. Example: an
                    // unverified user stores false, then a later verified setUser sends the event
                    // once and stores true. A missing flag defaults to true, so a verified user
                    // seen for the first time sends nothing.
                    if(!prefs.getBoolean("MBAuth.UserVerified", true))
                        AnalyticsTracker.getInstance().trackEventArgs("(Registration) | User verified account");
                    prefs.edit().putBoolean("MBAuth.UserVerified", true).apply();
                }
            }

        } else {
            AnalyticsTracker.getInstance().clearUserId();
            AnalyticsTracker.getInstance().clearUserProperties();
            AnalyticsTracker.getInstance().setUserPropertiesArgs("Is anonymous", true);
            // With no user, the flag is set to true, so a later verified user will not send the
            // event.
            prefs.edit().putBoolean("MBAuth.UserVerified", true).apply();
        }
    }

    private static Token loadToken() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(application);
        String storedTokenJson = pref.getString("token_key", null);
        return JsonUtils.fromJson(storedTokenJson, Token.class);
    }

    private static User loadUser() {
        try {
            // Returns null if getUser runs before init. The catch below also turns a
            // NullPointerException during the load into null.
            if(application == null)
                return null;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(application);
            String storedUserJson = pref.getString("user_key", null);
            return JsonUtils.fromJson(storedUserJson, User.class);
        }
        catch (NullPointerException e){
            return null;
        }
    }

    private static void saveToken(BaseToken token) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(application);
        SharedPreferences.Editor editor = pref.edit();
        String tokenJson = JsonUtils.toJson(token);
        editor.putString("token_key", tokenJson);
        editor.apply();
    }

    /**
     * Marks the token with User state, the only state for which isLoggedIn returns true.
     */
    public static void setUserToken(BaseToken token){
        storeToken(token, Token.TokenState.User);
    }

    /**
     * Access state keeps the token stored and in TokenHolder, while isLoggedIn reports false.
     */
    public static void setAccessToken(BaseToken token){
        storeToken(token, Token.TokenState.Access);
    }

    public static void login(String username, String password, final Response.Listener<Token> listener, Response.ErrorListener errorListener){
        RequestManager.getInstance().getTokenService().loginWithCredentials(username, password,new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                // Sets the state before caching and saving, so the saved JSON carries User and
                // isLoggedIn is true at once.
                response.setState(Token.TokenState.User);
                token = response;
                token.timeStamp();
                saveToken(token);

                if(listener != null)
                    listener.onResponse(response);
            }
        }, errorListener);
    }

    public static void loginWithSubscriberId(String username, String password, String subscriberId, final Response.Listener<Token> listener, Response.ErrorListener errorListener){
        // Only forwards the response. The token is not cached, given a state or saved here, so
        // storing it is left to the caller's listener.
        RequestManager.getInstance().getTokenService().loginWithSubscriberId(username, password, subscriberId, new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                if(listener != null)
                    listener.onResponse(response);
            }
        }, errorListener);
    }

    public static void loginWithFacebook(String facebookToken, final Response.Listener<Token> listener, Response.ErrorListener errorListener){
        RequestManager.getInstance().getTokenService().loginWithFacebook(facebookToken,new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                token = response;
                response.setState(Token.TokenState.User);
                token.timeStamp();
                saveToken(token);
                if(listener != null)
                    listener.onResponse(response);
            }
        }, errorListener);
    }

    // Sets the current token with the given state and persists it
    public static void storeToken(BaseToken newToken, Token.TokenState state){
        // Sets the state only when the token is a Token. timeStamp runs only when no expiration is
        // set, so an existing expiration is kept.
        token = newToken;
        TokenHolder.setToken(token);
        if (token != null && token instanceof Token) {
            ((Token) token).setState(state);
        }
        if(token.getExpiration() == null){
            token.timeStamp();
        }
        saveToken(newToken);
    }


}
