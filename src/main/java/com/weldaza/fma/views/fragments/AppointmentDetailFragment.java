/*
 * Shows one appointment slot and works in one of two modes, chosen by whether a visit was passed
 * in. With no visit, it loads the slot's bookable times through the booking domain, lists them,
 * and books a tapped time after a confirmation dialog and a login check. With a visit, or once a
 * booking succeeds, it hides the times and notes and offers a cancel button that first needs the
 * visit's cancel status. The booking domain reports back through this fragment's callbacks. It is
 * detached in onPause and given its callback again in onResume, which also shows progress again if
 * a request is still running. The times, visit and cancelStatus fields hold what is known so far,
 * and onResume uses them to decide what to request.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.weldaza.fma.domain.view.AppointmentBookingDomain;
import com.weldaza.fma.domain.view.VisitCancelController;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.fma.views.adapters.ReservationAdapter;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.domain.VisitCancelStatus;
import com.mindbodyonline.domain.apiModels.VisitCancelModel;

import app.session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An appointment slot of the schedule: its bookable times, booked with a tap. Opened with the member's
 * booked appointment (a visit), it offers to cancel it instead.
 */
public class AppointmentDetailFragment extends BaseFragment implements AppointmentBookingDomain.AppointmentCallback,
        VisitCancelController.VisitCancelListener {

    /**
     * The slot travels as a Parcelable. The visit travels as a JSON string and is parsed again in
     * onCreate.
     */
    private static final String ARG_ITEM = "AppointmentDetailFragment.ARG_ITEM";
    private static final String ARG_VISIT = "AppointmentDetailFragment.ARG_VISIT";

    /**
     * Request code for the login screen opened when a signed-out member tries to book.
     */
    private static final int REQUEST_LOGIN = 47803;

    private ScheduleItem item;
    // The booked appointment; null while booking one
    private Visit visit;

    private AppointmentBookingDomain bookingDomain;
    /**
     * Null until the first load ends, which is what makes onResume load the times. Afterwards it
     * is never null: it becomes an empty list on an error or a null result.
     */
    private List<Time> times;
    /**
     * Null until known. It is set from the server's answer, or to CANCELLABLE when the status
     * cannot be fetched or a booking has just been made, so onResume asks for it at most once per
     * loss.
     */
    private VisitCancelStatus cancelStatus;

    private TextView messageView;
    private EditText notesView;
    private Button cancelButton;
    private ListView timesList;

    /**
     * The visit is optional. When it is null, no visit argument is written, and onCreate reads it
     * back as null.
     */
    public static AppointmentDetailFragment newInstance(ScheduleItem item, Visit visit) {
        AppointmentDetailFragment fragment = new AppointmentDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        if (visit != null) {
            args.putString(ARG_VISIT, JsonUtils.toJson(visit));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = getArguments().getParcelable(ARG_ITEM);
        String visitJson = getArguments().getString(ARG_VISIT);
        visit = visitJson == null ? null : JsonUtils.fromJson(visitJson, Visit.class);

        // Created once per fragment instance and reused across pause and resume.
        bookingDomain = new AppointmentBookingDomain(this, getApp().getCredentialsManager(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_detail, container, false);

        ((TextView) view.findViewById(R.id.appointment_name)).setText(getName());
        ((TextView) view.findViewById(R.id.appointment_time)).setText(formatRange(item.getStartDateTime(),
                item.getEndDateTime()));
        // Staff and location rows disappear when the slot has no staff member or location.
        setOptionalText((TextView) view.findViewById(R.id.appointment_staff),
                item.getStaff() == null ? null : item.getStaff().getName());
        setOptionalText((TextView) view.findViewById(R.id.appointment_location),
                item.getLocation() == null ? null : item.getLocation().getName());

        messageView = view.findViewById(R.id.appointment_message);
        notesView = view.findViewById(R.id.appointment_notes);
        cancelButton = view.findViewById(R.id.appointment_cancel_button);
        timesList = view.findViewById(R.id.appointment_times);

        // Cancel mode when a visit is known, otherwise booking mode.
        if (visit != null) {
            showCancel();
        } else {
            // Row positions match the times list, because showTimes builds one row per time in the
            // same order.
            timesList.setOnItemClickListener((parent, row, position, id) -> confirmBooking(times.get(position)));
            // Before the times load, this sets an empty adapter and leaves the message as it is.
            showTimes();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is set again each time because onPause detaches the domain.
        bookingDomain.onResume();
        bookingDomain.setCallback(this);

        // A request still running only needs its progress shown again. Otherwise the times load
        // once in booking mode, or the cancel status is fetched once in cancel mode.
        if (bookingDomain.isLoading()) {
            getDialogHelper().showProgress();
        } else if (visit == null && times == null) {
            loadTimes();
        } else if (visit != null && cancelStatus == null) {
            if (visit.getLocation() != null) {
                // The result arrives in onSuccess or onCancelStatusError.
                bookingDomain.loadVisit(visit, this);
            } else {
                // No site to ask: a normal cancel is offered, the server still refuses a late one
                cancelStatus = VisitCancelStatus.CANCELLABLE;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Progress is hidden and the domain detached, so no callback reaches the fragment while it
        // is paused.
        getDialogHelper().hideProgress();
        bookingDomain.onDetach();
    }

    // region booking
    private void loadTimes() {
        getDialogHelper().showProgress();
        bookingDomain.loadSessionTimes(item);
    }

    private void showTimes() {
        // The message is only set once times exist, to "no times" for an empty list or "choose a
        // time" otherwise.
        List<ReservationCellInfo> rows = new ArrayList<>();
        if (times != null) {
            for (Time time : times) {
                ReservationCellInfo row = new ReservationCellInfo();
                row.setTitle(DateFormats.getTimeFormat().format(time.getStartDateTime()));
                row.setText(item.getStaff() == null ? null : item.getStaff().getName());
                row.setShowArrow(true);
                rows.add(row);
            }
            messageView.setText(times.isEmpty() ? R.string.appointment_no_times : R.string.appointment_choose_time);
        }
        timesList.setAdapter(new ReservationAdapter(getActivity(), rows));
    }

    /**
     * The chosen time is captured by the dialog's click handler and booked only if the member
     * confirms.
     */
    private void confirmBooking(final Time time) {
        String message = getString(R.string.appointment_book_confirm, getName(),
                formatRange(time.getStartDateTime(), time.getEndDateTime()));
        getDialogHelper().showButtonDialog(getString(R.string.appointment_book_title), message,
                DialogHelper.createButtonLabels(getString(android.R.string.cancel),
                        getString(R.string.appointment_book_button), null),
                (dialog, which) -> {
                    // Any other button just closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        book(time);
                    }
                });
    }

    private void book(Time time) {
        // A signed-out member is sent to log in and nothing is booked.
        if (!SessionManager.isLoggedIn()) {
            NavigationTargets.loginForResult(this, REQUEST_LOGIN);
            return;
        }
        getDialogHelper().showProgress();
        // Books at the chosen start time and sends whatever the member typed as notes.
        bookingDomain.bookWithResources(item, time.getStartDateTime(), notesView.getText().toString());
    }

    @Override
    public void onTimesLoaded(List<Time> times) {
        getDialogHelper().hideProgress();
        // A null result is stored as an empty list, which shows the "no times" message and stops
        // onResume from loading again.
        this.times = times == null ? new ArrayList<>() : times;
        showTimes();
    }

    @Override
    public void onTimesError(Exception e) {
        getDialogHelper().hideProgress();
        // An error also leaves an empty list, so the screen shows "no times" under the error
        // dialog instead of retrying.
        times = new ArrayList<>();
        showTimes();
        getDialogHelper().showError(e);
    }

    @Override
    public void onAppointmentBooked(Appointment appointment) {
        getDialogHelper().hideProgress();
        // The booked range is left empty when the appointment or its start time is missing.
        Date start = appointment != null && appointment.getStartDateTime() != null ? appointment.getStartDateTime() : null;
        String message = getString(R.string.appointment_booked_message, getName(),
                start == null ? "" : formatRange(start, appointment.getEndDateTime()));
        messageView.setText(message);
        notesView.setText(null);
        // A visit holding only the appointment ID and name is built here, turning the screen into
        // cancel mode for the new booking. Its status is taken as CANCELLABLE without asking the
        // server.
        if (appointment != null) {
            // The booked appointment stays on screen, to be cancelled from here
            visit = new Visit();
            visit.setAppointmentID(appointment.getId());
            visit.setName(getName());
            cancelStatus = VisitCancelStatus.CANCELLABLE;
            showCancel();
        }
        getDialogHelper().showConfirmation(getString(R.string.appointment_booked_title), message, null);
    }

    /**
     * Hides the booking controls and wires the cancel button, for both a passed-in visit and a
     * fresh booking.
     */
    private void showCancel() {
        notesView.setVisibility(View.GONE);
        timesList.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(v -> confirmCancel());
    }

    @Override
    public void onPaymentRequired(Appointment appointment) {
        getDialogHelper().hideProgress();
        // Payment is only reported; the screen stays in booking mode.
        String message = getString(R.string.appointment_no_payment, getName());
        messageView.setText(message);
        getDialogHelper().showConfirmation(getString(R.string.appointment_payment_required_title), message, null);
    }
    // endregion

    // region cancelling
    @Override
    public void onSuccess(VisitCancelModel visitCancelModel) {
        // The server's number is used as an index into the enum's constants. Any value outside the
        // range, such as -1, falls back to CANCELLABLE.
        VisitCancelStatus[] statuses = VisitCancelStatus.values();
        int status = visitCancelModel.isCancellable;
        cancelStatus = status >= 0 && status < statuses.length ? statuses[status] : VisitCancelStatus.CANCELLABLE;
        // Only NOT_CANCELLABLE disables the button; the other statuses keep it enabled.
        if (cancelStatus == VisitCancelStatus.NOT_CANCELLABLE) {
            cancelButton.setEnabled(false);
            messageView.setText(R.string.appointment_cannot_cancel);
        }
    }

    @Override
    public void onCancelStatusError(Exception error) {
        // Without the cancel status the member may still ask for a normal cancel
        cancelStatus = VisitCancelStatus.CANCELLABLE;
    }

    private void confirmCancel() {
        // A late-cancellable visit gets the late-cancel warning instead of the plain confirmation.
        boolean late = cancelStatus == VisitCancelStatus.CANCELLABLE_LATE;
        String message = late ? getString(R.string.appointment_late_cancel_warning_msg)
                : getString(R.string.appointment_cancel_confirm, getName());
        askToCancel(message, late);
    }

    /**
     * The late flag set here travels with the cancel request, so a confirmed late warning asks for
     * a late cancel.
     */
    private void askToCancel(String message, final boolean late) {
        getDialogHelper().showButtonDialog(getString(R.string.appointment_cancel_title), message,
                DialogHelper.createButtonLabels(getString(R.string.appointment_keep),
                        getString(R.string.appointment_cancel_button), null),
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        getDialogHelper().showProgress();
                        bookingDomain.cancelVisit(visit, late);
                    }
                });
    }

    @Override
    public void showErrorResource(@StringRes int errorResource) {
        getDialogHelper().hideProgress();
        // When the server answers with the late-cancel warning, the member is asked again, this
        // time for a late cancel.
        if (errorResource == R.string.appointment_late_cancel_warning_msg) {
            // The server asks for a late cancel
            askToCancel(getString(errorResource), true);
        } else {
            getDialogHelper().showConfirmation(getString(R.string.appointment_cancel_title), getString(errorResource), null);
        }
    }

    @Override
    public void onAppointmentCancelled(Appointment appointment) {
        getDialogHelper().hideProgress();
        String message = getString(R.string.appointment_cancelled_message, getName());
        messageView.setText(message);
        // The button is disabled so the same visit cannot be cancelled twice while the
        // confirmation is up.
        cancelButton.setEnabled(false);
        // Closing the confirmation leaves the screen, but only inside an FMAActivity.
        getDialogHelper().showConfirmation(getString(R.string.appointment_cancel_title), message, (dialog, which) -> {
            if (getActivity() instanceof FMAActivity) {
                ((FMAActivity) getActivity()).navigateBack();
            }
        });
    }

    @Override
    public void onCancelError(Exception e) {
        getDialogHelper().hideProgress();
        // Without an exception only the progress is hidden, and no error is shown.
        if (e != null) {
            getDialogHelper().showError(e);
        }
    }
    // endregion

    // region account checks
    @Override
    public void onError(Exception exception) {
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

    private String getName() {
        // An empty name when the slot has no session type.
        return item.getSessionType() == null ? "" : item.getSessionType().getName();
    }

    /** "Monday, January 6, 9:00 AM - 10:00 AM" */
    private String formatRange(Date start, Date end) {
        // With no start time the whole range is empty, even when an end time exists.
        if (start == null) {
            return "";
        }
        // For example, a start of Monday, January 6 at 9:00 AM and an end of 10:00 AM give
        // "Monday, January 6, " followed by both times joined by the time-range string. With no
        // end time, only the start time follows the date.
        String day = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(start);
        String time = DateFormats.getTimeFormat().format(start);
        if (end != null) {
            time = getString(R.string.reservation_time_range, time, DateFormats.getTimeFormat().format(end));
        }
        return day + ", " + time;
    }

    /**
     * A null text hides the view. An empty string keeps it visible.
     */
    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
