package com.weldaza.fma.domain.view;

/**
 * Base of the domains that run a task for a screen (a booking, say) and follow the screen's lifecycle.
 */
public abstract class ViewDomain {

    public void onResume() {
    }

    /** The screen let go of the domain: subclasses stop reporting to it. */
    public void onDetach() {
    }
}
