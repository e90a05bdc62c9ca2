package com.weldaza.fma.domain.view;

import com.mindbodyonline.android.util.TaskCallback;
import com.mindbodyonline.android.util.TaskCallbackDefaults;

public final class BooleanTaskCallback implements TaskCallback {
    private final CheckoutController target;

    public BooleanTaskCallback(CheckoutController target) {
        this.target = target;
    }

    @Override
    public void onStart() {
        TaskCallbackDefaults.onStart(this);
    }

    @Override
    public final void onComplete(Object distances) {
        this.target.onResult((Boolean) distances);
    }
}
