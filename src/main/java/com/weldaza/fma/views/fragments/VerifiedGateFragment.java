/*
 * Base for list screens that need a selected gym and, by default, a verified user before they load
 * data. On each resume it routes the host activity. With no selected gym it goes to the default
 * screen. With a required verification that is not met, it shows the activation fragment.
 * Otherwise it calls the subclass's loadData. Subclasses may override getEmptyMessage for the
 * empty-view text and requiresVerification to skip the verification check.
 */
package com.weldaza.fma.views.fragments;

import android.view.View;
import android.widget.TextView;

import app.session.SessionManager;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.mightypilates.R;

public abstract class VerifiedGateFragment extends RefreshableListFragment {
    protected abstract void loadData();

    @Override
    protected void setupEmptyView(View view) {
        super.setupEmptyView(view);

        View emptyView = getEmptyView();
        // The message is applied only when the empty view is a TextView; any other empty view
        // keeps its own content.
        if (emptyView != null && emptyView instanceof TextView) {
            ((TextView) emptyView).setText(getEmptyMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Session session = getApp().getCredentialsManager();
        if (session.hasSelectedGym()) {
            // A missing session user counts as unverified and also leads to the activation screen.
            // Both branches cast the host to MainNavigationActivity.
            if (requiresVerification() && !isAccountVerified()) {
                MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                activity.showFragment(ActivateAccountFragment.class.getName());
            } else {
                loadData();
            }
        } else {
            ((MainNavigationActivity) getActivity()).navigateToDefaultScreen();
        }
    }

    private boolean isAccountVerified() {
        return SessionManager.getUser() != null && SessionManager.getUser().isVerified();
    }

    protected int getEmptyMessage() {
        return R.string.empty_message;
    }

    protected boolean requiresVerification() {
        return true;
    }
}
