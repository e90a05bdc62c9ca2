package com.weldaza.fma.views;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.api.request.RequestManager;

import com.weldaza.fma.Application;
import com.weldaza.mightypilates.R;

/**
 * The app's base activity: it reaches the Application, and shows screens (fragments) in its
 * {@code fragment_container}.
 */
public class FMAActivity extends AppCompatActivity {

    public Application getApp() {
        return (Application) getApplication();
    }

    /** Shows the screen over the current one; back returns to the current one. Its tag is its class name. */
    public void navigateTo(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, fragment.getClass().getName())
                .addToBackStack(null)
                .commit();
    }

    public void navigateBack() {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RequestManager.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (RequestManager.getCurrentActivity() == this) {
            RequestManager.setCurrentActivity(null);
        }
    }
}
