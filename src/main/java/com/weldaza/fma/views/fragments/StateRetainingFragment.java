package com.weldaza.fma.views.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen-less fragment kept across configuration changes that holds the state (loaded lists,
 * presenters) of a screen of its activity: one holder for each screen.
 */
public class StateRetainingFragment extends Fragment {

    private static final String TAG = "StateRetainingFragment";

    /** A screen whose state is kept. */
    public interface StateProvider {
        Map<String, Object> getSavedState();

        void restoreState(@NonNull Map<String, Object> state);
    }

    /**
     * Each holder has the tag TAG + key, so its map holds one entry under that key.
     */
    private final Map<String, Map<String, Object>> states = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its map survive configuration changes, but not the death of the
        // process.
        setRetainInstance(true);
    }

    /** Keeps the provider's state in the screen's holder, which is added when missing. */
    public static void save(FragmentManager fragmentManager, String key, StateProvider provider) {
        Map<String, Object> state = provider.getSavedState();
        // A null state saves nothing and leaves earlier kept state in place.
        if (state == null) {
            return;
        }
        StateRetainingFragment holder = (StateRetainingFragment) fragmentManager.findFragmentByTag(TAG + key);
        if (holder == null) {
            holder = new StateRetainingFragment();
            // The add is committed without waiting for it; the map below is filled at once.
            fragmentManager.beginTransaction().add(holder, TAG + key).commitAllowingStateLoss();
        }
        holder.states.put(key, state);
    }

    /** Hands the kept state back to the provider; nothing happens when none was kept. */
    public static void restore(FragmentManager fragmentManager, String key, StateProvider provider) {
        StateRetainingFragment holder = (StateRetainingFragment) fragmentManager.findFragmentByTag(TAG + key);
        // Removing hands the state back only once; a second restore finds nothing.
        Map<String, Object> state = holder == null ? null : holder.states.remove(key);
        if (state != null) {
            provider.restoreState(state);
        }
    }
}
