/*
 * Lists the studio's enrolment series starting within the next 90 days, and enrols the member in a
 * tapped series after a confirmation dialog and a login check. The fragment starts the list
 * request itself and keeps it in a field while it runs. It cancels the request on pause, so a list
 * that never arrived is asked for again on resume. Enrolling goes through the presenter, whose
 * account-check callbacks offer the billing or profile screens. The result arrives in onEnrolled.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.weldaza.fma.domain.view.EnrollmentPresenter;
import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.soap.api.requests.EnrollmentsRequest;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.fma.views.adapters.ReservationAdapter;
import com.weldaza.mightypilates.R;

import app.session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The studio's enrolment series (courses booked as a whole); tapping one enrols the member in it.
 */
public class EnrollmentsFragment extends BaseFragment implements EnrollmentPresenter.EnrollmentView {

    // How far ahead the list reaches
    private static final int DAYS_AHEAD = 90;
    /**
     * Request code for the login screen opened when a signed-out member tries to enrol.
     */
    private static final int REQUEST_LOGIN = 47805;

    /**
     * Created once per fragment instance. It is detached on pause and given its callback again on
     * resume.
     */
    private EnrollmentPresenter presenter;
    /**
     * Non-null only while a list request is running. Both of its callbacks and onPause clear it.
     */
    private EnrollmentsRequest request;
    /**
     * Null until the first answer. An empty list means a failed or unsuccessful load, or no series
     * at all.
     */
    private List<ClassSchedule> enrollments;

    private TextView messageView;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new EnrollmentPresenter(this, getApp().getCredentialsManager(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enrollments, container, false);
        messageView = view.findViewById(R.id.enrollments_message);
        list = view.findViewById(R.id.enrollments_list);
        // Row positions match the enrollments list, because showEnrollments builds one row per
        // series in the same order.
        list.setOnItemClickListener((parent, row, position, id) -> confirmEnrollment(enrollments.get(position)));
        // Before the first answer this sets an empty adapter and leaves the message as it is.
        showEnrollments();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
        presenter.setCallback(this);

        // Progress is shown again for an enrolment still running. The list loads only when nothing
        // is loaded and no request is running.
        if (presenter.isLoading()) {
            getDialogHelper().showProgress();
        } else if (enrollments == null && request == null) {
            loadEnrollments();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getDialogHelper().hideProgress();
        presenter.onDetach();
        // The running list request is dropped and the field cleared, so the next onResume starts a
        // new one.
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    private void loadEnrollments() {
        // The range runs from today's local midnight to midnight 90 days later. For example, a
        // start of January 6 in a non-leap year gives an end of April 6 at 00:00.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, DAYS_AHEAD);

        getDialogHelper().showProgress();
        // The error callback comes first and the success callback second. Both clear the request,
        // so onResume can tell that nothing is running.
        request = new EnrollmentsRequest(start.getTime(), end.getTime(), error -> {
            request = null;
            getDialogHelper().hideProgress();
            enrollments = new ArrayList<>();
            showEnrollments();
            getDialogHelper().showError(error);
        }, response -> {
            request = null;
            getDialogHelper().hideProgress();
            // An unsuccessful response shows the empty message and raises no error dialog.
            enrollments = response.isSuccess() ? response.getEnrollments() : new ArrayList<>();
            showEnrollments();
        });
        request.enqueue();
    }

    /**
     * The message is set only once a list exists, to "empty" or to "choose one".
     */
    private void showEnrollments() {
        List<ReservationCellInfo> rows = new ArrayList<>();
        if (enrollments != null) {
            for (ClassSchedule schedule : enrollments) {
                ReservationCellInfo row = new ReservationCellInfo();
                row.setTitle(getName(schedule));
                row.setText(describe(schedule));
                row.setShowArrow(true);
                rows.add(row);
            }
            messageView.setText(enrollments.isEmpty() ? R.string.enrollments_empty : R.string.enrollments_choose);
        }
        list.setAdapter(new ReservationAdapter(getActivity(), rows));
    }

    /**
     * The tapped series is captured by the click handler and enrolled only if the member confirms.
     */
    private void confirmEnrollment(final ClassSchedule schedule) {
        getDialogHelper().showButtonDialog(getString(R.string.enrollment_confirm_title),
                getString(R.string.enrollment_confirm_message, getName(schedule), describe(schedule)),
                DialogHelper.createButtonLabels(getString(android.R.string.cancel), getString(R.string.enrollment_enroll_button), null),
                (dialog, which) -> {
                    // Any other button just closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        enroll(schedule);
                    }
                });
    }

    private void enroll(ClassSchedule schedule) {
        // A signed-out member is sent to log in and is not enrolled.
        if (!SessionManager.isLoggedIn()) {
            NavigationTargets.loginForResult(this, REQUEST_LOGIN);
            return;
        }
        getDialogHelper().showProgress();
        // The outcome arrives in onEnrolled or in one of the account-check callbacks below.
        presenter.enroll(schedule);
    }

    @Override
    public void onEnrolled(ClassSchedule schedule, AddClientsToEnrollmentsResponse response) {
        getDialogHelper().hideProgress();
        // The message view shows either the success text or the server's merged errors.
        if (response.isSuccess()) {
            String message = getString(R.string.enrollment_success_message, getName(schedule));
            messageView.setText(message);
            getDialogHelper().showConfirmation(getString(R.string.enrollment_confirm_title), message, null);
        } else {
            String reason = response.getMergedErrorMessages();
            messageView.setText(reason);
            // A failure with no server text falls back to a generic message that names the series.
            getDialogHelper().showError(new ApiException(TextUtils.isEmpty(reason)
                    ? getString(R.string.enrollment_failed_message, getName(schedule)) : reason));
        }
    }

    // region account checks
    @Override
    public void onError(Exception exception) {
        // Any enrolment error hides progress and is shown as it is.
        getDialogHelper().hideProgress();
        getDialogHelper().showError(exception);
    }

    @Override
    public void onBillingInfoRequired() {
        getDialogHelper().hideProgress();
        // Offers the billing info screen.
        offerScreen(R.string.booking_billing_info_required, NavigationTargets.billingInfoFragment());
    }

    @Override
    public void onSignedIn() {
        getDialogHelper().hideProgress();
        // Shows the account-not-verified notice.
        getDialogHelper().showConfirmation(getString(R.string.booking_attention_title),
                getString(R.string.booking_account_not_verified), null);
    }

    @Override
    public void onCancel() {
        getDialogHelper().hideProgress();
        // Offers the profile editor so the missing required fields can be filled in.
        offerScreen(R.string.booking_required_fields_missing, NavigationTargets.editProfile());
    }

    /**
     * Cancel dismisses the dialog. Confirming opens the given screen, but only when the host is an
     * FMAActivity.
     */
    private void offerScreen(@StringRes int message, final androidx.fragment.app.Fragment screen) {
        getDialogHelper().showButtonDialog(getString(R.string.booking_attention_title), getString(message),
                DialogHelper.createButtonLabels(getString(android.R.string.cancel), getString(R.string.booking_update_profile), null),
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE && getActivity() instanceof FMAActivity) {
                        ((FMAActivity) getActivity()).navigateTo(screen);
                    }
                });
    }
    // endregion

    private static String getName(ClassSchedule schedule) {
        // An empty name when the series has no class description.
        return schedule.getClassDescription() == null ? "" : schedule.getClassDescription().getName();
    }

    /** "Mon - Wed, 9:00 AM, Jan 6 - Feb 24" */
    private String describe(ClassSchedule schedule) {
        // Joins only the parts that exist, with ", ". For example, the days "Mon" and "Wed", a
        // 9:00 AM start and January 6 to February 24 give "Mon - Wed, 9:00 AM, Jan 6" with the
        // dates joined by the time-range string. With no parts the result is empty.
        List<String> parts = new ArrayList<>();
        if (!schedule.getDaysOfWeekString().isEmpty()) {
            // The days appear in the order of the map's key set.
            parts.add(TextUtils.join(" - ", schedule.getDaysOfWeekString().keySet()));
        }
        if (schedule.getStartTime() != null) {
            parts.add(DateFormats.getTimeFormat().format(schedule.getStartTime()));
        }
        if (schedule.getStartDate() != null) {
            SimpleDateFormat day = new SimpleDateFormat("MMM d", Locale.getDefault());
            // With no end date, only the start date is shown.
            parts.add(schedule.getEndDate() == null ? day.format(schedule.getStartDate())
                    : getString(R.string.reservation_time_range, day.format(schedule.getStartDate()),
                    day.format(schedule.getEndDate())));
        }
        return TextUtils.join(", ", parts);
    }
}
