/*
 * Counts down a counter passed in from outside as each task completes; when the count reaches zero
 * or below, it adds the pending requests to the payment configuration and hands that configuration
 * to the listener.
 */
package app.api;

import com.android.volley.Response;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.util.TaskCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class PaymentCallback implements TaskCallback {

    private final AtomicInteger counter;
    private final PaymentConfiguration paymentConfiguration;
    private final List pendingRequests;
    private final Response.Listener listener;

    public PaymentCallback(AtomicInteger counter, PaymentConfiguration paymentConfiguration, List pendingRequests, Response.Listener listener) {
        this.counter = counter;
        this.paymentConfiguration = paymentConfiguration;
        this.pendingRequests = pendingRequests;
        this.listener = listener;
    }

    @Override
    public final void onTaskComplete(Object result) {
        // With a count of 2, the first completion leaves 1 and does nothing, and the second
        // reaches 0 and fires; the task result itself is ignored.
        if (counter.decrementAndGet() <= 0) {
            paymentConfiguration.addPaymentMethods(pendingRequests);
            listener.onResponse(paymentConfiguration);
        }
    }
}
