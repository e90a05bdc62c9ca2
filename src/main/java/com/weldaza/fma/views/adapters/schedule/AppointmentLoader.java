/*
 * Fetches the bookable slots between two dates and reports them through the loader's callback. One
 * request at a time is held in the field: load cancels any earlier one first, and both outcomes
 * clear the field before calling back, so a later cancel leaves a finished request alone.
 */
package com.weldaza.fma.views.adapters.schedule;

import com.weldaza.fma.error.ApiException;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.network.service.request.BookableItemsRequest;

import java.util.Date;

/**
 * Loads the bookable appointment slots (GetBookableItems) of a time range.
 */
public class AppointmentLoader extends ScheduleLoader<ScheduleItem> {

    private BookableItemsRequest request;

    @Override
    public void load(Date start, Date end, final Callback<ScheduleItem> callback) {
        cancel();
        request = new BookableItemsRequest(start, end, error -> {
            request = null;
            callback.onLoadFailed(this, error);
        }, response -> {
            request = null;
            // A reply that arrives but is not a success goes to onLoadFailed as an ApiException
            // with the server's message.
            if (response.isSuccess()) {
                callback.onLoaded(this, response.getScheduleItems());
            } else {
                callback.onLoadFailed(this, new ApiException(response.getMessage()));
            }
        });
        request.enqueue();
    }

    @Override
    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}
