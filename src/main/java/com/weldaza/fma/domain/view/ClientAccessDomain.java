package com.weldaza.fma.domain.view;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.User;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.session.SessionManager;

/**
 * View domain class to orchestrate logins + client account creation
 * during an activity that requires a user to have an account and be logged in
 * (i.e., booking)
 *
 */
public abstract class ClientAccessDomain<T, L extends ClientAccessDomain.ViewCallback> extends ViewDomain implements LoginPresenter.LoginFlowListener, CreateAccountViewDomain.CreateAccountCallback {

    private L callback;

    protected CreateAccountViewDomain createAccountDomain;
    private LoginPresenter signInDomain;
    private Session session;

    /**
     * Plain flag. Subclasses may report extra loading state in their own isLoading().
     */
    private boolean loading;

    // Released once the account check has finished; the client result
    // waits on it
    private CountDownLatch latch;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so this domain must
     * be created on a thread that has one, normally the main thread.
     */
    private Handler handler = new Handler();

    public ClientAccessDomain(Fragment fragment, Session session, L callback) {
        this.callback = callback;
        // This domain listens to both the login presenter and the account domain.
        this.signInDomain = new LoginPresenter(session, fragment, this);
        this.createAccountDomain = new CreateAccountViewDomain(session, this);
        this.session = session;
    }

    /*
     * Internal Functionality
     */

    private void signIn() {
        signInDomain.startLoginFlow(true);
    }

    private void startAccountCheck() {
        // A new latch with a count of one for each check. Only onFieldsRequired or onLoadError
        // release it.
        latch = new CountDownLatch(1);

        signIn();
        // Sign-in and the account load start together. onClientResult waits for the account load
        // through the latch.
        checkAccount();
    }

    private void checkAccount() {
        createAccountDomain.load();
    }

    /**
     * Ends the flow with onCancel instead of submitting.
     */
    private void completeWithoutAccount() {
        setLoading(false);
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Called only when the client data is valid and legal terms are shown, with loading still
     * true.
     */
    protected abstract void submit();

    /*
     * Login Flow Listener
     */

    @Override
    public void onLoginStarted() {
        // A restarted login is treated as expired credentials. The exception sends onClientResult
        // straight to its error branch.
        onClientResult(null,
                new ApiException(Application.getInstance().getString(R.string.user_credentials_expired)));
    }

    @Override
    public void onLoginRequested() {
        // Do nothing
    }

    @Override
    public void onFieldsRequired(List<CreateAccountViewDomain.CreateAccountFieldType> fields) {
        // Account check finished; release the waiting client result.
        latch.countDown();
    }

    @Override
    public void onLoginFinished() {
        // Do nothing
    }

    @Override
    public void onAuthFailed(String facebookToken) {
        // User failed to login.
        setLoading(false);

    }

    @Override
    public void onLoadError(Exception e) {
        // Account check failed; release the waiting client result.
        latch.countDown();
    }

    @Override
    public void onSubmitError(Exception e) {
        // Do nothing
    }

    @Override
    public void onCredentialsRequired(String userEmail) {

        // Credentials required for user.
        setLoading(false);
    }

    /**
     * The client is stored even when null, before the account check has finished.
     */
    @Override
    public void onClientResult(final Client client, final Exception exception) {

        // Store the client in the credentials manager
        Application.getInstance().getCredentialsManager().setClient(client);

        // Waits on a background thread so the UI thread is never blocked by the latch.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Wait for the account check to finish
                    latch.await(10L, TimeUnit.SECONDS);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Updates the UI on the handler's thread
                handler.post(() -> {
                    // Retrieve the gym settings from the session.
                    GymSettings settings = session.getGymInfo() != null ?
                            session.getGymInfo().getSettings() : null;

                    // Check the settings data to see if the user should be
                    // able to create an account
                    boolean createAccountEnabled = settings != null && settings.getEnableCreateAccount();
                    // Missing gym settings turn off both account creation and profile editing.
                    boolean editProfileEnabled = settings != null && settings.getAllowEditProfile();

                    // Check first for some kind of unresolvable error
                    if (exception != null || (client == null && !createAccountEnabled)) {
                        // Fail with an error:
                        ApiException ex;

                        // When account creation is disabled, this message wins even if an
                        // exception was passed; the exception is kept as the cause.
                        if (!createAccountEnabled) {
                            // The user isn't allowed to create an
                            // account. Display error
                            String error = Application.getInstance().getString(R.string.booking_create_account_disabled);
                            ex = new ApiException(error, exception);
                        } else {

                            // Reached only with a non-null exception, because account creation is
                            // enabled here.
                            ex = new ApiException(exception.getMessage(), exception);
                        }

                        setLoading(false);
                        if (callback != null) {
                            callback.onError(ex);
                        }
                    } else if (!createAccountDomain.isValid()) {
                        // Not valid form fields.
                        if (editProfileEnabled) {
                            // Form is required to be completed later,
                            // therefore we can continue.
                            completeWithoutAccount();
                        } else {
                            // Can't proceed if the form is invalid

                            // Report the error
                            String errorString = Application.getInstance().getString(R.string.booking_create_account_disabled);
                            ApiException ex = new ApiException(errorString);
                            setLoading(false);
                            if (callback != null) {
                                callback.onError(ex);
                            }
                        }
                    } else if (createAccountDomain.shouldShowTerms()) {
                        // Client information is valid, legal terms are
                        // specified.
                        submit();
                    } else {
                        // Client information is valid, no legal terms.
                        setLoading(false);

                        // Valid client data without terms continues only if profile editing is
                        // allowed.
                        if (editProfileEnabled) {
                            if (callback != null) {
                                // Don't require the actual data, signal to
                                // continue
                                callback.onBillingInfoRequired();
                            }
                        } else {
                            // Can't proceed without editor
                            // Report the error
                            String errorString = Application.getInstance().getString(R.string.booking_create_account_disabled);
                            ApiException ex = new ApiException(errorString);

                            if (callback != null) {
                                callback.onError(ex);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onConversionRequired(String userEmail, String password) {
        // Not implemented
    }

    @Override
    public void onAccountConverted(String userEmail, String password, EngageUser engageUser) {
        // Not implemented
    }

    /**
     * An unverified user ends the flow with onSignedIn. A verified one goes on to the account
     * check.
     */
    @Override
    public void onUserResult(User u, Exception exception) {
        if (exception != null) {
            // The member could not be fetched: report why
            setLoading(false);
            if (callback != null) {
                callback.onError(exception);
            }
        } else if (SessionManager.getUser().isVerified()) {
            startAccountCheck();
        } else {
            setLoading(false);
            if (callback != null) {
                callback.onSignedIn();
            }
        }
    }

    @Override
    public void onUserConflict(User user, String password) {

    }

    @Override
    public void onConnectRequired(String userEmail, String password, EngageUser engageUser) {

    }

    @Override
    public void onAlreadyLinked(Exception e) {
        setLoading(false);
    }

    @Override
    public void onAccountCreated(AddOrUpdateClientResponse response) {
        // Not implemented
    }

    /*
     * Getters
     */

    protected Session getSession() {
        return session;
    }

    public L getCallback() {
        return callback;
    }

    public boolean isLoading() {
        return loading;
    }

    /*
     * Protected functionality
     */

    /**
     * Run this to check if a user is verified, and if so to start the sub
     * domain request (i.e. a booking)
     */
    protected void verifyAndStart() {
        // A current user must exist, since isVerified() is called without a null check.
        User user = SessionManager.getUser();

        // Loading stays true until one of the listener callbacks ends the flow.
        setLoading(true);

        if (!user.isVerified()) {
            signInDomain.fetchCurrentUser();
        } else {
            startAccountCheck();
        }
    }

    /*
     * Setters
     */

    public void setLoading(boolean isLoading) {
        this.loading = isLoading;
    }

    public void setCallback(L callback) {
        this.callback = callback;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pending responses check for a null callback, so results after detach are dropped.
        setCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (signInDomain != null) {
            signInDomain.initSession();
        }
        // Restores the session if it was not supplied at construction.
        if (session == null) {

            session = Session.getInstance(Application.getInstance());
        }
        if (createAccountDomain != null) {

            createAccountDomain.onResume();
        }
    }

    /*
     * Callback
     */

    public interface ViewCallback {
        void onError(Exception exception);

        void onBillingInfoRequired();

        void onSignedIn();

        void onCancel();
    }

    /**
     * Resends the verification e-mail through the login presenter and marks the
     * domain as loading.
     */
    public void resendVerificationEmail(LoginPresenter.UsernameListener listener) {
        // Loading is set here and cleared only by the flow's listener callbacks.
        setLoading(true);
        signInDomain.resendVerificationEmail(listener);
    }

}
