package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.fma.views.adapters.schedule.ScheduleAdapter;
import com.weldaza.fma.views.adapters.schedule.ScheduleLoader;
import com.weldaza.fma.views.fragments.adapters.loaders.DataLoader;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.ClassTypeObject;

import java.util.Calendar;

/**
 * A schedule of one day at a time: a day picker, an optional filter button and the day's list, which
 * its source (a loader or a self-loading adapter) fills. A tapped class opens the class detail, a
 * tapped appointment slot the appointment detail.
 */
public abstract class ScheduleListFragment<T extends ScheduleListFragment.Source> extends RefreshableListFragment {

    /** What fills the list: it loads a day. */
    public interface Source {
        /**
         * Receives the fragment's own calendar, not a copy. The loaders shown clone it before
         * setting times.
         */
        void load(Calendar day);

        /**
         * Must be harmless with nothing pending: it is called on every pause and when the source
         * is replaced.
         */
        void cancel();
    }

    /** The studio the schedule is of. */
    public static class SiteContext {
        private final Session session;

        public SiteContext(Session session) {
            this.session = session;
        }

        /** The studio's MINDBODY site id (the Connect API's SiteId), not the gym id. */
        public String getSiteId() {
            // Null when the session has no site.
            return session.getSite() == null ? null : session.getSite().getSiteid();
        }

        public GymInfo getGym() {
            return session.getGymInfo();
        }

        /** Without a studio there are no instructors to filter by. */
        public boolean isFilterHidden() {
            return session.getSiteId() == null;
        }
    }

    /**
     * The day shown: one instance for the fragment's life, handed to the day bar and to every
     * load.
     */
    private final Calendar calendar = Calendar.getInstance();
    private ScheduleDayBar dayBar;
    private T source;

    protected View filterButton;

    protected final DataLoader.Callback loaderCallback = new DataLoader.Callback() {
        @Override
        public void onLoadStarted(DataLoader<?> loader) {
            setRefreshing(true);
        }

        @Override
        public void onAdapterReady(DataLoader<?> loader, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
            onAdapterAttached(loader, adapter);
        }

        @Override
        public void onLoadFailed(DataLoader<?> loader, Exception error) {
            onScheduleLoadFailed(error);
        }

        @Override
        public void onItemTapped(Object item) {
            ScheduleListFragment.this.onItemTapped(item);
        }
    };

    protected final ScheduleAdapter.Listener adapterListener = new ScheduleAdapter.Listener() {
        @Override
        public void onAdapterReady(ScheduleLoader<?> loader, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
            ScheduleListFragment.this.onAdapterReady(loader, adapter);
        }

        @Override
        public void onSegmentTapped(Object segment) {
            ScheduleListFragment.this.onSegmentTapped(segment);
        }

        @Override
        public void onLoadFailed(Exception error) {
            onScheduleLoadFailed(error);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is kept under the class name, so two instances of the same class share one slot.
        // Only StateProvider subclasses take part.
        if (this instanceof StateRetainingFragment.StateProvider && getActivity() != null) {
            StateRetainingFragment.restore(getActivity().getSupportFragmentManager(), getClass().getName(),
                    (StateRetainingFragment.StateProvider) this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        filterButton = view.findViewById(R.id.schedule_filter);
        // Stays hidden until updateFilterVisibility, which runs on every resume.
        filterButton.setVisibility(View.GONE);
        dayBar = new ScheduleDayBar(view, calendar, day -> reload());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Content is rebuilt on every resume, before the filter button is decided.
        refreshContent();
        updateFilterVisibility(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops a pending reply from arriving while paused. The state is then saved for
        // restore in the next onCreate.
        if (source != null) {
            source.cancel();
        }
        if (this instanceof StateRetainingFragment.StateProvider && getActivity() != null) {
            StateRetainingFragment.save(getActivity().getSupportFragmentManager(), getClass().getName(),
                    (StateRetainingFragment.StateProvider) this);
        }
    }

    /** Swipe to refresh. */
    @Override
    public void onRefresh() {
        retryLoad();
    }

    /** Loads the list afresh: by default through {@link #createAdapter()}. */
    protected void refreshContent() {
        createAdapter();
    }

    /** Makes the list's source and sets it with {@link #setAdapter(Source)}. */
    protected void createAdapter() {
    }

    protected void retryLoad() {
        reload();
    }

    /** Loads the day shown again with the current source. */
    public void reload() {
        // dayBar is null before onCreateView; without a source nothing loads and the refresh
        // indicator stays off.
        if (dayBar != null) {
            dayBar.show();
        }
        if (source != null) {
            setRefreshing(true);
            setLoading(true);
            source.load(calendar);
        }
    }

    /** Sets the list's source and loads the day shown. */
    public void setAdapter(T newSource) {
        // The old source is cancelled only when a different one replaces it. Setting the same
        // source again just reloads.
        if (source != null && source != newSource) {
            source.cancel();
        }
        source = newSource;
        reload();
    }

    /**
     * setLoader and getLoader are aliases of setAdapter and getSource.
     */
    public void setLoader(T loader) {
        setAdapter(loader);
    }

    public T getLoader() {
        return source;
    }

    public T getSource() {
        return source;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public Session getSession() {
        return getApp().getCredentialsManager();
    }

    public SiteContext getSiteContext() {
        // A new context on every call, reading the session as it is then.
        return new SiteContext(getSession());
    }

    /** Shows or hides the month calendar under the day picker. */
    public void setCalendarExpanded(boolean expanded) {
        if (dayBar != null) {
            dayBar.setExpanded(expanded);
        }
    }

    /** Shows the filter button when the schedule can be filtered; hidden by default. */
    protected void updateFilterVisibility(boolean force) {
        if (filterButton != null) {
            filterButton.setVisibility(View.GONE);
        }
    }

    /**
     * The default picks the empty text for a whole empty day rather than for a filtered one.
     */
    protected boolean hasNoStaffFilter() {
        return true;
    }

    /** A loader's adapter is ready: it becomes the list's. */
    public void onAdapterAttached(DataLoader<?> loader, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        showAdapter(adapter);
    }

    /** A self-loading adapter has its rows: it becomes the list's. */
    public void onAdapterReady(ScheduleLoader<?> loader, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        showAdapter(adapter);
    }

    private void showAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        // A result arriving after the view is gone is dropped, and the loading state is left as it
        // was.
        if (getView() == null) {
            return;
        }
        setLoading(false);
        super.setAdapter(adapter);
        setRefreshing(false);
        updateTimestamp();
        View empty = getEmptyView();
        // The empty text tells a filtered-out day from a day without classes.
        if (empty instanceof TextView) {
            ((TextView) empty).setText(hasNoStaffFilter() ? R.string.schedule_empty_day : R.string.schedule_empty_filtered);
        }
    }

    private void onScheduleLoadFailed(Exception error) {
        // A failure after the view is gone shows nothing.
        if (getView() == null) {
            return;
        }
        setRefreshing(false);
        setLoading(false);
        getDialogHelper().showError(error);
    }

    /** Opens the class or appointment slot tapped. */
    public void onItemTapped(Object item) {
        // Other item types are ignored, and navigation happens only inside an FMAActivity.
        Fragment detail = null;
        if (item instanceof ClassTypeObject) {
            detail = NavigationTargets.classDetail((ClassTypeObject) item, false);
        } else if (item instanceof ScheduleItem) {
            detail = NavigationTargets.scheduleDetail((ScheduleItem) item, null);
        }
        if (detail != null && getActivity() instanceof FMAActivity) {
            ((FMAActivity) getActivity()).navigateTo(detail);
        }
    }

    public void onSegmentTapped(Object segment) {
        onItemTapped(segment);
    }
}
