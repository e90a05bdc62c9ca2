package com.weldaza.fma.views.adapters.schedule;

import java.util.Date;
import java.util.List;

/**
 * Loads the schedule's items of a time range from the studio.
 */
public abstract class ScheduleLoader<D> {

    public interface Callback<D> {
        void onLoaded(ScheduleLoader<D> loader, List<D> items);

        void onLoadFailed(ScheduleLoader<D> loader, Exception error);
    }

    /** Starts loading; a load still running is cancelled first. */
    public abstract void load(Date start, Date end, Callback<D> callback);

    public abstract void cancel();
}
