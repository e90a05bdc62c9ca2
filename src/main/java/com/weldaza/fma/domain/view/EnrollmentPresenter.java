/*
 * Enrolls the client in a class schedule. enroll picks the cancellable date, and enrollInSchedule
 * builds an EnrollmentRequest with the email-confirmation preference and stores it. submit later
 * enqueues that stored request. Both request callbacks clear the stored request, stop loading,
 * notify the view if one is attached and log a booking analytics event.
 */
package com.weldaza.fma.domain.view;

import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.network.service.request.EnrollmentRequest;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.error.ApiException;
import com.weldaza.mightypilates.R;

import java.util.Calendar;
import java.util.Date;

public class EnrollmentPresenter extends ClientAccessDomain<AddClientsToEnrollmentsResponse, EnrollmentPresenter.EnrollmentView> {

    /**
     * Set by enrollInSchedule and reset to null by either request callback, so submit only
     * enqueues a request that has not yet finished.
     */
    private EnrollmentRequest pendingEnrollment;

    public EnrollmentPresenter(Fragment fragment, Session session, EnrollmentView callback) {
        super(fragment, session, callback);
    }

    @Override
    protected void submit() {
        if (pendingEnrollment != null) {
            setLoading(true);
            pendingEnrollment.enqueue();
        } else {
            // With no pending request, loading is switched off and the view gets a retry error
            // instead of nothing happening.
            setLoading(false);
            if (getCallback() != null) {
                ApiException exception = new ApiException(
                        Application.getInstance().getString(R.string.retry));
                getCallback().onError(exception);
            }
        }
    }

    protected void enrollInSchedule(ClassSchedule classSchedule, Date futureCancellableDate) {
        // The preference defaults to true, so confirmation emails are requested unless the user
        // has turned them off.
        boolean isEmailConfirmationEnabled = PreferenceManager.getDefaultSharedPreferences(
                Application.getInstance()).getBoolean(
                Application.getInstance().getString(R.string.preference_key_email_confirmation),
                true);

        pendingEnrollment = new EnrollmentRequest(classSchedule.getId(), futureCancellableDate, isEmailConfirmationEnabled, (exception) -> {
            setLoading(false);
            // Cleared on failure so a later submit cannot enqueue a request that already finished;
            // the success callback does the same.
            pendingEnrollment = null;

            if (getCallback() != null) {
                getCallback().onError(exception);
            }
            
            AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked", new Object[]{
                "Booking Type", "Enrollment", "Booking status", "Failure",
                "Enrollment Instance ID", classSchedule.getId(), "Is waitlist", false, "Error", true});
        }, (response) -> {
            pendingEnrollment = null;
            setLoading(false);

            if (getCallback() != null) {
                getCallback().onEnrolled(classSchedule, response);
            }
            AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Booked", new Object[]{
                "Booking Type", "Enrollment", "Booking status", "Success",
                "Enrollment Instance ID", classSchedule.getId(), "Is waitlist", false, "Error", false});
        });

        verifyAndStart();
    }

    public void enroll(ClassSchedule schedule) {
        // For example, a class starting tomorrow is enrolled with a null date, while one that
        // started an hour ago gets the current time.
        Calendar now = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(schedule.getStartDate());
        Date futureCancellableDate = now.getTime();
        // A schedule that has not started yet is enrolled without a date; otherwise from now on
        if (now.before(startDate))
            futureCancellableDate = null;
        enrollInSchedule(schedule, futureCancellableDate);
    }


    /**
     * onEnrolled receives the schedule together with the server response, while failures reach the
     * view through onError.
     */
    public interface EnrollmentView extends ViewCallback {
        void onEnrolled(ClassSchedule schedule, AddClientsToEnrollmentsResponse response);
    }
}
