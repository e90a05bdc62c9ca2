/*
 * Shows a login form with username, password, Facebook and forgot-password buttons, and hands
 * authentication to a LoginPresenter while acting as both of its listener interfaces. The
 * presenter is built in onCreate, has its status listener attached in onResume and detached in
 * onPause, saves and restores state through the instance bundle, and receives forwarded activity
 * results. A typed login goes through attemptLogin, which validates input and calls
 * presenter.startUsernamePasswordLogin. The presenter's callbacks then show progress, errors or
 * account-conversion dialogs, and onClientResult finishes the host activity on success. The
 * loginAttempts counter is shared by attemptLogin, the username watcher and the success and dialog
 * handlers.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.session.SessionManager;
import app.api.request.RequestManager;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.error.VolleyApiException;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.views.dialogs.DialogButtonListener;
import com.weldaza.fma.views.fragments.dialogs.UpdatePasswordFragmentDialog;
import com.weldaza.fma.views.fragments.BaseFragment;
import com.weldaza.mightypilates.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Every presenter callback here first updates the shared progress indicator through
 * getDialogHelper, then either shows a dialog or calls back into the presenter to continue the
 * flow.
 */
public class LoginFragment extends BaseFragment implements LoginPresenter.LoginFlowListener, LoginPresenter.LoginStatusListener,
        DialogButtonListener.Callback {

    private Button loginButton;
    private Button forgotPasswordButton;
    private IconButton facebookButton;

    private EditText usernameField;
    private TextInputLayout usernameLayout;
    private EditText passwordField;
    private TextInputLayout passwordLayout;

    /**
     * Counts validated submissions since the last reset, starting at -1. attemptLogin lets a
     * submission through only while the value is below 2, so the values -1, 0 and 1 allow three
     * tries, and the fourth press shows the create-new-password prompt instead.
     */
    private int loginAttempts = -1;

    /**
     * Argument key written by newInstance and read in onViewCreated to prefill the username field.
     */
    private static final String ARG_PREPOPULATED_EMAIL = "LoginFragment.ARG_PREPOPULATED_EMAIL";

    /**
     * Tag for the message dialog shown by onAuthFailed. onDialogButtonClick matches on it to start
     * Facebook registration.
     */
    private static final String DIALOG_TAG_FACEBOOK_SIGN_UP = "DIALOG_TAG_FACEBOOK_SIGN_UP";

    private LoginPresenter presenter;

    private static boolean isBlank(String s) {
        // Whitespace-only input counts as blank, for example "   " trims to "".
        return (s == null) || "".equals(s.trim());
    }

    /**
     * Validate the provided password.
     *
     * @param password the password to be validated
     * @throws ApiException when validation fails
     */
    private void validatePassword(String password) throws ApiException {
        // The error is set on the layout before throwing, so attemptLogin's catch block has
        // nothing left to do. The error stays visible until a later successful validation clears
        // it.
        if (isBlank(password)) {
            passwordLayout.setError(getString(R.string.dialog_invalid_password_message));
            throw new ApiException(getString(R.string.dialog_invalid_password_message));
        }
    }

    /**
     * Validate the provided username.
     *
     * @param username the username to be validated
     * @throws ApiException when validation fails
     */
    private void validateUsername(String username) throws ApiException {
        // Same pattern as validatePassword, applied to the username layout.
        if (isBlank(username)) {
            usernameLayout.setError(getString(R.string.dialog_invalid_username_message));
            throw new ApiException(getString(R.string.dialog_invalid_username_message));
        }
    }

    /**
     * @return new instance of login fragment
     */
    public static LoginFragment newInstance(@Nullable String prepopulatedEmail) {
        LoginFragment fragment = new LoginFragment();
        // When the email is null or empty no arguments bundle is attached, so onViewCreated leaves
        // the username field as inflated.
        if (!StringUtils.isEmpty(prepopulatedEmail)) {
            Bundle args = new Bundle();
            args.putString(ARG_PREPOPULATED_EMAIL, prepopulatedEmail);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Requests an access token as an Engage user. On success the stored user is cleared before the
     * new token is saved. Progress is shown before the request and hidden in both the success and
     * the error callback.
     */
    private void fetchToken() {
        getDialogHelper().showProgress();
        RequestManager.getInstance().getTokenService().loginAsEngageUser(result -> {
            SessionManager.setUser(null);
            SessionManager.setAccessToken(result);
            getDialogHelper().hideProgress();
        }, e -> {
            getDialogHelper().hideProgress();
            getDialogHelper().showError(e);
        });
    }

    private void setClickListeners() {
        // One listener serves all three buttons and dispatches on view identity, so the button
        // fields must already be bound by onCreateView before this runs.
        View.OnClickListener clickListener = view -> {
            // The forgot-password branch casts the host to FMAActivity, so this fragment requires
            // that activity type as its host.
            if (view == forgotPasswordButton) {
                // Send the user to the forgot password screen
                ((FMAActivity)getActivity()).navigateTo(
                        NavigationTargets.forgotPassword()
                );
            } else if (view == loginButton) {
                // Try to log the user in with the information they provided.
                attemptLogin();
            } else if (view == facebookButton) {
                // Try to log the user in with Facebook.
                onFacebookClick();
            }
        };
        facebookButton.setOnClickListener(clickListener);
        forgotPasswordButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
    }

    @Override
    public void onCredentialsRequired(String email) {
        // Callbacks can arrive after the fragment has left its activity, and getString and
        // getActivity need it attached. A null email shows the username-exists message, otherwise
        // the account-exists dialog. In both cases the conversion flag is cleared.
        if (isAdded()) {
            getDialogHelper().hideProgress();
            if (email == null) {
                getDialogHelper().showMessage(R.string.dialog_account_already_exists_username_title, R.string.dialog_account_already_exists_username_message, null);
            } else {
                DialogHelper.showAccountExistsDialog(getActivity(), null, true);
            }
            presenter.setConversionRequired(false);
        }
    }

    @Override
    public void onSuccess() {
        getDialogHelper().hideProgress();
        String message = getString(R.string.forgot_password_success);
        getDialogHelper().showMessage(message, null);
        // Resets the attempt counter so the user gets three fresh tries after this success.
        loginAttempts = -1;
    }

    @Override
    public void onError(Exception e) {
        getDialogHelper().hideProgress();
        // ApiException messages are shown as they are. Any other exception type gets the generic
        // error text.
        if (e instanceof ApiException) {
            getDialogHelper().showError(e);
        } else {
            getDialogHelper().showGenericError();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so the presenter can handle results for requests it started.
        presenter.handleActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = getApp().getCredentialsManager();
        // The fragment is passed as both the flow listener and the status listener.
        presenter = new LoginPresenter(session, this, this);
        // The default is set before restoreState, so any value restoreState applies afterward
        // takes precedence.
        presenter.setConversionRequired(true);
        presenter.restoreState(savedInstanceState);
        loginAttempts = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Views are bound here and configured in onViewCreated, which runs after this method
        // returns.
        loginButton = (Button) view.findViewById(R.id.login);
        forgotPasswordButton = (Button) view.findViewById(R.id.forgot_password);
        usernameField = (TextInputEditText) view.findViewById(R.id.username);
        passwordField = (TextInputEditText) view.findViewById(R.id.password);
        usernameLayout = (TextInputLayout) view.findViewById(R.id.emailInputLayout);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.passwordInputLayout);
        facebookButton = (IconButton) view.findViewById(R.id.fb_login);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the presenter release its own resources once the fragment is destroyed.
        presenter.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Status callbacks stop while paused and are reattached in onResume. Hiding progress keeps
        // a spinner from being left on screen across the pause.
        presenter.detachListener();
        getDialogHelper().hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session is initialised again on every resume, before the status listener is
        // reattached.
        presenter.initSession();
        presenter.setStatusListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Presenter state goes into the same bundle that onCreate later passes to restoreState.
        presenter.saveState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments is null when newInstance received no email.
        Bundle args = getArguments();
        if (args != null) {
            String prepopulatedEmail = args.getString(ARG_PREPOPULATED_EMAIL);
            usernameField.setText(prepopulatedEmail);
        }

        Session session = getApp().getCredentialsManager();

        GymSettings settings = null;
        // With no gym info the settings stay null, and both flags below default to false, so both
        // buttons are shown.
        if (session.getGymInfo() != null) settings = session.getGymInfo().getSettings();

        boolean hideFacebook = settings != null ? settings.getHideFacebookLogin() : false;
        boolean hideForgot = settings != null ? settings.getDisableForgotPassword() : false;

        ViewUtils.setButtonColor(loginButton, ContextCompat.getColor(getContext(), R.color.successAction));
        ViewUtils.setButtonColor(facebookButton,ContextCompat.getColor(getContext(), R.color.facebook));
        ViewUtils.setButtonColor(forgotPasswordButton, ContextCompat.getColor(getContext(), R.color.neutralAction));

        forgotPasswordButton.setVisibility(hideForgot ? View.GONE : View.VISIBLE);

        // Prefixes the button's existing label with Iconify markup: the icon key in braces, two
        // spaces, then the original text, which IconButton renders as an icon followed by the
        // label.
        facebookButton.setText(String.format("{%s}  %s", FontAwesomeIcons.fa_facebook.key(), facebookButton.getText()));

        facebookButton.setVisibility(hideFacebook ? View.GONE : View.VISIBLE);

        // Registered only after the views are bound and styled.
        setClickListeners();

        IconDrawable usernameDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(18);

        usernameField.setCompoundDrawablesWithIntrinsicBounds(usernameDrawable, null, null, null);
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the username resets the counter, so a different account starts with
                // three fresh tries.
                loginAttempts = -1;
            }
        });

        IconDrawable passwordDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_lock)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(18);

        passwordField.setCompoundDrawablesWithIntrinsicBounds(passwordDrawable, null, null, null);
        //noinspection ConstantConditions
        passwordField.setOnEditorActionListener((textView, id, keyEvent) -> {
            boolean handled = false;
            // Pressing the keyboard's done action on the password field submits the form just like
            // the login button.
            if (id == EditorInfo.IME_ACTION_DONE) {
                attemptLogin();
                handled = false;
            }
            return handled;
        });
    }

    protected void onFacebookClick() {
        presenter.loginWithFacebook();
    }

    protected void attemptLogin() {
        // The username is trimmed but the password is not, so spaces inside a password are kept. A
        // whitespace-only password is still rejected by isBlank.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // Once three validated attempts have been made, the next press offers a new password
        // instead of trying again.
        if (loginAttempts < 2) {
            try {
                validateUsername(username);
                // Each field's error is cleared only after that field passes. If the username
                // fails, the password layout keeps whatever error it already had.
                usernameLayout.setError(null);
                validatePassword(password);
                passwordLayout.setError(null);
                // The counter rises only after both fields validate and before the request is
                // sent, whatever the login outcome turns out to be.
                loginAttempts++;
                presenter.startUsernamePasswordLogin(username, password);
            } catch (ApiException e) {
                // validateUsername() and validatePassword() will have already set the layout
                // error so we don't need to do anything here.
            }
        } else {
            // The first label is "no" and the second "yes". Only the positive button leads to
            // email verification.
            SparseArray<CharSequence> dialogButtonText = DialogHelper.createButtonLabels(
                    getString(android.R.string.no),
                    getString(android.R.string.yes),
                    null);
            getDialogHelper().showButtonDialog(
                getString(R.string.dialog_account_create_new_password_title),
                    getString(R.string.dialog_account_create_new_password_message, username),
                    dialogButtonText,
                    (dialog, button) -> {
                        // Any button in this prompt resets the counter, so declining also restores
                        // three attempts.
                        loginAttempts = -1;
                        dialog.dismiss();
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            getDialogHelper().showProgress();
                            // Progress is shown here and left for the presenter's later callback
                            // to hide.
                            presenter.verifyEmail(username, false);
                        }
                    }
            );
        }
    }

    @Override
    public void onLoginRequested() {
        getDialogHelper().showProgress();
    }

    @Override
    public void onLoginFinished() {
        // A finished login that reaches this callback is treated as a failure carrying the
        // invalid-login message.
        onClientResult(null, new ApiException(getString(R.string.dialog_invalid_login_message)));
    }

    @Override
    public void onLoginStarted() {
        getDialogHelper().showProgress();
    }

    @Override
    public void onClientResult(Client client, Exception e) {
        getDialogHelper().hideProgress();
        // Success case
        if (e == null && getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            // A returned client whose terms are not yet accepted opens the profile update screen
            // first. The activity finishes in either case.
            if (client != null && !getApp().getCredentialsManager().hasAcceptedTerms()) {
                startActivity(NavigationTargets.updateProfile(getActivity()));
            }
            getActivity().finish();
        } else if (e != null) {
            // Volley errors are shown inline under the password field, and all other errors appear
            // in a dialog.
            if (e instanceof VolleyApiException) passwordLayout.setError(e.getMessage());
            else getDialogHelper().showError(e);
        }
    }

    @Override
    public void onAlreadyLinked(Exception exception) {
        getDialogHelper().hideProgress();
        getDialogHelper().showError(getString(R.string.account_create_from_facebook_title), exception);

    }

    @Override
    public void onConnectRequired(String username, String password, EngageUser user) {
        // Progress is hidden even when the fragment is no longer added and the method returns
        // early.
        getDialogHelper().hideProgress();

        if (!isAdded()) {
            return;
        }

        // The positive button reads the new password, sets it on the user and asks the presenter
        // to convert with it. Every button, including the default case, dismisses the dialog.
        UpdatePasswordFragmentDialog dialog = new UpdatePasswordFragmentDialog();
        dialog.setOnButtonClickListener((dialog1, button) -> {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    String newPassword = dialog1.getPasswordText().toString();
                    getDialogHelper().showProgress();
                    user.setPassword(newPassword);
                    presenter.convertToConnectAccount(username, newPassword, user);
                    dialog1.dismiss();
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog1.dismiss();
                    return;
                default:
                    dialog1.dismiss();
            }
        });

        dialog.show(getFragmentManager(), "UpdatePasswordFragmentDialog");
    }

    @Override
    public void onUserConflict(User user, String password) {
        if (isAdded()) {
            // The confirmation shows the username taken from the user. Confirming logs in with
            // that username and the password originally entered.
            getDialogHelper().showConfirmation(
                    getString(R.string.conversion_success_title),
                    getString(R.string.conversion_username_created_email, user.getUsername()),
                    (dialog, which) -> presenter.startUsernamePasswordLogin(user.getUsername(), password)
            );
        }
    }


    @Override
    public void onConversionRequired(String username, String password) {
        getDialogHelper().hideProgress();

        if (isAdded()) {
            // Only a Continue button is offered, and any click on the dialog fetches a fresh
            // token.
            SparseArray<CharSequence> dialogButtonText = DialogHelper.createButtonLabels(
                    getString(R.string.button_continue),
                    null,
                    null);
            getDialogHelper().showButtonDialog(
                    getString(R.string.username_email_address_donotexist_title),
                    getString(R.string.username_email_address_donotexist),
                    dialogButtonText,
                    (dialog, button) -> fetchToken());
        }
    }

    @Override
    public void onUserResult(User user, Exception e) {
        // On success progress stays visible, and presenter.login continues the flow, which ends in
        // a later callback.
        if (e != null) {
            getDialogHelper().hideProgress();
            if (e instanceof VolleyApiException) passwordLayout.setError(e.getMessage());
            else getDialogHelper().showError(e);
        } else {
            presenter.login();
        }
    }

    @Override
    public void onAccountConverted(String username, String password, EngageUser user) {
        // The fragment must be attached before it can use getActivity and show dialogs.
        if (!isDetached() && isAdded()) {
            getDialogHelper().hideProgress();
            DialogHelper.showAccountUpgradeDialog(getActivity(), (dialog, button) -> {
                dialog.dismiss();

                // Any button other than positive, such as negative or dismissal, leads to a second
                // confirmation before the conversion is skipped.
                if (button != DialogInterface.BUTTON_POSITIVE) {
                    // If the user doesn't want to upgrade the account, make them confirm
                    final SparseArray<CharSequence> confirmDialogButtonText = DialogHelper.createButtonLabels(
                            getString(R.string.account_upgrade_decline_title),
                            getString(R.string.account_upgrade_accept_title),
                            null
                    );
                    getDialogHelper().showButtonDialog(
                            getString(R.string.dialog_are_you_sure_title),
                            getString(R.string.account_upgrade_prompt_second_time),
                            confirmDialogButtonText,
                            (dialog1, button1) -> {
                                dialog1.dismiss();
                                // Declining records two analytics events, the first including the
                                // username, and fetches a token so the user continues without
                                // conversion.
                                if (button1 != DialogInterface.BUTTON_POSITIVE) {
                                    // The user declined the conversion; continue without it
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("Action", "User " + username + " canceled conversion to MB Login");
                                    AnalyticsTracker.getInstance().trackAmplitudeEvent("ConversionCanceled", map);
                                    fetchToken();
                                    AnalyticsTracker.getInstance().trackEventArgs("(Login) | Conversion skipped");
                                } else {
                                    // Accepting on the second prompt converts with the credentials
                                    // first entered and clears the conversion flag.
                                    getDialogHelper().showProgress();
                                    presenter.convertToConnectAccount(username, password, user);
                                    presenter.setConversionRequired(false);
                                }
                            });
                } else {
                    // Accepting on the first prompt clears the conversion flag and starts the
                    // conversion at once.
                    getDialogHelper().showProgress();
                    presenter.setConversionRequired(false);
                    presenter.convertToConnectAccount(username, password, user);
                }
            });
        }
    }

    @Override
    public void onAuthFailed(String message) {
        getDialogHelper().hideProgress();
        // Shows a tagged message dialog. Its button clicks return through onDialogButtonClick
        // under DIALOG_TAG_FACEBOOK_SIGN_UP.
        DialogHelper.showMessageDialog(getFragmentManager(),
                getTag(),
                DIALOG_TAG_FACEBOOK_SIGN_UP,
                message);
    }

    @Override
    public void onDialogButtonClick(DialogButtonListener dialog, String dialogTag, int buttonId) {
        // Only the action button of the Facebook sign-up dialog is handled. The token comes from
        // that dialog and is passed to presenter.registerWithFacebook.
        if (DIALOG_TAG_FACEBOOK_SIGN_UP.equals(dialogTag) && buttonId == DialogButtonListener.BUTTON_ACTION) {
            getDialogHelper().showProgress();
            String token = dialog.getFacebookToken();
            presenter.registerWithFacebook(token);
        }
    }

}
