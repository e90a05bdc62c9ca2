/*
 * Shows a dialog where the member picks stars and writes a review for a visit, then posts it.
 * Submitting posts a VisitReview and, on success, reads the member's reviews back into
 * ApiManager's rating cache. finish then hands the callback the cached rating for this visit, or
 * null if that read fails, and dismisses. The visit and rating travel as JSON in the arguments so
 * onCreate can restore them. The callback and dismiss listener are held only in fields.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.api.request.ApiManager;
import app.api.request.RequestManager;

import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.widgets.StarBar;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.domain.Rating;
import com.mindbodyonline.domain.apiModels.VisitReview;

import core.logging.Logger;

/**
 * Lets the member rate (1 to 5 stars) and review a visit that has ended, or change their review. The
 * review is posted to the Connect API; the member's reviews are then read again into the rating cache, and
 * the callback gets the stored review.
 */
public class RateReviewDialog extends DialogFragment {

    private static final String ARG_VISIT = "RateReviewDialog.ARG_VISIT";
    private static final String ARG_RATING = "RateReviewDialog.ARG_RATING";
    private static final String ARG_FROM_REMINDER = "RateReviewDialog.ARG_FROM_REMINDER";

    /**
     * Set directly by newInstance, or restored by onCreate from the JSON in the arguments when the
     * fragment is re-created.
     */
    private Visit visit;
    private Rating rating;
    private boolean fromReminder;
    private TaskCallback<Rating> callback;
    private DialogInterface.OnDismissListener dismissListener;

    private StarBar starBar;
    private EditText reviewText;
    /**
     * True from the moment a post starts until it fails or finish runs. submit returns early while
     * it is set.
     */
    private boolean submitting;

    public static RateReviewDialog newInstance(Visit visit, Rating rating, TaskCallback<Rating> callback) {
        return newInstance(visit, rating, callback, null, false);
    }

    /**
     * @param dismissListener told when the dialog goes away, whether or not a review was saved
     * @param fromReminder    whether the member came from the review reminder notification
     */
    public static RateReviewDialog newInstance(Visit visit, Rating rating, TaskCallback<Rating> callback,
                                               DialogInterface.OnDismissListener dismissListener,
                                               boolean fromReminder) {
        RateReviewDialog dialog = new RateReviewDialog();
        Bundle args = new Bundle();
        // Kept as JSON so the visit and review outlive re-creation, when the fields set below
        // start out empty again.
        args.putString(ARG_VISIT, JsonUtils.toJson(visit));
        if (rating != null) {
            args.putString(ARG_RATING, JsonUtils.toJson(rating));
        }
        args.putBoolean(ARG_FROM_REMINDER, fromReminder);
        dialog.setArguments(args);
        dialog.visit = visit;
        dialog.rating = rating;
        dialog.callback = callback;
        dialog.dismissListener = dismissListener;
        dialog.fromReminder = fromReminder;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fragment made by newInstance already holds its visit, so the arguments are read only
        // when that field is empty.
        if (visit == null && args != null) {
            // re-created by the fragment manager: the visit and review come back from the arguments
            visit = JsonUtils.fromJson(args.getString(ARG_VISIT), Visit.class);
            String ratingJson = args.getString(ARG_RATING);
            rating = ratingJson == null ? null : JsonUtils.fromJson(ratingJson, Rating.class);
            fromReminder = args.getBoolean(ARG_FROM_REMINDER);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_rate_review, null);
        TextView visitName = view.findViewById(R.id.rate_review_visit_name);
        starBar = view.findViewById(R.id.rate_review_stars);
        reviewText = view.findViewById(R.id.rate_review_text);

        visitName.setText(visit == null || visit.getName() == null ? "" : Html.fromHtml(visit.getName()));
        starBar.setEditable(true);
        // The old review is written into the views only on first creation. A re-created dialog
        // keeps what its views already show.
        if (savedInstanceState == null && rating != null) {
            starBar.setStarRating(rating.getRating());
            reviewText.setText(rating.getReviewText());
        }

        // The title asks for a new review when there is no rating, and for an edit when one
        // exists.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(rating == null ? R.string.rate_review_button : R.string.edit_review_button)
                .setView(view)
                .setPositiveButton(R.string.rate_review_submit, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // the submit button stays on the dialog until the review is stored
        dialog.setOnShowListener(shown -> {
            // getButton returns the button only after the dialog is shown, which is why the click
            // handler is attached in the show listener.
            Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            submit.setOnClickListener(v -> submit(submit));
        });
        return dialog;
    }

    private void submit(Button submit) {
        if (submitting || visit == null) {
            return;
        }
        // Rounds to the nearest whole star: 3.5 becomes 4, and 0.4 becomes 0, which the check
        // below rejects with a toast.
        int stars = Math.round(starBar.getStarRating());
        if (stars < 1) {
            Toast.makeText(requireContext(), R.string.rate_review_choose_stars, Toast.LENGTH_SHORT).show();
            return;
        }

        // Setting the flag and disabling the button before the request keeps a double tap from
        // posting twice.
        submitting = true;
        submit.setEnabled(false);
        String text = reviewText.getText().toString().trim();
        VisitReview review = new VisitReview(visit.getId(), stars, text);
        RequestManager.getInstance().getRatingService().postVisitReview(review,
                response -> {
                    AnalyticsTracker.getInstance().trackEventArgs("(Rate and Review) | Review submitted",
                            "Rating", stars, "From reminder", fromReminder);
                    // The post's response is not used. The stored review is read back through
                    // reloadRatings instead.
                    reloadRatings();
                },
                error -> {
                    // A failed post restores the flag and the button so the member can try again.
                    // The toast is shown only while the fragment is attached, since requireContext
                    // throws otherwise.
                    submitting = false;
                    submit.setEnabled(true);
                    Logger.logError(error, "Posting the review failed");
                    if (isAdded()) {
                        Toast.makeText(requireContext(), R.string.rate_review_error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /** Reads the member's reviews again, so that the list shows the stored review. */
    private void reloadRatings() {
        // The id used to look up this visit's rating in the cache once the reload returns.
        final long visitId = visit.getId();
        RequestManager.getInstance().getRatingService().getCurrentUserRatings(
                ratings -> {
                    ApiManager.getRatingCache().cacheRatings(ratings);
                    finish(ApiManager.getRatingCache().getRating(visitId));
                },
                error -> {
                    Logger.logError(error, "Reading the reviews failed");
                    // A failed reload still closes the dialog, and the callback gets null even
                    // though the post itself succeeded.
                    finish(null);
                });
    }

    /**
     * The callback runs even when the fragment is no longer attached. dismissAllowingStateLoss
     * lets the dismissal go through after the activity has saved its state.
     */
    private void finish(Rating stored) {
        submitting = false;
        if (callback != null) {
            callback.onTaskComplete(stored);
        }
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards every dismissal, whether the review was stored, cancelled or the dialog was
        // closed another way.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
