/*
 * Runs the sign-in flows of a screen hosted by either an Activity or a Fragment: email and
 * password login, Facebook login and sign-up, the lookup of the signed-in person's client record
 * for the current site, and password-reset requests. Each flow is a chain of asynchronous request
 * callbacks, and each step starts the next from inside the previous step's response. Most outcomes
 * reach the LoginFlowListener, while password-reset outcomes reach the separate
 * LoginStatusListener. State is shared through the injected Session (site id, gym info, config,
 * loaded client) and through SessionManager's static user and token. restoreState must register
 * the Facebook callback, and the host must forward activity results to handleActivityResult,
 * before Facebook login can complete.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.api.NetworkHelper;
import app.api.request.ApiManager;
import app.api.request.RequestManager;

import core.logging.Logger;
import app.session.SessionManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.error.VolleyApiException;
import com.weldaza.fma.soap.client.tasks.ForgotPasswordRequest;
import com.weldaza.fma.soap.client.tasks.ClientLoginRequest;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.ThirdPartyProviderSignUpModel;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.UserSite;
import com.mindbodyonline.domain.apiModels.ErrorCodeResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Every public entry point reads the site id from session, so session must be non-null before any
 * flow starts, either passed in or filled by initSession.
 */
public class LoginPresenter extends BasePresenter {
    /**
     * Source of the current site id, gym settings and config, and holder of the client that
     * startClientLogin loads; fetchCurrentUser and the failure paths reset that client to null.
     */
    private Session session;
    /**
     * Created once per presenter; handleActivityResult feeds it activity results and it dispatches
     * them to facebookCallback after restoreState has registered the pair with LoginManager.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Receives every outcome of the login flow except password resets: user-level results arrive
     * through onUserResult, while client lookup, Facebook and registration errors arrive through
     * onClientResult. onLoginFinished means the flow ended without a login, for example when there
     * is no session or no credentials were entered.
     */
    public interface LoginFlowListener {
        void onLoginRequested();

        void onClientResult(Client client, Exception error);

        void onUserResult(User user, Exception error);

        void onAuthFailed(String facebookToken);

        void onLoginStarted();

        void onConversionRequired(String email, String password);

        void onAccountConverted(String email, String password, EngageUser engageUser);

        void onAlreadyLinked(Exception error);

        void onCredentialsRequired(String email);

        void onConnectRequired(String email, String password, EngageUser engageUser);

        void onUserConflict(User user, String password);

        void onLoginFinished();
    }

    /**
     * Callback used only by resendVerificationEmail.
     */
    public interface UsernameListener {
        void onUsernameLoaded(String username);

        void onUsernameError(Exception error);
    }

    /**
     * Callback for password-reset requests, set through setStatusListener and cleared again by
     * detachListener.
     */
    public interface LoginStatusListener {
        void onSuccess();

        void onError(Exception error);
    }

    /**
     * The in-flight client lookup, kept so a newer startClientLogin can cancel it first; it is set
     * back to null once a response or error arrives.
     */
    private ClientLoginRequest clientLoginTask;
    /**
     * Kept while the forgot-password request is in flight and cleared again on error.
     */
    private ForgotPasswordRequest forgotPasswordTask;
    private LoginFlowListener flowListener;
    private LoginStatusListener statusListener;
    /**
     * The public constructors set only one of activity and fragment. Whichever is set hosts the
     * Facebook login screen and serves as the Context for error strings.
     */
    private Activity activity;
    private Fragment fragment;
    /**
     * When true, a 401 from email and password login is retried as a subscriber login through
     * loginWithEngageUser instead of being reported as a failure. It defaults to false.
     */
    private boolean conversionRequired;

    /**
     * On success the Facebook access token is exchanged for an app session. A cancel calls no
     * listener, so the screen keeps its state. SDK errors are reported as a client result through
     * notifyLoginError and tracked with Error set to true.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            loginWithFacebookToken(loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            notifyLoginError(null, error);
            AnalyticsTracker.getInstance().trackEventArgs("(Login) | Login with Facebook tapped", "Error", true);
        }
    };

    /**
     * Shared by the public constructors, which differ only in which host they store.
     * conversionRequired starts false.
     */
    private LoginPresenter(Session session, LoginFlowListener flowListener) {
        this.session = session;
        this.flowListener = flowListener;
        conversionRequired = false;
    }

    public LoginPresenter(Session session, Activity activity, LoginFlowListener flowListener) {
        this(session, flowListener);
        this.activity = activity;
    }

    public LoginPresenter(Session session, Fragment fragment, LoginFlowListener flowListener) {
        this(session, flowListener);
        this.fragment = fragment;
    }

    public void setConversionRequired(boolean requiresConversion) {
        conversionRequired = requiresConversion;
    }

    /**
     * Falls back to the shared Session instance when the constructor received null, using
     * getContext for the lookup.
     */
    @Override
    public void initSession() {
        super.initSession();
        if (session == null) {
            session = Session.getInstance(getContext());
        }
    }

    public void startLoginFlow(boolean force) {
        startLoginFlowWith(force, flowListener);
    }

    /**
     * Decides whether the client lookup must be told that the account needs converting. The user's
     * linked sites are checked only when guest check-in is not deferred, the user is verified,
     * account creation is enabled and the session needs no setup. Example: with all of these true,
     * site "42" and linked sites {7, 9}, requiresConvert becomes true. If loading the sites fails,
     * that also counts as true, and any skipped check passes false.
     */
    public void startLoginFlowWith(final boolean force, final LoginFlowListener onCompletedListener) {
        GymSettings gymSettings = null;
        if (session.getGymInfo() != null) {
            gymSettings = session.getGymInfo().getSettings();
        }

        // getConfig must return a value here, because it is dereferenced without a check, unlike
        // getGymInfo.
        boolean automaticGuestCheckin = session.getConfig().getDeferAddUser();
        boolean enableCreateAccount = gymSettings != null
                && gymSettings.getEnableCreateAccount();
        boolean isUserVerified = (SessionManager.getUser() != null && SessionManager.getUser().isVerified());
        boolean userSessionValidated = !session.requiresSetup();

        final boolean shouldVerifyConnect = !automaticGuestCheckin
                && (isUserVerified && enableCreateAccount && userSessionValidated);

        if (shouldVerifyConnect) {
            ApiManager.getInstance().loadUserSites(new Response.Listener<List<UserSite>>() {
                @Override
                public void onResponse(List<UserSite> response) {
                    boolean connectFailed = !containsSite(response, session.getSite().getSiteid());
                    startClientLogin(force, onCompletedListener, connectFailed);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    startClientLogin(force, onCompletedListener, true);
                }
            });
        } else {
            startClientLogin(force, onCompletedListener, false);
        }
    }

    /**
     * Compares by number, so the site id string must parse as an int. A non-numeric or null id
     * throws NumberFormatException and yields false, and a null or empty list also yields false.
     * Example: "42" matches a UserSite whose getSiteId is 42.
     */
    private boolean containsSite(List<UserSite> sites, String site) {
        int siteId;

        try {
            siteId = Integer.parseInt(site);
        } catch (NumberFormatException e) {
            return false;
        }

        if (sites != null && sites.size() > 0) {
            for (UserSite userSite : sites) {
                if (userSite.getSiteId() == siteId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs only while SessionManager reports a logged-in session; otherwise the flow ends through
     * onLoginFinished. Any previous lookup is cancelled so that only the latest one reports back.
     * A successful response stores its client in the session before the listener sees it, and
     * every error clears the stored client.
     */
    private void startClientLogin(final boolean force, final LoginFlowListener onCompletedListener, final boolean requiresConvert) {
        if (SessionManager.isLoggedIn()) {
            if (clientLoginTask != null) {
                clientLoginTask.cancel();
            }
            clientLoginTask = new ClientLoginRequest(
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            clientLoginTask = null;
                            session.setClient(null);
                            // If we didn't at least get an informational status code, we have a failed login.
                            if (error.networkResponse == null || error.networkResponse.statusCode < 100 || error.networkResponse.statusCode >= 200) {
                                // Reached when there is no HTTP response or its status lies
                                // outside 100 to 199. Example: a 500 or a timeout lands here with
                                // server_data_error, while a 101 takes the else branch and reports
                                // a null client with no error.
                                ApiException exception = new ApiException(getContext().getString(R.string.server_data_error), error);
                                if (onCompletedListener != null) {
                                    onCompletedListener.onClientResult(null, exception);
                                }
                            } else {
                                clientLoginTask = null;
                                session.setClient(null);
                                if (onCompletedListener != null) {
                                    onCompletedListener.onClientResult(null, null);
                                }
                            }
                        }
                    },
                    new Response.Listener<GetClientsResponse>() {
                        @Override
                        public void onResponse(GetClientsResponse response) {
                            Client client = response.getClient();
                            clientLoginTask = null;
                            session.setClient(client);
                            if (onCompletedListener != null) {
                                onCompletedListener.onClientResult(client, null);
                            }
                        }
                    }, force, requiresConvert);
            // The request is only built above and is sent from this point.
            clientLoginTask.enqueue();
        } else {
            // No logged-in session exists, so the flow ends with onLoginFinished rather than an
            // error.
            notifyLoginCancelled();
        }
    }

    /**
     * Tells the listener a login is under way, then trades the Facebook token for an app token.
     * The SDK login is dropped on both outcomes, so a later loginWithFacebook finds no current
     * token and opens the SDK login again. On success the user is loaded through fetchCurrentUser.
     */
    private void loginWithFacebookToken(final String accessToken) {
        if (flowListener != null) {
            flowListener.onLoginRequested();
        }
        SessionManager.loginWithFacebook(accessToken,
                new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token token) {
                        LoginManager.getInstance().logOut();
                        fetchCurrentUser();
                        AnalyticsTracker.getInstance().trackEventArgs("(Login) | Login with Facebook tapped", "Error", false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LoginManager.getInstance().logOut();
                        // A 401 hands the same Facebook token back through onAuthFailed instead of
                        // reporting an error. Any other failure clears both client and user first,
                        // so no partial login is left behind.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            if (flowListener != null) {
                                flowListener.onAuthFailed(accessToken);
                            }
                        } else {
                            ApiException exception = new ApiException(error.getMessage(), error);
                            session.setClient(null);
                            SessionManager.setUser(null);
                            notifyLoginFailure(null, exception);
                        }
                        AnalyticsTracker.getInstance().trackEventArgs("(Login) | Login with Facebook tapped", "Error", true);
                    }
                }
        );
    }

    /**
     * The non-forced form of the login flow, reporting to the listener given at construction.
     */
    public void login() {
        startLoginFlow(false);
    }

    /**
     * An existing Facebook token is reused only if it has not expired and includes the email
     * permission. Otherwise the SDK login screen opens, and its result comes back through
     * handleActivityResult into facebookCallback.
     */
    public void loginWithFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired() && accessToken.getPermissions().contains("email");
        if (isLoggedIn) {
            loginWithFacebookToken(accessToken.getToken());
        } else {
            List<String> permissions = Collections.singletonList("email");
            if (activity != null) {
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
            } else {
                // Taken when the presenter was built with the Fragment constructor.
                LoginManager.getInstance().logInWithReadPermissions(fragment, permissions);
            }
        }
    }

    /**
     * With an existing session the user is reloaded directly. Without one, the null credentials
     * make startUsernamePasswordLogin fetch an API token and then end the flow through
     * onLoginFinished.
     */
    public void resumeOrLogin() {
        if (SessionManager.isLoggedIn()) {
            fetchCurrentUser();
        } else {
            startUsernamePasswordLogin(null, null);
        }
    }

    /**
     * Gets an API-user token and stores it as the access token before the credentials are checked,
     * so the token is stored even when the flow ends at the blank-credentials check. The email
     * lookup then picks the path: a known user logs in normally, a 404 tries a subscriber login
     * for the current site, and any other error clears client and user and reports a failure.
     */
    public void startUsernamePasswordLogin(final String enteredUsername, final String enteredPassword) {
        if (flowListener != null) {
            flowListener.onLoginStarted();
        }
        RequestManager.getInstance().getTokenService().loginAsApiUser(new Response.Listener<Token>() {
            @Override
            public void onResponse(final Token token) {
                SessionManager.setAccessToken(token);

                if (StringUtils.isBlank(enteredUsername) || StringUtils.isBlank(enteredPassword)) {
                    session.setClient(null);
                    notifyLoginCancelled();
                    return;
                }

                RequestManager.getInstance().getUserService().findUserByEmail(enteredUsername, token,
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                loginWithUsernameAndPassword(enteredUsername, enteredPassword, false);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                                    loginWithEngageUser(enteredUsername, enteredPassword, false);
                                } else {
                                    session.setClient(null);
                                    SessionManager.setUser(null);
                                    notifyLoginFailure(null, error);
                                }
                            }
                        });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                session.setClient(null);
                // A failure to get the token is reported as a generic network error with no user.
                notifyNetworkError(null);
                // network error getting token
            }
        });
    }

    /**
     * Does nothing, and calls nothing back, when SessionManager holds no user. On success it
     * reports the current user's username, read after the request completes.
     */
    public void resendVerificationEmail(final UsernameListener callback) {
        String site = session.getSite().getSiteid();
        if (SessionManager.getUser() != null) {
            RequestManager.getInstance().getUserService().sendActivationEmail(site,
                    new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            String username = SessionManager.getUser().getUsername();
                            if (callback != null) {
                                callback.onUsernameLoaded(username);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ApiException exception = new ApiException(error.getMessage());
                            if (callback != null) {
                                callback.onUsernameError(exception);
                            }
                        }
                    });

        }
    }

    /**
     * Gets a subscriber token and registers the subscriber account as a user for the current site,
     * tracking the conversion in analytics. A well-formed email then logs in as a conversion,
     * while any other login name goes to onUserConflict with the new user and password. Token
     * failures are reported as network errors.
     */
    public void convertToConnectAccount(String email, String password, EngageUser engageUser) {
        String site = session.getSite().getSiteid();

        RequestManager.getInstance().getTokenService().loginAsEngageUser(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {
                RequestManager.getInstance().getUserService().registerEngageUser(site, token, engageUser, new Response.Listener<User>() {
                            @Override
                            public void onResponse(User user) {
                                int userId = user.getId();
                                Map<String, String> params = new HashMap<>();
                                params.put("Action", "User Converted to Connect");
                                params.put("UserID", String.valueOf(userId));

                                AnalyticsTracker.getInstance().trackLegacyEvent("Conversion", params);
                                AnalyticsTracker.getInstance().trackEventArgs("(Login) | Prompt", "MBAcctConvert", true, "Error", false);

                                if (Pattern.matches("(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?", email)) {
                                    loginWithUsernameAndPassword(email, password, true);
                                } else {
                                    if (flowListener != null) {
                                        flowListener.onUserConflict(user, password);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ErrorCodeResponse response = NetworkHelper.parseErrorCode(error);

                                // Stays 0 when the error body cannot be parsed, and 0 is then the
                                // ErrorCode value the analytics event records.
                                int errorCode = 0;
                                if (response != null) {
                                    errorCode = response.ErrorCode;
                                    // Each of the three recognised codes has its own listener
                                    // callback. Any other code is reported as a network error, the
                                    // same as an unparsable body.
                                    switch (errorCode) {
                                        case 618:
                                            if (flowListener != null) {
                                                flowListener.onConnectRequired(email, password, engageUser);
                                            }
                                            break;
                                        case 329:
                                            if (flowListener != null) {
                                                flowListener.onCredentialsRequired(null);
                                            }
                                            break;
                                        case 354:
                                            if (flowListener != null) {
                                                flowListener.onConversionRequired(email, password);
                                            }
                                            break;
                                        default:
                                            notifyNetworkError(null);
                                            break;
                                    }
                                } else {
                                    notifyNetworkError(null);
                                }
                                AnalyticsTracker.getInstance().trackEventArgs("(Login) | Logged in with username and email", "User exists", true, "Required conversion", true, "Error", true);
                                AnalyticsTracker.getInstance().trackEventArgs("(Login) | Prompt", "MBAcctConvert", true, "Error", true, "ErrorCode", errorCode);
                            }
                        });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // network error getting token
                notifyNetworkError(null);
            }
        });
    }

    /**
     * Logs in with the given email, password and current site through
     * SessionManager.loginWithSubscriberId and wraps the returned token with the password in an
     * EngageUser. With isConversion true the listener gets onCredentialsRequired with the email;
     * with it false the listener gets onAccountConverted with email, password and EngageUser.
     * Errors clear the client and arrive as a client result.
     */
    private void loginWithEngageUser(String email, final String password, final boolean isConversion) {
        final String site = session.getSite().getSiteid();

        SessionManager.loginWithSubscriberId(email, password, site,
                new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token response) {
                        EngageUser engageUser = new EngageUser(response, password);
                        if (flowListener != null) {
                            if (isConversion) {
                                flowListener.onCredentialsRequired(email);
                            } else {
                                flowListener.onAccountConverted(email, password, engageUser);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        session.setClient(null);
                        notifyLoginError(null, error);
                    }
                });
    }

    /**
     * After the login token arrives, the user's linked sites are loaded. If the current site is
     * among them the user is fetched right away. Otherwise a subscriber login for the site and a
     * profile sync run first, and a failure at any of these steps falls back to
     * fallbackSyncAndFetch, so each branch still ends in a user fetch.
     */
    private void loginWithUsernameAndPassword(final String username, final String password, final boolean conversion) {
        SessionManager.login(username, password,
                new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token response) {

                        ApiManager.getInstance().loadUserSites(new Response.Listener<List<UserSite>>() {
                            @Override
                            public void onResponse(List<UserSite> userSites) {
                                String siteId = session.getSite().getSiteid();
                                boolean isConnectLocation = containsSite(userSites, siteId);

                                if (!isConnectLocation) {
                                    SessionManager.loginWithSubscriberId(username, password, siteId,
                                            new Response.Listener<Token>() {
                                                @Override
                                                public void onResponse(Token token) {
                                                    RequestManager.getInstance().getUserService().syncProfile(siteId, token,
                                                            new Response.Listener<Void>() {
                                                                @Override
                                                                public void onResponse(Void response) {
                                                                    fetchCurrentUser();
                                                                }
                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    fallbackSyncAndFetch();
                                                                }
                                                            });
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    fallbackSyncAndFetch();
                                                }
                                            });
                                } else {
                                    fetchCurrentUser();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                fallbackSyncAndFetch();
                            }
                        });

                        // Recorded as soon as the site request is queued, so Error is false even
                        // if a later step fails.
                        AnalyticsTracker.getInstance().trackEventArgs("(Login) | Logged in with username and email", "User exists", true, "Required conversion", conversion, "Error", false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only with conversionRequired set does a 401 retry as a subscriber login
                        // in conversion mode. Every other failure, including a 401 without that
                        // flag, is reported wrapped in VolleyApiException.
                        if (conversionRequired && error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            loginWithEngageUser(username, password, true);
                            return;
                        }
                        notifyLoginFailure(null, new VolleyApiException(error));

                        AnalyticsTracker.getInstance().trackEventArgs("(Login) | Logged in with username and email", "User exists", true, "Required conversion", conversion, "Error", true);
                    }

                });
    }

    /**
     * Sends syncUser with null listeners, so its result is never checked, and fetches the user at
     * once without waiting for the sync to finish.
     */
    private void fallbackSyncAndFetch() {
        Logger.debug("Fallback, sync and fetch user info");
        RequestManager.getInstance().getUserService().syncUser(null, null);
        fetchCurrentUser();
    }

    /**
     * Stores the loaded user in SessionManager and reports it through onUserResult with no error.
     * Without a logged-in session it ends the flow through onLoginFinished instead of making a
     * request.
     */
    public void fetchCurrentUser() {
        if (SessionManager.isLoggedIn()) {
            RequestManager.getInstance().getUserService().getUser(new Response.Listener<User>() {
                                                                      @Override
                                                                      public void onResponse(User user) {
                                                                          SessionManager.setUser(user);
                                                                          // The Session then holds no client until a later
                                                                          // startClientLogin stores one.
                                                                          session.setClient(null);
                                                                          notifyLoggedIn(user);
                                                                      }
                                                                  },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            notifyLoginFailure(null, error);
                        }
                    });
        } else {
            notifyLoginCancelled();
        }
    }

    private void notifyLoggedIn(User user) {
        if (flowListener != null) {
            flowListener.onUserResult(user, null);
        }
    }

    /**
     * A null error is replaced with the invalid-login message, so the listener always receives a
     * non-null error here.
     */
    private void notifyLoginFailure(User user, Exception error) {
        if (error == null) {
            error = new ApiException(getContext().getString(R.string.dialog_invalid_login_message));
        }
        if (flowListener != null) {
            flowListener.onUserResult(user, error);
        }
    }

    /**
     * Builds a plain Exception from the network error string. Every call in this class passes a
     * null user.
     */
    private void notifyNetworkError(User user) {
        Exception error = new Exception(getContext().getString(R.string.network_operation_error));
        if (flowListener != null) {
            flowListener.onUserResult(user, error);
        }
    }

    /**
     * Reports through onClientResult, not onUserResult. A VolleyError is wrapped as
     * VolleyApiException, and anything else, including null (instanceof is false for null),
     * becomes an ApiException with the invalid-login message.
     */
    private void notifyLoginError(Client client, Exception e) {
        ApiException exception;
        if (e instanceof VolleyError) {
            exception = new VolleyApiException((VolleyError) e);
        } else {
            exception = new ApiException(getContext().getString(R.string.dialog_invalid_login_message), e);
        }
        if (flowListener != null) {
            flowListener.onClientResult(client, exception);
        }
    }

    /**
     * Calls onLoginFinished, which this class uses when a flow ends without a login rather than
     * with an error.
     */
    private void notifyLoginCancelled() {
        if (flowListener != null) {
            flowListener.onLoginFinished();
        }
    }

    /**
     * Also logs out of the Facebook SDK, so the linked token is not reused.
     */
    private void notifyAlreadyLinked(Exception error) {
        LoginManager.getInstance().logOut();
        ApiException exception = new ApiException(getContext().getString(R.string.account_create_from_facebook_signup_already_linked), error);
        if (flowListener != null) {
            flowListener.onAlreadyLinked(exception);
        }
    }

    /**
     * Gets an API-user token, then signs up through the Facebook provider for the current site. On
     * success it logs straight in with the same Facebook token. A 409 conflict is reported as
     * already linked, and other errors, including failure to get the API token, go to
     * onClientResult.
     */
    public void registerWithFacebook(final String accessToken) {
        RequestManager.getInstance().getTokenService().loginAsApiUser(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                String site = session.getSite().getSiteid();
                RequestManager.getInstance().getUserService().signUpWithProvider(site, response, ThirdPartyProviderSignUpModel.TypeEnum.FACEBOOK, accessToken,
                        new Response.Listener<ThirdPartyProviderSignUpModel>() {
                            @Override
                            public void onResponse(ThirdPartyProviderSignUpModel response) {
                                loginWithFacebookToken(accessToken);
                                AnalyticsTracker.getInstance().trackEventArgs("(Registration) | Connected with Facebook to create a new account", "Error", false);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                                    notifyAlreadyLinked(error);
                                } else {
                                    notifyLoginError(null, error);
                                }
                                AnalyticsTracker.getInstance().trackEventArgs("(Registration) | Connected with Facebook to create a new account", "Error", true);
                            }
                        });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyLoginError(null, error);
            }
        });
    }

    /**
     * Clears only the password-reset listener; flowListener stays attached for the presenter's
     * whole life.
     */
    @Override
    public void detachListener() {
        setStatusListener(null);
    }

    /**
     * Uses whatever token SessionManager holds at call time and reports only to statusListener.
     */
    private void requestPasswordChange(final String email) {
        String site = session.getSite().getSiteid();
        RequestManager.getInstance().getUserService().requestPasswordReset(site, email, SessionManager.getToken(),
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (statusListener != null) {
                            statusListener.onError(error);
                        }
                    }
                });
    }

    public void setStatusListener(LoginStatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * With a user already loaded, the reset request goes straight out. Otherwise the email is
     * looked up first. A 404 falls back to the forgot-password request only when forgotPassword is
     * true, and any other error goes to statusListener.
     */
    public void verifyEmail(final String email, final boolean forgotPassword) {

        if (SessionManager.getUser() != null) {
            requestPasswordChange(email);
        } else {
            RequestManager.getInstance().getUserService().findUserByEmail(email, SessionManager.getToken(),
                    new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            requestPasswordChange(email);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (forgotPassword && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                                sendForgotPasswordEmail(email);
                            } else {
                                if (statusListener != null) {
                                    statusListener.onError(error);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The request can complete with a body that reports failure, so success is checked in the
     * body. A response whose isSuccess is false is reported as the invalid-email error.
     */
    private void sendForgotPasswordEmail(final String email) {
        forgotPasswordTask = new ForgotPasswordRequest(
                email,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        forgotPasswordTask = null;
                        if (statusListener != null) {
                            statusListener.onError(error);
                        }
                    }
                },
                new Response.Listener<BaseMindBodyResponse>() {
                    @Override
                    public void onResponse(BaseMindBodyResponse response) {
                        if (response.isSuccess()) {
                            if (statusListener != null) {
                                statusListener.onSuccess();
                            }
                        } else {
                            if (statusListener != null) {
                                statusListener.onError(new ApiException(Application.getInstance().getString(R.string.forgot_password_invalid_email)));
                            }
                        }
                    }
                });
        forgotPasswordTask.enqueue();
    }

    /**
     * Registers the Facebook callback on the shared LoginManager each time it runs; this must
     * happen before a Facebook login result reaches handleActivityResult.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
    }

    /**
     * The host must call this from its own onActivityResult, otherwise facebookCallback never
     * fires after the SDK login screen closes.
     */
    public void handleActivityResult(int requestCode, int responseCode, Intent data) {
        callbackManager.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Prefers the Activity, then the Fragment's Activity while it is attached, then the
     * Application, so error strings still resolve after a Fragment has detached.
     */
    private Context getContext() {
        return (activity != null) ? activity : (fragment != null && fragment.getActivity() != null) ? fragment.getActivity() : Application.getInstance();
    }
}
