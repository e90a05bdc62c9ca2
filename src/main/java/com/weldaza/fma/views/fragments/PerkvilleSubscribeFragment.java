/*
 * Shows the signed-in email and subscribes that account to the perk program when the send button
 * is pressed. onCreateView builds the view and wires the button, onResume fills in the email, and
 * subscribe sends the request with the session and access tokens. Success shows a message that
 * returns to the root screen when dismissed; every failure shows an error dialog. The pending
 * request is held in subscribeRequest so a new press replaces it and onPause cancels it.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weldaza.fma.api.request.rest.perkville.PKVSubscribeRequest;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.mightypilates.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import app.session.SessionManager;

public class PerkvilleSubscribeFragment extends AccountBaseFragment {

    /**
     * Filled on each resume, not when the view is built.
     */
    private TextView emailView;
    private PKVSubscribeRequest subscribeRequest;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_perkville_subscribe, container, false);

        emailView = view.findViewById(R.id.email);

        int successColor = ContextCompat.getColor(view.getContext(), R.color.successAction);
        // One listener that dispatches by button id through onSendEmailClicked.
        View.OnClickListener onClickListener = view1 -> onSendEmailClicked((Button) view1);

        Button sendEmailButton = view.findViewById(R.id.send_email);
        ViewUtils.setButtonColor(sendEmailButton, successColor);

        sendEmailButton.setOnClickListener(onClickListener);

        // An envelope icon in opaque dark gray, 16dp, drawn to the left of the email text.
        IconDrawable emailIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o).color(0xFF333333).sizeDp(16);
        emailView.setCompoundDrawablesWithIntrinsicBounds(emailIcon, null, null, null);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops a pending subscribe when the screen pauses and clears the field.
        if (subscribeRequest != null) {
            subscribeRequest.cancel();
            subscribeRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on each resume, so the text follows the current login email.
        emailView.setText(getLoginEmail());
    }

    private void onSendEmailClicked(Button button) {
        int viewId = button.getId();
        // Only the send_email button starts a subscription.
        if (viewId == R.id.send_email) {
            subscribe();
        }
    }


    /**
     * Cancels any earlier call first; no progress dialog is shown while this one runs.
     */
    private void subscribe() {
        if (subscribeRequest != null) {
            subscribeRequest.cancel();
        }

        String sessionToken = Session.getInstance(getContext()).getSessionToken();
        // Stays empty when SessionManager holds no token.
        String accessToken = "";
        if (SessionManager.getToken() != null) {
            accessToken = SessionManager.getToken().getAccessToken();
        }

        subscribeRequest = new PKVSubscribeRequest(sessionToken, accessToken, response -> {
            if (response != null) {
                if (response.isSuccess()) {
                    String message = getString(R.string.pkv_subscription_success);
                    getDialogHelper().showMessage(message, (dialog, which) -> {
                        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                        if (activity != null) {
                            activity.popToRoot();
                        }
                    });
                } else if (response.isFailure() && response.getErrors() != null && response.getErrors().size() > 0) {
                    PKVErrorCode errorCode = response.getErrors().get(0);

                    Throwable message = new Throwable(errorCode.getMessage());
                    getDialogHelper().showError(message);

                } else {
                    Throwable message = new Throwable(getString(R.string.pkv_subscription_failed));
                    getDialogHelper().showError(message);
                }
            } else {
                Throwable message = new Throwable(getString(R.string.pkv_subscription_failed));
                getDialogHelper().showError(message);
            }
        }, error -> {
            // Request-level errors are passed to the dialog as they arrive.
            getDialogHelper().showError(error);
        });
        subscribeRequest.addToQueue();
    }


}
