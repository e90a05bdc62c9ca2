/*
 * Offers the entry choices of the authentication flow: log in, create an account or cancel. All
 * three buttons share this fragment as their click listener, and onClick tells them apart by
 * comparing the clicked view against the fields set in onCreateView. Cancel finishes the hosting
 * activity. Create-account switches the AuthenticationActivity out of login mode. Login asks that
 * activity to open the login navigation target.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.mightypilates.R;

public class AuthenticationOptionsFragment extends BaseFragment implements View.OnClickListener {
    private Button loginButton;
    private Button createAccountButton;
    private Button cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authentication_options, container, false);
        loginButton = view.findViewById(R.id.login);
        createAccountButton = view.findViewById(R.id.create_account);
        cancelButton = view.findViewById(R.id.cancel);
        loginButton.setOnClickListener(this);
        createAccountButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Login gets the success colour, while create-account and cancel share the neutral colour.
        ViewUtils.setButtonColor(loginButton, ContextCompat.getColor(getContext(), R.color.successAction));
        ViewUtils.setButtonColor(createAccountButton, ContextCompat.getColor(getContext(), R.color.neutralAction));
        ViewUtils.setButtonColor(cancelButton, ContextCompat.getColor(getContext(), R.color.neutralAction));
        return view;
    }

    /**
     * The branches compare view identity rather than ids, so they only match the buttons bound in
     * onCreateView. The casts assume the host is an AuthenticationActivity. A click from any other
     * view matches no branch and does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            getActivity().finish();
        } else if (v == createAccountButton) {
            ((AuthenticationActivity) getActivity()).setLoginMode(false);
        } else if (v == loginButton) {
            ((AuthenticationActivity) getActivity()).openFragment(NavigationTargets.login());
        }
    }
}
