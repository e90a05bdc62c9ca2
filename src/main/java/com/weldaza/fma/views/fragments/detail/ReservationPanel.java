/*
 * Binds a class to the text views of the detail header. The three-argument update fills the name,
 * date, time range, location, spots and instructor colour. The two-argument update fills the
 * instructor's name and stores the Staff. A tap on the name opens that Staff in the instructor
 * screen through the activity. Neither update fills the other's views, so callers run both to fill
 * the header.
 */
package com.weldaza.fma.views.fragments.detail;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Staff;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The head of the class detail: the class's name, day, time, instructor (a tap opens the instructor's
 * profile), location and open spots or waitlist place.
 */
public class ReservationPanel {

    private final Fragment fragment;
    private final TextView nameView;
    private final TextView dateView;
    private final TextView timeView;
    private final TextView staffView;
    private final TextView locationView;
    private final TextView spotsView;
    /**
     * Set only by the two-argument update, and null until it runs. A tap on the name does nothing
     * while it is null.
     */
    private Staff staff;

    public ReservationPanel(Fragment fragment, View view) {
        this.fragment = fragment;
        nameView = view.findViewById(R.id.class_detail_name);
        dateView = view.findViewById(R.id.class_detail_date);
        timeView = view.findViewById(R.id.class_detail_time);
        staffView = view.findViewById(R.id.class_detail_staff);
        locationView = view.findViewById(R.id.class_detail_location);
        spotsView = view.findViewById(R.id.class_detail_spots);
        staffView.setOnClickListener(v -> openStaff());
    }

    public void setEnabled(boolean enabled) {
        staffView.setEnabled(enabled);
    }

    /**
     * Shows the class.
     *
     * @param subsInRed the studio shows a substitute instructor in red
     */
    public void update(ClassTypeObject classObject, GymSettings settings, boolean subsInRed) {
        // A null class leaves every view as it was.
        if (classObject == null) {
            return;
        }
        // Names may contain HTML markup, so they are shown as styled text. A null name clears the
        // view.
        nameView.setText(classObject.getName() == null ? "" : Html.fromHtml(classObject.getName()));

        // Without a start date the date is blank and the time shows as TBD. The end date is read
        // only when there is a start date and the time is not TBD.
        if (classObject.getStartDate() == null) {
            dateView.setText("");
            timeView.setText(R.string.enrollment_time_tbd);
        } else {
            // Builds a new formatter on each call, in the default locale, giving the weekday,
            // month name, day and year.
            dateView.setText(new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(classObject.getStartDate()));
            if (classObject.isClassTimeTBD()) {
                timeView.setText(R.string.enrollment_time_tbd);
            } else {
                timeView.setText(fragment.getString(R.string.schedule_time_range,
                        DateFormats.getTimeFormat().format(classObject.getStartDate()),
                        DateFormats.getTimeFormat().format(classObject.getEndDate())));
            }
        }

        boolean hasLocation = classObject.getLocation() != null && classObject.getLocation().getName() != null;
        locationView.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
        locationView.setText(hasLocation ? classObject.getLocation().getName() : "");

        // A waitlist place takes priority over open spots. A place of 0 or less falls through to
        // the capacity check.
        if (classObject.onTheWaitlist() && classObject.getWaitlistPosition() > 0) {
            spotsView.setVisibility(View.VISIBLE);
            spotsView.setText(fragment.getString(R.string.class_detail_waitlist_position, classObject.getWaitlistPosition()));
        } else if (classObject.getCapacity() > 0) {
            // Clamped at 0 when the class is overbooked: capacity 10 with 12 registered shows 0
            // spots. The count also picks the plural form of the string.
            int open = Math.max(0, classObject.getCapacity() - classObject.getNumberRegistered());
            spotsView.setVisibility(View.VISIBLE);
            spotsView.setText(fragment.getResources().getQuantityString(R.plurals.schedule_spots_left, open, open));
        } else {
            spotsView.setVisibility(View.GONE);
        }

        // Red only when the studio asks for it and the class has a substitute. Otherwise the
        // normal detail colour is set, so a panel that showed a substitute earlier is reset.
        staffView.setTextColor(ContextCompat.getColor(fragment.requireContext(),
                subsInRed && classObject.isSubstitute() ? R.color.substituteStaff : R.color.classDetailTextColor));
    }

    /** Shows the instructor, when the studio shows instructors' names. */
    public void update(ClassTypeObject classObject, GymSettings settings) {
        staff = classObject == null ? null : classObject.getStaff();
        // Null settings are treated as allowing instructor names.
        boolean show = staff != null && staff.getName() != null
                && (settings == null || settings.isInstructorNameAvailable());
        staffView.setVisibility(show ? View.VISIBLE : View.GONE);
        staffView.setText(show ? Html.fromHtml(staff.getName()) : "");
    }

    private void openStaff() {
        // Navigates only when the hosting activity is an FMAActivity; otherwise the tap is
        // ignored.
        if (staff != null && fragment.getActivity() instanceof FMAActivity) {
            ((FMAActivity) fragment.getActivity()).navigateTo(NavigationTargets.staffInfo(staff));
        }
    }
}
