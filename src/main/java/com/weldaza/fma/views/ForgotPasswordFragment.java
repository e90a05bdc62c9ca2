/*
 * Runs the password-reset request screen: onCreateView inflates the layout, keeps the button and
 * email field, and puts an envelope icon on the field, then onViewCreated styles both views and
 * wires the button. A click checks that the email is not blank, shows a progress dialog and hands
 * the address to the LoginPresenter, which answers through the LoginStatusListener callbacks
 * onSuccess or onError. The presenter is created on the first onResume and re-registered on each
 * resume, while onPause detaches it and hides any progress, so every callback depends on onResume
 * having run first.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.fragments.BaseFragment;
import com.weldaza.mightypilates.R;
import com.google.android.material.textfield.TextInputEditText;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * Lets the user request a password reset by e-mail.
 */
public class ForgotPasswordFragment extends BaseFragment
        implements LoginPresenter.LoginStatusListener {
    private Button nextButton;
    private EditText emailField;
    private LoginPresenter presenter;

    /**
     * Treats null, empty and whitespace-only text as blank; for example "  " trims to "" and
     * counts as blank.
     */
    private static boolean isBlank(String text) {
        return text == null || ("").equals(text.trim());
    }

    private static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    private void bindNextButton() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is only attached to nextButton, so this check just guards against
                // being reused on another view.
                if (view == nextButton) {
                    submitEmail();
                }
            }
        };

        nextButton.setOnClickListener(listener);
    }

    @Override
    public void onSuccess() {
        // Hides the progress dialog that submitEmail opened before any result is shown.
        getDialogHelper().hideProgress();

        String message = getString(R.string.forgot_password_success);


        // Closing the success message navigates back, which casts the host activity and so
        // requires the fragment to live inside an FMAActivity.
        getDialogHelper().showMessage(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((FMAActivity) getActivity()).navigateBack();
                    }
                }
        );
    }

    @Override
    public void onError(Exception exception) {
        getDialogHelper().hideProgress();

        // ApiException errors, including the local validation error built in submitEmail, go
        // through showError with their own content; any other exception gets the generic error
        // dialog.
        if (exception instanceof ApiException) {
            getDialogHelper().showError(exception);
        } else {
            getDialogHelper().showGenericError();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        nextButton = (Button) view.findViewById(R.id.next);
        // The cast requires the layout to supply a TextInputEditText under this id.
        emailField = (TextInputEditText) view.findViewById((R.id.user_email));

        IconDrawable drawable = new IconDrawable(getContext(), FontAwesomeIcons.fa_envelope_o)
                        .colorRes(R.color.menuPrimaryText).sizeDp(24);

        // Uses the relative start slot, so the icon sits on the leading side and moves to the
        // right in right-to-left layouts.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(emailField, drawable, null, null, null);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener dropped here is attached again by setStatusListener in onResume; the
        // lifecycle always runs onResume before onPause, so presenter is non-null at this point.
        presenter.detachListener();
        this.getDialogHelper().hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume builds the presenter, and later resumes reuse it and only call
        // initSession on it.
        if(presenter != null) {
            presenter.initSession();
        }
        else {
            // Passes null as the third argument; this fragment registers only as the status
            // listener, on the next line.
            presenter = new LoginPresenter(Session.getInstance(getContext()), this, null);
        }

        presenter.setStatusListener(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int foregroundColor = ContextCompat.getColor(this.getContext(), R.color.successAction);
        ViewUtils.setButtonColor(nextButton, foregroundColor);

        // The hint uses the field's default text colour at 70 percent alpha, so it matches the
        // text colour but looks fainter.
        emailField.setHintTextColor(ColorUtils.applyAlpha(emailField.getTextColors().getDefaultColor(), 0.7f));

        bindNextButton();
    }

    protected void submitEmail() {
        String email = emailField.getText().toString();

        // The double negative is the same as isBlank(email); a blank address is reported as an
        // ApiException without calling the presenter.
        if(!isNotBlank(email)) {
            ApiException exception = new ApiException(getString(R.string.forgot_password_invalid_email));
            getDialogHelper().showError(exception);
            return;
        }

        // Progress is shown before the request, and onSuccess, onError or onPause hides it again.
        getDialogHelper().showProgress();

        presenter.verifyEmail(email, true);
    }
}
