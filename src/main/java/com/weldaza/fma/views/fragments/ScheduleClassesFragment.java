/*
 * Shows the class schedule with an optional filter by instructor. updateFilterVisibility clears
 * the adapter's filter when the site changes, hides the filter button when the gym settings say
 * so, and otherwise loads the instructor list and wires a popup that opens a multi-choice dialog.
 * The dialog's listener stores the chosen staff and hands them to the schedule adapter. The full
 * staff list is handed out through getSavedState and read back in restoreState, while the
 * selection is written to the instance bundle. refreshContent installs a new loader and rearms a
 * flag so that onAdapterAttached scrolls to the adapter's scroll position once per refresh.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ModelMapper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.api.request.soap.StaffRequest;
import com.weldaza.fma.model.GetStaffResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.ActivityHelper;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.adapters.ScheduleAdapter;
import com.weldaza.fma.views.fragments.adapters.loaders.DataLoader;
import com.weldaza.fma.views.fragments.adapters.loaders.ScheduleClassesLoader;
import com.weldaza.fma.views.dialogs.MultiChoiceDialogFragment;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Staff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScheduleClassesFragment extends ScheduleListFragment<ScheduleClassesLoader> implements StateRetainingFragment.StateProvider {

    /**
     * Tag used both to show the staff dialog and to find it again in onCreateView.
     */
    private static final String STAFF_DIALOG_TAG = "ScheduleClasses.STAFF_DIALOG";

    /**
     * False after each refresh until the first adapter attach; it gates the one-time scroll.
     */
    private boolean staffFilterApplied = false;
    /**
     * Null until the first staff response or restoreState; emptied when the staff request fails.
     */
    private ArrayList<Staff> allStaff;
    private ArrayList<Staff> selectedStaff;
    /**
     * Pending staff request; each callback sets it back to null when it runs.
     */
    private StaffRequest staffRequest;

    /**
     * Site id seen on the previous updateFilterVisibility call, used to detect a site change.
     */
    private String siteId;

    private void loadStaff(boolean force) {
        // A cached non-empty list is reused unless forced; an empty or null list always triggers a
        // new request.
        if (!force && allStaff != null && !allStaff.isEmpty()) return;

        if (staffRequest != null) {
            staffRequest.cancel();
        }

        // Staff are requested from the start of today, limited to the "ClassInstructor" type.
        Calendar calendar = Calendar.getInstance();
        ActivityHelper.setToStartOfDay(calendar);
        Date startDate = calendar.getTime();

        staffRequest = new StaffRequest(startDate, new String[]{"ClassInstructor"},
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure both lists are emptied so the dialog shows no stale staff.
                        if (allStaff != null) {
                            allStaff.clear();
                        }

                        if (selectedStaff != null) {
                            selectedStaff.clear();
                        }
                        staffRequest = null;
                    }
                },
                new Response.Listener<GetStaffResponse>() {
                    @Override
                    public void onResponse(GetStaffResponse response) {
                        staffRequest = null;

                        // The list is created on the first response and cleared in place
                        // afterwards; any earlier selection is dropped as well.
                        if (allStaff == null) {
                            allStaff = new ArrayList<>();
                        } else {
                            allStaff.clear();
                        }

                        if (selectedStaff != null) {
                            selectedStaff.clear();
                        }

                        // An unsuccessful response leaves the list empty rather than null.
                        if (response.isSuccess()) {
                            for (com.weldaza.fma.model.Staff staff : response.getStaffMembers()) {
                                allStaff.add(ModelMapper.toStaff(staff));
                            }
                        }
                    }
                });
        staffRequest.enqueue();
    }

    @Override
    protected void refreshContent() {
        // Rearms the one-time scroll for the adapter that the new loader will attach.
        staffFilterApplied = false;
        super.setRefreshing(true);
        super.setLoader(new ScheduleClassesLoader(getActivity(), getSiteContext(), super.loaderCallback));
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void updateFilterVisibility(boolean force) {
        // Only a change after the first call counts: siteId going from "A" to "B" clears the
        // adapter's filter, while null to "A" does not.
        if (siteId != null && !siteId.equals(getSiteContext().getSiteId())
                && super.getAdapter() != null) { // site changed
            ((ScheduleAdapter) super.getAdapter()).clearFilter();
        }
        siteId = getSiteContext().getSiteId();

        GymSettings gymSettings = getSiteContext().getGym() != null ? getSiteContext().getGym().getSettings() : null;
        // The button is hidden when settings are missing or either hide flag is set, and staff are
        // not loaded in that case.
        if (gymSettings == null || gymSettings.getHideScheduleFilter() || getSiteContext().isFilterHidden()) {
            super.filterButton.setVisibility(View.GONE);
            return;
        }
        loadStaff(force);

        super.filterButton.setVisibility(View.VISIBLE);
        super.filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(getContext(), v);
                // The string resource id doubles as the menu item id, which the click listener
                // compares against.
                popup.getMenu().add(Menu.NONE, R.string.filter_staff_title, Menu.FIRST, R.string.filter_staff_title);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.string.filter_staff_title) {
                                MultiChoiceDialogFragment f =
                                        MultiChoiceDialogFragment.newInstance(getString(R.string.select_staff), allStaff, selectedStaff, 2, staffFilterListener);
                                f.setAllowDeselect(true);
                                f.show(ScheduleClassesFragment.this.getFragmentManager(), STAFF_DIALOG_TAG);
                        }

                        // Returning false lets the popup's default handling run after the dialog
                        // is opened.
                        return false;
                    }
                });

                popup.show();
            }
        });
    }

    @Override
    public Map<String, Object> getSavedState() {
        ArrayMap<String, Object> items = new ArrayMap<>();
        // Only the full staff list goes into this map; the selection goes into the instance bundle
        // in onSaveInstanceState.
        items.put("ScheduleClasses.SAVED_ALL_STAFF", allStaff);
        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // a staff choice that the system re-created with this screen reports to it again
        Fragment shown = getFragmentManager().findFragmentByTag(STAFF_DIALOG_TAG);
        if (shown instanceof MultiChoiceDialogFragment) {
            ((MultiChoiceDialogFragment<Staff>) shown).setOnSelectionListener(staffFilterListener);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        outBundle.putParcelableArrayList("ScheduleClasses.SAVED_SELECTED_STAFF", selectedStaff);
        super.onSaveInstanceState(outBundle);
    }

    @Override
    protected boolean hasNoStaffFilter() {
        // Delegates to the current loader, so a loader must already be set.
        return !getLoader().hasStaffFilter();
    }

    @Override
    protected void retryLoad() {
        reload();
    }

    @Override
    public void onAdapterAttached(DataLoader<?> loader, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super.onAdapterAttached(loader, adapter);
        // The position is read now, but the scroll is posted to the view's queue and checks that
        // the recycler and its layout manager still exist when it runs.
        if (!staffFilterApplied) {
            staffFilterApplied = true;
            final int scrollPosition = ((ScheduleAdapter) adapter).getScrollPosition();
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getRecyclerView() != null && getRecyclerView().getLayoutManager() != null) {
                            getRecyclerView().getLayoutManager().scrollToPosition(scrollPosition);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onItemTapped(Object item) {
        super.onItemTapped(item);
        // Only class items are tracked; the instanceof test also rejects null.
        if (item == null || !(item instanceof ClassTypeObject)) {
            return;
        }
        ClassTypeObject classModel = (ClassTypeObject) item;
        // Event arguments alternate between a label and its value.
        AnalyticsTracker.getInstance().trackEventArgs("(Schedule) | Tapped Segment", new Object[]{"Program type", "Class", "Class instance ID", classModel.getId(), "Class type ID", classModel.getClassTypeId(), "Class description ID", classModel.getClassDescriptionId(), "Class status", classModel.getStatusEnum()});
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> state) {
        // Unchecked cast of whatever getSavedState stored; it is null if the key is absent.
        allStaff = (ArrayList<Staff>) state.get("ScheduleClasses.SAVED_ALL_STAFF");
    }

    private MultiChoiceDialogFragment.OnSelectionListener<Staff> staffFilterListener = new MultiChoiceDialogFragment.OnSelectionListener<Staff>() {

        @Override
        public void onItemsSelected(List<Staff> items) {
            // The selection is copied into a new list, which the adapter receives only when one is
            // attached.
            selectedStaff = new ArrayList<>(items);
            if (getAdapter() != null) {
                ((ScheduleAdapter) getAdapter()).setStaffList(selectedStaff);
            }
        }
    };
}
