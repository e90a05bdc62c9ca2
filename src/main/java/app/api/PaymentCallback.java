package app.api;

import com.android.volley.Response;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.util.TaskCallback;
import com.mindbodyonline.android.util.TaskCallbacks;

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
    public void onTaskComplete() {
        TaskCallbacks.onTaskComplete(this);
    }

    @Override
    public final void onTaskComplete(Object result) {
        PaymentUtils.access$1500(counter, paymentConfiguration, pendingRequests, listener, result);
    }
}
