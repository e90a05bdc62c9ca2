package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.views.FMAActivity;
import com.weldaza.fma.views.fragments.adapters.section.SectionAdapter;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Location;

import java.util.Calendar;

/**
 * A schedule of one day at a time whose list adapter loads its own rows: a day picker, an optional
 * filter button and the list. A tapped class opens the class detail.
 */
public abstract class ScheduleBaseFragment<T extends SectionAdapter<?>> extends RefreshableListFragment {

    /** Whether the day shown has loaded. */
    public static class ListState {
        private boolean loaded;

        public boolean isLoaded() {
            return loaded;
        }
    }

    private final Calendar calendar = Calendar.getInstance();
    private final ListState listState = new ListState();
    private ScheduleDayBar dayBar;
    private T sectionAdapter;

    protected View filterButton;

    /** The location whose classes are shown; null shows all. */
    protected Location location;

    private final SectionAdapter.Listener sectionListener = new SectionAdapter.Listener() {
        @Override
        public void onSectionLoaded(SectionAdapter<?> section) {
            if (getView() == null) {
                return;
            }
            listState.loaded = true;
            setLoading(false);
            setRefreshing(false);
            updateTimestamp();
            onAdapterSet(section, getAdapter());
            View empty = getEmptyView();
            if (empty instanceof TextView) {
                ((TextView) empty).setText(R.string.schedule_empty_day);
            }
            updateVisibility();
        }

        @Override
        public void onSectionFailed(SectionAdapter<?> section, Exception error) {
            if (getView() == null) {
                return;
            }
            setLoading(false);
            setRefreshing(false);
            getDialogHelper().showError(error);
        }

        @Override
        public void onItemClicked(Object item) {
            ScheduleBaseFragment.this.onItemClicked(item);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        filterButton = view.findViewById(R.id.schedule_filter);
        filterButton.setVisibility(View.GONE);
        dayBar = new ScheduleDayBar(view, calendar, day -> reloadData());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this instanceof ScheduleFilters.Listener) {
            getFilterState().restore((ScheduleFilters.Listener) this);
        }
        resetAndLoad();
        updateFilterVisibility(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sectionAdapter != null) {
            sectionAdapter.cancel();
        }
        if (this instanceof ScheduleFilters.Listener) {
            getFilterState().keep((ScheduleFilters.Listener) this);
        }
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    /** Makes a new adapter for the list (after {@link #loadData(boolean)}) and sets it. */
    protected void resetAndLoad() {
    }

    /** Marks the day as loading, with the refresh indicator when asked. */
    protected void loadData(boolean showRefreshing) {
        listState.loaded = false;
        setLoading(true);
        setRefreshing(showRefreshing);
    }

    /** Sets the list's adapter and lets it load the day shown. */
    public void setAdapter(T adapter) {
        if (sectionAdapter != null && sectionAdapter != adapter) {
            sectionAdapter.cancel();
        }
        sectionAdapter = adapter;
        super.setAdapter((RecyclerView.Adapter<? extends RecyclerView.ViewHolder>) adapter);
        reloadData();
    }

    protected void refreshData() {
        reloadData();
    }

    /** Loads the day shown again into the current adapter. */
    public void reloadData() {
        if (dayBar != null) {
            dayBar.show();
        }
        if (sectionAdapter != null) {
            loadData(true);
            sectionAdapter.load(calendar, sectionListener);
        }
    }

    public ScheduleFilters getFilterState() {
        return new ScheduleFilters(getApp().getCredentialsManager());
    }

    public ListState getListState() {
        return listState;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    protected void updateFilterVisibility(boolean forceRefresh) {
        if (filterButton != null) {
            filterButton.setVisibility(View.GONE);
        }
    }

    /** Whether the empty text stays hidden although the list is empty. */
    protected boolean shouldHideEmptyView() {
        return false;
    }

    @Override
    protected void updateVisibility() {
        super.updateVisibility();
        if (getEmptyView() != null && shouldHideEmptyView()) {
            getEmptyView().setVisibility(View.GONE);
        }
    }

    /** The adapter has loaded its rows. */
    public void onAdapterSet(SectionAdapter<?> section, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
    }

    /** Opens the class tapped. */
    public void onItemClicked(Object item) {
        if (item instanceof ClassTypeObject && getActivity() instanceof FMAActivity) {
            ((FMAActivity) getActivity()).navigateTo(NavigationTargets.classDetail((ClassTypeObject) item, false));
        }
    }
}
