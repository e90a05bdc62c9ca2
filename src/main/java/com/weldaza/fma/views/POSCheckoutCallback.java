package com.weldaza.fma.views;

import com.mindbodyonline.android.util.TaskCallback;

import java.lang.ref.WeakReference;

/**
 * Receives the outcome of submitting the checkout's payments: the cart is loaded again when they were
 * stored, the checkout shows the failure otherwise.
 */
class POSCheckoutCallback implements TaskCallback<Boolean> {

    private final WeakReference<POSCheckoutActivity> activityReference;

    POSCheckoutCallback(POSCheckoutActivity activity) {
        activityReference = new WeakReference<>(activity);
    }

    @Override
    public void onTaskComplete(Boolean success) {
        POSCheckoutActivity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (Boolean.TRUE.equals(success)) {
            activity.reloadCart();
        } else {
            activity.onCartUpdateFailed(new Exception("The cart's payments could not be stored"));
        }
    }
}
