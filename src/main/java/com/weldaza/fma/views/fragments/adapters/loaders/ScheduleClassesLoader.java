/*
 * Fetches one day's classes for the studio's site id and gives the fragment a fresh class schedule
 * adapter through the callback: first load started, then either adapter ready or load failed. Each
 * load builds a new adapter but copies the previous adapter's staff list into it, so an instructor
 * filter picked on one day still applies on the next. At most one request is pending at a time,
 * because load and cancel both drop it.
 */
package com.weldaza.fma.views.fragments.adapters.loaders;

import androidx.fragment.app.FragmentActivity;

import app.api.request.RequestManager;

import com.mindbodyonline.android.util.api.request.ApiRequest;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.FavoriteClass;
import com.mindbodyonline.domain.Staff;
import com.weldaza.fma.views.adapters.ScheduleAdapter;
import com.weldaza.fma.views.fragments.ScheduleListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Loads the classes of a day (GET rest/class with the day's start and end) into a class schedule
 * adapter; the instructor filter chosen on the last day shown carries over.
 */
public class ScheduleClassesLoader extends DataLoader<ClassTypeObject> {

    /**
     * Read on every load, so the site id comes from the session as it is when the request is made,
     * not when the loader is built.
     */
    private final ScheduleListFragment.SiteContext siteContext;
    private ApiRequest<FavoriteClass[]> request;
    /**
     * The last adapter handed out. It is null until the first successful load, so hasStaffFilter
     * returns false until then.
     */
    private ScheduleAdapter adapter;

    public ScheduleClassesLoader(FragmentActivity activity, ScheduleListFragment.SiteContext siteContext,
                                 Callback callback) {
        super(activity, callback);
        this.siteContext = siteContext;
    }

    @Override
    public void load(Calendar day) {
        cancel();
        // The clone keeps the fragment's shared calendar from moving. The range runs from
        // 00:00:00.000 to 23:59:59.000 of that day, because end copies start's zero milliseconds.
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);

        getCallback().onLoadStarted(this);
        request = RequestManager.getInstance().getClassService().getFavoriteClasses(siteContext.getSiteId(),
                null, start, end, null, null, null, classes -> {
                    request = null;
                    // Taken before the adapter is replaced. The first load has no adapter yet and
                    // passes null.
                    ArrayList<Staff> staffFilter = adapter == null ? null : adapter.getStaffList();
                    adapter = new ScheduleAdapter(getActivity(), classes == null ? new ArrayList<FavoriteClass>()
                            : Arrays.asList(classes), item -> getCallback().onItemTapped(item));
                    adapter.setStaffList(staffFilter);
                    getCallback().onAdapterReady(this, adapter);
                }, error -> {
                    request = null;
                    getCallback().onLoadFailed(this, error);
                });
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    public boolean hasStaffFilter() {
        return adapter != null && adapter.hasStaffFilter();
    }
}
