/*
 * Adapts a generic task callback to the checkout controller by casting the untyped result to
 * Boolean and passing it to handleResult, so any non-Boolean result throws ClassCastException.
 */
package com.weldaza.fma.domain.view;

import com.mindbodyonline.android.util.TaskCallback;

public final class BooleanTaskCallback implements TaskCallback {
    private final CheckoutController target;

    public BooleanTaskCallback(CheckoutController target) {
        this.target = target;
    }

    @Override
    public final void onTaskComplete(Object result) {
        this.target.handleResult((Boolean) result);
    }
}
