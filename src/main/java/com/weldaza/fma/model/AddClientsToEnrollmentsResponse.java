package com.weldaza.fma.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to enrolling the member in an enrolment series: for each series whether the member was
 * added, and the server's messages where not.
 */
public class AddClientsToEnrollmentsResponse extends BaseMindBodyResponse {

    private List<Enrollment> enrollments = new ArrayList<>();

    public List<Enrollment> getEnrollments() {
        return enrollments;
    }

    public void setEnrollments(List<Enrollment> enrollments) {
        this.enrollments = enrollments;
    }

    /** Every message of the series the member was not added to, one per line. */
    public String getMergedErrorMessages() {
        List<String> errors = new ArrayList<>();
        for (Enrollment enrollment : enrollments) {
            if (!enrollment.isAdded() && enrollment.getMessages() != null) {
                errors.addAll(enrollment.getMessages());
            }
        }
        if (errors.isEmpty() && !isSuccess() && getMessage() != null) {
            errors.add(getMessage());
        }
        return TextUtils.join("\n", errors);
    }

    /** One series of the answer. */
    public static class Enrollment {

        private String action;
        private List<String> messages = new ArrayList<>();

        /** "Added" when the member was enrolled, "Failed" when not. */
        public String getAction() {
            return action;
        }

        public boolean isAdded() {
            return "Added".equals(action);
        }

        public List<String> getMessages() {
            return messages;
        }
    }
}
