/*
 * Lists past and upcoming visits under day headers. Each row shows staff, location, name and time
 * range. A visit that has ended and has a non-zero id also gets a rate/review button and, if
 * rated, stars read from the rating cache. Tapping either one opens RateReviewDialog with a
 * RatingCallback. When the rating task completes, that callback rebinds the same holder and
 * refreshes the whole adapter. showStaff and hideRateReview are fixed at construction and apply to
 * every row.
 */
package com.weldaza.fma.views.adapters;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.api.request.ApiManager;

import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.ViewUtils;
import com.weldaza.fma.views.fragments.dialogs.RateReviewDialog;
import com.weldaza.fma.views.widgets.StarBar;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.Rating;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class MyAttendanceAdapter extends SectionedAdapter<Visit> {

    private final DateFormat dateFormat = DateFormats.getTimeFormat();
    private FragmentActivity activity;
    private boolean showStaff;
    private final boolean hideRateReview;

    public MyAttendanceAdapter(FragmentActivity activity, List<Visit> visits, boolean showStaff, boolean hideRateReview) {
        super(
                activity,
                R.layout.collapsible_header_row,
                android.R.id.text1,
                visits,
                new SectionTitleProvider<Visit>() {
                    // Uses the weekday, month and day in the default locale, upper-cased. Visits
                    // without a start time get an empty title.
                    private DateFormat dayFormat = new SimpleDateFormat("EEEE / MMMM d");

                    @Override
                    public String getSectionTitle(Visit visit) {
                        String value = "";
                        if (visit.getStartDateTime() != null) {
                            value = dayFormat.format(visit.getStartDateTime()).toUpperCase();
                        }

                        return value;
                    }

                }
        );
        this.showStaff = showStaff;
        this.hideRateReview = hideRateReview;
        this.activity = activity;
    }

    @Override
    protected AttendanceViewHolder createViewHolder(int type, View itemView) {
        // Every item row uses this one holder class, whatever the type.
        return new AttendanceViewHolder(itemView);
    }

    @Override
    protected void bindViewHolder(int position, RecyclerView.ViewHolder holder, int type) {
        Visit item = getItem(position);
        ((AttendanceViewHolder) holder).bindVisit(item);
    }

    @Override
    protected int getItemLayout(int position) {
        return R.layout.profile_myattendance_row;
    }

    @Override
    protected CharSequence getEmptyMessage() {
        // No empty-section message is supplied to the base adapter.
        return null;
    }

    class AttendanceViewHolder extends RecyclerView.ViewHolder {
        // outer adapter, refreshed by RatingCallback
        final MyAttendanceAdapter adapter = MyAttendanceAdapter.this;
        private TextView staffName;
        private TextView visitName;
        private TextView visitTime;
        private TextView visitLocation;
        private Button rateButton;
        private StarBar ratingBar;

        AttendanceViewHolder(View itemView) {
            super(itemView);
            staffName = itemView.findViewById(R.id.visit_staff);
            visitName = itemView.findViewById(R.id.visit_name);
            visitTime = itemView.findViewById(R.id.visit_time);
            visitLocation = itemView.findViewById(R.id.visit_location);
            rateButton = itemView.findViewById(R.id.rate_review_button);
            ratingBar = itemView.findViewById(R.id.rate_review_starbar);
            ViewUtils.setButtonColor(rateButton, ContextCompat.getColor(getContext(), R.color.successAction));
        }

        /**
         * Sets up the rating UI for a visit already known to be rateable. The button reads "rate"
         * when the cache has no rating, and "edit" with the star bar showing when it has one.
         */
        void bindRating(Visit visit) {
            final View.OnClickListener listener = v -> {
                // The cache is read again when tapped, so the dialog starts from the latest cached
                // rating rather than the one seen at bind time.
                final Rating rating = ApiManager.getRatingCache().getRating(visit.getId());
                RateReviewDialog.newInstance(visit, rating,
                        new RatingCallback(AttendanceViewHolder.this, visit))
                        .show(activity.getSupportFragmentManager(), "RateReviewDialog");

                AnalyticsTracker.getInstance().trackEventArgs("(My Attendance) | Rate and review tapped");
            };

            rateButton.setVisibility(View.VISIBLE);
            rateButton.setOnClickListener(listener);
            // Re-enabled on every bind because the holder may be recycled.
            rateButton.setEnabled(true);

            rateButton.setOnClickListener(listener);
            rateButton.setVisibility(View.VISIBLE);

            final Rating rating = ApiManager.getRatingCache().getRating(visit.getId());
            if (rating == null) {
                ratingBar.setVisibility(View.GONE);
                rateButton.setText(R.string.rate_review_button);
            }else {
                rateButton.setText(R.string.edit_review_button);
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setStarRating(rating.getRating());
                // When a rating exists, tapping the stars opens the same dialog as the button.
                ratingBar.setOnClickListener(listener);
            }
        }

        void bindVisit(final Visit visit) {
            // Staff appear only when enabled for the adapter and the visit has a staff member with
            // a non-empty name.
            if (MyAttendanceAdapter.this.showStaff && visit.getStaff() != null && !TextUtils.isEmpty(visit.getStaff().getName())) {
                staffName.setVisibility(View.VISIBLE);
                staffName.setText(visit.getStaff().getName());
            } else {
                staffName.setVisibility(View.GONE);
            }

            if (visit.getLocation() != null) {
                visitLocation.setText(visit.getLocation().getName());
            } else {
                visitLocation.setText(null);
            }

            // Visit names may contain HTML markup, which is rendered rather than shown as raw
            // tags.
            visitName.setText(Html.fromHtml(visit.getName()));

            String timeString = "";
            // A visit marked TBD, or with no start, shows the TBD string. A start with no end
            // shows one time. Otherwise it shows "start - end".
            if (!visit.isVisitTimeTBD() && visit.getStartDateTime() != null) {
                if (visit.getEndDateTime() == null) {
                    timeString = dateFormat.format(visit.getStartDateTime());
                } else {
                    timeString = String.format("%s - %s", dateFormat.format(visit.getStartDateTime()), dateFormat.format(visit.getEndDateTime()));
                }
                visitTime.setText(timeString);
            } else {
                visitTime.setText(R.string.enrollment_time_tbd);
            }

            // An id of 0 means there is nothing to rate. A visit counts as past only if it has an
            // end time before now, so visits with no end time never show rating UI.
            boolean bindRating = visit.getId() != 0;
            boolean isPastDate = visit.getEndDateTime() != null && visit.getEndDateTime().getTime() < System.currentTimeMillis();
            if (hideRateReview || !bindRating || !isPastDate) {
                hideRating();
            }else {
                bindRating(visit);
            }
        }

        /**
         * Clears the listener so a recycled row cannot open the dialog for the visit it showed
         * before.
         */
        void hideRating() {
            rateButton.setVisibility(View.GONE);
            rateButton.setOnClickListener(null);
            ratingBar.setVisibility(View.GONE);
        }
    }
}
