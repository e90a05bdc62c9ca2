package com.weldaza.fma.views;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.views.fragments.AuthenticationOptionsFragment;
import com.weldaza.mightypilates.R;

/**
 * Sign-in: first the choice between logging in, creating an account and cancelling, then the chosen
 * screen. It answers RESULT_OK once the member is signed in, RESULT_CANCELED otherwise.
 */
public class AuthenticationActivity extends FMAActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        if (savedInstanceState == null) {
            Fragment options = new AuthenticationOptionsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, options, options.getClass().getName())
                    .commit();
        }
    }

    /** Opens the log-in screen (true) or the create-account screen (false). */
    public void setLoginMode(boolean loginMode) {
        openFragment(loginMode ? NavigationTargets.login() : NavigationTargets.createAccount());
    }

    /**
     * Shows the screen over the current one; back returns to it. The screen is tagged with its class
     * name, so that the dialogs it opens can report back to it.
     */
    public void openFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, fragment.getClass().getName())
                .addToBackStack(null)
                .commit();
    }
}
