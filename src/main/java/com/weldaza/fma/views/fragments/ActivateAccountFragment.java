/*
 * Shows the screen that asks a signed-in user to verify their account, with a button that resends
 * the verification email. A LoginPresenter built in onCreate serves two calls: a refetch of the
 * current user on each resume while the session user is still unverified, and the resend request.
 * The resend result comes back through a listener. On success it shows the activation-sent dialog
 * with the returned username; on failure it passes the exception to an error dialog helper created
 * along with the view.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import app.session.SessionManager;

import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.User;

public class ActivateAccountFragment extends BaseFragment {
    private DialogHelper errorDialogHelper;
    private LoginPresenter verificationPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application app = Application.getInstance();
        // The third constructor argument is passed as null. In this file the presenter is used
        // only for fetchCurrentUser and resendVerificationEmail.
        verificationPresenter = new LoginPresenter(app.getCredentialsManager(), this, null);

        AnalyticsTracker.getInstance().trackEventArgs("(Verification Email Screen) | Presented to user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_your_account, container, false);

        Button resendActivationButton = view.findViewById(R.id.resend_activation);
        ViewUtils.setButtonColor(resendActivationButton, ContextCompat.getColor(getContext(), R.color.successAction));
        resendActivationButton.setOnClickListener(v -> resendVerificationEmail());
        // This is created with the view because it needs the activity. The error callback in
        // resendVerificationEmail uses it, and that callback can only run after the button in this
        // view has been tapped.
        errorDialogHelper = new DialogHelper(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        User user = SessionManager.getUser();
        // With no session user, or a user who is already verified, no refetch happens. The
        // presenter is asked again on each resume only while verification is still pending.
        if (user != null && !user.isVerified()) {
            verificationPresenter.fetchCurrentUser();
        }
    }

    private void resendVerificationEmail() {
        AnalyticsTracker.getInstance().trackEventArgs("(Verification Email Screen) | Button tapped", "Button tapped", "Resend verification email");

        verificationPresenter.resendVerificationEmail(new LoginPresenter.UsernameListener() {
            @Override
            public void onUsernameLoaded(String username) {
                // The username reported by the presenter is passed into the confirmation dialog,
                // which is shown under this fragment's tag.
                DialogHelper.showActivationSentDialog(getFragmentManager(), getContext(), username, getTag());
            }

            @Override
            public void onUsernameError(Exception e) {
                errorDialogHelper.showError(e);
            }
        });
    }
}
