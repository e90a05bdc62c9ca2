/*
 * Loads the member's visits from now until DAYS_AHEAD days ahead, drops those VisitValidator marks
 * excluded or past, sorts them by date and shows them with each visit's day as its section title.
 * A load starts on each resume when shouldRefresh allows and on each pull-to-refresh, and a newer
 * load cancels the one in flight. A visit passed in the arguments is held until a response has
 * been shown and is then offered for check-in once; a confirmed check-in sends an update request
 * and reloads the list. Subclasses change what is kept through filterVisits and the empty text
 * through getEmptyMessage.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.network.service.request.UpdateVisitRequest;
import com.weldaza.fma.server.api.client.ClientScheduleRequest;
import com.weldaza.fma.server.api.client.helpers.VisitValidator;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.views.adapters.BaseListAdapter;
import com.weldaza.mightypilates.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The member's coming visits (GetClientSchedule for the next weeks), by day. Opened with a visit in
 * "AlarmReceiver.EXTRA_VISIT_CHECK_IN" (the check-in reminder), it offers to check in to that visit; a
 * tapped visit not checked in to yet is offered too.
 */
public class BaseListFragment extends RefreshableListFragment {

    public static final String ARG_VISIT_CHECK_IN = "AlarmReceiver.EXTRA_VISIT_CHECK_IN";
    /**
     * Days added to the current moment for the end of the range; a load at noon on the 1st of a
     * month asks up to noon on the 29th.
     */
    private static final int DAYS_AHEAD = 28;

    private ClientScheduleRequest visitsRequest;
    private UpdateVisitRequest checkInRequest;
    private VisitsAdapter visitsAdapter;
    private Visit checkInVisit;

    /** Whether the refresh indicator stays on while the list loads. */
    protected boolean refreshOnLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            Parcelable visit = args.getParcelable(ARG_VISIT_CHECK_IN);
            if (visit instanceof Visit) {
                checkInVisit = (Visit) visit;
                // Removed from the arguments because a fragment keeps its arguments when it is
                // recreated, and the same check-in would otherwise be offered again.
                args.remove(ARG_VISIT_CHECK_IN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visit_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view comes from the superclass; only a TextView gets the message.
        if (getEmptyView() instanceof TextView) {
            ((TextView) getEmptyView()).setText(getEmptyMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (shouldRefresh()) {
            // With refreshOnLoad false a subclass loads on resume without showing the indicator;
            // onLoadComplete turns it off either way.
            setRefreshing(refreshOnLoad);
            fetchItems();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending list load is cancelled on pause and the field cleared; the next resume loads
        // again if shouldRefresh allows.
        if (visitsRequest != null) {
            visitsRequest.cancel();
            visitsRequest = null;
        }
    }

    @Override
    public void onRefresh() {
        fetchItems();
    }

    /** Loads the list. */
    protected void fetchItems() {
        loadVisitsFromServer();
    }

    /** Loads the member's visits of the coming weeks, keeps those {@link #filterVisits} leaves, and shows them. */
    protected void loadVisitsFromServer() {
        // Any earlier load is cancelled before the new one replaces it in the field, since both
        // callbacks clear that same field.
        if (visitsRequest != null) {
            visitsRequest.cancel();
        }
        setLoading(true);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, DAYS_AHEAD);
        visitsRequest = new ClientScheduleRequest(new Date(), end.getTime(), error -> {
            // On failure the indicators are reset before the error shows; the list keeps what it
            // showed, and a pending check-in offer waits for a later response.
            visitsRequest = null;
            setLoading(false);
            onLoadComplete();
            getDialogHelper().showError(error);
        }, response -> {
            visitsRequest = null;
            showVisits(response);
        });
        visitsRequest.enqueue();
    }

    private void showVisits(GetVisitsResponse response) {
        // A failed response or a null list is shown as an empty list, not an error; the copy lets
        // filterVisits remove entries without touching the response's list.
        List<Visit> visits = response.isSuccess() && response.getVisits() != null
                ? new ArrayList<>(response.getVisits()) : new ArrayList<Visit>();
        filterVisits(visits);
        Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
        if (visitsAdapter == null) {
            visitsAdapter = new VisitsAdapter(getActivity());
        }
        visitsAdapter.setItems(visits);
        setAdapter(visitsAdapter);
        updateTimestamp();
        setLoading(false);
        onLoadComplete();

        // The field is cleared before the offer, so the prompt from the arguments follows one
        // response only and not the reload that a check-in triggers.
        if (checkInVisit != null) {
            Visit visit = checkInVisit;
            checkInVisit = null;
            offerCheckIn(visit);
        }
    }

    /** The list has loaded (or failed). */
    protected void onLoadComplete() {
        setRefreshing(false);
        getDialogHelper().hideProgress();
    }

    /** A visit was tapped: one not checked in to yet is offered for check-in. */
    public void onItemClick(Object object) {
        // Visits already checked in to or already past are ignored, as is anything that is not a
        // Visit.
        if (object instanceof Visit && !VisitValidator.isSignedIn((Visit) object) && !VisitValidator.isPast((Visit) object)) {
            offerCheckIn((Visit) object);
        }
    }

    /** Leaves the coming visits that are not cancelled. */
    protected void filterVisits(List<Visit> visits) {
        Iterator<Visit> iterator = visits.iterator();
        while (iterator.hasNext()) {
            Visit visit = iterator.next();
            // Iterator.remove is used because removing from the list inside a for-each loop throws
            // ConcurrentModificationException.
            if (VisitValidator.isExcluded(visit) || VisitValidator.isPast(visit)) {
                iterator.remove();
            }
        }
    }

    protected int getEmptyMessage() {
        return R.string.upcoming_visits_empty;
    }

    private void offerCheckIn(final Visit visit) {
        // A visit without a name shows an empty name in the prompt instead of the word "null".
        String name = visit.getName() == null ? "" : visit.getName();
        getDialogHelper().showConfirm(getString(R.string.class_check_me_in_button),
                getString(R.string.visit_check_in_confirm, name), (dialog, which) -> checkIn(visit));
    }

    private void checkIn(final Visit visit) {
        // A pending check-in is cancelled so that the field holds one request at a time.
        if (checkInRequest != null) {
            checkInRequest.cancel();
        }
        getDialogHelper().showProgress(R.string.progress_dialog_processing_message);
        checkInRequest = new UpdateVisitRequest(visit.getId(), error -> {
            checkInRequest = null;
            getDialogHelper().hideProgress();
            getDialogHelper().showError(error);
        }, response -> {
            checkInRequest = null;
            getDialogHelper().hideProgress();
            if (response.isSuccess()) {
                getDialogHelper().showMessage(getString(R.string.visit_checked_in_message,
                        visit.getName() == null ? "" : visit.getName()), null);
                fetchItems();
            } else {
                // A reply that arrives but reports failure is shown as an error with the server's
                // message.
                getDialogHelper().showError(new com.weldaza.fma.error.ApiException(response.getMessage()));
            }
        });
        checkInRequest.enqueue();
    }

    /** The visits under a header per day: name, time, instructor and place. */
    private class VisitsAdapter extends BaseListAdapter<Visit> {

        VisitsAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        protected String getSectionTitle(Visit item) {
            // The title is the full weekday, the month name and the day of the month in the
            // device's language; a visit without a start time gets no title.
            return item.getStartDateTime() == null ? null
                    : new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(item.getStartDateTime());
        }

        @Override
        protected void onItemClicked(Visit item) {
            onItemClick(item);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_class_row, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        protected void onBindItem(RecyclerView.ViewHolder holder, Visit item) {
            View view = holder.itemView;
            ((TextView) view.findViewById(R.id.schedule_class_name)).setText(item.getName());
            String time = "";
            // The time reads as TBD when the visit flags it or has no start; otherwise it is a
            // start-to-end range, or the start alone when there is no end.
            if (item.isVisitTimeTBD() || item.getStartDateTime() == null) {
                time = getString(R.string.enrollment_time_tbd);
            } else if (item.getEndDateTime() != null) {
                time = getString(R.string.schedule_time_range, DateFormats.getTimeFormat().format(item.getStartDateTime()),
                        DateFormats.getTimeFormat().format(item.getEndDateTime()));
            } else {
                time = DateFormats.getTimeFormat().format(item.getStartDateTime());
            }
            ((TextView) view.findViewById(R.id.schedule_class_time)).setText(time);
            TextView staff = view.findViewById(R.id.schedule_class_staff);
            // Staff and location lines are hidden, not left blank, when the visit has none.
            staff.setVisibility(item.getStaff() != null ? View.VISIBLE : View.GONE);
            staff.setText(item.getStaff() != null ? item.getStaff().getName() : "");
            TextView place = view.findViewById(R.id.schedule_class_spots);
            place.setVisibility(item.getLocation() != null ? View.VISIBLE : View.GONE);
            place.setText(item.getLocation() != null ? item.getLocation().getName() : "");
            TextView state = view.findViewById(R.id.schedule_class_state);
            state.setVisibility(VisitValidator.isSignedIn(item) ? View.VISIBLE : View.GONE);
            state.setText(R.string.visit_checked_in_state);
        }
    }
}
