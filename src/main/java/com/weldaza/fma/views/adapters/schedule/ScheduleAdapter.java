/*
 * Loads one day's bookable appointment slots through an appointment loader and shows them as rows,
 * each with the session type name, time range and staff member. A load sorts the returned slots by
 * start time and stores them with setItems before the listener hears that the adapter is ready; a
 * failed load goes straight to the listener. Tapping a row hands its slot to the listener. Program
 * titles for grouping come from the stored items, so they depend on the last completed load.
 */
package com.weldaza.fma.views.adapters.schedule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.views.adapters.BaseListAdapter;
import com.weldaza.fma.views.fragments.ScheduleListFragment;
import com.weldaza.mightypilates.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The appointment schedule of a day: the bookable slots (session type, time, staff member), grouped by
 * program when the studio wants it.
 */
public class ScheduleAdapter extends BaseListAdapter<ScheduleItem> implements ScheduleListFragment.Source {

    /** Told when the day's slots are shown, a slot is tapped or loading failed. */
    public interface Listener {
        void onAdapterReady(ScheduleLoader<?> loader, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter);

        void onSegmentTapped(Object segment);

        void onLoadFailed(Exception error);
    }

    /**
     * Used only by getSession; the adapter itself never reads it.
     */
    private final Session session;
    /**
     * May be null; each call to it is guarded.
     */
    private final Listener listener;
    /**
     * One loader for the adapter's life: every load goes through it, and cancel stops whatever it
     * is running.
     */
    private final ScheduleLoader<ScheduleItem> loader = new AppointmentLoader();

    public ScheduleAdapter(FragmentActivity activity, Session session, Listener listener) {
        super(activity);
        this.session = session;
        this.listener = listener;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void load(Calendar day) {
        // Cloned so the caller's Calendar keeps its time of day.
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The range covers the whole local day. For example, a day of 14:35 gives start
        // 00:00:00.000 and end 23:59:59.999 of the same date.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);

        loader.load(start.getTime(), end.getTime(), new ScheduleLoader.Callback<ScheduleItem>() {
            @Override
            public void onLoaded(ScheduleLoader<ScheduleItem> source, List<ScheduleItem> items) {
                // Sorts the loader's list in place. A slot with no start time compares equal to
                // every other, so it does not move against its neighbours.
                Collections.sort(items, (left, right) -> left.getStartDateTime() == null || right.getStartDateTime() == null
                        ? 0 : left.getStartDateTime().compareTo(right.getStartDateTime()));
                // The items are stored before the listener is told, so the adapter already holds
                // them when onAdapterReady runs.
                setItems(items);
                if (listener != null) {
                    listener.onAdapterReady(source, ScheduleAdapter.this);
                }
            }

            @Override
            public void onLoadFailed(ScheduleLoader<ScheduleItem> source, Exception error) {
                if (listener != null) {
                    listener.onLoadFailed(error);
                }
            }
        });
    }

    @Override
    public void cancel() {
        loader.cancel();
    }

    @Override
    protected String getSectionTitle(ScheduleItem item) {
        // No section titles: slots are not split by section.
        return null;
    }

    /** The program of the slot's session type (its first session type names the group). */
    @Override
    protected String getProgramTitle(ScheduleItem item) {
        // A slot with no session type, or no program ID, gets an empty title.
        if (item.getSessionType() == null || item.getSessionType().getProgramID() == null) {
            return "";
        }
        // Scans the stored items in their sorted order and takes the name of the first slot in the
        // same program. For example, if slots "Reformer" at 9:00 and "Mat" at 10:00 share a
        // program, both get the title "Reformer".
        String first = null;
        for (ScheduleItem other : getItems()) {
            if (other.getSessionType() != null
                    && item.getSessionType().getProgramID().equals(other.getSessionType().getProgramID())) {
                first = other.getSessionType().getName();
                break;
            }
        }
        // An empty title also results when no stored item matches, as when the slot is not among
        // the current items.
        return first == null ? "" : first;
    }

    @Override
    protected void onItemClicked(ScheduleItem item) {
        if (listener != null) {
            // The tapped slot itself is passed as the segment.
            listener.onSegmentTapped(item);
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        // Not attached here, because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_class_row, parent, false);
        // A plain holder: onBindItem looks up the row's views on each bind.
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, ScheduleItem item) {
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.schedule_class_name)).setText(
                item.getSessionType() == null ? "" : item.getSessionType().getName());
        // The time stays empty unless both the start and end times are known.
        String time = "";
        if (item.getStartDateTime() != null && item.getEndDateTime() != null) {
            time = getActivity().getString(R.string.schedule_time_range,
                    DateFormats.getTimeFormat().format(item.getStartDateTime()),
                    DateFormats.getTimeFormat().format(item.getEndDateTime()));
        }
        ((TextView) view.findViewById(R.id.schedule_class_time)).setText(time);
        TextView staff = view.findViewById(R.id.schedule_class_staff);
        // The staff line is hidden when there is no staff member or the staff member has no name.
        boolean hasStaff = item.getStaff() != null && item.getStaff().getName() != null;
        staff.setVisibility(hasStaff ? View.VISIBLE : View.GONE);
        staff.setText(hasStaff ? item.getStaff().getName() : "");
        // The spots and state views of the shared row layout are always hidden for appointment
        // slots.
        view.findViewById(R.id.schedule_class_spots).setVisibility(View.GONE);
        view.findViewById(R.id.schedule_class_state).setVisibility(View.GONE);
    }
}
