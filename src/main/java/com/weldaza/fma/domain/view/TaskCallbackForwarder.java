/*
 * Passes each completed task's result from a TaskCallback to the CheckoutController's
 * handleResult.
 */
package com.weldaza.fma.domain.view;

import com.mindbodyonline.android.util.TaskCallback;

public final class TaskCallbackForwarder implements TaskCallback {
    private final CheckoutController presenter;

    public TaskCallbackForwarder(CheckoutController presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onTaskComplete(Object result) {
        // A result that is not a Boolean throws ClassCastException here, while a null passes the
        // cast unchanged.
        presenter.handleResult((Boolean) result);
    }
}
