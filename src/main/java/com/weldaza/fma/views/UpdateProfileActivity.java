/*
 * Shows the profile update form by placing an UpdateAccountFragment under a toolbar, and tracks
 * how the screen ends. Two flags record the outcome: going back sets one and cancels the pending
 * update, while a finishActivity call with request code 45232 sets the other and returns
 * RESULT_OK. The screen reports both flags to analytics when it is destroyed.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.request.ApiManager;

import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.fragments.UpdateAccountFragment;
import com.weldaza.mightypilates.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Locale;

public class UpdateProfileActivity extends FMAActionBarActivity {
    /**
     * Set only in onBackPressed, so it stays false when the screen closes any other way.
     */
    private boolean dismissedByBack;
    private boolean completed;

    @Override
    public void finishActivity(int requestCode) {
        // Only this request code counts as completion; any other code goes to the default
        // handling.
        if(requestCode == 45232) {
            completed = true;
            this.setResult(Activity.RESULT_OK);
            finish();
        }
        else {
            super.finishActivity(requestCode);
        }
    }

    @Override
    public void onBackPressed() {
        dismissedByBack = true;

        // Cancels the pending update through ApiManager before the default back handling closes
        // the screen.
        ApiManager.getInstance().cancelUpdate(this);
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);

        Toolbar myChildToolbar =
                (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);

        ActionBar actionBar = getSupportActionBar();

        dismissedByBack = false;
        completed = false;

        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.update_profile_screen_title);

            actionBar.setDisplayHomeAsUpEnabled(false);

            actionBar.setHomeButtonEnabled(false);

            // In a right-to-left locale the back chevron points right so that it still points
            // toward the leading edge.
            boolean isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                    == ViewCompat.LAYOUT_DIRECTION_RTL;
            FontAwesomeIcons iconId = isRtl ? FontAwesomeIcons.fa_chevron_right : FontAwesomeIcons.fa_chevron_left;
            actionBar.setHomeAsUpIndicator(
                    new IconDrawable(this, iconId)
                            .colorRes(R.color.navigationBarItems)
                            .actionBarSize());

        }

        // When the activity is recreated, the fragment manager restores the existing fragment, so
        // adding it again would create a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_content, UpdateAccountFragment.newInstance(true));
            transaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both flags are false if the screen ended neither by back nor by completion.
        AnalyticsTracker.getInstance().trackEventArgs("(Login) | Required fields and liability waiver presented",
                "Dismissed", dismissedByBack,
                "Completed", completed
                );
    }
}
