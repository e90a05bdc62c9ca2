/*
 * Draws five FontAwesome star icons in a row, choosing full, half or empty icons from the stored
 * rating. When the bar is editable, tapping a star sets the rating to that star's number. When it
 * is not editable, the stars are not clickable. setStarRating clamps the value and redraws every
 * star.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.weldaza.mightypilates.R;

/**
 * Five stars showing a review's rating. When it is editable, tapping a star sets the rating to it.
 */
public class StarBar extends LinearLayout {

    private static final int STAR_COUNT = 5;
    private static final int STAR_SIZE_DP = 20;

    private final ImageView[] stars = new ImageView[STAR_COUNT];
    private float starRating;
    private boolean editable;

    public StarBar(Context context) {
        this(context, null);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 2dp to pixels for each star's padding.
        int padding = Math.round(2 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < STAR_COUNT; i++) {
            final int value = i + 1;
            ImageView star = new ImageView(context);
            star.setPadding(padding, padding, padding, padding);
            // Each star captures its own number, 1 to 5, and sets the rating to it when the bar is
            // editable. Otherwise the click is passed on to the bar's own click handling.
            star.setOnClickListener(v -> {
                if (editable) {
                    setStarRating(value);
                } else {
                    performClick();
                }
            });
            // setOnClickListener makes a view clickable, so this must come after it. Stars stay
            // unclickable until setEditable(true).
            star.setClickable(false);
            stars[i] = star;
            addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        updateStars();
    }

    /** Shows the rating, 0 to 5; halves show as half stars. */
    public void setStarRating(float rating) {
        // Clamps the rating to the range 0 to 5. For example, 7 becomes 5 and -1 becomes 0.
        starRating = Math.max(0, Math.min(STAR_COUNT, rating));
        updateStars();
    }

    public float getStarRating() {
        return starRating;
    }

    /** Lets the member pick a rating by tapping a star. */
    public void setEditable(boolean editable) {
        this.editable = editable;
        for (ImageView star : stars) {
            star.setClickable(editable);
        }
    }

    private void updateStars() {
        int color = ContextCompat.getColor(getContext(), R.color.ratingStar);
        for (int i = 0; i < STAR_COUNT; i++) {
            FontAwesomeIcons icon;
            // For a rating of 3.5, stars 1 to 3 are full, star 4 is half because 3.5 >= 3.5, and
            // star 5 is empty. A rating of 3.4 leaves star 4 empty.
            if (starRating >= i + 1) {
                icon = FontAwesomeIcons.fa_star;
            } else if (starRating >= i + 0.5f) {
                icon = FontAwesomeIcons.fa_star_half_o;
            } else {
                icon = FontAwesomeIcons.fa_star_o;
            }
            stars[i].setImageDrawable(new IconDrawable(getContext(), icon).color(color).sizeDp(STAR_SIZE_DP));
            // The description is the star's own number, not the current rating.
            stars[i].setContentDescription(String.valueOf(i + 1));
        }
    }
}
