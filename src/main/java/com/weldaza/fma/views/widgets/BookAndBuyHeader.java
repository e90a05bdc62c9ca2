/*
 * The three init methods take a title, a start, an end and an instructor name from a class, an
 * appointment or an enrolment, treating a missing nested object as null. They pass these to
 * show(), which inflates the layout if needed and fills the three text views. The time line is
 * hidden when there is no start, and the instructor line is hidden when there is no name.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.ClassTypeObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * The header of the checkout when the purchase is for a booking: what is booked (a class, an
 * appointment or an enrolment), when, and with whom. Its content is inflated on {@link #inflate()}.
 */
public class BookAndBuyHeader extends FrameLayout {

    /**
     * All three stay null until inflate runs, and a null titleView means the layout has not been
     * inflated yet.
     */
    private TextView titleView;
    private TextView timeView;
    private TextView staffView;

    public BookAndBuyHeader(Context context) {
        super(context);
    }

    public BookAndBuyHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Inflates the header's content, once. */
    public void inflate() {
        // The check keeps a second call from adding the layout again as another child.
        if (titleView == null) {
            LayoutInflater.from(getContext()).inflate(R.layout.view_book_and_buy_header, this, true);
            titleView = findViewById(R.id.book_and_buy_title);
            timeView = findViewById(R.id.book_and_buy_time);
            staffView = findViewById(R.id.book_and_buy_staff);
        }
    }

    public void initWithClass(ClassTypeObject classTypeObject) {
        // The class itself must not be null; only its staff may be.
        show(classTypeObject.getName(), classTypeObject.getStartDate(), classTypeObject.getEndDate(),
                classTypeObject.getStaff() != null ? classTypeObject.getStaff().getName() : null);
    }

    public void initWithAppointment(Appointment appointment) {
        show(appointment.getSessionType() != null ? appointment.getSessionType().getName() : null,
                appointment.getStartDateTime(), appointment.getEndDateTime(),
                appointment.getStaff() != null ? appointment.getStaff().getName() : null);
    }

    public void initWithEnrollment(ClassSchedule enrollment) {
        show(enrollment.getClassDescription() != null ? enrollment.getClassDescription().getName() : null,
                enrollment.getStartDate(), enrollment.getEndDate(),
                enrollment.getStaff() != null ? enrollment.getStaff().getName() : null);
    }

    /**
     * Calls inflate first, so callers need not do it.
     */
    private void show(String title, Date start, Date end, String staffName) {
        inflate();
        titleView.setText(title);
        timeView.setText(formatTimes(start, end));
        timeView.setVisibility(start != null ? View.VISIBLE : View.GONE);
        staffView.setText(staffName != null ? getContext().getString(R.string.book_and_buy_with_staff, staffName) : null);
        // Uses isEmpty, so an empty name is hidden too, even though the text was still set.
        staffView.setVisibility(TextUtils.isEmpty(staffName) ? View.GONE : View.VISIBLE);
    }

    private static String formatTimes(Date start, Date end) {
        if (start == null) {
            return null;
        }
        String text = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start);
        // The end adds only a time: the start's date and time, then " - ", then the end time. A
        // null end leaves only the start.
        return end == null ? text : text + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(end);
    }
}
