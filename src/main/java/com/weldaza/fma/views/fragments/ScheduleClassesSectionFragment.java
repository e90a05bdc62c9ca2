/*
 * Shows the class schedule with an optional filter by instructor. updateFilterVisibility shows or
 * hides the filter button and loads the instructors for today; the button opens a popup, then a
 * multi-choice dialog whose result goes to the adapter as the staff filter. The instructor list is
 * kept through saveState/restoreState and the chosen subset through the instance state bundle. The
 * first adapter set after a reset scrolls once to the position the adapter reports, and taps on
 * enrollments are logged to analytics.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ModelMapper;

import com.weldaza.fma.api.request.soap.StaffRequest;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.ActivityHelper;
import com.weldaza.fma.views.fragments.adapters.section.ScheduleClassesAdapter;
import com.weldaza.fma.views.fragments.adapters.section.SectionAdapter;
import com.weldaza.fma.views.adapters.ScheduleAdapter;
import com.weldaza.fma.views.dialogs.MultiChoiceDialogFragment;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Enrollment;
import com.mindbodyonline.domain.Staff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Displays the class schedule with a staff filter
 */
public class ScheduleClassesSectionFragment extends ScheduleBaseFragment<ScheduleClassesAdapter>
        implements ScheduleFilters.Listener {

    /**
     * The tag onCreateView uses to find a staff dialog that is already showing.
     */
    private static final String STAFF_DIALOG_TAG = "ScheduleClasses.STAFF_DIALOG";

    /**
     * Instructors from the last successful StaffRequest; an empty list counts as not loaded, so
     * loadStaff fetches again.
     */
    private ArrayList<Staff> allStaff;
    private ArrayList<Staff> selectedStaff;

    private StaffRequest staffRequest;

    /**
     * Filter key from the previous call; a different key clears the adapter's filter.
     */
    private String previousKey;

    // This flag will be true once the list is scrolled
    private boolean staffScrolled = false;

    /**
     * Copies the chosen staff into a new list and passes it to the adapter as its filter.
     */
    private MultiChoiceDialogFragment.OnSelectionListener staffSelectionListener = new MultiChoiceDialogFragment.OnSelectionListener<Staff>() {
        @Override
        public void onItemsSelected(List<Staff> items) {
            selectedStaff = new ArrayList<>(items);
            ((ScheduleAdapter) getAdapter()).setStaffList(selectedStaff);
        }
    };

    /**
     * Skips the request when staff is cached and no refresh is forced. Any earlier request is
     * cancelled, and instructors are requested from the start of today.
     */
    private void loadStaff(boolean forceRefresh) {
        if (!forceRefresh && allStaff != null && !allStaff.isEmpty()) {
            return;
        }

        if (staffRequest != null) {
            staffRequest.cancel();
        }

        Calendar calendar = Calendar.getInstance();
        // Moves the time back to midnight, so 14:35 becomes 00:00 of the same day.
        ActivityHelper.setToStartOfDay(calendar);
        Date today = calendar.getTime();

        staffRequest = new StaffRequest(today, new String[]{"ClassInstructor"}, error -> {
            // On error both lists are emptied but kept, leaving no instructors to choose.
            if (allStaff != null) {
                allStaff.clear();
            }
            if (selectedStaff != null) {
                selectedStaff.clear();
            }
            staffRequest = null;
        }, response -> {
            staffRequest = null;
            // Every response, successful or not, empties the earlier list and selection; only a
            // success refills the list, mapping each result through ModelMapper.
            if (allStaff == null) {
                allStaff = new ArrayList<>();
            } else {
                allStaff.clear();
            }
            if (selectedStaff != null) {
                selectedStaff.clear();
            }
            if (response.isSuccess()) {
                for (com.weldaza.fma.model.Staff staff : response.getStaffMembers()) {
                    allStaff.add(ModelMapper.toStaff(staff));
                }
            }
        });
        staffRequest.enqueue();
    }


    @Override
    protected void resetAndLoad() {
        staffScrolled = false;
        loadData(true);
        setAdapter(new ScheduleClassesAdapter(getActivity(), getFilterState(), location));
    }

    @Override
    protected void updateFilterVisibility(boolean forceRefresh) {

        // The first call, with previousKey still null, never clears the filter.
        if (previousKey != null && !previousKey.equals(getFilterState().getKey()) && getAdapter() != null) {
            ((ScheduleAdapter) getAdapter()).clearFilter();
        }
        previousKey = getFilterState().getKey();

        // When the filter is hidden or disabled, staff is not loaded at all.
        if (getFilterState().getConfiguration().getSettings().getHideScheduleFilter() || getFilterState().isFilterDisabled()) {
            filterButton.setVisibility(View.GONE);
        } else {

            loadStaff(forceRefresh);

            filterButton.setVisibility(View.VISIBLE);
            filterButton.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(getContext(), v);
                // The menu item uses the string resource id as its item id, which the click
                // listener checks.
                popup.getMenu().add(Menu.NONE, R.string.filter_staff_title, Menu.FIRST, R.string.filter_staff_title);
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.string.filter_staff_title) {
                        // Shown under STAFF_DIALOG_TAG so a re-created dialog can be found again
                        // in onCreateView.
                        MultiChoiceDialogFragment.newInstance(getString(R.string.select_staff), allStaff,
                                selectedStaff, 2, staffSelectionListener)
                                .show(getFragmentManager(), STAFF_DIALOG_TAG);
                    }
                    // Returns false for every menu item.
                    return false;
                });
                popup.show();
            });
        }
    }

    @Override
    public Map<String, Object> saveState() {
        // Only the full instructor list goes into this map; the selection is saved in
        // onSaveInstanceState.
        Map<String, Object> state = new ArrayMap<>();
        state.put("ScheduleClasses.SAVED_ALL_STAFF", allStaff);
        return state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // a staff choice that the system re-created with this screen reports to it again
        Fragment shown = getFragmentManager().findFragmentByTag(STAFF_DIALOG_TAG);
        if (shown instanceof MultiChoiceDialogFragment) {
            ((MultiChoiceDialogFragment) shown).setOnSelectionListener(staffSelectionListener);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("ScheduleClasses.SAVED_SELECTED_STAFF", selectedStaff);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void refreshData() {
        reloadData();
    }

    @Override
    protected boolean shouldHideEmptyView() {
        // The empty view stays hidden until the list state reports it has loaded.
        return !getListState().isLoaded();
    }

    @Override
    public void onAdapterSet(SectionAdapter<?> sectionAdapter, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super.onAdapterSet(sectionAdapter, adapter);

        if (!staffScrolled) {
            staffScrolled = true;
            // Scroll once to the position the adapter reports
            final int position = ((ScheduleAdapter) adapter).getScrollPosition();
            if (getView() != null) {
                // The scroll is queued on the view instead of running inside this adapter
                // callback, and is skipped if the list or its layout manager is gone by then.
                getView().post(() -> {
                    if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
                        getRecyclerView().getLayoutManager().scrollToPosition(position);
                    }
                });
            }
        }
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> state) {
        allStaff = (ArrayList<Staff>) state.get("ScheduleClasses.SAVED_ALL_STAFF");
    }

    @Override
    public void onItemClicked(Object item) {
        super.onItemClicked(item);

        // Only enrollments are logged; the arguments alternate between label and value.
        if (item != null && item instanceof Enrollment) {
            ClassTypeObject enrollment = (Enrollment) item;
            AnalyticsTracker.getInstance().trackEventArgs("(Schedule) | Tapped Segment", new Object[]{"Program type", "Single day enrollment", "Class instance ID", enrollment.getId(), "Class type ID", enrollment.getClassTypeId(), "Class description ID", enrollment.getClassDescriptionId(), "Class status", enrollment.getStatusEnum()});
        }
    }
}
