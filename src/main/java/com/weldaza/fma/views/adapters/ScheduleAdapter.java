/*
 * Lists classes as rows under day headers, built on the section list adapter: each class's start
 * day is its header text, and an optional instructor filter narrows the items before the rows are
 * built. Changing the filter rebuilds the rows, and taps on class rows go to the tapped listener.
 * Binding fills the time, name, instructor, open spots and at most one state label per row.
 * getScrollPosition finds where the list should open: the next class that has not ended.
 */
package com.weldaza.fma.views.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.util.DateFormats;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Staff;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The class schedule: one row per class (time, name, instructor, open spots and the member's state),
 * under a header per day, optionally only the classes of chosen instructors.
 */
public class ScheduleAdapter extends BaseListAdapter<ClassTypeObject> {

    /** Told when a class row is tapped. */
    public interface OnItemTappedListener {
        void onItemTapped(Object item);
    }

    private OnItemTappedListener itemTappedListener;
    private ArrayList<Staff> staffList;

    public ScheduleAdapter(FragmentActivity activity, List<? extends ClassTypeObject> classes,
                           OnItemTappedListener listener) {
        super(activity);
        this.itemTappedListener = listener;
        setItems(classes);
    }

    public void setOnItemTappedListener(OnItemTappedListener listener) {
        this.itemTappedListener = listener;
    }

    /** Shows only the classes of these instructors; null or empty shows all. */
    public void setStaffList(ArrayList<Staff> staff) {
        // An empty filter is stored as null, so hasStaffFilter is false and getVisibleItems shows
        // every class; a non-empty one is copied, so later changes to the caller's list do not
        // alter the filter.
        this.staffList = staff == null || staff.isEmpty() ? null : new ArrayList<>(staff);
        buildRows();
    }

    public ArrayList<Staff> getStaffList() {
        return staffList;
    }

    public boolean hasStaffFilter() {
        return staffList != null;
    }

    public void clearFilter() {
        setStaffList(null);
    }

    @Override
    protected List<ClassTypeObject> getVisibleItems() {
        if (staffList == null) {
            return getItems();
        }
        List<ClassTypeObject> visible = new ArrayList<>();
        for (ClassTypeObject item : getItems()) {
            // Matching uses Staff equality through contains, and classes with no instructor are
            // hidden whenever a filter is set.
            if (item.getStaff() != null && staffList.contains(item.getStaff())) {
                visible.add(item);
            }
        }
        return visible;
    }

    /** The row of the first class that has not ended yet (the top row when all have). */
    public int getScrollPosition() {
        Date now = new Date();
        for (int position = 0; position < getItemCount(); position++) {
            // Headers and the progress row are skipped by their view type; getItem is not called
            // for the progress row, which has no entry in the rows list.
            ClassTypeObject item = getItemViewType(position) == TYPE_ITEM ? getItem(position) : null;
            if (item != null && item.getEndDate() != null && item.getEndDate().after(now)) {
                // If the class is the first under its day, the header above it is returned so the
                // day shows too: with rows header, ended class, header, open class, the open class
                // at 3 yields 2.
                return position > 0 && getItem(position - 1) == null ? position - 1 : position;
            }
        }
        return 0;
    }

    @Override
    protected String getSectionTitle(ClassTypeObject item) {
        // A new formatter in the device locale is made on each call. BaseListAdapter adds a header
        // whenever this title differs from the previous item's, so classes out of day order would
        // repeat a day's header.
        return item.getStartDate() == null ? null
                : new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(item.getStartDate());
    }

    @Override
    protected void onItemClicked(ClassTypeObject item) {
        if (itemTappedListener != null) {
            itemTappedListener.onItemTapped(item);
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_class_row, parent, false);
        return new ClassViewHolder(view);
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder viewHolder, ClassTypeObject item) {
        ClassViewHolder holder = (ClassViewHolder) viewHolder;
        holder.name.setText(item.getName() == null ? "" : Html.fromHtml(item.getName()));

        // The time reads TBD when flagged or when there is no start; a missing end leaves the end
        // of the range empty.
        if (item.isClassTimeTBD() || item.getStartDate() == null) {
            holder.time.setText(R.string.enrollment_time_tbd);
        } else {
            String start = DateFormats.getTimeFormat().format(item.getStartDate());
            String end = item.getEndDate() == null ? "" : DateFormats.getTimeFormat().format(item.getEndDate());
            holder.time.setText(getActivity().getString(R.string.schedule_time_range, start, end));
        }

        boolean hasStaff = item.getStaff() != null && item.getStaff().getName() != null;
        holder.staff.setVisibility(hasStaff ? View.VISIBLE : View.GONE);
        holder.staff.setText(hasStaff ? item.getStaff().getName() : "");

        // Clamped at zero: capacity 10 with 12 registered shows 0 rather than -2. The count is
        // hidden when capacity is 0 or less.
        int openSpots = Math.max(0, item.getCapacity() - item.getNumberRegistered());
        holder.spots.setVisibility(item.getCapacity() > 0 ? View.VISIBLE : View.GONE);
        holder.spots.setText(getActivity().getResources().getQuantityString(R.plurals.schedule_spots_left, openSpots, openSpots));

        int state = stateText(item);
        holder.state.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
        // The label is set only for a non-zero result, since 0 names no string resource.
        if (state != 0) {
            holder.state.setText(state);
        }
    }

    /** The member's or the class's state worth a label, or 0. */
    private static int stateText(ClassTypeObject item) {
        int status = item.getStatus() == null ? 0 : item.getStatus().getId();
        // The checks run in order and the first match wins. A cancelled class reads cancelled
        // whatever its status, and the member's status ids are checked before the class's own full
        // and waitlist-open states.
        if (item.isCancelled()) {
            return R.string.schedule_state_cancelled;
        } else if (status == 2 || status == 12 || status == 14 || status == 16) {
            return R.string.schedule_state_booked;
        } else if (status == 13 || item.onTheWaitlist()) {
            return R.string.schedule_state_waitlisted;
        } else if (item.isFull()) {
            return R.string.schedule_state_full;
        } else if (item.isWaitlistable()) {
            return R.string.schedule_state_waitlist_open;
        }
        return 0;
    }

    static class ClassViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final TextView name;
        final TextView staff;
        final TextView spots;
        final TextView state;

        /**
         * Each view is looked up once per inflated row, so binding does not search the layout
         * again.
         */
        ClassViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.schedule_class_time);
            name = view.findViewById(R.id.schedule_class_name);
            staff = view.findViewById(R.id.schedule_class_staff);
            spots = view.findViewById(R.id.schedule_class_spots);
            state = view.findViewById(R.id.schedule_class_state);
        }
    }
}
