package com.weldaza.fma.views.fragments;

import androidx.annotation.NonNull;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.GymInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * What a schedule is filtered by: the studio (its key) and its configuration. It keeps each listener's
 * filter choices, by studio, while the app runs.
 */
public class ScheduleFilters {

    /** A screen whose filter choices are kept. */
    public interface Listener {
        Map<String, Object> saveState();

        void restoreState(@NonNull Map<String, Object> state);
    }

    private static final Map<String, Map<String, Object>> KEPT = new HashMap<>();

    private final Session session;

    public ScheduleFilters(Session session) {
        this.session = session;
    }

    /** The studio's site id. */
    public String getKey() {
        return session.getSiteId();
    }

    public GymInfo getConfiguration() {
        return session.getGymInfo();
    }

    /** Without a studio there is nothing to filter by. */
    public boolean isFilterDisabled() {
        return getKey() == null || getConfiguration() == null || getConfiguration().getSettings() == null;
    }

    public void keep(Listener listener) {
        Map<String, Object> state = listener.saveState();
        if (state != null && getKey() != null) {
            KEPT.put(listener.getClass().getName() + "/" + getKey(), state);
        }
    }

    public void restore(Listener listener) {
        Map<String, Object> state = KEPT.get(listener.getClass().getName() + "/" + getKey());
        if (state != null) {
            listener.restoreState(state);
        }
    }
}
