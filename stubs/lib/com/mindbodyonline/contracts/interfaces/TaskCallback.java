// Stand-in for the maker's contracts library: a callback class; completing without a result hands on null.
package com.mindbodyonline.contracts.interfaces;

public class TaskCallback<T> {

    public void onTaskComplete(T result) {
    }

    public void onComplete() {
        onTaskComplete(null);
    }
}
