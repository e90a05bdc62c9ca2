package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GetBookableItems: the appointment slots of a date range.
 */
public class GetBookableItemsResponse extends BaseMindBodyResponse {

    private List<ScheduleItem> scheduleItems = new ArrayList<>();

    public List<ScheduleItem> getScheduleItems() {
        return scheduleItems;
    }

    public void setScheduleItems(List<ScheduleItem> scheduleItems) {
        this.scheduleItems = scheduleItems;
    }
}
