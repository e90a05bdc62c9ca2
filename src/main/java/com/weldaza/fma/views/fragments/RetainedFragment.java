package com.weldaza.fma.views.fragments;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * The retained-state contract of the app's screens: a fragment hands out the objects it wants to keep
 * across a configuration change (its presenters and controllers, keyed by class name) and takes them back.
 */
public final class RetainedFragment {

    private RetainedFragment() {
    }

    /** A fragment whose presenters outlive its view. */
    public interface Retainable {

        /**
         * Returns the objects to keep, keyed by class name; they come back unchanged to
         * restoreRetained after the change.
         */
        Map<String, Object> getRetainedObjects();

        void restoreRetained(@NonNull Map<String, Object> retained);
    }
}
