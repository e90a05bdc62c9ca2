package com.weldaza.fma.views.fragments;

import com.weldaza.fma.data.Session;

import app.session.SessionManager;

/**
 * An abstract Fragment class that provides content common to all account
 * fragments, such as the login email.
 */
public abstract class AccountBaseFragment extends BaseFragment {

    protected String getLoginEmail() {

        Session dataManager = getApp().getCredentialsManager();
        String email = null;

        if (dataManager.getClient() != null) {
            email = dataManager.getClient().getEmail();
        } else {
            email = SessionManager.getUser().getUsername();
        }

        return email;
    }

}
