// Stand-in for the maker's utility library: a callback that receives a task's result.
package com.mindbodyonline.android.util;

public interface TaskCallback<T> {

    void onTaskComplete(T result);
}
