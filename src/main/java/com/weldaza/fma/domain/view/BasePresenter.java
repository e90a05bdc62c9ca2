package com.weldaza.fma.domain.view;

import android.os.Bundle;

/**
 * Base of the presenters: the lifecycle calls their views make. Each presenter overrides the ones it
 * needs; the rest do nothing.
 */
public abstract class BasePresenter {

    /** Picks up the session again when the view comes back. */
    public void initSession() {
    }

    /** Stops reporting to the view, which is going away. */
    public void detachListener() {
    }

    public void restoreState(Bundle savedInstanceState) {
    }

    public void saveState(Bundle outState) {
    }

    /** Cancels the requests still under way. */
    public void cancelRequests() {
    }

    public void onResume() {
    }

    /** The view is destroyed: nothing is reported to it any more and nothing is left running. */
    public void onDestroy() {
        detachListener();
        cancelRequests();
    }
}
