/*
 * Shows the tutorial overlay on a tutorialBackground colour at 80 percent alpha. Tapping anywhere
 * on it tells the application the tutorial was dismissed and then closes the activity.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.weldaza.fma.util.ColorUtils;
import com.weldaza.mightypilates.R;

public class TutorialActivity extends FMAActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        View tutorialView = findViewById(R.id.tutorial_view);
        int baseColor = ContextCompat.getColor(this, R.color.tutorialBackground);
        tutorialView.setBackgroundColor(ColorUtils.applyAlpha(baseColor, 0.8f));

        tutorialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the dismissal before finish, so the tutorial state is updated before the
                // activity closes.
                getApp().dismissTutorial();

                finish();
            }
        });
    }
}
