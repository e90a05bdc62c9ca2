/*
 * Lists the user's upcoming visits, which load from the server when the list base class asks for
 * items. filterVisits trims the loaded list before display. Tapping a visit opens its class screen
 * if it has a class ID; otherwise it opens a schedule detail screen built from the visit.
 */
package com.weldaza.fma.views.fragments;

import com.weldaza.fma.server.api.client.helpers.VisitValidator;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.NavigationTargets;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.mightypilates.R;

import java.util.Iterator;
import java.util.List;

public class MainScheduleFragment extends BaseListFragment {

    @Override
    protected void fetchItems() {
        loadVisitsFromServer();
    }

    @Override
    protected void onLoadComplete() {
        // Refreshing is set to refreshOnLoad and then straight to false, so the indicator always
        // ends up cleared.
        setRefreshing(refreshOnLoad);
        setRefreshing(false);
        getDialogHelper().hideProgress();
    }

    @Override
    public void onItemClick(Object object) {
        Visit visit = (Visit) object;
        // A null, zero or negative class ID falls through to the schedule-detail path; for
        // example, ID 0 builds a ScheduleItem instead.
        if (visit.getClassID() != null && visit.getClassID() > 0) {
            NavigationTargets.openClass((MainNavigationActivity) getActivity(), visit.getClassID());
            return;
        }
        ScheduleItem item = new ScheduleItem();
        SessionType type = new SessionType();
        type.setName(visit.getName());
        item.setStartDateTime(visit.getStartDateTime());
        item.setEndDateTime(visit.getEndDateTime());
        item.setSessionType(type);
        item.setStaff(visit.getStaff());
        item.setLocation(visit.getLocation());
        ((MainNavigationActivity) getActivity()).navigateTo(NavigationTargets.scheduleDetail(item, visit));
    }

    @Override
    protected void filterVisits(List<Visit> visits) {
        Iterator<Visit> itr = visits.iterator();
        while (itr.hasNext()) {
            Visit visit = itr.next();
            // A visit stays only if it is upcoming, not cancelled and not past; removing through
            // the iterator keeps the loop valid while the list shrinks.
            if (!VisitValidator.isUpcoming(visit) || VisitValidator.isCancelled(visit) || VisitValidator.isPast(visit)) {
                itr.remove();
            }
        }
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.appointment_main_schedule_empty;
    }
}
