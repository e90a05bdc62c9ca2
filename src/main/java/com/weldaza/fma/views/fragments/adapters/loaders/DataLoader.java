/*
 * Abstract base that stores the activity and the callback a schedule list source reports to.
 * Subclasses do the loading and report the start, a ready adapter, a failure or a tapped item
 * through the callback.
 */
package com.weldaza.fma.views.fragments.adapters.loaders;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weldaza.fma.views.fragments.ScheduleListFragment;

/**
 * Loads a day of a schedule list and hands the list's adapter to its callback.
 */
public abstract class DataLoader<D> implements ScheduleListFragment.Source {

    /**
     * Each load event passes the loader itself, so one callback can tell several loaders apart.
     */
    public interface Callback {
        void onLoadStarted(DataLoader<?> loader);

        void onAdapterReady(DataLoader<?> loader, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter);

        void onLoadFailed(DataLoader<?> loader, Exception error);

        void onItemTapped(Object item);
    }

    private final FragmentActivity activity;
    private final Callback callback;

    protected DataLoader(FragmentActivity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public Callback getCallback() {
        return callback;
    }
}
