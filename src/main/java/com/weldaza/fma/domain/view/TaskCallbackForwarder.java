package com.weldaza.fma.domain.view;

import com.mindbodyonline.android.util.TaskCallback;
import com.mindbodyonline.android.util.TaskCallbackDefaults;

public final class TaskCallbackForwarder implements TaskCallback {
    private final CheckoutController presenter;

    public TaskCallbackForwarder(CheckoutController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void unregister() {
        TaskCallbackDefaults.unregister(this);
    }

    @Override
    public final void onTaskResult(Object result) {
        presenter.handleResult((Boolean) result);
    }
}
