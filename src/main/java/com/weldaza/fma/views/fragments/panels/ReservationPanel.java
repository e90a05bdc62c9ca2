/*
 * Fills the header of the booking screen from a class. The constructor looks up the five text
 * views once, and bind writes the name, date, time range, instructor and location into them. The
 * date and time are skipped when the class has no start date. The instructor and location rows are
 * hidden when there is nothing to show. The fragment supplies strings and a context, so bind needs
 * it attached.
 */
package com.weldaza.fma.views.fragments.panels;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.DateFormats;
import com.mindbodyonline.domain.ClassTypeObject;

import com.weldaza.mightypilates.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The head of the recurring booking screen: the class's name, day and time, instructor and location.
 */
public class ReservationPanel {

    private final Fragment fragment;
    private final TextView nameView;
    private final TextView dateView;
    private final TextView timeView;
    private final TextView staffView;
    private final TextView locationView;

    public ReservationPanel(Fragment fragment, View view) {
        this.fragment = fragment;
        nameView = view.findViewById(R.id.reservation_class_name);
        dateView = view.findViewById(R.id.reservation_class_date);
        timeView = view.findViewById(R.id.reservation_class_time);
        staffView = view.findViewById(R.id.reservation_class_staff);
        locationView = view.findViewById(R.id.reservation_class_location);
    }

    /**
     * @param showSubstituteInRed the studio marks a substitute instructor in red
     */
    public void bind(ClassTypeObject classObject, GymSettings settings, boolean showSubstituteInRed) {
        // A null class leaves every view as it was.
        if (classObject == null) {
            return;
        }
        nameView.setText(classObject.getName());

        if (classObject.getStartDate() != null) {
            // Full weekday name, full month name and the day of the month without a leading zero,
            // in the device locale.
            dateView.setText(new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(classObject.getStartDate()));
            String time = DateFormats.getTimeFormat().format(classObject.getStartDate());
            // Without an end date, the line shows only the start time. With one, both times go
            // into the range string.
            if (classObject.getEndDate() != null) {
                time = fragment.getString(R.string.reservation_time_range, time,
                        DateFormats.getTimeFormat().format(classObject.getEndDate()));
            }
            timeView.setText(time);
        }

        // Null settings count as allowing the name. The row is hidden when the settings forbid it
        // or the staff member or their name is missing.
        boolean showStaff = (settings == null || settings.isInstructorNameAvailable())
                && classObject.getStaff() != null && classObject.getStaff().getName() != null;
        staffView.setVisibility(showStaff ? View.VISIBLE : View.GONE);
        if (showStaff) {
            staffView.setText(classObject.getStaff().getName());
            // Red is used only when the studio option is on and the class marks its instructor as
            // a substitute.
            staffView.setTextColor(ContextCompat.getColor(fragment.requireContext(),
                    showSubstituteInRed && classObject.isSubstitute() ? R.color.substituteStaff : R.color.classDetailTextColor));
        }

        // The location row is shown only when both the location and its name are present.
        boolean showLocation = classObject.getLocation() != null && classObject.getLocation().getName() != null;
        locationView.setVisibility(showLocation ? View.VISIBLE : View.GONE);
        if (showLocation) {
            locationView.setText(classObject.getLocation().getName());
        }
    }
}
