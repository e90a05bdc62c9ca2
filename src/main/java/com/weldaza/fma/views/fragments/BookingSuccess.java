package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;

/**
 * What follows a finished booking dialog.
 */
public final class BookingSuccess {

    /**
     * No instances. The class only holds the Callback interface.
     */
    private BookingSuccess() {
    }

    /** Told when the booking-success dialog closes: the member is offered to share the class. */
    public interface Callback {
        void shareClass(DialogInterface dialog);
    }
}
