/*
 * Backs a two-step account screen. It first checks whether an email already has an account, and if
 * none is found it creates one, signs in and loads the new user. Each server call first gets an
 * API-user token and then reports to a RegistrationListener. The class also loads the country list
 * with a default picked from the device locale, and lists the Gender values in the same order as
 * API strings and display names. The current mode is written to and read from the saved-state
 * Bundle under STATE_KEY.
 */
package com.weldaza.fma.domain.view;

import android.content.Context;
import android.os.Bundle;

import app.api.request.RequestManager;
import app.session.SessionManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.createaccount.ValidateTextEmail;
import com.mindbodyonline.domain.Gender;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.WorldRegionCountry;

import java.util.Locale;

public class RegistrationPresenter extends BasePresenter {
    public static final String TAG = "l5";
    /**
     * Bundle key for the mode, built by appending a fixed suffix to TAG.
     */
    public static final String STATE_KEY = TAG + ".SAVED_INSTANCE_STATE_FRAGMENT_STATE";

    /**
     * All outcomes of this presenter arrive here. Every call site checks for a null listener
     * first, so a null listener makes results be dropped silently.
     */
    public interface RegistrationListener {

        void onEmailVerified();

        void onEmailNotFound();

        void onRegistrationError(Exception error);

        void onCountriesLoaded(WorldRegionCountry[] countries, int defaultSelection);

        void onCountriesError(Exception error);

        void onAccountCreated();
    }

    public enum RegistrationMode {
        EMAIL_CHECK,
        CREATE_ACCOUNT
    }

    /**
     * The validator and field holder are created on first use and then reused by every
     * isValidEmail call.
     */
    private ValidateTextEmail emailValidator;
    private CreateAccountFieldInfo emailFieldInfo;
    private RegistrationListener listener;
    /**
     * Must be set before saveState runs, because saveState calls name() on it.
     */
    private RegistrationMode mode;

    public RegistrationPresenter(RegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * A non-null bundle must contain a name written by saveState; valueOf throws for a missing or
     * unknown name.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
            setMode(RegistrationMode.valueOf(savedInstanceState.getString(STATE_KEY)));
        }
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putString(STATE_KEY, this.mode.name());
    }

    /**
     * A found email calls onEmailVerified and a 404 calls onEmailNotFound, which the caller can
     * use to move on to account creation. Any other error, including failure to get the token,
     * goes to onRegistrationError. A null token calls nothing back.
     */
    public void verifyEmailAddress(final String email) {
        RequestManager.getInstance().getTokenService().loginAsApiUser(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {
                if (token != null) {
                    RequestManager.getInstance().getUserService().findUserByEmail(email, token, new Response.Listener<Void>() {
                                @Override
                                public void onResponse(Void response) {
                                    if (listener != null) {
                                        listener.onEmailVerified();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                                        if (listener != null) {
                                            listener.onEmailNotFound();
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onRegistrationError(error);
                                        }
                                    }
                                }
                            });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onRegistrationError(error);
                }
            }
        });
    }

    /**
     * Puts the email into the shared field holder and asks the validator for a verdict, so each
     * call overwrites the value the previous call left there.
     */
    public boolean isValidEmail(String email) {
        if (emailValidator == null) {
            emailValidator = new ValidateTextEmail();
        }
        if (emailFieldInfo == null) {
            emailFieldInfo = new CreateAccountFieldInfo();
        }
        emailFieldInfo.setValue(email);
        return emailValidator.validate(emailFieldInfo);
    }

    /**
     * Keeps the order of Gender.values(), the same order getGenderDisplayNames uses, so a position
     * chosen from the display names picks the matching API string.
     */
    public String[] getGenderApiStrings() {
        Gender[] genders = Gender.values();
        String[] genderStrings = new String[genders.length];
        for (int i = 0; i < genders.length; i++) {
            genderStrings[i] = genders[i].getApiString();
        }
        return genderStrings;
    }

    /**
     * Builds the whole array on each call. An index outside 0 to length minus 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getGenderApiString(int index) {
        return getGenderApiStrings()[index];
    }

    public String[] getGenderDisplayNames(Context context) {
        Gender[] genders = Gender.values();
        String[] displayStrings = new String[genders.length];
        for (int i = 0; i < genders.length; i++) {
            displayStrings[i] = context.getString(genders[i].getDisplayResource());
        }
        return displayStrings;
    }

    public void setMode(RegistrationMode mode) {
        this.mode = mode;
    }

    public RegistrationMode getMode() {
        return this.mode;
    }

    /**
     * The default selection is the index of the country whose code equals the locale's country
     * code, or 0 when the locale has no country or no entry matches. Example: locale country "CA"
     * with entries US, CA, MX gives 1. If the listener is null, the response is ignored.
     */
    public void loadCountries() {
        RequestManager.getInstance().getUserService().getCountries(new Response.Listener<WorldRegionCountry[]>() {
                    @Override
                    public void onResponse(WorldRegionCountry[] response) {
                        if (listener != null) {
                            String countryCode = Locale.getDefault().getCountry();
                            int defaultItemPosition = 0;
                            if (!"".equals(countryCode)) {
                                int i = 0;
                                boolean containsCountry = false;
                                for (WorldRegionCountry country : response) {
                                    if (countryCode.equals(country.getCode())) {
                                        containsCountry = true;
                                        break;
                                    }
                                    i++;
                                }
                                // The flag is needed because i ends equal to the array length when
                                // nothing matched.
                                defaultItemPosition = containsCountry ? i : defaultItemPosition;
                            }
                            listener.onCountriesLoaded(response, defaultItemPosition);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onCountriesError(error);
                        }
                    }
                });

    }

    /**
     * Creates a user with id 0 and the given fields through an API-user token. It then signs in
     * with the same email and password, stores the token and user, and calls onAccountCreated. Any
     * failure along the chain goes to onRegistrationError, and a null token calls nothing back.
     */
    public void createAccount(final String siteId, String firstName, String lastName, final String email, final String password, String gender, String postalCode) {
        User user = new User(
                0,
                email,
                password,
                firstName,
                lastName,
                null,
                null,
                null,
                null,
                gender,
                null,
                null,
                postalCode,
                false, false,
                null);
        user.setPassword(password);
        RequestManager.getInstance().getTokenService().loginAsApiUser(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                if (response != null) {
                    RequestManager.getInstance().getUserService().createUser(siteId, user, response, new Response.Listener<Integer>() {
                        @Override
                        public void onResponse(Integer response) {
                            SessionManager.login(email, password, new Response.Listener<Token>() {
                                @Override
                                public void onResponse(Token token) {
                                    SessionManager.setUserToken(token);
                                    RequestManager.getInstance().getUserService().getUser(new Response.Listener<User>() {
                                        @Override
                                        public void onResponse(User user) {
                                            SessionManager.setUser(user);
                                            // The sync is sent with empty callbacks, and
                                            // onAccountCreated fires straight after without
                                            // waiting for it, so a sync failure never reaches the
                                            // listener.
                                            RequestManager.getInstance().getUserService().syncUser(new Response.Listener<Void>() {
                                                @Override
                                                public void onResponse(Void response) {

                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {

                                                }
                                            });
                                            if (listener != null) {
                                                listener.onAccountCreated();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            if (listener != null) {
                                                listener.onRegistrationError(error);
                                            }
                                        }
                                    });
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (listener != null) {
                                        listener.onRegistrationError(error);
                                    }
                                }
                            });
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (listener != null) {
                                listener.onRegistrationError(error);
                            }
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onRegistrationError(error);
                }
            }
        });
    }
}
