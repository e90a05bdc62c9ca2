/*
 * On every resume, shows the subclass's content only if the session has a selected gym; otherwise
 * sends the host activity to its default screen.
 */
package com.weldaza.fma.views.fragments;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.views.MainNavigationActivity;

public abstract class BaseGatedFragment extends BaseFragment {
    /**
     * Called only from onResume, after the gym check passes.
     */
    protected abstract void showContent();

    @Override
    public void onResume() {
        super.onResume();

        Session credentialsManager = getApp().getCredentialsManager();
        if (credentialsManager.hasSelectedGym()) {
            showContent();
        } else {
            ((MainNavigationActivity) getActivity()).navigateToDefaultScreen();
        }
    }
}
