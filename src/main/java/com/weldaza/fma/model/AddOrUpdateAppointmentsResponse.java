package com.weldaza.fma.model;

import androidx.annotation.StringRes;

import com.weldaza.mightypilates.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The answer to booking or cancelling an appointment: the appointment as stored, and the server's
 * messages when it was refused.
 */
public class AddOrUpdateAppointmentsResponse extends BaseMindBodyResponse {

    private List<Appointment> appointments = new ArrayList<>();
    private List<String> messages = new ArrayList<>();

    public void setAppointments(List<Appointment> appointments) {
        this.appointments = appointments;
    }

    /** The booked or cancelled appointment, or null when the answer has none. */
    public Appointment getAppointment() {
        return appointments == null || appointments.isEmpty() ? null : appointments.get(0);
    }

    /** The messages of the appointments that were refused. */
    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    /** The server's reason for a refusal: the appointments' messages, or else the answer's message. */
    public String getErrorString() {
        if (messages != null && !messages.isEmpty()) {
            return android.text.TextUtils.join(" ", messages);
        }
        return getMessage();
    }

    /**
     * The app's text for the answer: 0 when it succeeded, otherwise the string that explains the refusal
     * (read from the server's reason), {@code appointment_error_default} when the reason is not one of those.
     */
    @StringRes
    public int getHumanizedMessageResource() {
        if (isSuccess()) {
            return 0;
        }
        String error = getErrorString() == null ? "" : getErrorString().toLowerCase(Locale.US);
        if (error.contains("late cancel") && (error.contains("no visits") || error.contains("no remaining"))) {
            return R.string.appointment_late_cancel_no_visits;
        } else if (error.contains("late cancel")) {
            return R.string.appointment_late_cancel_warning_msg;
        } else if (error.contains("payment")) {
            return R.string.appointment_no_payment;
        } else if (error.contains("already booked")) {
            return R.string.class_error_client_already_booked;
        } else if (error.contains("time") && (error.contains("not available") || error.contains("invalid"))) {
            return R.string.appointment_invalid_time;
        }
        return R.string.appointment_error_default;
    }
}
