/*
 * Acts as both the list shown and its own loader. load fetches the day's classes for the studio
 * key from the filters, keeps only those at the given location, replaces the rows and reports to
 * the listener. A null location keeps every class. A second load or a cancel drops any request
 * still pending, so only the latest request is outstanding.
 */
package com.weldaza.fma.views.fragments.adapters.section;

import androidx.fragment.app.FragmentActivity;

import app.api.request.RequestManager;

import com.mindbodyonline.android.util.api.request.ApiRequest;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.FavoriteClass;
import com.mindbodyonline.domain.Location;
import com.weldaza.fma.views.adapters.ScheduleAdapter;
import com.weldaza.fma.views.fragments.ScheduleFilters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The class schedule of a day that loads itself (GET rest/class), optionally only one location's classes.
 */
public class ScheduleClassesAdapter extends ScheduleAdapter implements SectionAdapter<ClassTypeObject> {

    private final ScheduleFilters filters;
    private final Location location;
    private ApiRequest<FavoriteClass[]> request;

    public ScheduleClassesAdapter(FragmentActivity activity, ScheduleFilters filters, Location location) {
        // Starts with no rows and no tap handler. Each load sets the handler from its listener.
        super(activity, new ArrayList<ClassTypeObject>(), null);
        this.filters = filters;
        this.location = location;
    }

    @Override
    public void load(Calendar day, final Listener listener) {
        cancel();
        setOnItemTappedListener(listener::onItemClicked);
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);

        // filters.getKey() is the session's site id, read when the request is made.
        request = RequestManager.getInstance().getClassService().getFavoriteClasses(filters.getKey(),
                null, start, end, null, null, null, classes -> {
                    request = null;
                    List<ClassTypeObject> shown = new ArrayList<>();
                    if (classes != null) {
                        for (FavoriteClass item : classes) {
                            // With a location set, classes that have no location are dropped. For
                            // location id 5, classes at 5, at 7 and with no location leave only
                            // the first.
                            if (location == null || (item.getLocation() != null
                                    && item.getLocation().getId() == location.getId())) {
                                shown.add(item);
                            }
                        }
                    }
                    // Rows are replaced even when the list is empty, so a day without classes
                    // clears the previous day's list.
                    setItems(shown);
                    listener.onSectionLoaded(this);
                }, error -> {
                    request = null;
                    listener.onSectionFailed(this, error);
                });
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}
